/*
 * Records one link between a user and a role under an id, with optional validity dates, scheme
 * ids, a cancel reason, a source type and a customRange flag. Identity for equals and hashCode
 * rests on id alone, and that is how DynaScheme's needCancelRelats HashSet decides duplicates.
 */
package kd.hr.hrcs.common.model.perm;

import java.util.Date;
import java.util.Objects;

/**
 * 用户角色关系
 */
public class UserRoleRelat {

    /**
     * id, permFileId, userId and roleId have no setters and stay as passed to the constructor;
     * customRange reads false until set.
     */
    private Long id;
    private Long permFileId;
    private Long userId;
    private String roleId;
    private Date validStart;
    private Date validEnd;
    private Long schemeId;
    private Long schemeBoid;
    private String cancelReason;
    private String sourceType;
    private boolean customRange;

    public UserRoleRelat(Long id, Long permFileId, Long userId, String roleId) {
        this.id = id;
        this.permFileId = permFileId;
        this.userId = userId;
        this.roleId = roleId;
    }

    public Long getId() {
        return id;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getSchemeBoid() {
        return schemeBoid;
    }

    public void setSchemeBoid(Long schemeBoid) {
        this.schemeBoid = schemeBoid;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isCustomRange() {
        return customRange;
    }

    public void setCustomRange(boolean customRange) {
        this.customRange = customRange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserRoleRelat)) {
            return false;
        }
        // Only id is compared: two relations with id 5 but different users or roles are equal, and
        // two with null ids are also equal, since Objects.equals treats two nulls as equal.
        return Objects.equals(id, ((UserRoleRelat) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing id alone; a null id hashes to 0.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "UserRoleRelat{id=" + id + ", permFileId=" + permFileId + ", userId=" + userId + ", roleId=" + roleId + ", schemeId=" + schemeId + ", sourceType=" + sourceType + ", cancelReason=" + cancelReason + "}";
    }

}
