/*
 * Works out which permission roles a user may see and opens a role picker restricted to them.
 * queryViewableRoles first resolves the user's HR-domain admin groups, then unions four role
 * sources: roles whose usescope is "2", roles assigned to those groups through
 * hrcs_roleassignscope, usescope "0" roles created by those groups, and the roles queryUserRoles
 * derives from group level. The other helpers read admin-group membership and users, and build
 * reusable admin-group filters. Every lookup is a fresh database query, with nothing cached
 * between calls.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 角色权限相关服务
 */
@ExcludeFromJacocoGeneratedReport
public class HRRolePermHelper {

    /**
     * 角色权限分配数据弹窗
     */
    public static void showRoleF7(CloseCallBack closeCallBack, IFormView view, Set<String> selectedRoleIds) {
        String entityName = "hrcs_rolelist";
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setMultiSelect(false);
        // The choices are limited to roles the current user can view, which costs several queries
        // on every opening of the picker.
        Set<String> roleIds = queryViewableRoles(RequestContext.get().getCurrUserId());
        // Only enabled roles that are viewable and not already in selectedRoleIds are listed.
        fsp.getListFilterParameter()
                .setFilter(new QFilter("perm_role.enable", "=", "1")
                        .and("id", "in", roleIds)
                        .and("id", "not in", selectedRoleIds));
        // Switches the form shown to hrcs_roletreelistf7 after the parameter was built for
        // hrcs_rolelist.
        fsp.setFormId("hrcs_roletreelistf7");
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        fsp.setCaption(ResManager.loadKDString("请选择角色", "HRUserAssignRolePlugin_7", "hrmp-hrcs-formplugin"));
        // The callback is optional; when it is null, the picker opens without one.
        if (null != closeCallBack) {
            fsp.setCloseCallBack(closeCallBack);
        }
        view.showForm(fsp);
    }

    /**
     * 判断管理组的最上级的编码是否在高权限的编码内
     */
    public static boolean isTopAdminGroupModify(String longNumber, Set<String> longNumbers) {
        // Empty long numbers and single-segment ones return true without reading longNumbers, so
        // longNumbers is read, and must be non-null, only when there are at least two segments.
        if (HRStringUtils.isEmpty(longNumber)) {
            return true;
        }
        String[] numbers = longNumber.split("\\.");
        if (numbers.length < 2) {
            return true;
        }
        // The top code is the first two dot-separated segments, e.g. "01.02.03" gives "01.02",
        // which must match an entry in longNumbers exactly.
        String topNumber = numbers[0] + "." + numbers[1];
        return longNumbers.contains(topNumber);
    }

    public static Set<Long> queryUserAdminGroups() {
        return queryUserAdminGroups(RequestContext.get().getCurrUserId());
    }

