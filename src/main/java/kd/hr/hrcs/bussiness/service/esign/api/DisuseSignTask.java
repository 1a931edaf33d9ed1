/*
 * Declares abolishing the contract file of a sign task; contractNo comes before reqParam here, the
 * reverse of most sibling interfaces. check returns true unless overridden.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "作废签署任务接口")
public interface DisuseSignTask {

    default boolean check() {
        return true;
    }

    /**
     * 作废合同文件
     *
     * @param contractNo 签署文件编号
     * @param reqParam   请求参数
     * @return 响应结果
     */
    SignRespParam abolish(String contractNo, SignReqParam reqParam);

}
