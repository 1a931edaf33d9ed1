/*
 * Sends every Xk e-sign request through one dispatch entry point, ESignIntegrationService, and
 * holds the helpers that the other Xk services share. invokeXkService builds the common source
 * parameters (cloud, app, current user and source) and adds an optional bill number and the
 * caller's business parameters on top. It then dispatches the call inside a new transaction that
 * is always closed. isSuccess, getErrorMessage and getData read the ApiResult and treat null as
 * failure, so subclasses can chain them without null checks. The remaining helpers resolve a legal
 * entity's credit code, a free-sign businessId from configuration, and a seal id for a given seal
 * type.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.api.BaseService;

/**
 * 星空电签基础服务类
 * 封装 ESignIntegrationService 统一入口调用和公共工具方法
 */
public class XkBaseService extends BaseService<XkConfig> {

    private static final Log logger = LogFactory.getLog(XkBaseService.class);

    /**
     * Resource project passed to ResManager.loadKDString, so the localized error texts here and in
     * subclasses are looked up under this component.
     */
    protected static final String COMPONENT_ID = "hrmp-hrcs-business";

    /**
     * Set through setConfig; XkCorpSignTask reads it through getConfig to pick its service factory
     * by spId and corporateId, so it stays null until setConfig runs.
     */
    private XkConfig config;

    @Override
    public void setConfig(XkConfig config) {
        this.config = config;
    }

    @Override
    public XkConfig getConfig() {
        return config;
    }

    /**
     * 调用星空电签统一入口服务
     * 自动构建公共参数：src_cloudId="hrmp", src_appId="hrcs", src_from="HR"
     * 自动控制事务隔离（新事务中执行）
     *
     * @param methodName 接口方法名（如 queryEnterpriseAuthStatus, createSignTask 等）
     * @param bizParams  接口业务入参
     * @return 接口返回结果
     */
    protected ApiResult invokeXkService(String methodName, Map<String, Object> bizParams) {
        // Passing null for billNo means no src_billNo key is added to the request.
        return invokeXkService(methodName, bizParams, null);
    }

    /**
     * 调用星空电签统一入口服务（带单据编号）
     * 自动构建公共参数：src_cloudId="hrmp", src_appId="hrcs", src_from="HR"
     * 自动控制事务隔离（新事务中执行）
     *
     * @param methodName 接口方法名
     * @param bizParams  接口业务入参
     * @param billNo     单据编号（如合同编号）
     * @return 接口返回结果
     */
    protected ApiResult invokeXkService(String methodName, Map<String, Object> bizParams, String billNo) {
        // 构建完整参数
        Map<String, Object> argMap = buildCommonParams();
        // An empty or null bill number is left out, so the request never carries an empty
        // src_billNo.
        if (billNo != null && !billNo.isEmpty()) {
            argMap.put(XkConstants.KEY_SRC_BILL_NO, billNo);
        }
        if (bizParams != null) {
            // Business parameters are added after the common ones, so a bizParams key with the
            // same name overrides it; for example, a bizParams src_userId replaces the current
            // user's id.
            argMap.putAll(bizParams);
        }
        logger.info("invokeXkService methodName={}, params={}", methodName, argMap);

        // 在新事务中执行调用，结束时关闭事务句柄
        TXHandle txHandle = TX.requiresNew();
        // After the try block completes normally, result is null only if the dispatched service
        // itself returned null; the helpers below accept that.
        ApiResult result = null;
        // Records the failure so that the finally block can attach a close error to it instead of
        // letting the close error hide it.
        Throwable e = null;
        try {
            // The argument map is sent as the single element of the argument array; a return value
            // that is not an ApiResult fails the cast and goes through the catch like any other
            // error.
            result = (ApiResult) DispatchServiceHelper.invokeBizService(
                    XkConstants.APP_ID, XkConstants.CLOUD_ID,
                    XkConstants.SERVICE_NAME, methodName, new Object[]{argMap});
        } catch (Throwable ex) {
            e = ex;
            // The original throwable reaches the caller unchanged, so a failed dispatch never
            // produces an ApiResult.
            throw ex;
        } finally {
            // Closing the handle ends the requiresNew transaction on both paths, so the remote
            // call never stays inside a dangling transaction.
            if (txHandle != null) {
                if (e != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable ex2) {
                        // On the failure path, an error from close is attached as suppressed, so
                        // the caller still sees the dispatch error first.
                        e.addSuppressed(ex2);
                    }
                } else {
                    // On the success path, an error from close propagates and the result is
                    // discarded.
                    txHandle.close();
                }
            }
        }

