/*
 * Existence checks of the role-init import against the platform: role numbers and names
 * (perm_role), role groups (perm_rolegroup) and admin groups (perm_admingroup).
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.init;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermRoleInitServiceHelper {

    /**
     * Shared by the number and name checks, both of which read perm_role.
     */
    private static final HRBaseServiceHelper ROLE_HELPER = new HRBaseServiceHelper("perm_role");

    /**
     * 系统中已存在的角色编码
     */
    public static Set<String> isExistRoleNum(List<String> roleNumbers) {
        // Returns only those given numbers that already exist as role numbers; the caller learns
        // which ones are new from what is absent.
        return queryValues(ROLE_HELPER, "number", roleNumbers);
    }

    /**
     * 系统中已存在的角色名称
     */
    public static Set<String> isExistRoleName(List<String> roleNames) {
        return queryValues(ROLE_HELPER, "name", roleNames);
    }

    /**
     * 已存在的角色组：编码 -> ID
     */
    public static Map<String, String> isExistRoleGroup(Set<String> groupNumbers) {
        // Group numbers that are not found are simply absent from the map; ids are kept as strings
        // here.
        Map<String, String> groups = new HashMap<>(groupNumbers.size());
        for (DynamicObject group : new HRBaseServiceHelper("perm_rolegroup").queryOriginalArray("id,number",
                new QFilter[]{new QFilter("number", "in", groupNumbers)})) {
            groups.put(group.getString("number"), group.getString("id"));
        }
        return groups;
    }

    /**
     * 已存在的管理员组：编码 -> ID
     */
    public static Map<String, Long> isExistAdminGroup(Set<String> adminGroupNumbers) {
        Map<String, Long> adminGroups = new HashMap<>(adminGroupNumbers.size());
        for (DynamicObject adminGroup : new HRBaseServiceHelper("perm_admingroup").queryOriginalArray("id,number",
                new QFilter[]{new QFilter("number", "in", adminGroupNumbers)})) {
            // Unlike role groups, admin group ids are returned as Long.
            adminGroups.put(adminGroup.getString("number"), adminGroup.getLong("id"));
        }
        return adminGroups;
    }

    /**
     * Selects a single column and filters it with "in" over the given values, so the result is the
     * subset that exists; duplicates collapse in the set.
     */
    private static Set<String> queryValues(HRBaseServiceHelper helper, String field, List<String> values) {
        Set<String> exists = new HashSet<>(values.size());
        // The same field name serves as the selected column, the filter and the value read back,
        // so it has to be a plain field of the entity.
        for (DynamicObject row : helper.queryOriginalArray(field, new QFilter[]{new QFilter(field, "in", values)})) {
            exists.add(row.getString(field));
        }
        return exists;
    }
}
