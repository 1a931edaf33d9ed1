/*
 * Records electronic-signature callbacks in the hrcs_esigncallbackflow entity and looks them up
 * again. A row is first written by insert under a callback key; for seal events that key is a
 * salted SHA-256 hash of a raw key built from request fields. When a callback comes in,
 * updateInvokeSucess or updateInvokeFail derives the key from the payload through the event type
 * and finds the row, trying the MD5 of the raw key if that lookup misses. It then writes the
 * message, status and result. Other helpers return the related data id, mark a company
 * authorisation as done, and query sign flows by task and actor.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMD5Util;
import kd.hr.hbp.common.util.ShaUtils;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.sdk.annotation.SdkService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Description:电子签回调服务工具类
 */
@SdkService(name = "电子签回调服务工具类")
public class HRCSCallBackServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRCSCallBackServiceHelper.class);

    private static final String callBackEntityNumber = "hrcs_esigncallbackflow";
    /**
     * Shared service bound to the callback flow entity; every callback-row read and write in this
     * class goes through it, while the authorisation and sign-flow helpers create their own
     * services.
     */
    private static final HRBaseServiceHelper eSignCallBackFlowService = new HRBaseServiceHelper(callBackEntityNumber);

    public static final String CALL_BACK_KEY = "callbackkey";
    public static final String CALL_BACK_KEY_DETAIL = "callbackkeydetail";
    private static final String REL_DATA_ID = "reldataid";
    private static final String CALL_BACK_MSG = "callbackmsg";
    private static final String CALL_BACK_STATUS = "callbackstatus";
    private static final String CALL_BACK_RESULT = "callbackresult";
    private static final String FAIL_MSG = "failmsg";
    /**
     * Salt for every SHA-256 callback key; changing it would stop newly computed hashes from
     * matching rows already stored.
     */
    private static final String CALL_BACK_KEY_SALT = "hrcs_esign_callback";

    /**
     * Status "1" marks a processed callback; result "1" means success and "0" failure, and both
     * are written only by the updateInvoke methods.
     */
    public static final String CALL_BACK_STATUS_Y = "1";
    public static final String CALL_BACK_RESULT_Y = "1";
    public static final String CALL_BACK_RESULT_N = "0";

    /**
     * Creates the row ahead of the callback; message, status, result and failmsg stay unset until
     * updateCompatible finds this row by callBackKey, and relDataId is what the reldataid queries
     * later return.
     */
    public static void insert(String callBackKey, String callBackKeyDetail, Long relDataId) {
        DynamicObject dyn = eSignCallBackFlowService.generateEmptyEntryDynamicObject(callBackEntityNumber);
        dyn.set(CALL_BACK_KEY, callBackKey);
        dyn.set(CALL_BACK_KEY_DETAIL, callBackKeyDetail);
        dyn.set(REL_DATA_ID, relDataId);
        eSignCallBackFlowService.saveOne(dyn);
    }

    /**
     * Plain lookup by key: rawKey is passed as null, so no MD5 fallback is tried.
     */
    private static void update(String callBackKey, String callBackMsg, String callBackStatus, String callBackResult, String failMsg) {
        updateCompatible(callBackKey, null, callBackMsg, callBackStatus, callBackResult, failMsg);
    }

    /**
     * 兼容更新：先按 callBackKey 查，查不到时再用原始 rawKey 按 MD5 兜底查一次（老数据）。
     */
    private static void updateCompatible(String callBackKey, String rawKey, String callBackMsg, String callBackStatus, String callBackResult, String failMsg) {
        // The key produced by the event type is tried first; the MD5 lookup runs only when that
        // misses and a raw key exists, which happens only for the two seal events.
        DynamicObject dyn = getDynByCallBackKey(callBackKey);
        if (ObjectUtils.isEmpty(dyn) && rawKey != null) {
            dyn = getDynByCallBackKey(HRMD5Util.getMD5String(rawKey));
            if (!ObjectUtils.isEmpty(dyn)) {
                LOGGER.info("updateCompatible hit legacy MD5 callBackKey record, rawKey={}", rawKey);
            }
        }
        // An unknown key is logged and the method returns; no row is created and no exception is
        // raised.
        if (ObjectUtils.isEmpty(dyn)) {
            LOGGER.warn("not query data,no updates callBackKey={}, rawKey={}", callBackKey, rawKey);
            return;
        }
        updateDbData(callBackMsg, callBackStatus, callBackResult, failMsg, dyn);
    }

    /**
     * 从回调参数中提取用于构造 callBackKey 的原始键（仅印章场景生效），其余场景返回 null。
     */
    private static String extractRawKeyForCompatible(CallBackEventType callBackEventType, Map<String, String> paramMap) {
        if (callBackEventType == null) {
            return null;
        }
        // Each case rebuilds the unhashed raw key from bizContent with the same builders used when
        // the key was issued, so its MD5 can match a row stored under an MD5 key.
        switch (callBackEventType) {
            case SEAL_VERIFY_SUCCESSED:
                return buildSealCreateRawKey(getReqParamJsonObject(paramMap));
            case SEAL_AUTHORIZE_FREE_SIGN:
                return buildSealAuthorizeFreeSignRawKey(getReqParamJsonObject(paramMap));
            default:
                return null;
        }
    }

    /**
     * All four fields are overwritten, so a later callback for the same key replaces the earlier
     * outcome; a success writes an empty failmsg.
     */
    private static void updateDbData(String callBackMsg, String callBackStatus, String callBackResult, String failMsg, DynamicObject dyn) {
        dyn.set(CALL_BACK_MSG, callBackMsg);
        dyn.set(CALL_BACK_STATUS, callBackStatus);
        dyn.set(CALL_BACK_RESULT, callBackResult);
        dyn.set(FAIL_MSG, failMsg);
        eSignCallBackFlowService.updateOne(dyn);
    }

    public static DynamicObject getDynByCallBackKey(String callBackKey) {
        // Exact match on callbackkey; callers detect "not found" with ObjectUtils.isEmpty on the
        // result.
        return eSignCallBackFlowService.loadDynamicObject(new QFilter[]{new QFilter(CALL_BACK_KEY, "=", callBackKey)});
    }

    /**
     * 按业务侧原始键查询回调记录（兼容老 MD5 数据）：先用 SHA-256 哈希值查询，查不到再用 MD5 兜底。
     */
    public static DynamicObject getDynByRawCallBackKeyCompatible(String rawKey) {
        // The salted SHA-256 key is tried first and the MD5 of the raw key second; the second
        // result is returned even when empty.
        DynamicObject dyn = getDynByCallBackKey(hashCallBackKey(rawKey));
        if (!ObjectUtils.isEmpty(dyn)) {
            return dyn;
        }
        DynamicObject legacyDyn = getDynByCallBackKey(HRMD5Util.getMD5String(rawKey));
        if (!ObjectUtils.isEmpty(legacyDyn)) {
            LOGGER.info("hit legacy MD5 callBackKey record, rawKey={}", rawKey);
        }
        return legacyDyn;
    }

    /**
     * 按业务侧原始键查询回调关联的 reldataid（兼容老 MD5 数据）。
     */
    public static Long queryRelDataIdByRawCallBackKeyCompatible(String rawKey) {
        // Returns null instead of throwing when neither hash finds a row.
        DynamicObject dyn = getDynByRawCallBackKeyCompatible(rawKey);
        if (ObjectUtils.isEmpty(dyn)) {
            LOGGER.warn("queryRelDataIdByRawCallBackKeyCompatible not found record, rawKey={}", rawKey);
            return null;
        }
        return dyn.getLong(REL_DATA_ID);
    }

    /**
     * 将业务侧原始键（回调凭据材料）加盐按 SHA-256 哈希为唯一键。
     */
    private static String hashCallBackKey(String rawKey) {
        // The same raw key and salt always give the same key, so the issuing side and the callback
        // side meet only if both build identical raw strings, for example "S1&42".
        return ShaUtils.hashingBySha256(rawKey, CALL_BACK_KEY_SALT);
    }

    public static void updateInvokeFail(CallBackEventType callBackEventType, Map<String, String> paramMap, String failMsg) {
        // Event types without a key function are skipped with a warning, and any stored row is
        // left untouched.
        Function<Map<String, String>, String> callBackKeyFunction = callBackEventType.getCallBackKeyFunction();
        if (ObjectUtils.isEmpty(callBackKeyFunction)) {
            LOGGER.warn("callBackEventType:[{}] callBackKeyFunction is null", callBackEventType.getX_FASC_Event());
            return;
        }
        String callBackKey = callBackKeyFunction.apply(paramMap);
        // The whole parameter map is serialised as the stored message, so the row keeps the full
        // callback payload.
        String callBackMsg = SerializationUtils.toJsonString(paramMap);
        if (StringUtils.isBlank(callBackKey)) {
            LOGGER.warn("callBackEventType:[{}] callBackKey is null, callBackMsg:[{}]", callBackEventType.getX_FASC_Event(), callBackMsg);
            return;
        }
        // Non-null only for SEAL_VERIFY_SUCCESSED and SEAL_AUTHORIZE_FREE_SIGN; other events get
        // no MD5 fallback.
        String rawKey = extractRawKeyForCompatible(callBackEventType, paramMap);
        // Status 1 with result 0 records a callback that was processed but failed, together with
        // the caller's failMsg.
        updateCompatible(callBackKey, rawKey, callBackMsg, CALL_BACK_STATUS_Y, CALL_BACK_RESULT_N, failMsg);
    }

    public static void updateInvokeSucess(CallBackEventType callBackEventType, Map<String, String> paramMap) {
        // Same key derivation and guards as updateInvokeFail; only the result flag and the empty
        // fail message differ.
        Function<Map<String, String>, String> callBackKeyFunction = callBackEventType.getCallBackKeyFunction();
        if (ObjectUtils.isEmpty(callBackKeyFunction)) {
            LOGGER.warn("callBackEventType:[{}] callBackKeyFunction is null", callBackEventType.getX_FASC_Event());
            return;
        }
        String callBackKey = callBackKeyFunction.apply(paramMap);
        String callBackMsg = SerializationUtils.toJsonString(paramMap);
        if (StringUtils.isBlank(callBackKey)) {
            LOGGER.warn("callBackEventType:[{}] callBackKey is null, callBackMsg:[{}]", callBackEventType.getX_FASC_Event(), callBackMsg);
            return;
        }
        String rawKey = extractRawKeyForCompatible(callBackEventType, paramMap);
        updateCompatible(callBackKey, rawKey, callBackMsg, CALL_BACK_STATUS_Y, CALL_BACK_RESULT_Y, "");
    }

    public static Long queryRelDataIdByCallBackKey(String callBackKey) {
        // Reads only the reldataid column by exact callbackkey, with no MD5 fallback;
        // queryRelDataIdByRawCallBackKeyCompatible is the variant that tries both hashes.
        DynamicObject dyn = eSignCallBackFlowService.queryOriginalOne(REL_DATA_ID, new QFilter(CALL_BACK_KEY, "=", callBackKey));
        if (dyn == null) {
            return null;
        }
        return dyn.getLong(REL_DATA_ID);
    }

    public static String buildSealCreateRawKey(Long verifyId, String createSerialNo) {
        // Layout is the serial number, then "&", then the verify id: serial "S1" with id 42 gives
        // "S1&42".
        return createSerialNo + "&" + verifyId;
    }

    public static String getSealCreateCallBackKey(Long verifyId, String createSerialNo) {
        return hashCallBackKey(buildSealCreateRawKey(verifyId, createSerialNo));
    }

    public static String buildSealCreateRawKey(JSONObject reqParam) {
        String createSerialNo = reqParam.getString("createSerialNo");
        // A missing createSerialNo becomes an empty string, so id 42 alone yields "&42" rather
        // than "null&42".
        if (createSerialNo == null) {
            createSerialNo = "";
        }
        Long verifyId = reqParam.getLong("verifyId");
        return buildSealCreateRawKey(verifyId, createSerialNo);
    }

    public static String getSealCreateCallBackKey(JSONObject reqParam) {
        return hashCallBackKey(buildSealCreateRawKey(reqParam));
    }

    /**
     * 获取设置印章免签信息回调key
     */
    public static String getSealAuthorizeFreeSignCallBackKey(String openCorpId, String sealId, String businessId, Date startTime, Date endTime) {
        // This variant feeds the validity dates into the five-argument buildFreeSignInfoKey; the
        // Key2 variants use the three-argument form without dates.
        return hashCallBackKey(HRCSESignCOSealMgrServiceHelper.buildFreeSignInfoKey(openCorpId, sealId, businessId, startTime,
                endTime));
    }

    public static String getSealAuthorizeFreeSignCallBackKey(JSONObject reqParam) {
        // expiresTime arrives as a string and is parsed with Long.valueOf, which throws
        // NumberFormatException when it is missing or not numeric; endTime comes from it directly
        // and startTime from convertBefore365DayDate.
        Long expiresTime = Long.valueOf(reqParam.getString("expiresTime"));
        Date endTime = HRDateTimeUtils.convertDate(expiresTime);
        Date startTime = HRDateTimeUtils.convertBefore365DayDate(expiresTime);
        return getSealAuthorizeFreeSignCallBackKey(reqParam.getString("openCorpId"),
                String.valueOf(reqParam.getLong("sealId")), reqParam.getString("businessId"), startTime, endTime);
    }

    public static String buildSealAuthorizeFreeSignRawKey(String openCorpId, String sealId, String businessId) {
        // Undated raw form; extractRawKeyForCompatible uses it to build the MD5 fallback key for
        // SEAL_AUTHORIZE_FREE_SIGN.
        return HRCSESignCOSealMgrServiceHelper.buildFreeSignInfoKey(
                openCorpId, sealId, businessId);
    }

    /**
     * 获取设置印章免签信息回调key
     * 不需要填入startTime和endTime
     */
    public static String getSealAuthorizeFreeSignCallBackKey2(String openCorpId, String sealId, String businessId) {
        return hashCallBackKey(buildSealAuthorizeFreeSignRawKey(openCorpId, sealId, businessId));
    }

    public static String buildSealAuthorizeFreeSignRawKey(JSONObject reqParam) {
        return buildSealAuthorizeFreeSignRawKey(reqParam.getString("openCorpId"),
                String.valueOf(reqParam.getLong("sealId")), reqParam.getString("businessId"));
    }

    public static String getSealAuthorizeFreeSignCallBackKey2(JSONObject reqParam) {
        return hashCallBackKey(buildSealAuthorizeFreeSignRawKey(reqParam));
    }

    public static void updateCorAuthStatus(String pkValue, String openCorpId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_esigncoauth");
        // pkValue must be a numeric string, otherwise Long.valueOf throws NumberFormatException.
        DynamicObject dynamicObject = baseServiceHelper.queryOne(Long.valueOf(pkValue));
        updateDbCorAuthStatus(openCorpId, baseServiceHelper, dynamicObject);
    }

    private static void updateDbCorAuthStatus(String openCorpId, HRBaseServiceHelper baseServiceHelper, DynamicObject dynamicObject) {
        // Sets authstatus to "1" and stores openCorpId in thirdcompanyid, then saves the row
        // through the same service that loaded it.
        dynamicObject.set("authstatus", "1");
        dynamicObject.set("thirdcompanyid", openCorpId);
        baseServiceHelper.updateOne(dynamicObject);
    }


    public static DynamicObject[] getSignFlow(String signTaskId, String actorId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_signflow");
        QFilter qFilter = new QFilter("entryentity.value", "=", signTaskId);
        qFilter.and(new QFilter("entryentity.value", "=", signTaskId));
        // The actor matches if its id equals the signing org, the natural id or the candidate id;
        // this OR group is ANDed as one unit with the task-id condition.
        QFilter actorQfilter = new QFilter("entryentityorg.signorg", "=", actorId);
        actorQfilter.or(new QFilter("entryentityperson.naturalid", "=", actorId));
        actorQfilter.or(new QFilter("entryentityperson.candidateid", "=", actorId));
        qFilter.and(actorQfilter);
        return baseServiceHelper.query(new QFilter[]{qFilter});
    }

    public static JSONObject getReqParamJsonObject(Map<String, String> paramMap) {
        // The seal key builders read createSerialNo, verifyId, openCorpId, sealId, businessId and
        // expiresTime from this JSON string.
        String bizContent = paramMap.get("bizContent");
        return JSON.parseObject(bizContent);
    }
}
