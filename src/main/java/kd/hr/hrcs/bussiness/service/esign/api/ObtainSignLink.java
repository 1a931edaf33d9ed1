/*
 * Declares fetching the signing link for an existing sign task, addressed by contract number and
 * returned in a SignRespParam; check returns true unless overridden.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "获取签署链接接口")
public interface ObtainSignLink {

    default boolean check() {
        return true;
    }

    /**
     * 获取签署链接
     *
     * @param contractNo 签署任务编号
     * @param reqParam   请求参数
     * @return 签署链接
     */
    SignRespParam getHandSignUrl(String contractNo, SignReqParam reqParam);
}
