/*
 * Cancels the Xk sign task for a contract and reports success as a boolean. It reads the task id
 * from the sign flow's extension map, falling back to the contract number. It adds an optional
 * cancelReason from the request's extParam and calls cancelSignTask through the base service.
 * Failed results and exceptions both give false, so callers never see an exception.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;

/**
 * 星空电签（净信 SP_NUMBER=1030_S）取消签署任务服务实现类
 * 通过统一入口调用净信 cancelSignTask 接口
 */
public class XkCancelSignTask extends XkBaseService implements CancelSignTask {

    private static final Log logger = LogFactory.getLog(XkCancelSignTask.class);

    /**
     * Extension map key for the stored task id; XkCorpSignTask reads the same literal.
     */
    private static final String KEY_XK_SIGN_TASK_ID = "xk_signTaskId";

    @Override
    public boolean cancel(SignReqParam signReqParam, String contractNo) {
        logger.info("cancel start, contractNo={}, lawEntityId={}",
                contractNo, signReqParam != null ? signReqParam.getLawEntityId() : null);
        try {
            // 1. 通过 contractNo 查询 signFlow，从扩展信息中获取净信 signTaskId
            SignFlowService signFlowService = new SignFlowService();
            DynamicObject signFlowDyn = signFlowService.queryOneByNo(contractNo);
            // A missing flow is only logged; the method goes on with the null record, and any
            // exception raised later is caught below and returns false.
            if (signFlowDyn == null) {
                logger.info("cancel: signFlow not found, contractNo={}", contractNo);
            }
            Map<String, String> signFlowExtMap = signFlowService.getExtMap(signFlowDyn);
            logger.info("cancel contractNo={}, signFlowExtMap={}", contractNo, signFlowExtMap);
            String signTaskId = signFlowExtMap.get(KEY_XK_SIGN_TASK_ID);
            if (HRStringUtils.isEmpty(signTaskId)) {
                // With no stored id, the contract number itself is sent as the task id.
                signTaskId = contractNo;
                logger.info("cancel: xk_signTaskId not found, using contractNo as fallback, contractNo={}", contractNo);
            }

            // 2. 构建业务入参（signTaskId 必填，cancelReason 可选）
            Map<String, Object> bizParams = new HashMap<>(4);
            bizParams.put(XkConstants.KEY_SIGN_TASK_ID, signTaskId);
            if (signReqParam != null && signReqParam.getExtParam() != null) {
                Object cancelReason = signReqParam.getExtParam().get("cancelReason");
                // A null or empty reason is left out; a non-string value is sent via toString,
                // e.g. 5 becomes "5".
                if (cancelReason != null && !HRStringUtils.isEmpty(cancelReason.toString())) {
                    bizParams.put(XkConstants.KEY_CANCEL_REASON, cancelReason.toString());
                }
            }

            // 3. 调用星空统一入口 cancelSignTask
            logger.info("cancel: calling xk cancelSignTask, contractNo={}, signTaskId={}", contractNo, signTaskId);
            // No bill number is passed, so the request has no src_billNo.
            ApiResult xkResult = invokeXkService(XkConstants.METHOD_CANCEL_SIGN_TASK, bizParams);

            // 4. 返回调用结果
            if (isSuccess(xkResult)) {
                logger.info("cancel: success, contractNo={}", contractNo);
                return true;
            }
            logger.info("cancel: xk cancelSignTask fail, contractNo={}, message={}",
                    contractNo, getErrorMessage(xkResult));
            // Also reached when the result is null, because isSuccess treats null as failure.
            return false;
        } catch (Exception e) {
            logger.error("cancel: exception, contractNo={}", contractNo, e);
            return false;
        }
    }
}
