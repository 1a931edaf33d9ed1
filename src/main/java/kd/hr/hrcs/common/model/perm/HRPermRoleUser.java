/*
 * A user assigned to an HR role (one hrcs_userrolerelat row), as kept in a role-status log snapshot.
 */
package kd.hr.hrcs.common.model.perm;

import java.util.Date;

/**
 * id, permFileId and creatorId are primitive longs, so a value never set reads as 0 rather than
 * null. Callers cannot tell a missing id from zero.
 */
public class HRPermRoleUser implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing checks this id against hrcs_userrolerelat; it holds whatever the builder of the
     * snapshot set.
     */
    private long id;
    private long permFileId;
    private String permFileOrgNumber;
    private String permFileOrgName;
    /**
     * Both dates, like createTime, are kept by reference. A caller who changes a Date object after
     * passing it in also changes this snapshot.
     */
    private Date validStart;
    private Date validEnd;
    /**
     * intersection, userIsForbidden, assignType and customEnable are plain strings copied as
     * given, with no parsing or checks. customEnable here is a String, while UserRoleInfo holds it
     * as a boolean, so converting between the two needs an explicit step.
     */
    private String intersection;
    private String userIsForbidden;
    private Date createTime;
    private String assignType;
    private String customEnable;
    private long creatorId;

    public HRPermRoleUser() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(long permFileId) {
        this.permFileId = permFileId;
    }

    public String getPermFileOrgNumber() {
        return permFileOrgNumber;
    }

    public void setPermFileOrgNumber(String permFileOrgNumber) {
        this.permFileOrgNumber = permFileOrgNumber;
    }

    public String getPermFileOrgName() {
        return permFileOrgName;
    }

    public void setPermFileOrgName(String permFileOrgName) {
        this.permFileOrgName = permFileOrgName;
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

    public String getIntersection() {
        return intersection;
    }

    public void setIntersection(String intersection) {
        this.intersection = intersection;
    }

    public String getUserIsForbidden() {
        return userIsForbidden;
    }

    public void setUserIsForbidden(String userIsForbidden) {
        this.userIsForbidden = userIsForbidden;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getAssignType() {
        return assignType;
    }

    public void setAssignType(String assignType) {
        this.assignType = assignType;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }
}
