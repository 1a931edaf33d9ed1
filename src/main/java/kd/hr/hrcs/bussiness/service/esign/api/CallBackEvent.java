/*
 * Declares one handler per electronic-signature callback event. The events are seal creation and
 * review, enterprise authorization, free-sign seal authorization, and the signed, failed,
 * rejected, finished, cancelled and abolished states of a sign task. Each handler receives the raw
 * callback payload as a string. Only the two seal handlers return a string, and only sealVerify
 * also receives the event type.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.sdk.annotation.SdkPublic;

/**
 * @description: 电子签回调接口
 */

@SdkPublic(scriptName = "电子签回调事件接口")
public interface CallBackEvent {

    /**
     * Returns true for every implementation that does not override it.
     */
    default boolean check(){
        return true;
    }

    /**
     * 印章创建事件
     * @param data
     * @return
     */
    String sealCreate(String data);

    /**
     * 印章审核事件
     * @param data
     * @param eventType
     * @return
     */
    String sealVerify(String data, CallBackEventType eventType);

    /**
     * 企业授权事件
     * @param data
     */
    void corporateAuth(String data);

    /**
     * 签署任务已签署事件
     * @param params
     */
    void signTaskSigned(String params);

    /**
     * 签署任务签署失败事件
     * @param params
     */
    void signTaskSignFailed(String params);

    /**
     * 签署任务拒签事件
     * @param params
     */
    void signTaskSignRejected(String params);

    /**
     * 签署任务完成事件
     * @param params
     */
    void signTaskSignFinished(String params);

    /**
     * 印章自由签授权事件
     * @param data
     */
    void sealAuthorizeFreeSign(String data);

    /**
     * 签署任务撤销事件
     * @param params
     */
    void cancelTask(String params);

    /**
     * 签署任务作废事件
     * @param data
     */
    void abolishTask(String data);
}
