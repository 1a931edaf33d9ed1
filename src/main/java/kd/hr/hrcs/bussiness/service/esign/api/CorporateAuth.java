/*
 * Declares enterprise authorization and a query of its status, both exchanging loosely typed
 * string-keyed maps with the caller; check returns true unless overridden.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "企业授权接口")
public interface CorporateAuth {

    default boolean check() {
        return true;
    }

    /**
     * 企业授权
     *
     * @param reqParam 请求参数
     * @return 响应结果
     */
    Map<String, Object> corporateAuth(Map<String, Object> reqParam);

    Map<String, Object> queryCorporateAuth(Map<String, Object> reqParam);

}
