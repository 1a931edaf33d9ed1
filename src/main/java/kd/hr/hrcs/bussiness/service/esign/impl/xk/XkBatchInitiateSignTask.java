/*
 * Returns one batch signing URL for a list of contracts. The contract numbers from params are
 * mapped to their stored sign task ids through SignFlowService. The ids are sent in a single
 * getBatchSignUrl call, and the URL is put on a SignRespParam that carries the comma-joined
 * contract numbers. Every failure is logged and turned into a SignRespParam instead of an
 * exception: empty input or an exception gives an empty contract string, and a missing URL leaves
 * handSignUrl unset.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;

/**
 * 星空电签（净信 SP_NUMBER=1030_S）批量发起签署任务服务实现类
 * 通过统一入口调用净信 getBatchSignUrl 接口
 */
public class XkBatchInitiateSignTask extends XkBaseService implements BatchInitiateSignTask {

    private static final Log logger = LogFactory.getLog(XkBatchInitiateSignTask.class);

    @Override
    public SignRespParam getBatchSignUrl(Map<String, Object> params) {
        logger.info("getBatchSignUrl start, params={}", params);
        try {
            @SuppressWarnings("unchecked")
            List<String> contractNos = (List<String>) params.get("contractNos");
            String accountName = (String) params.get("accountName");

            // 1. 入参校验
            if (contractNos == null || contractNos.isEmpty()) {
                logger.info("getBatchSignUrl: contractNos is empty, params={}", params);
                // No contracts means no call is made, and an empty contract string is returned.
                return new SignRespParam("");
            }

            // 2. 根据合同 number 批量获取 signTaskId
            SignFlowService signFlowService = new SignFlowService();
            List<String> signTaskIds = signFlowService.querySignTaskIdsByNo(contractNos);
            logger.info("getBatchSignUrl contractNos={}, signTaskIds={}, accountName={}",
                    contractNos, signTaskIds, accountName);
            if (signTaskIds == null || signTaskIds.isEmpty()) {
                logger.info("getBatchSignUrl: signTaskIds is empty for contractNos={}", contractNos);
                // No task ids means no call; the joined numbers are still returned with no URL,
                // e.g. ["C1","C2"] gives "C1,C2".
                return new SignRespParam(String.join(",", contractNos));
            }

            // 3. 调用星空统一入口 getBatchSignUrl
            Map<String, Object> bizParams = new HashMap<>(4);
            // Only the task ids are sent; no bill number is passed, so src_billNo is absent.
            bizParams.put(XkConstants.KEY_SIGN_TASK_IDS, signTaskIds);
            ApiResult xkResult = invokeXkService(XkConstants.METHOD_GET_BATCH_SIGN_URL, bizParams);

            // 4. 构建 SignRespParam 返回
            String contractNoStr = String.join(",", contractNos);
            // Built before the success check, so a failed call still returns the contract numbers,
            // with handSignUrl left unset.
            SignRespParam respParam = new SignRespParam(contractNoStr);

            if (isSuccess(xkResult)) {
                Map<String, Object> data = getData(xkResult);
                if (data != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> errorMessage = (Map<String, String>) data.get("errorMessage");
                    // Errors for single tasks are only logged; the batch URL is still returned for
                    // the rest.
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        logger.info("getBatchSignUrl partial errors: contractNos={}, errorMessage={}", contractNos, errorMessage);
                    }
                    String batchSignUrl = (String) data.get("batchSignUrl");
                    respParam.setHandSignUrl(batchSignUrl);
                    logger.info("getBatchSignUrl success, contractNos={}, batchSignUrl={}", contractNos, batchSignUrl);
                } else {
                    logger.info("getBatchSignUrl success but data is null, contractNos={}", contractNos);
                }
            } else {
                logger.info("getBatchSignUrl fail, contractNos={}, message={}", contractNos, getErrorMessage(xkResult));
            }

            return respParam;
        } catch (Exception e) {
            logger.error("getBatchSignUrl exception, params={}", params, e);
            // Any exception, including a bad cast of params, gives an empty response rather than
            // propagating.
            return new SignRespParam("");
        }
    }
}