        // 输出星空返回结果
        logger.info("invokeXkService methodName={}, result status={}, message={}",
                methodName,
                result != null ? result.isStatus() : null,
                result != null ? result.getMessage() : null);
        // May be null; callers should test it with isSuccess rather than read it directly.
        return result;
    }

    /**
     * 构建公共参数
     */
    private Map<String, Object> buildCommonParams() {
        // Fresh map per call, so one request's business keys never leak into the next.
        Map<String, Object> params = new HashMap<>(16);
        params.put(XkConstants.KEY_SRC_CLOUD_ID, "hrmp");
        params.put(XkConstants.KEY_SRC_CLOUD_NAME, "HR");
        params.put(XkConstants.KEY_SRC_APP_ID, "hrcs");
        params.put(XkConstants.KEY_SRC_APP_NAME, "hrcs");
        // The numeric user id is sent as a string, e.g. 123 becomes "123".
        params.put(XkConstants.KEY_SRC_USER_ID, String.valueOf(RequestContext.get().getCurrUserId()));
        params.put(XkConstants.KEY_SRC_FROM, "HR");
        return params;
    }

    /**
     * 判断接口是否调用成功
     */
    protected boolean isSuccess(ApiResult result) {
        // A null result counts as failure, the same as status false.
        return result != null && result.isStatus();
    }

    /**
     * 获取失败原因
     */
    protected String getErrorMessage(ApiResult result) {
        if (result == null) {
            // Returns an empty string rather than null so callers can log or format it without a
            // check.
            return "";
        }
        String message = result.getMessage();
        return message != null ? message : "";
    }

    /**
     * 获取接口返回的 data 数据（直接返回 Map，便于取 key-value）
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getData(ApiResult result) {
        if (result == null || result.getData() == null) {
            return null;
        }
        Object data = result.getData();
        // Data that is not a Map gives null, the same as missing data, so callers cannot tell the
        // two apart.
        if (data instanceof Map) {
            return (Map<String, Object>) data;
        }
        return null;
    }

    /**
     * 获取统一社会信用代码
     * 查询法律实体：hbss_lawentity LawEntity
     * 取值字段：uniformsocialcreditcode
     *
     * @param lawEntityId 法律实体ID
     * @return 统一社会信用代码
     */
    protected String getUniformSocialCreditCode(Long lawEntityId) {
        logger.info("getUniformSocialCreditCode start, lawEntityId={}", lawEntityId);
        // Loads only id and the credit code field of the entity whose id matches.
        DynamicObject lawEntity = BusinessDataServiceHelper.loadSingle(
                "hbss_lawentity",
                "id,uniformsocialcreditcode",
                new QFilter[]{new QFilter("id", "=", lawEntityId)});
        // A missing entity throws KDBizException with the localized message XkBaseService_6 rather
        // than returning null.
        if (lawEntity == null) {
            logger.error("getUniformSocialCreditCode: hbss_lawentity not found, lawEntityId={}", lawEntityId);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("未找到法律实体ID=%s对应的法律实体信息。",
                            "XkBaseService_6", COMPONENT_ID),
                    lawEntityId));
        }
        String creditCode = lawEntity.getString("uniformsocialcreditcode");
        // A blank value such as "  " is rejected too, but a value that passes is returned
        // untrimmed.
        if (creditCode == null || creditCode.trim().isEmpty()) {
            logger.error("getUniformSocialCreditCode: uniformsocialcreditcode is empty, lawEntityId={}", lawEntityId);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("法律实体ID=%s的统一社会信用代码为空。",
                            "XkBaseService_7", COMPONENT_ID),
                    lawEntityId));
        }
        logger.info("getUniformSocialCreditCode end, lawEntityId={}, creditCode={}", lawEntityId, creditCode);
        return creditCode;
    }

    /**
     * 从 hrcs_esignappcfg 读取免密签 businessId
     * esignsp.number="1030_S" 的分录中 entryentity.key="businessId" 对应的 entryentity.value
     *
     * @return businessId，未配置时返回 null
     */
    protected String getFreeSignBusinessId(Long lawEntityId) {
        // Any exception is logged and turned into null, so null means no config row, no matching
        // entry, or a failed lookup.
        try {
            // Selects the configuration row by supplier number; loadSingle returns one row, so the
            // first match is used.
            QFilter spFilter = new QFilter("esignsp.number", "=", XkConstants.SP_NUMBER);
            DynamicObject appCfgDyn = BusinessDataServiceHelper.loadSingle(
                    "hrcs_esignappcfg",
                    "id,entryentity,entryentity.key,entryentity.value",
                    new QFilter[]{spFilter});
            if (appCfgDyn == null) {
                logger.info("getFreeSignBusinessId: hrcs_esignappcfg not found for sp={}", XkConstants.SP_NUMBER);
                return null;
            }
            DynamicObjectCollection entryExtParams = appCfgDyn.getDynamicObjectCollection("entryentity");
            if (entryExtParams == null) {
                logger.info("getFreeSignBusinessId: businessId not configured in hrcs_esignappcfg extParams");
                return null;
            }
            for (DynamicObject entry : entryExtParams) {
                // The first entry whose key equals businessId wins; its value is returned as is,
                // even if null or empty.
                if (XkConstants.KEY_BUSINESS_ID.equals(entry.getString("key"))) {
                    String value = entry.getString("value");
                    logger.info("getFreeSignBusinessId: found businessId={}", value);
                    return value;
                }
            }
            logger.info("getFreeSignBusinessId: businessId not configured in hrcs_esignappcfg extParams");
            return null;
        } catch (Exception e) {
            logger.error("getFreeSignBusinessId: exception", e);
            return null;
        }
    }

    /**
     * 根据印章类型获取印章 ID
     * 调用净信 querySealList，传递 uniformSocialCreditCode + categoryTypes
     * 从返回的 sealInfos 中获取第一个印章的 sealId
     *
     * @param lawEntityId    法律实体ID（查询统一社会信用代码）
     * @param sealTypeNumber 印章类型编码（如 1010_S~1060_S）
     * @return sealId，未找到时返回 null
     */
    protected String getSealIdByCategoryType(Long lawEntityId, String sealTypeNumber) {
        try {
            // A KDBizException for a missing entity or credit code is caught below, so this method
            // returns null instead of throwing.
            String creditCode = getUniformSocialCreditCode(lawEntityId);
            Map<String, Object> bizParams = new HashMap<>(4);
            bizParams.put(XkConstants.KEY_UNIFORM_SOCIAL_CREDIT_CODE, creditCode);
            // 按印章类型过滤，避免返回所有印章
            if (!HRStringUtils.isEmpty(sealTypeNumber)) {
                String categoryType = convertSealTypeToCategoryType(sealTypeNumber);
                if (!HRStringUtils.isEmpty(categoryType)) {
                    List<String> categoryTypes = new ArrayList<>(1);
                    categoryTypes.add(categoryType);
                    bizParams.put(XkConstants.KEY_CATEGORY_TYPES, categoryTypes);
                }
            }
            ApiResult result = invokeXkService(XkConstants.METHOD_QUERY_SEAL_LIST, bizParams);
            if (isSuccess(result)) {
                Map<String, Object> data = getData(result);
                if (data != null) {
                    // Assumes sealInfos is a list of maps; any other shape throws and is caught
                    // below, giving null.
                    List<Map<String, Object>> sealInfos = (List<Map<String, Object>>) data.get("sealInfos");
                    if (sealInfos != null && !sealInfos.isEmpty()) {
                        // Only the first seal in the returned order is used, even when several
                        // match.
                        Object sealId = sealInfos.get(0).get("sealId");
                        if (sealId != null) {
                            logger.info("getSealIdByCategoryType: found sealId={}, sealTypeNumber={}", sealId, sealTypeNumber);
                            // Non-string ids are stringified, e.g. 1001 becomes "1001".
                            return String.valueOf(sealId);
                        }
                    }
                }
            } else {
                logger.info("getSealIdByCategoryType: invoke failed, message={}", getErrorMessage(result));
            }
            logger.info("getSealIdByCategoryType: no seal found, sealTypeNumber={}", sealTypeNumber);
            return null;
        } catch (Exception e) {
            logger.error("getSealIdByCategoryType: exception", e);
            return null;
        }
    }

    /**
     * 将印章类型编码转换为净信 categoryType
     */
    private String convertSealTypeToCategoryType(String sealTypeNumber) {
        // Called only after sealTypeNumber has passed the isEmpty check. For example, "1020_S"
        // becomes "contract_seal"; any code outside 1010_S to 1060_S gives null, and the caller
        // then leaves out the filter.
        switch (sealTypeNumber) {
            case "1010_S":
                return "official_seal";
            case "1020_S":
                return "contract_seal";
            case "1030_S":
                return "hr_seal";
            case "1040_S":
                return "financial_seal";
            case "1050_S":
                return "other";
            case "1060_S":
                return "legal_representative_seal";
            default:
                return null;
        }
    }
}
