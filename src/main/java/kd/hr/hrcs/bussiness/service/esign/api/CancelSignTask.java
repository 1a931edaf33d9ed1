/*
 * Declares manual cancellation of a sign task identified by its contract number, reporting success
 * as a boolean; check returns true unless overridden.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "撤销签署任务接口")
public interface CancelSignTask {

    default boolean check() {
        return true;
    }

    /**
     * 手动取消签署任务
     *
     * @param reqParam   请求参数
     * @param contractNo 签署文件编号
     * @return boolean 是否取消成功
     */
    boolean cancel(SignReqParam reqParam, String contractNo);

}
