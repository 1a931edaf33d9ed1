/*
 * Produces one batch-signing URL that covers several contracts. Contract numbers are mapped to
 * sign task ids through SignFlowService, an access token is fetched for the client built from the
 * stored FddConfig, and a GetBatchSignUrlReq is sent through SignTaskClient. A failed response
 * raises KDBizException carrying the service's message. On success the URL is returned in a
 * SignRespParam keyed by the comma-joined contract numbers.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SignTaskClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.GetBatchSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.BatchSignUrlRes;

/**
 * 批量签署
 *
 */
public class FddBatchInitiateSignTask extends FddBaseService<FddConfig> implements BatchInitiateSignTask {

    private static final Log LOGGER = LogFactory.getLog(FddBatchInitiateSignTask.class);

    /**
     * Reads the keys contractNos (List<String>), redirectUrl, accountName and signAllTasks
     * (Boolean). The casts are unchecked, so a missing key yields null and a value of the wrong
     * type throws ClassCastException.
     */
    @Override
    public SignRespParam getBatchSignUrl(Map<String, Object> params) {
        SignFlowService signFlowService = new SignFlowService();

        List<String> contractNos = (List<String>) params.get("contractNos");
        String redirectUrl = (String) params.get("redirectUrl");
        String accountName = (String) params.get("accountName");
        Boolean signAllTasks = (Boolean) params.get("signAllTasks");

        //通过合同编号，获取签约任务号
        List<String> signTaskIds = signFlowService.querySignTaskIdsByNo(contractNos);

        // Calls initConfig directly instead of getOpenApiClient, so the client's fields are not
        // blank-checked and failures are not wrapped as getOpenApiClientError.
        OpenApiClient openApiClient = (OpenApiClient) this.getConfig().initConfig();
        SignTaskClient signTaskClient = new SignTaskClient(openApiClient);
        // 创建参数Bean
        GetBatchSignUrlReq batchSignUrlReq = new GetBatchSignUrlReq();

        // Called directly instead of through getAccessToken, so any failure reaches the caller
        // without the getAccessTokenError wrapping.
        String token = FddServiceHelper.getAccessToken(openApiClient);
        // 授权码
        batchSignUrlReq.setAccessToken(token);

        // 设置签约任务Id
        batchSignUrlReq.setSignTaskIds(signTaskIds);

        // 签约方账号
        batchSignUrlReq.setAccountName(accountName);

        // 签署完成后跳转的地址
        batchSignUrlReq.setRedirectUrl(redirectUrl);

        // 是否一次性签署全部待签合同
        batchSignUrlReq.setSignAllTasks(signAllTasks);

        // 身份类型：个人
        batchSignUrlReq.setIdType("person");

        // The request and the raw response are both logged, so a failing call can be traced from
        // the log alone.
        LOGGER.info("batchSignUrlReq |{}", batchSignUrlReq);
        BaseRes<BatchSignUrlRes> batchSignUrlRes = signTaskClient.getBatchSignUrl(batchSignUrlReq);
        LOGGER.info("batchSignUrlRes |{}", batchSignUrlRes);

        // log
        ResultUtil.printLog(batchSignUrlRes, openApiClient.getJsonStrategy());

        // Stops before the response data is read, so getData is only used after a successful call.
        if (!batchSignUrlRes.isSuccess()) {
            // 接口调用失败，进行后续处理
            throw new KDBizException(batchSignUrlRes.getMsg());
        }

        // 批量签署url
        SignRespParam signRespParam = new SignRespParam(String.join(",", contractNos));
        signRespParam.setHandSignUrl(batchSignUrlRes.getData().getBatchSignUrl());

        return signRespParam;
    }
}
