/*
 * Permission-log model: one user (permission file) assigned to a role, with its validity window.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * permFileId, permFileOrgId and creatorId are primitive longs that read 0 when unset; all other
 * fields are Strings that stay null.
 */
public class RoleUserFileModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    /**
     * Primitive, so an instance from the no-arg constructor reports 0 rather than null.
     */
    private long permFileId;
    /**
     * Kept as a String, so the class does no parsing and does not check that the start comes
     * before endTime.
     */
    private String startTime;
    /**
     * Stored as given, so an empty or null end time is kept unchanged.
     */
    private String endTime;
    private String dataProperty;
    /**
     * A String like the validity times, so any ordering by creation time depends on the format the
     * caller writes.
     */
    private String createTime;
    /**
     * Held as an id, number and name together, each set separately and never checked against the
     * others.
     */
    private long permFileOrgId;
    private String permFileOrgNumber;
    private String permFileOrgName;
    /**
     * Primitive long, so a missing creator shows up as 0.
     */
    private long creatorId;

    public RoleUserFileModel() {
    }

    /**
     * Takes ten arguments in the order roleId, permFileId, four Strings (startTime, endTime,
     * dataProperty, createTime), permFileOrgId, two Strings and creatorId; swapping neighbouring
     * Strings or longs still compiles and silently misplaces the values.
     */
    public RoleUserFileModel(String roleId, long permFileId, String startTime, String endTime, String dataProperty, String createTime, long permFileOrgId, String permFileOrgNumber, String permFileOrgName, long creatorId) {
        this.roleId = roleId;
        this.permFileId = permFileId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dataProperty = dataProperty;
        this.createTime = createTime;
        this.permFileOrgId = permFileOrgId;
        this.permFileOrgNumber = permFileOrgNumber;
        this.permFileOrgName = permFileOrgName;
        this.creatorId = creatorId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(long permFileId) {
        this.permFileId = permFileId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDataProperty() {
        return dataProperty;
    }

    public void setDataProperty(String dataProperty) {
        this.dataProperty = dataProperty;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public long getPermFileOrgId() {
        return permFileOrgId;
    }

    public void setPermFileOrgId(long permFileOrgId) {
        this.permFileOrgId = permFileOrgId;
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

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }
}
