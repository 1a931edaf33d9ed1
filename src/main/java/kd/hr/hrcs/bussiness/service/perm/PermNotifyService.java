/*
 * Invalidates cached form data rights of users affected by a permission change. Each public entry
 * point gathers user ids, usually inside a ThreadPools.executeOnce task, and ends in notifyUsers.
 * notifyUsers schedules a further task that reads the authority-change-notice system parameter
 * and, only when it is on, calls FormConfigFactory.cancelShowFormDataRights.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;

/**
 * 缓存相关的通知发送
 */
public class PermNotifyService {
    private static final Log LOGGER = LogFactory.getLog(PermNotifyService.class);

    /**
     * 通知所有关联人力云用户
     *
     * @param roleId 权限角色ID
     */
    public static void notifyAll(String roleId) {
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyAll", () -> {
            // Every user holding the role is looked up inside the task.
            List<Long> userIds = PermissionServiceHelper.getUsersByRoleID(roleId);
            notifyUsers(userIds);
        });
    }

    /**
     * 通知关联人力云组织用户
     *
     * @param roleId 权限角色ID
     * @param dataProperty 数据属性,仅支持 0 或 1
     */
    public static void notifyByDataProperty(String roleId, String dataProperty) {
        LOGGER.info("Notify user by data property with role-id:[{}] and data-property:[{}].", roleId, dataProperty);
        // Any other data property is logged and dropped before a task is scheduled.
        if (!"0".equals(dataProperty) && !"1".equals(dataProperty)) {
            LOGGER.error("Illegal data property: [{}].", dataProperty);
            return;
        }
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyByDataProperty", () -> {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            // Only user-role relations of this role whose customenable equals the given property
            // are notified.
            DynamicObject[] items = serviceHelper.query("user.id",
                    new QFilter[]{new QFilter("role.id", QCP.equals, roleId),
                            new QFilter("customenable",QCP.equals,dataProperty)});
            List<Long> userIds = Arrays.stream(items).map(it -> it.getLong("user.id")).collect(Collectors.toList());
            notifyUsers(userIds);
        });
    }

    /**
     * 通知对应用户
     *
     * @param userIds 用户ID集合
     */
    public static void notifyUsers(List<Long> userIds) {
        // Null or empty input returns before scheduling, so callers may pass an empty lookup
        // result straight through.
        if (null == userIds || userIds.isEmpty()) {
            LOGGER.info("Terminate notification because of empty user id.");
            return;
        }
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyUsers", () -> {
            LOGGER.info("Cancel show form data rights. User ids:{}.", userIds);
            // The switch is read when the task runs, not when notifyUsers is called.
            boolean notify = PermCheckUtil.getSysParamAuthorityChangeNotice();
            notify(userIds, notify);
        });
    }

    /**
     * 通知用户
     * @param userIds 用户ID集合
     * @param notify 是否通知
     */
    private static void notify(List<Long> userIds, boolean notify) {
        if (notify) {
            FormConfigFactory.cancelShowFormDataRights(userIds);
        } else {
            LOGGER.info("The authority change notice switch has been disabled.");
        }
    }

    /**
     * 通知对应用户
     *
     * @param userId 用户id
     */
    public static void notifyUser(Long userId) {
        // Wraps the single id in a list and hands it to notifyUsers from a separate task.
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyUser",
                () -> notifyUsers(Collections.singletonList(userId)));
    }

    /**
     * 通知受影响的用户查询数据信息头部缓存
     * @param dataRuleId 数据规则ID
     */
    @Deprecated
    public static void notifyByDataRule(Long dataRuleId) {
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.PermNotifyService.notifyByDataRule", () -> {
            // The user query and the role query below both use these same two filters.
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("permitem.number", QCP.equals, "QXX0001"),
                    new QFilter("datarule.id", QCP.equals, dataRuleId)
            };
            // 直接关联数据规则的用户
            HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
            DynamicObject[] users = userDataRuleHelper.query("userrolerelate.user.id", qFilters);
            // A Set gathers users from all three sources, so a user reached several ways is
            // notified once.
            Set<Long> userIds = Arrays.stream(users).map(it -> it.getLong("userrolerelate.user.id")).collect(Collectors.toSet());
            // 受角色或兼职关联权限影响的用户
            HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
            DynamicObject[] roles = roleDataRuleHelper.query("role.id,role.property,role.isintersection", qFilters);
            Set<String> allRoleIds = new HashSet<>();
            Set<String> roleIds = new HashSet<>();


            Arrays.stream(roles).forEach(role -> {
                String roleId = role.getString("role.id");
                // Roles with property 1 and isintersection 0 are resolved through customenable
                // user relations below; every other role notifies all its users.
                if (HRStringUtils.equals("1", role.getString("role.property")) && HRStringUtils.equals("0", role.getString("role.isintersection"))) {
                    // 兼职关联的用户
                    roleIds.add(roleId);
                } else {
                    // 全量角色
                    allRoleIds.add(roleId);
                }
            });
            // 关联权限资源 且角色属性非“兼职角色”的用户
            userIds.addAll(Arrays.stream(BusinessDataServiceHelper.load("perm_userrole", "user.id",
                            new QFilter[]{new QFilter("role.id", QCP.in, allRoleIds)}))
                    .map(it -> it.getLong("user.id")).collect(Collectors.toSet()));
            // 角色属性为兼职角色且兼职自定义未禁用的关联用户
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            // For the first group of roles, only relations with customenable 0 are notified.
            DynamicObject[] items = serviceHelper.query("user.id",
                    new QFilter[]{new QFilter("role.id", QCP.in, roleIds),
                            new QFilter("customenable",QCP.equals,"0")});
            userIds.addAll(Arrays.stream(items).map(it -> it.getLong("user.id")).collect(Collectors.toSet()));

            notifyUsers(new ArrayList<>(userIds));
        });
    }
}
