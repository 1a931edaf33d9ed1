/*
 * Carries a permission file record with its id, org, user and change-type string, and defines its
 * identity by id alone.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Objects;

/**
 * 权限档案
 */
public class PermFile {

    private Long id;
    private Long orgId;
    private Long userId;
    private String changeType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermFile)) {
            return false;
        }
        // Only id decides equality. Two records with the same id but a different org, user or
        // change type are equal, so a HashSet keeps just the first one, and two records whose id
        // is null are also equal.
        return Objects.equals(id, ((PermFile) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone to stay consistent with equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "PermFile{id=" + id + ", orgId=" + orgId + ", userId=" + userId + ", changeType=" + changeType + "}";
    }

}
