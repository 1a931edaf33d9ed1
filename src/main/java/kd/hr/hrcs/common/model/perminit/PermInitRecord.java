/*
 * The user-permission init workbook as models, one list per sheet.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.List;

/**
 * Unlike PermRoleInitRecord, the four lists start null, so a getter returns null until its setter
 * is called, and callers must check for that before iterating.
 */
public class PermInitRecord {

    /**
     * The record id; null until setId is called.
     */
    private Long id;
    /**
     * Each setter keeps the list it is given by reference, so the record and the caller share one
     * list.
     */
    private List<ImportUserDimModel> userDimModelList;
    private List<ImportUserDataRuleModel> userDataRuleModelList;
    private List<ImportUserBdDataRuleModel> userBdDataRuleModelList;
    private List<ImportUserFieldModel> userFieldModelList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<ImportUserDimModel> getUserDimModelList() {
        return userDimModelList;
    }

    public void setUserDimModelList(List<ImportUserDimModel> userDimModelList) {
        this.userDimModelList = userDimModelList;
    }

    public List<ImportUserDataRuleModel> getUserDataRuleModelList() {
        return userDataRuleModelList;
    }

    public void setUserDataRuleModelList(List<ImportUserDataRuleModel> userDataRuleModelList) {
        this.userDataRuleModelList = userDataRuleModelList;
    }

    public List<ImportUserBdDataRuleModel> getUserBdDataRuleModelList() {
        return userBdDataRuleModelList;
    }

    public void setUserBdDataRuleModelList(List<ImportUserBdDataRuleModel> userBdDataRuleModelList) {
        this.userBdDataRuleModelList = userBdDataRuleModelList;
    }

    public List<ImportUserFieldModel> getUserFieldModelList() {
        return userFieldModelList;
    }

    public void setUserFieldModelList(List<ImportUserFieldModel> userFieldModelList) {
        this.userFieldModelList = userFieldModelList;
    }
}
