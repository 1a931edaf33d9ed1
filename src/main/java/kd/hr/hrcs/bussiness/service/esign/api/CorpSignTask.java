/*
 * Declares enterprise-side signing of an existing sign task, addressed by its contract number,
 * which returns the signing response; check returns true unless overridden.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "企业签署接口")
public interface CorpSignTask {

    default boolean check() {
        return true;
    }

    /**
     * 企业签署
     *
     * @param reqParam   请求参数
     * @param contractNo 签署文件编号
     * @return 响应结果
     */
    SignRespParam sign(SignReqParam reqParam, String contractNo);

}
