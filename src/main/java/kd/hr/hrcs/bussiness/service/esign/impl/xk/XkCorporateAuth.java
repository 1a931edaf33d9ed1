/*
 * Handles corporate authorization requests for the Xk e-signature mode. The authorization request
 * itself is not supported and only logs a localized notice. The status query resolves the legal
 * entity's uniform social credit code and calls the Xk "queryEnterpriseAuthStatus" service through
 * inherited helpers. It then folds the reply into a map with "bindingStatus" and "code". The query
 * reports failure through "code" rather than by throwing, once the id has been parsed.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateAuth;

/**
 * 星空企业授权申请服务实现
 *
 */
public class XkCorporateAuth extends XkBaseService implements CorporateAuth {

    private static final Log logger = LogFactory.getLog(XkCorporateAuth.class);

    @Override
    public Map<String, Object> corporateAuth(Map<String, Object> param) {
        // Callers get an empty map with neither a "code" nor a "bindingStatus" key.
        logger.info("corporateAuth: {}", ResManager.loadKDString("星空暂不支持企业授权申请。",
                "XkCorporateAuth_1", "hrmp-hrcs-business"));
        return new HashMap<>(0);
    }

    @Override
    public Map<String, Object> queryCorporateAuth(Map<String, Object> param) {
        logger.info("queryCorporateAuth param={}", param);

        // 获取法人ID
        Long lawEntityId = param.get("lawEntityId") != null ? Long.valueOf(param.get("lawEntityId").toString()) : null;

        // The id is parsed from the parameter's toString(), so a Long or a numeric String both
        // work. A non-numeric value throws from the parse above, which sits outside the try block.
        // A missing id returns code "-1" without calling Xk.
        if (lawEntityId == null) {
            logger.info("queryCorporateAuth: lawEntityId is empty");
            HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(16);
            result.put("bindingStatus", "");
            result.put("code", "-1");
            return result;
        }

        // From here on, any exception, including ones raised inside the inherited helpers, is
        // caught below and reported as code "-1".
        try {
            // 获取统一社会信用代码
            String creditCode = getUniformSocialCreditCode(lawEntityId);

            // 调用星空企业授权状态查询接口
            Map<String, Object> bizParams = new HashMap<>(4);
            bizParams.put("uniformSocialCreditCode", creditCode);
            ApiResult xkResult = invokeXkService("queryEnterpriseAuthStatus", bizParams);

            HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(16);
            if (isSuccess(xkResult)) {
                Map<String, Object> data = getData(xkResult);
                if (data != null) {
                    String certifyStatus = (String) data.get("certifyStatus");
                    String enableStatus = (String) data.get("enableStatus");

                    // 星空授权状态映射：certifyStatus 为 success 或 identified，且 enableStatus 不为 disable 表示已授权
                    boolean isIdentified = "success".equals(certifyStatus) || "identified".equals(certifyStatus);
                    // A null enableStatus counts as enabled, because only the exact value
                    // "disable" disables. For example, "identified" with null gives "BINDIND",
                    // while "success" with "disable" gives "".
                    boolean isEnabled = !"disable".equals(enableStatus);
                    String bindingStatus = (isIdentified && isEnabled) ? "BINDIND" : "";

                    result.put("bindingStatus", bindingStatus);
                    // lawEntityId is echoed back only on this fully successful path.
                    result.put("lawEntityId", lawEntityId);
                    result.put("code", "200");
                    logger.info("queryCorporateAuth success, lawEntityId={}, certifyStatus={}, enableStatus={}, bindingStatus={}",
                            lawEntityId, certifyStatus, enableStatus, bindingStatus);
                } else {
                    // A successful reply without data still reports "200", but with the same empty
                    // binding status as an unauthorized entity.
                    result.put("bindingStatus", "");
                    result.put("code", "200");
                    logger.info("queryCorporateAuth success but data is null, lawEntityId={}", lawEntityId);
                }
            } else {
                result.put("bindingStatus", "");
                // When there is no ApiResult at all, "-1" stands in for the Xk error code.
                result.put("code", xkResult != null ? xkResult.getErrorCode() : "-1");
                logger.info("queryCorporateAuth fail, lawEntityId={}, errorCode={}, message={}",
                        lawEntityId, xkResult != null ? xkResult.getErrorCode() : "-1", getErrorMessage(xkResult));
            }

            logger.info("queryCorporateAuth end, lawEntityId={}, result={}", lawEntityId, result);
            return result;

        } catch (Exception e) {
            logger.error("queryCorporateAuth exception", e);
            HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(16);
            result.put("bindingStatus", "");
            result.put("code", "-1");
            return result;
        }
    }
}
