/*
 * Serializable holder for one role within a dynamic scheme: scheme, entry and role ids, property
 * codes, a localized remark, and the role's custom data and field permissions. It has no logic;
 * its getters and setters only read and write the fields.
 */
package kd.hr.hrcs.bussiness.util;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 动态授权方案角色分配详情（角色自定义范围，随方案分录的 custominfo 以 JSON 保存）
 */
public class DynaSchemeRoleAssignDetailBean implements Serializable {

    /**
     * Version tag for Java serialization of the bean.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive ids default to 0 when never set.
     */
    private long dynaSchemeId;
    private long entryId;
    /**
     * The role id is a string, while the scheme and entry ids are long.
     */
    private String roleId;
    private String roleProperty;
    private String dataProperty;
    private LocaleString remark;
    private Map<String, RoleDataPermModel> dataMap;
    /**
     * The same map type that HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase returns
     * and FieldPermInfoJsonUtil.fromJsonStr parses, so either can fill it directly.
     */
    private Map<String, UserRoleFieldPermInfo> fieldDataMap;

    public long getDynaSchemeId() {
        return dynaSchemeId;
    }

    public void setDynaSchemeId(long dynaSchemeId) {
        this.dynaSchemeId = dynaSchemeId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public String getDataProperty() {
        return dataProperty;
    }

    public void setDataProperty(String dataProperty) {
        this.dataProperty = dataProperty;
    }

    public LocaleString getRemark() {
        return remark;
    }

    public void setRemark(LocaleString remark) {
        this.remark = remark;
    }

    public Map<String, RoleDataPermModel> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, RoleDataPermModel> dataMap) {
        // The caller's map is kept, not copied, so later changes to it show here.
        this.dataMap = dataMap;
    }

    public Map<String, UserRoleFieldPermInfo> getFieldDataMap() {
        return fieldDataMap;
    }

    public void setFieldDataMap(Map<String, UserRoleFieldPermInfo> fieldDataMap) {
        this.fieldDataMap = fieldDataMap;
    }
}
