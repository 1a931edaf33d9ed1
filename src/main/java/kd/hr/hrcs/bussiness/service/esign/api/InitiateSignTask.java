/*
 * Defines the sign-task lifecycle. A default toSign template saves the file record, uploads the
 * document, saves the sign flow and creates it at the third party, with overridable hooks around
 * the upload and the creation. Alongside it are abstract operations for sign links, signing,
 * preview and download, cancellation and status. An implementation must supply uploadDoc and
 * createSignFlow for the template. The maps they return are passed to SignFileService and
 * SignFlowService between steps. The hooks run in a fixed order: beforeUploadDoc, afterUploadDoc,
 * beforeCreateSignFlow, afterCreateSignFlow.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子合同签署任务接口")
public interface InitiateSignTask {

    /**
     * Unlike the sibling interfaces, check takes the application info, yet the default ignores it
     * and returns true.
     */
    default boolean check(ESignAppInfo info) {
        return true;
    }

    /**
     * 发起签署入口，尽量不要重写这个方法
     *
     * @param reqParam 合同签署请求参数
     * @return 签署结果对象
     */
    default SignRespParam toSign(SignReqParam reqParam) {
        // 上传文件前置钩子
        beforeUploadDoc(reqParam);
        // 保存签署文件信息
        SignFileService signFileService = new SignFileService();
        // The returned contract number is the key for saving the upload results. It is also
        // carried back to the caller in the response.
        String contractNo = signFileService.saveSignFile(reqParam);
        // respParam is created before any third-party call and passed into createSignFlow, which
        // can add to it before it is returned.
        SignRespParam respParam = new SignRespParam(contractNo);
        // 上传合同文件到第三方
        HashMap<String, String> uploadExtParam = uploadDoc(reqParam);
        // The same uploadExtParam map is then handed to afterUploadDoc, beforeCreateSignFlow,
        // createSignFlow and afterCreateSignFlow.
        signFileService.saveExtMap(contractNo, uploadExtParam);
        // 上传文件后置钩子
        afterUploadDoc(reqParam, uploadExtParam);
        // 创建合同签署任务前置钩子
        beforeCreateSignFlow(reqParam, uploadExtParam);
        // 保存签署流程信息
        SignFlowService signFlowService = new SignFlowService();
        // Keyed by the contract number read from the request, not the local contractNo, so the
        // request must already carry a contract number at this point.
        signFlowService.saveSignFlow(reqParam, reqParam.getContractNo());
        // 创建合同签署任务
        HashMap<String, String> createExtParam = createSignFlow(reqParam, uploadExtParam, respParam);
        // Saved under the request's contract number, the same key used for the flow record above.
        signFlowService.saveExtMap(reqParam.getContractNo(), createExtParam);
        // 创建合同签署任务后置钩子
        afterCreateSignFlow(reqParam, uploadExtParam);
        // Returned after afterCreateSignFlow, which receives only the upload results and never
        // createExtParam.
        return respParam;
    }


    /**
     * 上传文件前置钩子(可编辑的上传文件内容文件内容)
     *
     * @param reqParam 请求参数
     */
    default void beforeUploadDoc(SignReqParam reqParam) {
    }

    /**
     * 上传文件内容到第三方合同平台
     *
     * @param reqParam 请求参数
     * @return 上传合同返回参数
     */
    HashMap<String, String> uploadDoc(SignReqParam reqParam);

    /**
     * 上传文件后置钩子
     *
     * @param reqParam       请求参数
     * @param uploadReqParam 上传文件结果
     */
    default void afterUploadDoc(SignReqParam reqParam, HashMap<String, String> uploadReqParam) {
    }

    /**
     * 创建签署任务前置钩子
     *
     * @param reqParam       请求参数
     * @param uploadReqParam 上传文件结果
     */
    default void beforeCreateSignFlow(SignReqParam reqParam, HashMap<String, String> uploadReqParam) {
    }

    /**
     * 创建签署任务
     *
     * @param signReqParam   请求参数
     * @param uploadReqParam 上传文件结果
     * @param signRespParam  签署结果
     * @return 第三方返回的信息
     */
    HashMap<String, String> createSignFlow(SignReqParam signReqParam, HashMap<String, String> uploadReqParam, SignRespParam signRespParam);


    /**
     * 创建签署任务后置钩子
     *
     * @param reqParam       请求参数
     * @param uploadReqParam 上传文件结果
     */
    default void afterCreateSignFlow(SignReqParam reqParam, HashMap<String, String> uploadReqParam) {
    }

    /**
     * 获取签署链接
     *
     * @param contractNo 签署任务编号
     * @param reqParam   请求参数
     * @return 签署链接
     */
    SignRespParam getHandSignUrl(String contractNo, SignReqParam reqParam);

    /**
     * 签署文件
     *
     * @param reqParam   请求参数
     * @param contractNo 签署文件编号
     * @return 响应结果
     */
    SignRespParam sign(SignReqParam reqParam, String contractNo);


    /**
     * 查看和下载签署后文件
     *
     * @param reqParam   请求参数
     * @param contractNo 签署任务编号
     * @return 合同文件下载地址和阅读地址
     */
    SignRespParam getPrevAndDown(SignReqParam reqParam, String contractNo);

    /**
     * 手动取消签署任务
     *
     * @param reqParam   请求参数
     * @param contractNo 签署任务编号
     * @return boolean 是否取消成功
     */
    boolean cancel(SignReqParam reqParam, String contractNo);

    /**
     * 获取签署任务状态
     *
     * @param reqParam   请求参数
     * @param contractNo 签署任务编号
     * @return 签署任务状态
     */
    Map getSignTaskStatus(SignReqParam reqParam, String contractNo);


    /**
     * 多文件支持
     *
     * @param reqParam
     * @return
     */
    default SignRespParam multFileToSign(SignReqParam reqParam) {
        // 上传文件前置钩子
        beforeUploadDoc(reqParam);
        // 保存签署文件信息
        SignFileService signFileService = new SignFileService();
        // Runs exactly the same steps in the same order as toSign. Any multi-file behaviour must
        // come from how saveSignFile, uploadDoc and createSignFlow treat the request.
        String contractNo = signFileService.saveSignFile(reqParam);
        SignRespParam respParam = new SignRespParam(contractNo);
        // 上传合同文件到第三方
        HashMap<String, String> uploadExtParam = uploadDoc(reqParam);
        signFileService.saveExtMap(contractNo, uploadExtParam);
        // 上传文件后置钩子
        afterUploadDoc(reqParam, uploadExtParam);
        // 创建合同签署任务前置钩子
        beforeCreateSignFlow(reqParam, uploadExtParam);
        // 保存签署流程信息
        SignFlowService signFlowService = new SignFlowService();
        // As in toSign, the flow is keyed by the request's contract number, which must already be
        // set here.
        signFlowService.saveSignFlow(reqParam, reqParam.getContractNo());
        // 创建合同签署任务
        HashMap<String, String> createExtParam = createSignFlow(reqParam, uploadExtParam, respParam);
        signFlowService.saveExtMap(reqParam.getContractNo(), createExtParam);
        // 创建合同签署任务后置钩子
        afterCreateSignFlow(reqParam, uploadExtParam);
        return respParam;
    }
}
