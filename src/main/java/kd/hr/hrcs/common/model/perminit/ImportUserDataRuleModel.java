/*
 * A row of the user data-rule sheet.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.List;

/**
 * Every field is a boxed type or a reference, so a field the reader never sets stays null rather
 * than 0 or false; getters pass that null straight through.
 */
public class ImportUserDataRuleModel {

    /**
     * Row number of the sheet row this model was read from; it stays null until setRowNum is
     * called.
     */
    private Integer rowNum;
    private Long userId;
    /**
     * The role id is held as a String, while the user and org ids are Long, so comparing it with a
     * numeric id needs a conversion.
     */
    private String roleId;
    private Long fileOrgId;
    private String entityNumber;
    private String appId;
    /**
     * setPermItemList keeps the list it is given, not a copy, so later changes to that list by the
     * caller, or through getPermItemList, show up in this model.
     */
    private List<String> permItemList;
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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getPermItemList() {
        return permItemList;
    }

    public void setPermItemList(List<String> permItemList) {
        this.permItemList = permItemList;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
