/*
 * Thin static layer over PermDBServiceHelper.roleDBService for role records: creating empty
 * objects, saving, loading by id, querying key fields and deleting. Each method forwards its
 * arguments unchanged and returns the service's result, so behaviour on null or missing ids is
 * whatever roleDBService does. Role ids are handled as strings throughout.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;

public class RoleDBServiceHelper {

    public static DynamicObject generateEmptyDynamicObject() {
        return PermDBServiceHelper.roleDBService.generateEmptyDynamicObject();
    }

    public static Object saveOne(DynamicObject dyn) {
        return PermDBServiceHelper.roleDBService.saveOne(dyn);
    }

    public static Object[] save(DynamicObject[] dyns) {
        return PermDBServiceHelper.roleDBService.save(dyns);
    }

    public static Object[] save(DynamicObjectCollection dyns) {
        return PermDBServiceHelper.roleDBService.save(dyns);
    }

    /**
     * 查询所有hr角色id
     */
    public static Set<String> getAllHrRoles() {
        // Selects only the id column and collects it into a set, so callers get role ids as
        // strings in no particular order.
        DynamicObjectCollection dys = PermDBServiceHelper.roleDBService.queryOriginalCollection("id", null);
        return dys.stream().map(it -> it.getString("id")).collect(Collectors.toSet());
    }

    /**
     * 加载hr角色DynamicObject 对象,属性为全属性
     *
     * @param roleId 角色id
     */
    public static DynamicObject loadHrRoleDyn(String roleId) {
        // Unlike queryHrRoleDyn, this loads the whole object through queryOne rather than a few
        // selected fields.
        return PermDBServiceHelper.roleDBService.queryOne(roleId);
    }

    /**
     * 查询角色关键信息，id、property、isintersection
     *
     * @param roleId 角色id
     */
    public static DynamicObject queryHrRoleDyn(String roleId) {
        // Reads just the three named fields for one id, a lighter query than loadHrRoleDyn.
        return PermDBServiceHelper.roleDBService.queryOriginalOne("id, property, isintersection",
                new QFilter[]{new QFilter("id", "=", roleId)});
    }

    /**
     * 查询角色集合的关键信息，id、property、isintersection
     *
     * @param roleIds 角色id集合
     */
    public static DynamicObjectCollection queryHrRoleDyns(Collection<String> roleIds) {
        return PermDBServiceHelper.roleDBService.queryOriginalCollection("id, property, isintersection",
                new QFilter[]{new QFilter("id", "in", roleIds)});
    }

    /**
     * 根据角色id批量删除
     */
    public static int deleteByRoleIds(Collection<String> roleIds) {
        QFilter roleQFilter = new QFilter("id", "in", roleIds);
        // Returns the count reported by deleteByFilter for the rows matching the given ids.
        return PermDBServiceHelper.roleDBService.deleteByFilter(new QFilter[]{roleQFilter});
    }

    public static int deleteByFilter(QFilter[] qFilters) {
        return PermDBServiceHelper.roleDBService.deleteByFilter(qFilters);
    }

}
