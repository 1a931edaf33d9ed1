/*
 * A row of the user field-permission sheet.
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * Every field is boxed and starts null until its setter is called.
 */
public class ImportUserFieldModel {

    private Integer rowNum;
    private Long userId;
    private String roleId;
    private Long fileOrgId;
    private String appId;
    private String entityNumber;
    /**
     * The property key is meaningful only together with entityNumber (and appId), so a check
     * should read all three.
     */
    private String propKey;
    /**
     * canRead and canWrite are independent Booleans, each of which may be null. Nothing here makes
     * canWrite imply canRead, and unboxing a null one throws NullPointerException.
     */
    private Boolean canRead;
    private Boolean canWrite;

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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public Boolean getCanRead() {
        return canRead;
    }

    public void setCanRead(Boolean canRead) {
        this.canRead = canRead;
    }

    public Boolean getCanWrite() {
        return canWrite;
    }

    public void setCanWrite(Boolean canWrite) {
        this.canWrite = canWrite;
    }
}
