/*
 * Builds the preview and download links for one contract number by calling a remote signing
 * service. It loads the sign-flow record for the contract and reads the sign task id from its
 * extension map. If there is no task id, the contract number is used instead. The same id is then
 * sent in two separate calls, preview first and download second. Each call fills the shared
 * ContractView only when it succeeds and returns a non-empty url. Any exception is logged and
 * swallowed, so callers always get a response, possibly with no links.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;

/**
 * 签署文件预览及下载服务
 * <p>
 * 封装 getPrevAndDown（查询预览/下载地址），
 * 实现 {@link DownLoadSignFile} 接口。
 */
public class XkDownLoadSignFile extends XkBaseService implements DownLoadSignFile {

    /**
     * Single class-wide logger that records each step, with the contract number on every line so
     * one request can be traced.
     */
    private static final Log logger = LogFactory.getLog(XkDownLoadSignFile.class);

    /** signFlow 扩展字段 key：签署任务ID */
    private static final String KEY_XK_SIGN_TASK_ID = "xk_signTaskId";

    @Override
    public SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo) {
        logger.info("getPrevAndDown start, contractNo={}", contractNo);
        SignRespParam signRespParam = new SignRespParam(contractNo);

        // 1. 初始化下载材料信息
        ContractView contractView = new ContractView();
        // The list is created before any remote call, so the closing size log and callers always
        // have a list to read. If the first call throws, the size stays 0.
        contractView.setDownloadUrlList(new ArrayList<>(0));
        // The response holds a reference to this ContractView, so the setters called later show up
        // in the response without attaching it again.
        signRespParam.setSealInfo(contractView);

        try {
            // 2. 查询 signFlow 获取 xk_signTaskId
            SignFlowService signFlowService = new SignFlowService();
            DynamicObject signFlowDyn = signFlowService.queryOneByNo(contractNo);
            // A missing record is only logged and execution goes on.
            if (signFlowDyn == null) {
                logger.info("getPrevAndDown: signFlow not found, contractNo={}", contractNo);
            }
            Map<String, String> extMap = signFlowService.getExtMap(signFlowDyn);
            logger.info("getPrevAndDown contractNo={}, signFlowExtMap={}", contractNo, extMap);

            // 3. 获取签署任务ID
            String signTaskId = extMap.get(KEY_XK_SIGN_TASK_ID);
            // For example, if the ext map has no xk_signTaskId entry and contractNo is C001, both
            // calls are sent with signTaskId C001.
            if (HRStringUtils.isEmpty(signTaskId)) {
                // 兼容处理：签署任务ID为空时，使用合同号作为检索条件
                signTaskId = contractNo;
                logger.info("getPrevAndDown: xk_signTaskId not found, using contractNo as fallback, contractNo={}",
                        contractNo);
            }

            // 4. 调用 getContractPreviewUrl 获取在线预览地址
            Map<String, Object> previewBizParams = new HashMap<>(4);
            previewBizParams.put("signTaskId", signTaskId);

            logger.info("getPrevAndDown: calling xk getContractPreviewUrl, contractNo={}, signTaskId={}",
                    contractNo, signTaskId);
            ApiResult previewResult = invokeXkService("getContractPreviewUrl", previewBizParams);

            // A failed preview call does not stop the download call. Each result is handled on its
            // own.
            if (isSuccess(previewResult)) {
                Map<String, Object> previewData = getData(previewResult);
                if (previewData != null) {
                    // A url value that is not a String fails this cast and jumps to the catch
                    // block, so the download call is skipped.
                    String previewUrl = (String) previewData.get("url");
                    if (!HRStringUtils.isEmpty(previewUrl)) {
                        contractView.setPreviewOfPcUrl(previewUrl);
                        logger.info("getPrevAndDown: previewUrl set, contractNo={}, url={}", contractNo, previewUrl);
                    }
                }
            } else {
                logger.info("getPrevAndDown: getContractPreviewUrl fail, contractNo={}, message={}",
                        contractNo, getErrorMessage(previewResult));
            }

            // 5. 调用 getContractDownloadUrl 获取下载地址
            Map<String, Object> downloadBizParams = new HashMap<>(4);
            downloadBizParams.put("signTaskId", signTaskId);

            logger.info("getPrevAndDown: calling xk getContractDownloadUrl, contractNo={}, signTaskId={}",
                    contractNo, signTaskId);
            ApiResult downloadResult = invokeXkService("getContractDownloadUrl", downloadBizParams);

            if (isSuccess(downloadResult)) {
                Map<String, Object> downloadData = getData(downloadResult);
                if (downloadData != null) {
                    // 添加单个下载地址
                    String downloadUrl = (String) downloadData.get("url");
                    if (!HRStringUtils.isEmpty(downloadUrl)) {
                        // Each call adds at most one URL, so the list ends with size 0 or 1.
                        contractView.addDownLoadUrl(downloadUrl);
                        logger.info("getPrevAndDown: downloadUrl added, contractNo={}, url={}",
                                contractNo, downloadUrl);
                    }
                }
            } else {
                logger.info("getPrevAndDown: getContractDownloadUrl fail, contractNo={}, message={}",
                        contractNo, getErrorMessage(downloadResult));
            }

        } catch (Exception e) {
            // Anything already set on contractView before the exception stays in the returned
            // response.
            logger.error("getPrevAndDown: exception, contractNo={}", contractNo, e);
        }

        // Runs on every path, including after a caught exception, because it sits outside the try.
        logger.info("getPrevAndDown end, contractNo={}, previewUrl={}, downloadUrlListSize={}",
                contractNo, contractView.getPreviewOfPcUrl(),
                contractView.getDownloadUrlList().size());
        return signRespParam;
    }
}
