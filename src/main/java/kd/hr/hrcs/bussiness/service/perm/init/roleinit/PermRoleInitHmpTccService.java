/*
 * Records an operation log for roles created by a role-initialization record, as the participant
 * of a distributed TCC transaction. Try delegates saving to PermRoleInitHrService, and cancel
 * hands the same parameter object to its deleteData. confirm reads the record's base entries and
 * the number-to-id map from RoleInitTccParamBO. It writes one "hrcs_permlog" row per role and
 * saves all rows in a single call.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

/**
 * 权限初始化，TCC服务，
 * 功能：记录角色初始化的操作日志
 *
 */
public class PermRoleInitHmpTccService extends TCCAdapterService {

    private static final Log LOGGER = LogFactory.getLog(PermRoleInitHmpTccService.class);

    /**
     * Written into the logtype field of every log row built by confirm.
     */
    public static final long LOG_TYPE = 1020L;

    @Override
    public void Try(Object paramBO) {
        // 默认保存
        PermRoleInitHrService.getInstance().saveData(paramBO);
    }

    /**
     * Always returns null, whether rows were saved or an early check stopped it.
     */
    @Override
    public DtxResponse confirm(Object paramBO, Object extra) throws Exception {

        // 组织新增日志
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        // A missing parameter, an empty id map or no base entries ends confirm without saving any
        // log.
        if (roleInitTccParamBO == null) {
            return null;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if (roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()) {
            return null;
        }
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolebaseentry");
        if (collection == null || collection.size() == 0) {
            return null;
        }
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            String roleNumber = entry.getString("rbase_number");
            // Role numbers absent from the map give a null role id, which is still written to the
            // row.
            String roleId = roleNumberKeyMap.get(roleNumber);
            HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_permlog");
            DynamicObject permLogDy = logHelper.generateEmptyDynamicObject();
            // Log number is the current time to the second plus a zero-padded entry index, so
            // index 7 gives suffix "007"; rows built in the same second differ only by this
            // suffix, and an index of 1000 or more gives four digits.
            String str = HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss") + String.format("%03d", i);
            permLogDy.set("number", str);
            permLogDy.set("operator", RequestContext.get().getCurrUserId());
            permLogDy.set("operationtime", new Date());
            permLogDy.set("role", roleId);
            permLogDy.set("clienttype", "web");
            permLogDy.set("opentitytype", "hrcs_perminitrecord");
            permLogDy.set("opbtnname", ResManager.loadKDString("新增", "PermRoleInitHmpTccService_0", "hrmp-hrcs-business"));
            permLogDy.set("logtype", LOG_TYPE);

            // The before-image stays an empty model because the role is newly added; only the
            // after-image is filled from the role id.
            RoleInfoLogModel beforeRoleInfoLogModel = new RoleInfoLogModel();
            RoleInfoLogModel afterRoleInfoLogModel = new RoleInfoLogModel();
            RolePermLogServiceHelper.setPermLogDataByRoleId(afterRoleInfoLogModel, null, roleId);
            permLogDy.set("beforeopdata", SerializationUtils.toJsonString(beforeRoleInfoLogModel));
            permLogDy.set("afteropdata", SerializationUtils.toJsonString(afterRoleInfoLogModel));
            LOGGER.debug("kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitHmpTccService.confirm");
            dynamicObjectCollection.add(permLogDy);
        }

        // All rows are saved together after the loop, so a failure here saves none of this call's
        // rows.
        PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        return null;
    }

    @Override
    public void cancel(Object paramBO) throws Exception {
        PermRoleInitHrService.getInstance().deleteData(paramBO);
    }
}
