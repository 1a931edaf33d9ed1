/*
 * Gives every e-sign helper one shared data access object per entity, and writes operation log
 * entries. Each writeOpLog overload builds a log record naming the entity and app, stamps it with
 * the current request's user and hands it to the ILogService obtained from ServiceFactory. The
 * overloads differ only in the record type and in whether the name and description are literal
 * strings or multi-language bridges filled with arguments.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * The fields are public, static and not final, so every caller shares, and could replace, the same
 * instances.
 */
@SdkService(name = "电子签db服务工具类")
public class HRCSESignDBServiceServiceHelper {
    public static HRBaseServiceHelper hbssLawentityService = new HRBaseServiceHelper("hbss_lawentity");
    public static HRBaseServiceHelper eSignSPMgrService = new HRBaseServiceHelper("hrcs_esignspmgr");
    public static HRBaseServiceHelper eSignAppCfgService = new HRBaseServiceHelper("hrcs_esignappcfg");
    public static HRBaseServiceHelper eSignCOSealService = new HRBaseServiceHelper("hrcs_esigncoseal");
    public static HRBaseServiceHelper eSignCOAuthService = new HRBaseServiceHelper("hrcs_esigncoauth");
    public static HRBaseServiceHelper eSignSealAuthService = new HRBaseServiceHelper("hrcs_esignsealauth");
    public static HRBaseServiceHelper commonVariableService = new HRBaseServiceHelper("hrcs_commonvariable");
    public static HRBaseServiceHelper tplVariableConfigService = new HRBaseServiceHelper("hrcs_tplvariableconfig");
    public static HRBaseServiceHelper varMappingSceneService = new HRBaseServiceHelper("hrcs_varmappingscene");
    public static HRBaseServiceHelper hrSealType = new HRBaseServiceHelper("hrcs_esignsealtype");

    /**
     * Writes a plain AppLogInfo with a literal name and description. No status is set on this
     * record type.
     */
    public static void writeOpLog(String entityNumber, String appId, String opName, String desc) {
        ILogService service = (ILogService)ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(desc);
        appLogInfo.setBizObjID(entityNumber);
        // appId is passed through getAppIdFromSuspectedAppNum before it is stored as the business
        // app.
        appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(appId));
        // A current RequestContext is required; its user id is parsed into a Long.
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        service.addLog(appLogInfo);
    }

    /**
     * Writes an OpLogAppInfo with status "1", the operation key with a literal name, and a
     * description built from descBridge and args.
     */
    public static void writeOpLog(String entityNumber, String appId, String opKey, String opName, MultiLangEnumBridge descBridge, String... args) {
        ILogService service = (ILogService)ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setStatus("1");
        appLogInfo.setOpName(opKey, opName);
        appLogInfo.setOpDesc(descBridge, args);
        appLogInfo.setBizObjID(entityNumber);
        appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(appId));
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        service.addLog(appLogInfo);
    }

    /**
     * Same as the previous overload, except the operation name also comes from a multi-language
     * bridge.
     */
    public static void writeOpLog(String entityNumber, String appId, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge descBridge, String... args) {
        ILogService service = (ILogService)ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setStatus("1");
        appLogInfo.setOpName(opKey, opNameBridge);
        appLogInfo.setOpDesc(descBridge, args);
        appLogInfo.setBizObjID(entityNumber);
        appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(appId));
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        service.addLog(appLogInfo);
    }

}
