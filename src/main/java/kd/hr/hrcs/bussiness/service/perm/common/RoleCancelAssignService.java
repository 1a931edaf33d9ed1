/*
 * Cancels users' role assignments, given ids of hrcs_userrolerelat rows, together with the
 * platform user-role rows and the HR-side extension and configuration rows tied to them. First the
 * platform perm_userrole ids are found through hrcs_userrole and deleted in one new transaction.
 * Then the HR-side rows are deleted in a second new transaction. Each stage marks its own
 * transaction for rollback and returns false on an exception.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;

public class RoleCancelAssignService {
    private static final Log LOGGER = LogFactory.getLog(RoleCancelAssignService.class);
    /**
     * One helper per entity, created once at class load and shared by all calls.
     */
    private static final HRBaseServiceHelper SYS_USER_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");
    private static final HRBaseServiceHelper USER_ROLE_RE_DIMGRP_HELPER = new HRBaseServiceHelper("hrcs_userroleexdimgrp");
    private static final HRBaseServiceHelper USER_DATARULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");
    private static final HRBaseServiceHelper USER_FIELD_HELPER = new HRBaseServiceHelper("hrcs_userfield");

    /**
     * 取消分配用户角色
     *
     * @param userRoleRelateIds 用户角色关联表id
     * @return true 成功 false 失败
     */
    public static boolean roleCancelAssign(List<Long> userRoleRelateIds) {
        // An empty id list returns false and deletes nothing.
        if (CollectionUtils.isEmpty(userRoleRelateIds)) {
            return false;
        }

        // 获取用户角色拓展信息
        DynamicObjectCollection userRoleColl = USER_ROLE_HELPER.queryOriginalCollection(
                "userrolepf.id",
                new QFilter[]{new QFilter("userrolerealt.id", "in", userRoleRelateIds)});
        // These ids must be read before the second stage, because that stage deletes the
        // hrcs_userrole rows that link assignments to platform user-role rows.
        List<String> sysUserRoleIds = userRoleColl.stream()
                .map(dyna -> dyna.getString("userrolepf.id"))
                .collect(Collectors.toList());

        // 删除系统用户角色信息
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SYS_USER_ROLE_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "in", sysUserRoleIds)});
            } catch (Exception ex) {
                // After rollback the method returns false, so the second stage never runs.
                txHandle.markRollback();
                LOGGER.info("RoleCancelAssignService roleCancelAssign delete sys data erorr: {}", ex.getMessage());
                return false;
            }
        }

        // 删除用户-角色关联表相关信息
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Finds only the given assignments flagged customenable '1'.
                DynamicObjectCollection customRelatColl = USER_ROLE_RELAT_HELPER.queryOriginalCollection("id",
                        new QFilter[]{new QFilter("id", "in", userRoleRelateIds),
                                new QFilter("customenable", "=", '1')});
                List<Long> customRelatIds = customRelatColl.stream()
                        .map(dyna -> dyna.getLong("id"))
                        .collect(Collectors.toList());
                // 删除数据权限配置、自定义维度配置、自定义字段配置
                if (CollectionUtils.isNotEmpty(customRelatIds)) {
                    PermDBServiceHelper.userRoleDimGrpDBService.deleteByFilter(new QFilter[]{new QFilter("userrolerelat.id", "in", customRelatIds)});
                    USER_ROLE_RE_DIMGRP_HELPER.deleteByFilter(new QFilter[]{new QFilter("userrolerelat.id", "in", userRoleRelateIds)});
                    USER_DATARULE_HELPER.deleteByFilter(new QFilter[]{new QFilter("userrolerelate.id", "in", userRoleRelateIds)});
                    USER_FIELD_HELPER.deleteByFilter(new QFilter[]{new QFilter("userrolerealt.id", "in", userRoleRelateIds)});
                }
                // 删除拓展表、关联表信息
                USER_ROLE_HELPER.deleteByFilter(new QFilter[]{new QFilter("userrolerealt.id", "in", userRoleRelateIds)});
                USER_ROLE_RELAT_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "in", userRoleRelateIds)});
            } catch (Exception ex) {
                // Rollback undoes only this stage's deletes; the platform rows were deleted in the
                // earlier, separate transaction.
                txHandle.markRollback();
                LOGGER.info("RoleCancelAssignService roleCancelAssign delete hmp data erorr: {}", ex.getMessage());
                return false;
            }
        }

        // Reached only when both stages finish without an exception.
        return true;
    }
}
