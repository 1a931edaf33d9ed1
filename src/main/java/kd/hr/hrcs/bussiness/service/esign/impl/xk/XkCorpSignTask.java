/*
 * Performs the company-side signing for a contract. It finds the stored Xk task id in the sign
 * flow's extension map and unlocks the company signer with unblockSignTask. It then hands signing
 * and download to the factory that ServiceRouter picks from the configured spId and corporateId.
 * Every failure gives a SignRespParam rather than an exception: a missing flow or an exception
 * returns the contract number, and a missing task id returns an empty string.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;

/**
 * 星空电签（净信 SP_NUMBER=1030_S）企业签署任务服务实现类
 * 通过统一入口调用星空 unblockSignTask 进行企业解锁，
 * 然后通过服务工厂的 getDownLoadSignFile().getPrevAndDown 完成企业签署及下载
 */
public class XkCorpSignTask extends XkBaseService implements CorpSignTask {

    private static final Log logger = LogFactory.getLog(XkCorpSignTask.class);

    /**
     * Same extension map key that XkCancelSignTask reads.
     */
    private static final String KEY_XK_SIGN_TASK_ID = "xk_signTaskId";

    @Override
    public SignRespParam sign(SignReqParam signReqParam, String contractNo) {
        logger.info("sign start, contractNo={}, lawEntityId={}, autoSign={}",
                contractNo,
                signReqParam != null ? signReqParam.getLawEntityId() : null,
                signReqParam != null ? signReqParam.isAutoSign() : null);
        try {
            // 1. 通过 contractNo 查询 signFlow，从扩展信息中获取 signTaskId
            SignFlowService signFlowService = new SignFlowService();
            DynamicObject signFlowDyn = signFlowService.queryOneByNo(contractNo);
            if (signFlowDyn == null) {
                logger.info("sign: signFlow not found, contractNo={}", contractNo);
                // Returns the contract number with no signing result; no remote call is made.
                return new SignRespParam(contractNo);
            }
            Map<String, String> signFlowExtMap = signFlowService.getExtMap(signFlowDyn);
            logger.info("sign contractNo={}, signFlowExtMap={}", contractNo, signFlowExtMap);
            String signTaskId = signFlowExtMap.get(KEY_XK_SIGN_TASK_ID);
            if (HRStringUtils.isEmpty(signTaskId)) {
                logger.info("sign: {}, contractNo={}", ResManager.loadKDString("星空签署任务未发起，无法执行企业签署。", "XkCorpSignTask_2", COMPONENT_ID), contractNo);
                // Unlike cancel, there is no fallback to the contract number; an empty response is
                // returned.
                return new SignRespParam("");
            }
            //企业签之前先解锁企业签署方
            unBlockCorp(signTaskId,contractNo);
            //调企业电子签服务工厂，执行企业签署+下载
            BaseESignSrvFactory factory = ServiceRouter.getSrvFactory(getConfig()!=null?getConfig().getSpId():null,getConfig()!=null?getConfig().getCorporateId():null);
            // The unlock result is only logged, so signing goes ahead even if the unlock failed.
            // With no config set, ServiceRouter receives null ids. The factory's getPrevAndDown
            // result is returned unchanged.
            return factory.getDownLoadSignFile().getPrevAndDown(signReqParam,contractNo);

        } catch (Exception e) {
            logger.error("sign: exception, contractNo={}", contractNo, e);
            // An exception gives the same response as a missing flow, so callers cannot tell the
            // two apart.
            return new SignRespParam(contractNo);
        }
    }

    /**
     * 星空签署企业解锁
     * 按签署任务ID(signTaskId)解锁企业签署方，actorId="corp"；合同号(contractNo)仅用于日志
     */
    private void unBlockCorp(String signTaskId,String contractNo) {
        logger.info("unBlockCorp start, contractNo={}, signTaskId={}", contractNo,signTaskId);
        Map<String, Object> bizParams = new HashMap<>(4);
        bizParams.put(XkConstants.KEY_SIGN_TASK_ID, signTaskId);
        bizParams.put(XkConstants.KEY_ACTOR_ID, "corp");
        // No bill number is sent. An exception from invokeXkService is not caught here and ends in
        // sign's catch block.
        ApiResult xkResult = invokeXkService(XkConstants.METHOD_UNBLOCK_SIGN_TASK, bizParams);
        if (isSuccess(xkResult)) {
            logger.info("unBlockCorp success, contractNo={}, signTaskId={}", contractNo, signTaskId);
        } else {
            logger.info("unBlockCorp fail, contractNo={}, signTaskId={}, message={}",
                    contractNo, signTaskId, getErrorMessage(xkResult));
        }
    }

}
