/*
 * Authentication status codes kept as strings, so compare them with equals rather than as numbers.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子合同认证状态常量接口")
public interface EContractConstants {

    // 0：未认证
    String AUTH_STATUS_OTHER = "0";
    // 1：认证中
    String AUTH_STATUS_DOING = "1";
    // 2：已认证
    String AUTH_STATUS_DONE = "2";
}
