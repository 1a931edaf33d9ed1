/*
 * Builds one hrcs_permlog record for a user-role assignment that was added ("userRoleAdd",
 * "userRoleCopy"), modified ("userRoleModify") or removed ("userRoleDelete"), and appends it to the
 * caller's collection, which the caller saves through PermLogServiceHelper. The assignment before
 * and after the operation are stored as JSON; the record's log type names the handler that later
 * fills its detail rows.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class RoleAssignLogServiceHelper {

    /** Log type ids of the assignment logs (hrcs_permlogtype). */
    public static final long LOG_TYPE_ASSIGN_ADD = 1045L;

    public static final long LOG_TYPE_ASSIGN_MODIFY = 1050L;

    public static final long LOG_TYPE_ASSIGN_DELETE = 1055L;

    private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");

    /**
     * before may be an empty param (a new assignment) and after null (a removed one); the record
     * names the role and permission file of after, or of before when after is null.
     */
    public static void roleAssignPermLog(String opType, UserRoleAssignParam before, UserRoleAssignParam after,
                                         int index, DynamicObjectCollection out) {
        UserRoleAssignParam param = after != null ? after : before;
        Date now = new Date();
        DynamicObject permLog = PERM_LOG_HELPER.generateEmptyDynamicObject();
        permLog.set("number", HRDateTimeUtils.format(now, "yyyyMMddHHmmss") + String.format("%03d", (index + 1) % 1000));
        permLog.set("operator", RequestContext.get().getCurrUserId());
        permLog.set("operationtime", now);
        permLog.set("clienttype", "web");
        permLog.set("opentitytype", "hrcs_userrolerelat");
        permLog.set("description", "");
        permLog.set("role", param.getRoleId());
        permLog.set("permfile", param.getPermFileId());
        permLog.set("influusernumber", 1);
        permLog.set("hashandle", false);
        if (HRStringUtils.equals(opType, "userRoleDelete")) {
            permLog.set("logtype", LOG_TYPE_ASSIGN_DELETE);
            permLog.set("opbtnname", ResManager.loadKDString("解除分配", "RoleAssignLogServiceHelper_0", "hrmp-hrcs-business", new Object[0]));
        } else if (HRStringUtils.equals(opType, "userRoleModify")) {
            permLog.set("logtype", LOG_TYPE_ASSIGN_MODIFY);
            permLog.set("opbtnname", ResManager.loadKDString("修改分配", "RoleAssignLogServiceHelper_1", "hrmp-hrcs-business", new Object[0]));
        } else {
            permLog.set("logtype", LOG_TYPE_ASSIGN_ADD);
            permLog.set("opbtnname", ResManager.loadKDString("分配", "RoleAssignLogServiceHelper_2", "hrmp-hrcs-business", new Object[0]));
        }
        permLog.set("beforeopdata", before == null ? null : SerializationUtils.toJsonString(before));
        permLog.set("afteropdata", after == null ? null : SerializationUtils.toJsonString(after));
        out.add(permLog);
    }
}
