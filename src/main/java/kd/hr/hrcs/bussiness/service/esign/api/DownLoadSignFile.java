/*
 * Declares retrieval of the preview and download information for a signed file, addressed by
 * contract number and returned in a SignRespParam; check returns true unless overridden.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子合同签署文件查看及下载接口")
public interface DownLoadSignFile {

    default boolean check() {
        return true;
    }

    /**
     * 查看和下载签署后文件
     *
     * @param reqParam   请求参数
     * @param contractNo 签署号
     * @return 响应结果
     */
    SignRespParam getPrevAndDown(SignReqParam reqParam, String contractNo);
}
