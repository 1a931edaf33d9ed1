/*
 * A row of the user base-data rule sheet.
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * A plain holder with no base class and no equals override, so two rows with the same values are
 * still distinct objects in sets and maps.
 */
public class ImportUserBdDataRuleModel {

    private Integer rowNum;
    /**
     * userId is a Long while roleId is a String, matching the types PermFile uses for userId and
     * SchemeRule and SchemeField use for roleId.
     */
    private Long userId;
    private String roleId;
    private Long fileOrgId;
    private String entityNumber;
    /**
     * propEntNum and propKey are separate Strings kept beside entityNumber, and nothing here links
     * them.
     */
    private String propEntNum;
    private String appId;
    private String propKey;
    /**
     * dataRuleId is a Long like Rule.dataRule. Every field, including rowNum, starts null until it
     * is set.
     */
    private Long dataRuleId;

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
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

    public Long getFileOrgId() {
        return fileOrgId;
    }

    public void setFileOrgId(Long fileOrgId) {
        this.fileOrgId = fileOrgId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
