/*
 * Calls into the fadada server shared by the fadada services: getAccessToken asks the token of the
 * client's app and throws KDBizException with the server's message when it is refused.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.ServiceClient;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

public class FddServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(FddServiceHelper.class);

    /**
     * Only static methods, so no instances.
     */
    private FddServiceHelper() {
    }

    /**
     * 获取法大大AccessToken
     */
    public static String getAccessToken(OpenApiClient openApiClient) {
        // A new ServiceClient is built over the given client on every call.
        BaseRes<AccessTokenRes> res = new ServiceClient(openApiClient).getAccessToken();
        // The answer is logged using the client's JSON strategy before its outcome is checked, so
        // refused answers are logged too.
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        // A refused call logs the app id and the server message, then throws KDBizException with
        // the server's message inserted into the localized text.
        if (!res.isSuccess()) {
            LOGGER.warn("getAccessToken fail appId={} msg={}", openApiClient.getAppId(), res.getMsg());
            throw new KDBizException(String.format(ResManager.loadKDString("获取法大大AccessToken失败：%s",
                    HrcsBusinessRes.FddServiceHelper_1.resId(), "hrmp-hrcs-business"), res.getMsg()));
        }
        // A successful answer that carries no data is treated like an empty token instead of
        // causing a NullPointerException.
        String accessToken = res.getData() == null ? null : res.getData().getAccessToken();
        // A null or empty token also throws, so a returned token is never null or empty.
        if (HRStringUtils.isEmpty(accessToken)) {
            throw new KDBizException(ResManager.loadKDString("法大大返回的AccessToken为空。",
                    HrcsBusinessRes.FddServiceHelper_2.resId(), "hrmp-hrcs-business"));
        }
        return accessToken;
    }
}
