/*
 * Permission-log model: the snapshot of one role stored as before/after data of a role log.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a no-arg constructor exists, so every String and all nine lists start as null and
 * createAdminGrpId starts at 0; callers fill each part through its setter.
 */
public class RoleInfoLogModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String roleNumber;
    private String roleName;
    private String roleType;
    private String roleRemark;
    private String roleModifier;
    /**
     * Kept as a String, so the class does no date parsing and holds whatever format the caller
     * writes.
     */
    private String roleModifyTime;
    /**
     * Paired with useScopeStr; the two setters are independent, so setting one does not update the
     * other.
     */
    private String useScope;
    /**
     * Display text for useScope, set separately from it, so the two can disagree if only one is
     * changed.
     */
    private String useScopeStr;
    private String roleCBisIntersection;
    /**
     * Text form of roleCBisIntersection, filled through its own setter and never derived from it
     * here.
     */
    private String roleCBisIntersectionStr;
    /**
     * A String id, while createAdminGrpId is a primitive long, so the two group ids are compared
     * and checked for emptiness in different ways.
     */
    private String roleGroupId;
    private String roleGroupName;
    /**
     * Primitive, so an unset value reads 0 rather than null.
     */
    private long createAdminGrpId;
    private String createAdminGrpName;
    private String roleProperty;
    /**
     * Text form of roleProperty; like the other Str fields it is not kept in step automatically.
     */
    private String rolePropertyStr;
    /**
     * Stays null until setFieldModelList is called; each entry may also carry per-language values
     * in its own list.
     */
    private List<FieldModel> fieldModelList;
    /**
     * Null until set, so code that iterates it must check for null first.
     */
    private List<FunctionItemLogModel> functionItemLogModelList;
    private List<RoleDimLogModel> roleDimLogModelList;
    /**
     * Declared with an element type from outside this package section; the class only stores and
     * returns the reference.
     */
    private List<DataRangeLogModel> dataRangeLogModelList;
    private List<DataRuleModel> dataRuleModelList;
    private List<BDDataRuleModel> bdDataRuleModelList;
    /**
     * Each entry carries both current and before flags, so comparing two snapshots can also use
     * the flags inside the entries.
     */
    private List<FieldPermLogModel> fieldPermLogModelList;
    private List<ScopeModel> scopeModelList;
    /**
     * Null until setRoleUserFileModelList is called; entries hold user ids and validity times as
     * given by the caller.
     */
    private List<RoleUserFileModel> roleUserFileModelList;

    /**
     * Leaves every field at its default, so a snapshot is only as complete as the setters the
     * caller goes on to call.
     */
    public RoleInfoLogModel() {
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getRoleRemark() {
        return roleRemark;
    }

    public void setRoleRemark(String roleRemark) {
        this.roleRemark = roleRemark;
    }

    public String getRoleModifier() {
        return roleModifier;
    }

    public void setRoleModifier(String roleModifier) {
        this.roleModifier = roleModifier;
    }

    public String getRoleModifyTime() {
        return roleModifyTime;
    }

    public void setRoleModifyTime(String roleModifyTime) {
        this.roleModifyTime = roleModifyTime;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getUseScopeStr() {
        return useScopeStr;
    }

    public void setUseScopeStr(String useScopeStr) {
        this.useScopeStr = useScopeStr;
    }

    public String getRoleCBisIntersection() {
        return roleCBisIntersection;
    }

    public void setRoleCBisIntersection(String roleCBisIntersection) {
        this.roleCBisIntersection = roleCBisIntersection;
    }

    public String getRoleCBisIntersectionStr() {
        return roleCBisIntersectionStr;
    }

    public void setRoleCBisIntersectionStr(String roleCBisIntersectionStr) {
        this.roleCBisIntersectionStr = roleCBisIntersectionStr;
    }

    public String getRoleGroupId() {
        return roleGroupId;
    }

    public void setRoleGroupId(String roleGroupId) {
        this.roleGroupId = roleGroupId;
    }

    public String getRoleGroupName() {
        return roleGroupName;
    }

    public void setRoleGroupName(String roleGroupName) {
        this.roleGroupName = roleGroupName;
    }

    public long getCreateAdminGrpId() {
        return createAdminGrpId;
    }

    public void setCreateAdminGrpId(long createAdminGrpId) {
        this.createAdminGrpId = createAdminGrpId;
    }

    public String getCreateAdminGrpName() {
        return createAdminGrpName;
    }

    public void setCreateAdminGrpName(String createAdminGrpName) {
        this.createAdminGrpName = createAdminGrpName;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public String getRolePropertyStr() {
        return rolePropertyStr;
    }

    public void setRolePropertyStr(String rolePropertyStr) {
        this.rolePropertyStr = rolePropertyStr;
    }

    /**
     * Returns the stored list reference and does not copy it, so a caller that adds to it changes
     * this snapshot.
     */
    public List<FieldModel> getFieldModelList() {
        return fieldModelList;
    }

    public void setFieldModelList(List<FieldModel> fieldModelList) {
        this.fieldModelList = fieldModelList;
    }

    public List<FunctionItemLogModel> getFunctionItemLogModelList() {
        return functionItemLogModelList;
    }

    public void setFunctionItemLogModelList(List<FunctionItemLogModel> functionItemLogModelList) {
        this.functionItemLogModelList = functionItemLogModelList;
    }

    public List<RoleDimLogModel> getRoleDimLogModelList() {
        return roleDimLogModelList;
    }

    public void setRoleDimLogModelList(List<RoleDimLogModel> roleDimLogModelList) {
        this.roleDimLogModelList = roleDimLogModelList;
    }

    public List<DataRangeLogModel> getDataRangeLogModelList() {
        return dataRangeLogModelList;
    }

    public void setDataRangeLogModelList(List<DataRangeLogModel> dataRangeLogModelList) {
        this.dataRangeLogModelList = dataRangeLogModelList;
    }

    public List<DataRuleModel> getDataRuleModelList() {
        return dataRuleModelList;
    }

    public void setDataRuleModelList(List<DataRuleModel> dataRuleModelList) {
        this.dataRuleModelList = dataRuleModelList;
    }

    public List<BDDataRuleModel> getBdDataRuleModelList() {
        return bdDataRuleModelList;
    }

    public void setBdDataRuleModelList(List<BDDataRuleModel> bdDataRuleModelList) {
        this.bdDataRuleModelList = bdDataRuleModelList;
    }

    public List<FieldPermLogModel> getFieldPermLogModelList() {
        return fieldPermLogModelList;
    }

    public void setFieldPermLogModelList(List<FieldPermLogModel> fieldPermLogModelList) {
        this.fieldPermLogModelList = fieldPermLogModelList;
    }

    public List<ScopeModel> getScopeModelList() {
        return scopeModelList;
    }

    public void setScopeModelList(List<ScopeModel> scopeModelList) {
        this.scopeModelList = scopeModelList;
    }

    /**
     * Like the other list getters, this returns the stored list itself, and it may be null.
     */
    public List<RoleUserFileModel> getRoleUserFileModelList() {
        return roleUserFileModelList;
    }

    public void setRoleUserFileModelList(List<RoleUserFileModel> roleUserFileModelList) {
        this.roleUserFileModelList = roleUserFileModelList;
    }
}
