/*
 * Declares two yes-or-no status queries for a sign task identified by contract number, one at the
 * file level and one at the contract level. check returns true unless overridden.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子合同签署状态查询接口")
public interface QuerySignTask {

    default boolean check() {
        return true;
    }

    /**
     * 查询文件是否签署
     *
     * @param reqParam   请求参数
     * @param contractNo 签署任务编号
     * @return 是否签署
     */
    boolean signStatus(SignReqParam reqParam, String contractNo);

    /**
     * 查询合同是否签署
     *
     * @param reqParam   请求参数
     * @param contractNo 签署任务编号
     * @return 是否签署
     */
    boolean contractSignStatus(SignReqParam reqParam, String contractNo);
}
