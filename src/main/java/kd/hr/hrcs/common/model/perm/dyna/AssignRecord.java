/*
 * Carries the fields of one assignment: perm file id, scheme id, user id, role id, role entry id,
 * validity dates, and the dealWay and fileChangeType strings. It has no equals or hashCode, so two
 * records compare equal only if they are the same object.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Date;

/**
 * 授权记录
 */
public class AssignRecord {

    /**
     * Every field starts null and is set only through its setter; the Date values are stored as
     * passed in.
     */
    private Long permFile;
    private Long schemeId;
    private Date validStart;
    private Date validEnd;
    private String dealWay;
    private Long userId;
    private String roleId;
    private String fileChangeType;
    private Long roleEntryId;

    public Long getPermFile() {
        return permFile;
    }

    public void setPermFile(Long permFile) {
        this.permFile = permFile;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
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

    public String getDealWay() {
        return dealWay;
    }

    public void setDealWay(String dealWay) {
        this.dealWay = dealWay;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getFileChangeType() {
        return fileChangeType;
    }

    public void setFileChangeType(String fileChangeType) {
        this.fileChangeType = fileChangeType;
    }

    public Long getRoleEntryId() {
        return roleEntryId;
    }

    public void setRoleEntryId(Long roleEntryId) {
        this.roleEntryId = roleEntryId;
    }

    @Override
    public String toString() {
        // Omits fileChangeType and roleEntryId, so they never show in this text, including when
        // ApplyRecord prints its assignRdList.
        return "AssignRecord{permFile=" + permFile + ", userId=" + userId + ", roleId=" + roleId + ", schemeId=" + schemeId + ", dealWay=" + dealWay + ", validStart=" + validStart + ", validEnd=" + validEnd + "}";
    }

}
