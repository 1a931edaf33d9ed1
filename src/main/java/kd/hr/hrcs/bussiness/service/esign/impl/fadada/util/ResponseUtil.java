/*
 * Tells whether a provider call failed: no response or a response with a failure code.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

public class ResponseUtil {

    private ResponseUtil() {
    }

    public static boolean invokeFail(ResponseData responseData) {
        return responseData == null || responseData.isFail();
    }
}
