/*
 * Shared constants for the signing platform: the entity names of sign files and sign flows, their
 * bill-number property, status codes for a whole flow and for each signer, and the names of
 * callback services. Flow statuses and per-signer statuses use the same string values.
 */
package kd.hr.hrcs.bussiness.service.esign;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子签章平台公共常量接口")
public interface ESignConstants {

    /**
     * The getExtMap methods of SignFileService and SignFlowService compare against these names,
     * ignoring case, to reject objects of another entity.
     */
    String ENTITY_NAME_SIGNFILE = "hrcs_signfile";
    String ENTITY_NAME_SIGNFLOW = "hrcs_signflow";
    /**
     * billno holds the generated contract number, which is the key for looking up both sign files
     * and sign flows.
     */
    String ENTITY_PROPERTY_BILLNO = "billno";
    /**
     * 签署流程状态-待签署
     */
    String SIGNFLOWSTATUS_WAIT_SIGN = "wait_sign";
    /**
     * 签署流程状态-已签署
     */
    String SIGNFLOWSTATUS_SIGNED = "signed";
    /**
     * 签署流程状态-拒绝签署
     */
    String SIGNFLOWSTATUS_SIGN_REJECTED = "sign_rejected";
    //签署流程状态-签署中
    String SIGNFLOWSTATUS_SIGNING = "signing";
    /**
     * 签署方式-法人章签署
     */
    Long SEAL_TYPE_ID_LEGAL = 1735350426150355968L;
    /**
     * 自然人、法人各自签署状态-待签署
     */
    String SIGN_STATUS_WAIT_SIGN = "wait_sign";
    /**
     * 自然人、法人各自签署状态-已签署
     */
    String SIGN_STATUS_SIGNED = "signed";
    /**
     * 自然人、法人各自签署状态-已拒签
     */
    String SIGN_STATUS_SIGN_REJECTED = "sign_rejected";
    //自然人、法人各自签署状态-签署中
    String SIGN_STATUS_SIGNING = "signing";
    /**
     * 自然人、法人各自签署状态-签署失败
     */
    String SIGN_STATUS_SIGN_FAILED = "sign_failed";
    /**
     * 自然人、法人各自签署状态-流程已取消
     */
    String SIGN_STATUS_SIGN_CANCELED = "sign_canceled";
    /**
     * 合同签署状态-已撤销
     */
    String SIGN_STATUS_SIGN_REVOKED = "revoked";
    /**
     * 自然人回调服务
     */
    String PERSON_SIGN_NOTIFY = "signNotify";
    /**
     * 公司签署回调
     */
    String COMPANY_SIGN_NOTIFY = "companySignNotify";
    /**
     * 公司签署失败回调
     */
    String COMPANY_SIGN_FAIL_NOTIFY = "companySignFailNotify";
    /**
     * 签署失败回调
     */
    String SIGN_FAIL_NOTIFY = "signFailNotify";

}
