/*
 * Shared helpers for role-maintenance forms: operation-log writing, lookup of organisation
 * dimension ids, and HR administrator checks. The log helpers come in two kinds. The
 * commonWriteLog* methods send the entry to ILogService at once. The add*Log* methods only append
 * it to a list the caller owns and leave the writing to the caller. Both kinds build the entry
 * through the private build* methods, which stamp the current user and map the success flag to
 * status "1" or "0". isAdmin depends on isHrAdmin, which checks the current request user's
 * membership in admin user groups.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RoleService {

    private static final Log LOGGER = LogFactory.getLog(RoleService.class);

    /**
     * Reads the entity, app, operation key and operation name from the event source only when it
     * is a FormOperate; for any other source all four stay empty strings. The name is taken in its
     * zh_CN locale value. The app number is converted to an app id. The entry is always logged as
     * successful, because this runs before the operation.
     */
    public static void commonWriteLogBeforeDoOp(BeforeDoOperationEventArgs args) {
        Object operationObj = args.getSource();
        String operationKey = "";
        String operationName = "";
        String entityNum = "";
        String appNum = "";
        if (operationObj instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) operationObj;
            entityNum = formOperate.getEntityId();
            appNum = formOperate.getView().getFormShowParameter().getAppId();
            operationKey = formOperate.getOperateKey();
            operationName = formOperate.getOperateName().getLocaleValue_zh_CN();
        }
        commonWriteLogWithOpKey(operationKey, operationName, true, entityNum, PermCommonUtil.getAppIdFromSuspectedAppNum(appNum));
    }

    /**
     * Stores each dimension id in the form's page cache under the dimension number, as a string,
     * so readers must parse it back to a long. If the query finds no rows, nothing is written.
     */
    public static void getOrgDimension(IFormView view) {
        Map<String, Long> dimMap = getOrgDimension();
        if (CollectionUtils.isEmpty(dimMap)) {
            return;
        }
        for (Map.Entry<String, Long> dimension : dimMap.entrySet()) {
            view.getPageCache().put(dimension.getKey(), dimension.getValue().toString());
        }
    }

    /**
     * Only the numbers "adminorg" and "orgteam" are queried, so the map has at most these two
     * keys. If two rows share a number, the merge function keeps the later one.
     */
    public static Map<String, Long> getOrgDimension() {
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        QFilter[] filters = {
                new QFilter("number", "in", new String[]{"adminorg", "orgteam"})
        };
        DynamicObjectCollection dimColl = dimensionHelper.queryOriginalCollection(
                "id,number", filters);
        return dimColl.stream().collect(Collectors.toMap(dimension -> dimension.getString("number"),
                dimension -> dimension.getLong("id"), (oldValue, newValue) -> newValue));
    }

    /**
     * Both tests must pass. The user must be an admin user or a cosmic user, and must also pass
     * isHrAdmin. For example, an admin user with no matching admin-group row gets false.
     */
    public static boolean isAdmin() {

        long userId = RequestContext.get().getCurrUserId();
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
        if (!isAdmin & !isCosmic) {
            return false;
        }
        if (!isHrAdmin()) {
            return false;
        }
        return true;
    }

    /**
     * Uses the id of the first enabled admin scheme row. A user-admin-group row matches on the
     * current user, that scheme, the domain flag and a fixed domain id, or on a second fixed group
     * id together with the user. The method returns true as soon as at least one row loads.
     */
    public static boolean isHrAdmin() {
        long userId = RequestContext.get().getCurrUserId();
        QFilter[] filters = {
                new QFilter("enable", "=", "1")
        };
        DynamicObjectCollection adminSchemes = QueryServiceHelper.query("perm_adminscheme", "id", filters);
        Long adminScheme = (Long)(adminSchemes.get(0)).get("id");
        filters = new QFilter[]{
                new QFilter("user.id", "=", userId)
                        .and("usergroup.adminscheme.id", "=", adminScheme)
                        .and("usergroup.isdomain", "=", "1")
                        .and("usergroup.domain", "=", Long.valueOf(1386267129346523136L))
                        .or("usergroup.id", "=", Long.valueOf(1393280986623636480L))
                        .and("user.id", "=", Long.valueOf(userId))
        };
        DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load("perm_useradmingroup", "user,usergroup", filters);
        if (userAdminGroup == null || userAdminGroup.length == 0) {
            return false;
        }
        return true;
    }


    public static void commonWriteLogWithOpKey(String opKey, String opName, boolean isOpSuc, String entityNum, String appid) {
        ILogService service = ServiceFactory.getService(ILogService.class);
        OpLogAppInfo opLogAppInfo = buildLogWithOpKey(opKey, opName, isOpSuc, entityNum, appid);
        service.addLog(opLogAppInfo);
    }

    public static void commonWriteLogNoOpKey(String englishKey, MultiLangEnumBridge langEnumBridge, boolean isOpSuc, String entityNum, String appid) {
        ILogService service = ServiceFactory.getService(ILogService.class);
        OpLogAppInfo opLogAppInfo = buildLogNoOpKey(englishKey, langEnumBridge, isOpSuc, entityNum, appid);
        service.addLog(opLogAppInfo);
    }

    /**
     * The description is set after the entry is built. The entry is only added to appLogInfoList;
     * it is not sent to the log service here.
     */
    public static void addLogWithOpKey(String opKey, String opName, boolean isOpSuc, String entityNum, String appid, List<OpLogAppInfo> appLogInfoList, String description) {
        OpLogAppInfo opLogAppInfo = buildLogWithOpKey(opKey, opName, isOpSuc, entityNum, appid);
        opLogAppInfo.setOpDescription(description);
        appLogInfoList.add(opLogAppInfo);
    }

    public static void addLogNoOpKey(String englishKey, MultiLangEnumBridge langEnumBridge, boolean isOpSuc, String entityNum, String appid, List<OpLogAppInfo> appLogInfoList, String description) {
        OpLogAppInfo opLogAppInfo = buildLogNoOpKey(englishKey, langEnumBridge, isOpSuc, entityNum, appid);
        opLogAppInfo.setOpDescription(description);
        appLogInfoList.add(opLogAppInfo);
    }

    /**
     * The operation key and display name are set as plain strings. The success flag becomes status
     * "1" and failure becomes "0".
     */
    private static OpLogAppInfo buildLogWithOpKey(String opKey, String opName, boolean isOpSuc, String entityNum, String appid) {
        OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
        opLogAppInfo.setOpName(opKey, opName);
        opLogAppInfo.setBizObjID(entityNum);
        opLogAppInfo.setBizAppID(appid);
        opLogAppInfo.setUserID(RequestContext.get().getCurrUserId());
        if (isOpSuc) {
            opLogAppInfo.setStatus("1");
        } else {
            opLogAppInfo.setStatus("0");
        }
        return opLogAppInfo;
    }

    /**
     * Identical to buildLogWithOpKey except that the operation name comes from a
     * MultiLangEnumBridge, so its text can be shown per locale.
     */
    private static OpLogAppInfo buildLogNoOpKey(String englishKey, MultiLangEnumBridge langEnumBridge, boolean isOpSuc, String entityNum, String appid) {
        OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
        opLogAppInfo.setOpName(englishKey, langEnumBridge);
        opLogAppInfo.setBizObjID(entityNum);
        opLogAppInfo.setBizAppID(appid);
        opLogAppInfo.setUserID(RequestContext.get().getCurrUserId());
        if (isOpSuc) {
            opLogAppInfo.setStatus("1");
        } else {
            opLogAppInfo.setStatus("0");
        }
        return opLogAppInfo;
    }
}
