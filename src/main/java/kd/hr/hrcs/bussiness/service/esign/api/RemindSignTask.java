/*
 * Declares only a default check that returns true.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "催办签署任务接口")
public interface RemindSignTask {

    default boolean check() {
        return true;
    }
}