    public static Set<Long> queryUserAdminGroups(long userId) {
        // 用户管理组
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        // Step one reads every group the user belongs to, of any domain.
        DynamicObject[] userGroupItems = userAdminGroupServiceHelper.queryOriginalArray("usergroup.id",
                new QFilter[]{new QFilter("user.id", "=", userId)});
        Set<Long> groupIds = Arrays.stream(userGroupItems).map(it -> it.getLong("usergroup.id")).collect(Collectors.toSet());

        // 人力云管理组
        HRBaseServiceHelper adminGroupServiceHelper = new HRBaseServiceHelper("perm_admingroup");
        // Step two keeps only HR-domain groups, newest created first, and the LinkedHashSet
        // preserves that order for callers.
        DynamicObjectCollection collection = adminGroupServiceHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("id", "in", groupIds).and(buildHRAdminGroupFilter())
        }, "createtime desc");
        Set<Long> adminGroupIds = new LinkedHashSet<>(collection.size());
        collection.forEach(it -> adminGroupIds.add(it.getLong("id")));
        return adminGroupIds;
    }

    public static QFilter buildHRAdminGroupFilter() {
        // Returns a new filter on each call, so a caller can extend it without affecting other
        // callers.
        return new QFilter("isdomain", "=", "1")
                .and("domain.number", "=", "hr");
    }

    public static QFilter buildAdminGroupFilter(DynamicObject dataEntity) {
        QFilter filter = buildHRAdminGroupFilter();
        // When the entity has a creating admin group, that group is excluded from the filter.
        DynamicObject createAdminGrp = dataEntity.getDynamicObject("createadmingrp");
        if (null != createAdminGrp) {
            filter.and(new QFilter("id", "!=", createAdminGrp.getLong("id")));
        }
        return filter;
    }

    public static Map<Long, String> queryUserAdminGroupInfos(long userId) {
        // 用户管理组
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        DynamicObjectCollection collection = userAdminGroupServiceHelper.queryOriginalCollection(
                "usergroup.id,usergroup.longnumber",
                new QFilter[]{new QFilter("user.id", "=", userId)});
        // Unlike queryUserAdminGroups, this reads membership only and does not restrict to the HR
        // domain. If a group appears twice, its first long number is kept.
        return collection.stream().collect(Collectors.toMap(it -> it.getLong("usergroup.id"), it -> it.getString("usergroup.longnumber"), (k1, k2) -> k1));
    }

    public static Set<String> queryUserRoles(Set<Long> groupIds) {
        HRBaseServiceHelper adminGroupHelper = new HRBaseServiceHelper("perm_admingroup");
        // 拥有最高级管理组的权限，拥有所有角色权限
        DynamicObjectCollection userAdminCollection = adminGroupHelper.queryOriginalCollection("longnumber", new QFilter[]{
                new QFilter("id", "in", groupIds).and("level", "=", 2)
        });
        // Level-2 groups among the given ones are the top groups whose whole subtree grants roles.
        List<String> topAdminLongNumbers = userAdminCollection.stream().map(it -> it.getString("longnumber")).collect(Collectors.toList());
        Set<String> roleIds = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(topAdminLongNumbers)) {
            Set<Long> adminGroups = new HashSet<>(16);
            // The first top long number seeds the filter and the loop ORs in the rest, so all
            // subtrees are fetched in one query using ftlike matching on longnumber.
            QFilter filter = new QFilter("longnumber", "ftlike", topAdminLongNumbers.get(0));
            for (int index = 1; index < topAdminLongNumbers.size(); index++) {
                filter.or(new QFilter("longnumber", "ftlike", topAdminLongNumbers.get(index)));
            }
            DynamicObjectCollection collection = adminGroupHelper.queryOriginalCollection("id", new QFilter[]{filter});
            Set<Long> adminGroupIds = collection.stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
            // Every role created by a group in those subtrees becomes viewable.
            adminGroups.addAll(adminGroupIds);
            // 查询处理子节点的角色权限
            DynamicObjectCollection roles = PermDBServiceHelper.roleDBService.queryOriginalCollection("id",
                    new QFilter[]{new QFilter("createadmingrp.id", "in", adminGroups)});
            Set<String> subRoleIds = roles.stream().map(it -> it.getString("id")).collect(Collectors.toSet());
            roleIds.addAll(subRoleIds);
        }
        // 查询处理不属于管理组的角色权限
        Set<String> noCreateAdminGrpRoles = PermDBServiceHelper.roleDBService.queryOriginalCollection("id",
                new QFilter[]{new QFilter("createadmingrp.id", "=", 0)
                        .or("createadmingrp.id", "in", groupIds)})
                .stream().map(it -> it.getString("id")).collect(Collectors.toSet());
        roleIds.addAll(noCreateAdminGrpRoles);
        return roleIds;
    }

    public static Set<String> queryViewableRoles(long userId) {
        // The four sources are merged into one HashSet, so their order does not matter and a role
        // found in several sources is listed once.
        Set<Long> groupIds = queryUserAdminGroups(userId);
        Set<String> roleIds = new HashSet<>(16);
        roleIds.addAll(queryOpenRoles());
        roleIds.addAll(queryAssignRoles(groupIds));
        roleIds.addAll(queryPrivateRoles(groupIds));
        roleIds.addAll(queryUserRoles(groupIds));
        return roleIds;
    }

    private static Set<String> queryOpenRoles() {
        DynamicObjectCollection collection = PermDBServiceHelper.roleDBService.queryOriginalCollection("id",
                new QFilter[]{new QFilter("usescope", "=", "2")});
        return collection.stream().map(it -> it.getString("id")).collect(Collectors.toSet());
    }

    private static Set<String> queryAssignRoles(Set<Long> groupIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("roleid",
                new QFilter[]{new QFilter("admingroup", "in", groupIds)});
        return collection.stream().map(it -> it.getString("roleid")).collect(Collectors.toSet());
    }

    private static Set<String> queryPrivateRoles(Set<Long> groupIds) {
        DynamicObjectCollection collection = PermDBServiceHelper.roleDBService.queryOriginalCollection("id",
                new QFilter[]{new QFilter("usescope", "=", "0")
                        .and(new QFilter("createadmingrp.id", "in", groupIds))});
        return collection.stream().map(it -> it.getString("id")).collect(Collectors.toSet());
    }

    public static Long[] queryAdminGrpUsers(long groupId) {
        HRBaseServiceHelper userAdminHelper = new HRBaseServiceHelper("perm_useradmingroup");
        DynamicObjectCollection userGroups = userAdminHelper.queryOriginalCollection("user",
                new QFilter[]{new QFilter("usergroup", "=", groupId)});
        // distinct removes repeated user ids when a user is linked to the group more than once.
        return userGroups.stream().map(it -> it.getLong("user")).distinct().toArray(Long[]::new);
    }

}
