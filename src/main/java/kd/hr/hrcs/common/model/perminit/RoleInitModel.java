/*
 * A row of the role list sheet: the labels as read and the codes and ids validation finds for them.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The row number comes from PermInitBaseModel; this class adds only the role columns.
 */
public class RoleInitModel extends PermInitBaseModel {

    /**
     * The fields from here up to openRangeWithEdit hold the cell text as read. The fields after
     * them hold what validation derives, and start null (or empty for the two id lists) until it
     * sets them.
     */
    private String roleNumber;
    /**
     * roleName and roleRemark are LocaleString, so they can hold a text per language rather than a
     * single String.
     */
    private LocaleString roleName;
    private LocaleString roleRemark;
    /**
     * A plain String-to-String map, stored by reference, that stays null until setMulLangMap is
     * called.
     */
    private Map<String, String> mulLangMap;
    private String roleGroupNumber;
    private String roleGroupName;
    /**
     * roleProperty, roleCBisIntersection and useScope each have a matching ...Value field further
     * down. Each pair is set through separate setters, so one half can be filled while the other
     * is still null.
     */
    private String roleProperty;
    private String roleCBisIntersection;
    private String useScope;
    /**
     * createAdminGrpNumber and createAdminGrpName are both kept as read; nothing here requires
     * them to agree with each other or with createAdminGrpId.
     */
    private String createAdminGrpNumber;
    private String createAdminGrpName;
    /**
     * openRangeWithView and openRangeWithEdit are raw text; the matching id lists are filled
     * separately and are not derived here.
     */
    private String openRangeWithView;
    private String openRangeWithEdit;
    private String rolePropertyValue;
    private String roleCBisIntersectionValue;
    private String useScopeValue;
    /**
     * roleGroupId is a String while createAdminGrpId is a Long, so code that compares them with
     * other ids must convert one side.
     */
    private String roleGroupId;
    private Long createAdminGrpId;
    /**
     * Both id lists start empty and have no setters, so they are filled through the getters. A
     * role with no open range therefore returns an empty list, never null.
     */
    private List<Long> openRangeWithViewIds = new ArrayList<>();
    private List<Long> openRangeWithEditIds = new ArrayList<>();

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public LocaleString getRoleName() {
        return roleName;
    }

    public void setRoleName(LocaleString roleName) {
        this.roleName = roleName;
    }

    public LocaleString getRoleRemark() {
        return roleRemark;
    }

    public void setRoleRemark(LocaleString roleRemark) {
        this.roleRemark = roleRemark;
    }

    public Map<String, String> getMulLangMap() {
        return mulLangMap;
    }

    public void setMulLangMap(Map<String, String> mulLangMap) {
        this.mulLangMap = mulLangMap;
    }

    public String getRoleGroupNumber() {
        return roleGroupNumber;
    }

    public void setRoleGroupNumber(String roleGroupNumber) {
        this.roleGroupNumber = roleGroupNumber;
    }

    public String getRoleGroupName() {
        return roleGroupName;
    }

    public void setRoleGroupName(String roleGroupName) {
        this.roleGroupName = roleGroupName;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public String getRoleCBisIntersection() {
        return roleCBisIntersection;
    }

    public void setRoleCBisIntersection(String roleCBisIntersection) {
        this.roleCBisIntersection = roleCBisIntersection;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getCreateAdminGrpNumber() {
        return createAdminGrpNumber;
    }

    public void setCreateAdminGrpNumber(String createAdminGrpNumber) {
        this.createAdminGrpNumber = createAdminGrpNumber;
    }

    public String getCreateAdminGrpName() {
        return createAdminGrpName;
    }

    public void setCreateAdminGrpName(String createAdminGrpName) {
        this.createAdminGrpName = createAdminGrpName;
    }

    public String getOpenRangeWithView() {
        return openRangeWithView;
    }

    public void setOpenRangeWithView(String openRangeWithView) {
        this.openRangeWithView = openRangeWithView;
    }

    public String getOpenRangeWithEdit() {
        return openRangeWithEdit;
    }

    public void setOpenRangeWithEdit(String openRangeWithEdit) {
        this.openRangeWithEdit = openRangeWithEdit;
    }

    public String getRolePropertyValue() {
        return rolePropertyValue;
    }

    public void setRolePropertyValue(String rolePropertyValue) {
        this.rolePropertyValue = rolePropertyValue;
    }

    public String getRoleCBisIntersectionValue() {
        return roleCBisIntersectionValue;
    }

    public void setRoleCBisIntersectionValue(String roleCBisIntersectionValue) {
        this.roleCBisIntersectionValue = roleCBisIntersectionValue;
    }

    public String getUseScopeValue() {
        return useScopeValue;
    }

    public void setUseScopeValue(String useScopeValue) {
        this.useScopeValue = useScopeValue;
    }

    public String getRoleGroupId() {
        return roleGroupId;
    }

    public void setRoleGroupId(String roleGroupId) {
        this.roleGroupId = roleGroupId;
    }

    public Long getCreateAdminGrpId() {
        return createAdminGrpId;
    }

    public void setCreateAdminGrpId(Long createAdminGrpId) {
        this.createAdminGrpId = createAdminGrpId;
    }

    public List<Long> getOpenRangeWithViewIds() {
        return openRangeWithViewIds;
    }

    public List<Long> getOpenRangeWithEditIds() {
        return openRangeWithEditIds;
    }
}
