/*
 * Builds UserRoleAssignParam objects that describe existing user-role assignments, so that
 * role-assignment logs can be written. It loads hrcs_userrolerelat records by id and branches on
 * customenable. Custom assignments are built by RoleAssignParamBuilder; the others are built here
 * from the permission file, the role and the validity dates. logRoleAssignCancel tags each param
 * as a user-role deletion and saves all the resulting log records in a single call.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 角色分配日志
 */
@SuppressWarnings("unchecked")
public class RoleAssignLogService {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignLogService.class);

    /**
     * The result is null when no relation was loaded for the id or when building its param failed.
     */
    public static UserRoleAssignParam collectRoleAssignInfoOne(Long relatId) {
        List<UserRoleAssignParam> assignLogParams = collectRoleAssignInfos(Lists.newArrayList(relatId));
        if (CollectionUtils.isNotEmpty(assignLogParams)) {
            return assignLogParams.get(0);
        }
        return null;
    }

    public static List<UserRoleAssignParam> collectRoleAssignInfos(List<Long> relatIds) {

        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] userRoleRelates = userRoleRelateHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", relatIds)});

        List<UserRoleAssignParam> assignLogParams = Lists.newArrayListWithCapacity(16);
        // One try covers the whole loop. A failure on any record stops the loop and returns only
        // the params built before it, without rethrowing.
        try {
            for (DynamicObject userRoleRelate : userRoleRelates) {
                String roleId = userRoleRelate.getString("role.id");

                String customenable = userRoleRelate.getString("customenable");

                // Only the exact string "1" counts as custom; null, empty or any other value takes
                // the non-custom branch.
                if (HRStringUtils.equals("1", customenable)) {// 自定义
                    assignLogParams.add(RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(roleId, userRoleRelate.getLong("id")));
                } else {
                    dealNonCustomenable(assignLogParams, userRoleRelate, roleId);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("RoleMemberAssignNewPlugin generate UserRoleAssignParam error", exception);
        }
        return assignLogParams;
    }

    private static void dealNonCustomenable(List<UserRoleAssignParam> assignLogParams, DynamicObject userRoleRelate, String roleId) {
        long permFileId = userRoleRelate.getLong("permfile.id");
        Date validStart = userRoleRelate.getDate("validstart");
        Date validEnd = userRoleRelate.getDate("validend");

        // The current user is passed as the operator of the assignment that is being captured.
        UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd,
            RequestContext.get().getCurrUserId());
        AssignSource assignSource = beforeParam.getAssignSource();
        // The relation id is recorded on the assign source so the log can point back to the
        // hrcs_userrolerelat row.
        assignSource.setRelateId(userRoleRelate.getLong("id"));
        assignLogParams.add(beforeParam);

        // This runs after the param is added to the list. It fills the source type and scheme name
        // on the param's assign source, keyed by the relation id.
        RoleAssignLogBussinessHelper.setSourceTypeAndSchemeName(beforeParam.getAssignSource(), userRoleRelate.getLong("id"));
    }

    /**
     * 记录解除分配操作日志
     */
    public static void logRoleAssignCancel(List<UserRoleAssignParam> deletePermLogpParams, String pageSource) {
        try {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            for (int i = 0; i < deletePermLogpParams.size(); i++) {
                UserRoleAssignParam deletePermLogpParam = deletePermLogpParams.get(i);
                AssignSource assignSource = deletePermLogpParam.getAssignSource();
                // These tags mark each param as a user-role deletion from the given page before
                // the helper turns it into a log record.
                assignSource.setObType("userRoleDelete");// 用户角色解除分配
                assignSource.setPageSource(pageSource);
                assignSource.setOtherInfo("deleteUserRole");
                // The loop index is passed along, and each generated log is appended to the shared
                // collection.
                RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", deletePermLogpParam, null, i, dynamicObjectCollection);
            }
            // All the logs are saved in one call after the loop. If an earlier step throws, this
            // save is skipped and nothing is written; a null list fails the same way.
            PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        } catch (Exception exception) {
            LOGGER.error("webservice deleteUserRole error", exception);
        }
    }
}
