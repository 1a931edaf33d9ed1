/*
 * Carries one cancellation: perm file id, role id, scheme id, user id, a reason string and
 * validity dates, each null until its setter runs. With no equals or hashCode, records are
 * compared by identity.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Date;

/**
 * 取消授权记录
 */
public class CancelRecord {

    /**
     * The class has only the implicit no-argument constructor, so every value arrives through a
     * setter.
     */
    private Long permFile;
    private String roleId;
    private Long schemeId;
    private Long userId;
    private String reason;
    private Date validStart;
    private Date validEnd;

    public Long getPermFile() {
        return permFile;
    }

    public void setPermFile(Long permFile) {
        this.permFile = permFile;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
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

    @Override
    public String toString() {
        // validStart and validEnd are not printed, so ApplyRecord's toString shows no dates for
        // its cancelRdList entries.
        return "CancelRecord{permFile=" + permFile + ", userId=" + userId + ", roleId=" + roleId + ", schemeId=" + schemeId + ", reason=" + reason + "}";
    }

}
