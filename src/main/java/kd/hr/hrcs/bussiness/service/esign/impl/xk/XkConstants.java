/*
 * Holds the fixed names that the Xk services share. These are the dispatch target (app, cloud and
 * service name), the method names passed as methodName, and the map keys for requests and results.
 * All request keys are plain strings matched exactly, so a change here changes what the remote
 * service receives.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

/**
 * 星空电签常量定义类
 * 所有星空电签接口通过统一入口 ESignIntegrationService 调用
 */
public class XkConstants {

    /**
     * Private so the class cannot be instantiated; only its constants are used.
     */
    private XkConstants() {
    }

    /**
     * 电子签供应商编码（净信）
     */
    public static final String SP_NUMBER = "1030_S";

    /**
     * 统一入口服务应用ID
     */
    public static final String APP_ID = "ceco";

    /**
     * 统一入口服务云ID
     */
    public static final String CLOUD_ID = "ccas";

    /**
     * 统一入口服务名
     */
    public static final String SERVICE_NAME = "ESignIntegrationService";

    // ---- 接口方法名 ----
    public static final String METHOD_QUERY_ENTERPRISE_AUTH_STATUS = "queryEnterpriseAuthStatus";
    /**
     * querySealList is sent by XkBaseService.getSealIdByCategoryType.
     */
    public static final String METHOD_QUERY_SEAL_LIST = "querySealList";
    public static final String METHOD_QUERY_FREE_SIGN_INFO_LIST = "queryFreeSignInfoList";
    public static final String METHOD_GET_SIGN_TASK_URL = "getSignTaskUrl";
    /**
     * getBatchSignUrl is sent by XkBatchInitiateSignTask together with the signTaskIds key.
     */
    public static final String METHOD_GET_BATCH_SIGN_URL = "getBatchSignUrl";
    public static final String METHOD_CREATE_SIGN_TASK = "createSignTask";
    public static final String METHOD_QUERY_SIGN_STATUS = "querySignStatus";
    public static final String METHOD_GET_CONTRACT_PREVIEW_URL = "getContractPreviewUrl";
    public static final String METHOD_GET_CONTRACT_DOWNLOAD_URL = "getContractDownloadUrl";
    /**
     * cancelSignTask is sent by XkCancelSignTask with signTaskId and an optional cancelReason.
     */
    public static final String METHOD_CANCEL_SIGN_TASK = "cancelSignTask";
    /**
     * unblockSignTask is sent by XkCorpSignTask with actorId "corp".
     */
    public static final String METHOD_UNBLOCK_SIGN_TASK = "unblockSignTask";
    public static final String METHOD_ABOLISH_SIGN_TASK = "abolishSignTask";

    // ---- 请求参数 key ----
    public static final String KEY_SRC_CLOUD_ID = "src_cloudId";
    /**
     * buildCommonParams fills src_cloudId, src_cloudName, src_appId and src_appName on every call.
     */
    public static final String KEY_SRC_CLOUD_NAME = "src_cloudName";
    public static final String KEY_SRC_APP_ID = "src_appId";
    public static final String KEY_SRC_APP_NAME = "src_appName";
    /**
     * buildCommonParams does not set the src_formId or src_formName keys.
     */
    public static final String KEY_SRC_FORM_ID = "src_formId";
    public static final String KEY_SRC_FORM_NAME = "src_formName";
    /**
     * Added by invokeXkService only when a non-empty bill number is given.
     */
    public static final String KEY_SRC_BILL_NO = "src_billNo";
    /**
     * Filled with the current request user's id, as a string.
     */
    public static final String KEY_SRC_USER_ID = "src_userId";
    public static final String KEY_UNIFORM_SOCIAL_CREDIT_CODE = "uniformSocialCreditCode";
    public static final String KEY_CATEGORY_TYPES = "categoryTypes";
    public static final String KEY_SIGN_TASK_ID = "signTaskId";
    public static final String KEY_ACTOR_ID = "actorId";
    public static final String KEY_ACTOR_NAME = "actorName";
    /**
     * Holds a list of task ids, unlike signTaskId, which holds a single one.
     */
    public static final String KEY_SIGN_TASK_IDS = "signTaskIds";
    public static final String KEY_CANCEL_REASON = "cancelReason";
    public static final String KEY_BILL_NAME = "billname";
    public static final String KEY_USER_PHONE = "userPhone";
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_BIZ_TIME_END = "biztimeend";
    /**
     * getFreeSignBusinessId compares each hrcs_esignappcfg entry's key against this value.
     */
    public static final String KEY_BUSINESS_ID = "businessId";
    public static final String KEY_ACTORS = "Actors";
    public static final String KEY_FILES = "files";
    public static final String KEY_SIGN_CONFIG_RULE_RES = "signConfigRuleRes";
    /**
     * Always set to "HR" in buildCommonParams.
     */
    public static final String KEY_SRC_FROM = "src_from";
    public static final String KEY_FOLLOW_ORIGINAL_CONFIG = "followOriginalConfig";
    public static final String KEY_REASON = "reason";
    public static final String KEY_ABOLISHED_SIGN_TASK_ID = "abolishedSignTaskId";

    // ---- 返回结果 key ----
    public static final String KEY_STATUS = "status";
    /**
     * The shown helpers read status, message and data through ApiResult getters rather than
     * through these keys.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_DATA = "data";
}
