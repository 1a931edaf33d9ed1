/*
 * Runs one call to the fadada server and turns its answer into a ResponseData: the BaseRes itself
 * as data on success, the server's message on a refused call, and a generic failure naming the
 * API when the call throws.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

public class DealUtil {

    private static final Log LOGGER = LogFactory.getLog(DealUtil.class);

    /**
     * 一次法大大接口调用
     */
    @FunctionalInterface
    public interface FddCall {
        BaseRes<?> call() throws Exception;
    }

    private DealUtil() {
    }

    public static ResponseData execute(String apiName, Object req, FddCall call, OpenApiClient openApiClient) {
        try {
            BaseRes<?> res = call.call();
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            if (res == null || !res.isSuccess()) {
                LOGGER.warn("invoke fdd {} fail req={} res={}", apiName, req, res);
                return ResponseData.invokeFail(res == null ? apiName : res.getMsg());
            }
            return ResponseData.success(res);
        } catch (Exception e) {
            LOGGER.warn("invoke fdd {} exception req={}", apiName, req, e);
            return ResponseData.invokeFail(String.format(ResManager.loadKDString("调用法大大接口%s失败，具体错误请查看日志。",
                    HrcsBusinessRes.DealUtil_1.resId(), "hrmp-hrcs-business"), apiName));
        }
    }
}
