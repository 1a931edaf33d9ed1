/*
 * Maps the event names Fadada sends with callbacks to enum constants, each with an optional
 * function that derives a callback key from the callback parameters. A receiver resolves the event
 * with tranEnum, then applies getCallBackKeyFunction to the parameter map to get the key for its
 * stored record. The four sign-task events use the signTaskId as the key. The seal events delegate
 * to HRCSCallBackServiceHelper. TEST, SEAL_VERIFY_FAILED, CORP_AUTHORIZE, SIGN_TASK_CANCELED and
 * SIGN_TASK_ABOLISH carry a null function, so callers must check for null before applying it.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hrcs.bussiness.service.esign.util.HRCSCallBackServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 回调事件类型枚举
 */
@SdkPublic(scriptName = "电子签回调事件枚举类")
public enum CallBackEventType {

    /** 测试事件 */
    TEST("test", null),

    /** 签署完成 */
    SIGN_TASK_SIGNED("sign-task-signed", CallBackEventType::getSignTaskSignedCallBackKey),

    /** 签署失败 */
    SIGN_TASK_SIGN_FAILED("sign-task-sign-failed", CallBackEventType::getSignTaskSignFailedCallBackKey),

    /** 拒签 */
    SIGN_TASK_SIGN_REJECTED("sign-task-sign-rejected", CallBackEventType::getSignTaskSignRejectedCallBackKey),

    /** 流程结束 */
    SIGN_TASK_FINISHED("sign-task-finished", CallBackEventType::getSignTaskFinishedCallBackKey),

    /** 印章认证通过 */
    SEAL_VERIFY_SUCCESSED("seal-verify-successed", CallBackEventType::getSealCreateCallBackKey),

    /** 印章审核不通过 */
    SEAL_VERIFY_FAILED("seal-verify-failed", null),

    /** 企业授权操作 */
    CORP_AUTHORIZE("corp-authorize", null),

    /** 印章授权免验证操作 */
    SEAL_AUTHORIZE_FREE_SIGN("seal-authorize-free-sign", CallBackEventType::getSealAuthorizeFreeSignCallBackKey),

    /** 签署任务撤销 */
    SIGN_TASK_CANCELED("sign-task-canceled", null),

    /** 签署任务作废 */
    SIGN_TASK_ABOLISH("sign-task-abolish", null),

    ;

    /** 回调事件标识 */
    final String x_FASC_Event;

    /**
     * 回调key生成函数（接收回调时，通过该function解析出关键信息生成对应的key）
     */
    final Function<Map<String, String>, String> callBackKeyFunction;

    /**
     * 事件标识与枚举的映射缓存
     */
    private static final Map<String, CallBackEventType> cacheMap = Arrays.stream(CallBackEventType.values())
            .collect(Collectors.toMap(CallBackEventType::getX_FASC_Event, item -> item));

    CallBackEventType(String x_FASC_Event, Function<Map<String, String>, String> callBackKeyFunction) {
        this.x_FASC_Event = x_FASC_Event;
        this.callBackKeyFunction = callBackKeyFunction;
    }

    public String getX_FASC_Event() {
        return x_FASC_Event;
    }

    public Function<Map<String, String>, String> getCallBackKeyFunction() {
        return callBackKeyFunction;
    }

    /**
     * 转枚举
     *
     * @param x_FASC_Event x_FASC_Event
     * @return CallBackEventType
     */
    public static CallBackEventType tranEnum(String x_FASC_Event) {
        // cacheMap is built with Collectors.toMap, which throws IllegalStateException on duplicate
        // keys, so every constant needs a distinct event string or class loading fails. An event
        // string with no constant, for example "unknown-event", returns null here.
        return cacheMap.get(x_FASC_Event);
    }

    /** 印章认证通过 */
    private static String getSealCreateCallBackKey(Map<String, String> paramMap) {
        JSONObject reqParam = HRCSCallBackServiceHelper.getReqParamJsonObject(paramMap);
        String createSerialNo = reqParam.getString("createSerialNo");
        // A missing createSerialNo becomes an empty string, so the key builder never gets null for
        // it; verifyId is passed as read and is null when the field is absent.
        if (createSerialNo == null) {
            createSerialNo = "";
        }
        Long verifyId = reqParam.getLong("verifyId");
        return HRCSCallBackServiceHelper.getSealCreateCallBackKey(verifyId, createSerialNo);
    }

    /** 签署完成 */
    private static String getSignTaskSignedCallBackKey(Map<String, String> paramMap) {
        return getSignTaskId(paramMap);
    }

    /** 签署失败 */
    private static String getSignTaskSignFailedCallBackKey(Map<String, String> paramMap) {
        return getSignTaskId(paramMap);
    }

    /** 拒签 */
    private static String getSignTaskSignRejectedCallBackKey(Map<String, String> paramMap) {
        return getSignTaskId(paramMap);
    }

    /** 流程结束 */
    private static String getSignTaskFinishedCallBackKey(Map<String, String> paramMap) {
        return getSignTaskId(paramMap);
    }

    /**
     * Shared by the four sign-task extractors, so signed, failed, rejected and finished callbacks
     * for one task all yield the same key. The result is null when the request has no signTaskId.
     */
    private static String getSignTaskId(Map<String, String> paramMap) {
        JSONObject reqParam = HRCSCallBackServiceHelper.getReqParamJsonObject(paramMap);
        return reqParam.getString("signTaskId");
    }

    /** 印章授权免验证操作 */
    private static String getSealAuthorizeFreeSignCallBackKey(Map<String, String> paramMap) {
        JSONObject reqParam = HRCSCallBackServiceHelper.getReqParamJsonObject(paramMap);
        // The registration side in SealUtil builds its key with the three-argument overload of
        // this helper (openCorpId, sealId, businessId); this overload receives the parsed request
        // JSON instead.
        return HRCSCallBackServiceHelper.getSealAuthorizeFreeSignCallBackKey2(reqParam);
    }
}
