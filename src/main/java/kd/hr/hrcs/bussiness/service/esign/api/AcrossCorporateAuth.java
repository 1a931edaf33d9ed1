/*
 * Declares the contract for cross-enterprise seal authorization. Implementations return a
 * free-sign authorization link for a seal and report the current business id, and check returns
 * true unless overridden.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "跨企业印章授权接口")
public interface AcrossCorporateAuth {

    default boolean check() {
        return true;
    }

    /**
     * 获取印章免签授权链接
     *
     * @param sealAuthInfo 印章授权请求参数
     * @return 响应结果
     */
    ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo);

    String getCurBusinessId();
}
