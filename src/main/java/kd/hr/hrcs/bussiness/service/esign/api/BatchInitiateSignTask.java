/*
 * Declares one batch signing entry point that takes a loosely typed parameter map and returns the
 * signing response; check returns true unless overridden.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.Map;

import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "批量发起签署任务接口")
public interface BatchInitiateSignTask {

    default boolean check() {
        return true;
    }

    /**
     * 批量发起签署
     *
     * @param reqParam 请求参数
     * @return 响应结果
     */
    SignRespParam getBatchSignUrl(Map<String, Object> reqParam);

}
