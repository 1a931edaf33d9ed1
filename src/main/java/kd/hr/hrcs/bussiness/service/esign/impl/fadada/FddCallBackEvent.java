/*
 * Handles fadada callback events. Each method parses the JSON bizContent, finds the local record
 * it refers to and writes the reported state back. Seal creation, seal verification and free-sign
 * authorization find their hrcs_esigncoseal or seal-auth record through a raw callback key built
 * from the payload. Sign-task events find the sign flow by transReferenceId, which is the contract
 * number, and go through updateSignStatus. That helper sets either the whole flow status or every
 * person or org entry. For party-level events it also notifies the owning business app through
 * notifyBiz or failNotifyBiz.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.EContNotifyService;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSCallBackServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignDBServiceServiceHelper;

public class FddCallBackEvent extends FddBaseService<FddConfig> implements CallBackEvent {
    private static final Log LOGGER = LogFactory.getLog(FddCallBackEvent.class);

    /**
     * Payload key that carries the third-party seal id.
     */
    public static final String SEAL_ID                       = "sealId";
    /**
     * JSON body returned by the seal handlers, including for verify event types that are not
     * handled.
     */
    public static final String SUCESS_MSG = "{\"msg\":\"success\"}";


    /**
     * The raw key built from the payload is mapped to the id of the local seal record, and that
     * record then receives the third-party sealId and is saved.
     */
    @Override
    public String sealCreate(String bizContent) {
        JSONObject reqParam = JSON.parseObject(bizContent);
        Long sealId = reqParam.getLong(SEAL_ID);

        // 拼接事务Id键
        String rawKey = HRCSCallBackServiceHelper.buildSealCreateRawKey(reqParam);

        // 获取印章事务Id
        Long pkId = HRCSCallBackServiceHelper.queryRelDataIdByRawCallBackKeyCompatible(rawKey);

        // 获取待操作数据包
        HRBaseServiceHelper service = HRBaseServiceHelper.create("hrcs_esigncoseal");
        DynamicObject dyn = service.loadSingle(pkId);

        // 保存第三方印章id到单据中
        dyn.set("sealid", sealId);

        // 保存到数据库
        service.updateOne(dyn);

        return SUCESS_MSG;
    }

    /**
     * Only SEAL_VERIFY_SUCCESSED and SEAL_VERIFY_FAILED change data. Any other event type is
     * acknowledged with SUCESS_MSG and writes nothing.
     */
    @Override
    public String sealVerify(String bizContent, CallBackEventType callBackEventType) {
        String jsonStr = null;
        switch (callBackEventType){
            case SEAL_VERIFY_SUCCESSED:
                jsonStr = this.sealVerifySuccessed(bizContent);
                break;
            case SEAL_VERIFY_FAILED:
                jsonStr = this.sealVerifyFailed(bizContent);
                break;
            default:
                jsonStr = SUCESS_MSG;
                break;
        }
        return jsonStr;
    }

    private String sealVerifySuccessed(String bizContent) {
        JSONObject reqParam = JSON.parseObject(bizContent);
        Long sealId = reqParam.getLong(SEAL_ID);

        // 获取事务Id链接的键
        String rawKey = HRCSCallBackServiceHelper.buildSealCreateRawKey(reqParam);

        // 获取映射进行刷新, 事务Id就是印章单据id
        Long pkId = HRCSCallBackServiceHelper.queryRelDataIdByRawCallBackKeyCompatible(rawKey);

        // 印章自建表操作支持
        HRBaseServiceHelper service = HRBaseServiceHelper.create("hrcs_esigncoseal");
        DynamicObject dyn = service.loadSingle(pkId);

        // 保存第三方印章id到单据中
        dyn.set("sealid", sealId);
        // 印章审核状态
        dyn.set("thirdauditstatus", "1");

        // 保存到数据库
        service.updateOne(dyn);

        return SUCESS_MSG;
    }

    /**
     * The failure path leaves sealid untouched and changes only the audit status.
     */
    private String sealVerifyFailed(String bizContent) {
        JSONObject reqParam = JSON.parseObject(bizContent);

        // 获取事务Id链接的键
        String rawKey = HRCSCallBackServiceHelper.buildSealCreateRawKey(reqParam);

        // 获取映射进行刷新, 事务Id就是印章单据id
        Long pkId = HRCSCallBackServiceHelper.queryRelDataIdByRawCallBackKeyCompatible(rawKey);

        // 印章自建表操作支持
        HRBaseServiceHelper service = HRBaseServiceHelper.create("hrcs_esigncoseal");
        DynamicObject dyn = service.loadSingle(pkId);

        // 印章审核状态
        dyn.set("thirdauditstatus", "2");

        // 保存到数据库
        service.updateOne(dyn);

        return SUCESS_MSG;
    }

    /**
     * Only the authResult "success" updates the corp auth status, which is keyed by clientCorpId
     * and openCorpId. Any other result is logged and ignored.
     */
    @Override
    public void corporateAuth(String bizContent) {
        LOGGER.info("corporateAuth start");
        JSONObject reqParam = JSON.parseObject(bizContent);

        String clientCorpId = reqParam.getString("clientCorpId");
        String authResult = reqParam.getString("authResult");
        String openCorpId = reqParam.getString("openCorpId");

        LOGGER.info("corporateAuth clientCorpId={}，authResult={}", clientCorpId, authResult);
        if("success".equals(authResult)){
            HRCSCallBackServiceHelper.updateCorAuthStatus(clientCorpId, openCorpId);
        }
    }

    /**
     * 签署成功，根据transReferenceId更新签署状态
     * @param bizContent
     */
    @Override
    public void signTaskSigned(String bizContent) {
        LOGGER.info("signTaskSigned, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");
        String actorId = reqParam.getString("actorId");

        // The actorId from the payload decides whether person entries or org entries are updated
        // and which party is notified.
        this.updateSignStatus(contractNo, actorId, "signed", null);
    }

    /**
     * 签署失败
     * @param bizContent
     */
    @Override
    public void signTaskSignFailed(String bizContent) {
        LOGGER.info("signTaskSignFailed, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");
        String actorId = reqParam.getString("actorId");
        // The reason is stored in the party entry's message field and also sent to the business
        // side in the failure notice.
        String signFailedReason = reqParam.getString("signFailedReason");

        this.updateSignStatus(contractNo, actorId, "sign_failed", signFailedReason);
    }

    /**
     * 签约⽅拒绝
     * @param bizContent
     */
    @Override
    public void signTaskSignRejected(String bizContent) {
        LOGGER.info("signTaskSignRejected, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");
        String actorId = reqParam.getString("actorId");

        this.updateSignStatus(contractNo, actorId, "sign_rejected", null);
    }

    /**
     * Passes no actor, so only the overall flow status becomes "signed" and no business
     * notification is sent.
     */
    @Override
    public void signTaskSignFinished(String bizContent) {
        LOGGER.info("signTaskSignFinished, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");
        this.updateSignStatus(contractNo, null, "signed", null);
    }

    @Override
    public void sealAuthorizeFreeSign(String bizContent) {
        LOGGER.info("sealAuthorizeFreeSign, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);

        // Uses the free-sign key builder instead of the seal-create one, so the id it resolves
        // belongs to the seal-auth record.
        String rawKey = HRCSCallBackServiceHelper.buildSealAuthorizeFreeSignRawKey(reqParam);
        Long pkId = HRCSCallBackServiceHelper.queryRelDataIdByRawCallBackKeyCompatible(rawKey);
        DynamicObject dyn = HRCSESignDBServiceServiceHelper.eSignSealAuthService.loadSingle(pkId);

        // 状态更改到单据上
        dyn.set("authstatus", "1");

        // 结束时间为到期时间，开始时间为到期时间前365天
        Long expiresTime = Long.valueOf(reqParam.getString("expiresTime"));
        Date endTime = HRDateTimeUtils.convertDate(expiresTime);
        Date startTime = HRDateTimeUtils.convertBefore365DayDate(expiresTime);
        dyn.set("starttime", startTime);
        dyn.set("endtime", endTime);

        // 保存到数据库
        HRCSESignDBServiceServiceHelper.eSignSealAuthService.updateOne(dyn);
    }

    /**
     * Sets only the overall flow status to "sign_canceled", with no party update and no
     * notification.
     */
    @Override
    public void cancelTask(String bizContent) {
        LOGGER.info("cancelTask, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");

        this.updateSignStatus(contractNo, null, "sign_canceled", null);
    }

    /**
     * The flow becomes "revoked" only when the abolished task id equals the signTaskId currently
     * stored in its ext map. For example, with stored "T2" and abolishedSignTaskId "T1" the flow
     * is left unchanged.
     */
    @Override
    public void abolishTask(String bizContent) {
        LOGGER.info("abolishTask, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");
        String abolishSignTaskId = reqParam.getString("abolishedSignTaskId");

        SignFlowService signFlowService = new SignFlowService();
        
        DynamicObject signFlowDyn = signFlowService.queryOneByNo(contractNo);
        if (signFlowDyn == null) {
            // 异常数据, 不存在合同
            return;
        }
        Map<String, String> signFlowExtMap = signFlowService.getExtMap(signFlowDyn);
        String signTaskId = signFlowExtMap.get("signTaskId");
        if (signTaskId == null || !signTaskId.equals(abolishSignTaskId)) {
            // 废止的如果不是最新发起的, 直接跳过
            return;
        }

        // 仅废止最新的那个合同, 否则不做修改
        signFlowDyn.set("signstatus", "revoked");
        // The revoked status is written through a helper bound to hrcs_signflow rather than
        // signFlowService.save.
        HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper("hrcs_signflow");
        signFlowServiceHelper.updateOne(signFlowDyn);
    }

    /**
     * 更新签署状态，个人或企业签署方变更时通知业务方
     * @param contractNo
     */
    private void updateSignStatus(String contractNo, String actorId, String signTaskStatus, String signFailedReason) {
        // If no flow exists for the contract, nothing happens. An empty actorId sets only the
        // flow-level status. "person" or "corp" sets the status and message on every person entry
        // or org entry and then notifies the business side. A success message is cleared with
        // null. Any other actorId changes no field, but the record is still saved. Notifications
        // are sent before the save.
        SignFlowService signFlowService = new SignFlowService();
        DynamicObject dynamicObject = signFlowService.queryOneByNo(contractNo);

        if(null != dynamicObject){
            if(HRStringUtils.isEmpty(actorId)){
                // 未指定签署方时更新整体签署状态
                dynamicObject.set("signstatus", signTaskStatus);
            } else if("person".equals(actorId)){
                DynamicObjectCollection docOrg = dynamicObject.getDynamicObjectCollection("entryentityperson");
                for (int i = 0; i < docOrg.size(); i++) {
                    DynamicObject orgDyn = (DynamicObject) docOrg.get(i);
                    orgDyn.set("personsignstatus", signTaskStatus);
                    orgDyn.set("personmsg", signFailedReason);
                }

                // 个人签署通知
                if("signed".equals(signTaskStatus)){
                    notifyBiz(contractNo, "signNotify");
                }
                // 个人签署失败通知
                else {
                    // For a person the actorId is passed as userId, while the corp branch passes
                    // null.
                    failNotifyBiz(contractNo, this.getDataMap(contractNo, actorId, signFailedReason),"signFailNotify");
                }
            } else if("corp".equals(actorId)){
                DynamicObjectCollection docOrg = dynamicObject.getDynamicObjectCollection("entryentityorg");
                for (int i = 0; i < docOrg.size(); i++) {
                    DynamicObject orgDyn = (DynamicObject) docOrg.get(i);
                    orgDyn.set("orgsignstatus", signTaskStatus);
                    orgDyn.set("orgmsg", signFailedReason);
                }


                // 企业签署通知
                if("signed".equals(signTaskStatus)){
                    notifyBiz(contractNo, "companySignNotify");
                }
                // 企业签署失败通知
                else {
                    failNotifyBiz(contractNo, this.getDataMap(contractNo, null, signFailedReason),"companySignFailNotify");
                }

            }
            signFlowService.save(dynamicObject);
        }
    }

    /**
     * 获取发给业务的数据
     */
    private Map<String, Object> getDataMap(String contractNo, String userId, String signFailedReason) {
        // createTime is the current epoch milliseconds as a string, and resultCode is always "0"
        // for these failure notices.
        Map<String, Object> result = new HashMap<>(16);
        result.put("contractNo", contractNo);
        result.put("userId", userId);
        result.put("createTime", String.valueOf(new Date().getTime()));
        result.put("resultCode", "0");
        result.put("resultDesc", signFailedReason);
        return result;
    }

    /**
     * 签署成功通知业务方
     * @param contractNo
     */
    private void notifyBiz(String contractNo, String methodName) {
        // Needs a sign file carrying both cloud and appnum, plus a notify service registered for
        // that pair. Otherwise it returns silently. The named method is called with the contract
        // number as its only argument.
        SignFileService signFileService = new SignFileService();
        DynamicObject dynamicObject = signFileService.queryOneByNo(contractNo);
        if(null == dynamicObject){
            return;
        }
        String cloud = dynamicObject.getString("cloud");
        String appNum = dynamicObject.getString("appnum");

        if (!HRStringUtils.isEmpty(cloud) && !HRStringUtils.isEmpty(appNum)) {

            String servName = EContNotifyService.querySignNotifyServName(cloud, appNum);

            if (HRStringUtils.isEmpty(servName)) {
                return;
            }
            LOGGER.info("kd-contract-api-handsignnotify to notify biz cloud:{}, appNum:{}, servName{},methodName{}, contractNo{}", cloud, appNum, servName, methodName, contractNo);
            // 通知业务方
            try {
                // Errors from the business service are logged and swallowed, so the caller still
                // saves the sign status.
                HRMServiceHelper
                        .invokeBizService(cloud, appNum, servName, methodName, new Object[] {contractNo});
            } catch (Exception e) {
                LOGGER.info("kd-contract-api-handsignnotify to notify biz err {}", e.getMessage());
            }
        }
    }

    /**
     * 失败的通知
     * @param contractNo
     */
    private void failNotifyBiz(String contractNo, Map<String, Object> data, String methodName) {
        // Uses the same lookup as notifyBiz, but passes the getDataMap result as the single
        // argument instead of the contract number.
        SignFileService signFileService = new SignFileService();
        DynamicObject dynamicObject = signFileService.queryOneByNo(contractNo);
        if(null == dynamicObject){
            return;
        }
        String cloud = dynamicObject.getString("cloud");
        String appNum = dynamicObject.getString("appnum");

        if (!HRStringUtils.isEmpty(cloud) && !HRStringUtils.isEmpty(appNum)) {

            String servName = EContNotifyService.querySignNotifyServName(cloud, appNum);

            if (HRStringUtils.isEmpty(servName)) {
                return;
            }
            LOGGER.info("kd-contract-api-handsignnotify to notify biz cloud:{}, appNum:{}, servName{},methodName{}, data{}", cloud, appNum, servName, methodName, data);
            // 将签署失败信息通知业务方
            try {
                // As in notifyBiz, a failing business service is logged only and does not stop the
                // status save.
                HRMServiceHelper
                        .invokeBizService(cloud, appNum, servName, methodName, new Object[] {data});
            } catch (Exception e) {
                LOGGER.info("kd-contract-api-handsignnotify to notify biz err {}", e.getMessage());
            }
        }
    }

}
