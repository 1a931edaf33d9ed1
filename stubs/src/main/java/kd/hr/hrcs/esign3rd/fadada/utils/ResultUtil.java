/* Stand-in for the e-signature provider's client library: logs a server answer. */
package kd.hr.hrcs.esign3rd.fadada.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;

public class ResultUtil {

    private static final Log LOGGER = LogFactory.getLog(ResultUtil.class);

    public static void printLog(BaseRes<?> res, JsonStrategy jsonStrategy) {
        LOGGER.info("fdd result: {}", res == null ? null : jsonStrategy.toJson(res));
    }
}
