/*
 * Holds the data for one e-signature callback: which callback key fired, the business record it
 * relates to, and the message, status and result it reports. The key, related record id and key
 * detail are supplied at construction, while message, status and result stay null until their
 * setters are called. Each callback keeps its own fail message.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import kd.sdk.annotation.SdkPublic;

/**
 * 类 名：CallBackInfo
 */
@SdkPublic(scriptName = "电子签名回调信息类")
public class CallBackInfo {

    /**
     * 回调key
     */
    private String callBackKey;

    /**
     * 关联业务ID
     */
    private Long relDataId;

    /**
     * 回调信息
     */
    private String callBackMsg;

    /**
     * 回调状态
     */
    private String callBackStatus;

    /**
     * 回调结果
     */
    private String callBackResult;

    /**
     * 失败原因
     */
    private String failMsg;

    /**
     * 回调key详情
     */
    private String callBackKeyDetail;

    /**
     * Only the key, related id and key detail are set here, so callBackMsg, callBackStatus and
     * callBackResult read as null until a setter fills them.
     */
    public CallBackInfo(String callBackKey, Long relDataId, String callBackKeyDetail) {
        this.callBackKey = callBackKey;
        this.relDataId = relDataId;
        this.callBackKeyDetail = callBackKeyDetail;
    }

    public String getCallBackKey() {
        return callBackKey;
    }

    public void setCallBackKey(String callBackKey) {
        this.callBackKey = callBackKey;
    }

    public Long getRelDataId() {
        return relDataId;
    }

    public void setRelDataId(Long relDataId) {
        this.relDataId = relDataId;
    }

    public String getCallBackMsg() {
        return callBackMsg;
    }

    public void setCallBackMsg(String callBackMsg) {
        this.callBackMsg = callBackMsg;
    }

    public String getCallBackStatus() {
        return callBackStatus;
    }

    public void setCallBackStatus(String callBackStatus) {
        this.callBackStatus = callBackStatus;
    }

    public String getCallBackResult() {
        return callBackResult;
    }

    public void setCallBackResult(String callBackResult) {
        this.callBackResult = callBackResult;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public String getCallBackKeyDetail() {
        return callBackKeyDetail;
    }

    public void setCallBackKeyDetail(String callBackKeyDetail) {
        this.callBackKeyDetail = callBackKeyDetail;
    }
}
