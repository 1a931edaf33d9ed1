/*
 * Shared base for the fadada e-sign services. It holds an FddConfig supplied by the caller and
 * derives from it the OpenApiClient, the access token, the open corp id and the businessId scene
 * code. Failures along the way are wrapped in a KDBizException with a localized error code, and
 * the original exception is kept as the cause. setConfig must run before any getter, because every
 * getter dereferences the stored config. A client can also be built from a separate sign-config
 * record, looked up by id or through the sign flow of a contract number, and the stored config is
 * used when no such record is linked.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.BaseService;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignAppCfgServiceHelper;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

import org.apache.commons.lang3.StringUtils;

public class FddBaseService<F extends kd.hr.hrcs.bussiness.service.esign.api.Config> extends BaseService<FddConfig> {

    /**
     * 配置信息
     */
    private FddConfig config;
    // 是否连接的本地环境
    public boolean isDevLocalEnv = SealUtil.IS_DEV_LOCAL_ENV;

    /**
     * Subclasses read this per-instance config through getConfig, never through the field
     * directly.
     */
    @Override
    public void setConfig(FddConfig config) {
        this.config = config;
    }

    @Override
    public FddConfig getConfig() {
        return config;
    }

    /**
     * The result of initConfig is cast to OpenApiClient and then validated. Any exception on the
     * way is rethrown as getOpenApiClientError with the original as cause, including a null
     * config, a failed cast or a failed blank check.
     */
    public OpenApiClient getOpenApiClient() throws KDBizException {
        try {
            OpenApiClient openApiClient;
            openApiClient = (OpenApiClient) getConfig().initConfig();
            this.checkOpenApiClient(openApiClient);
            return openApiClient;
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("getOpenApiClientError",
                    ResManager.loadKDString("获取法大大OpenApiClient失败，具体错误请查看日志。",
                            HrcsBusinessRes.FddBaseService_1.resId(), "hrmp-hrcs-business")));
        }
    }

    /**
     * Checks appId, appSecret and serverUrl in that order and stops at the first blank value, so
     * the message names the first missing field.
     */
    public void checkOpenApiClient(OpenApiClient openApiClient) {
        HRAssert.notBlank(openApiClient.getAppId(), "appId must not be blank");
        HRAssert.notBlank(openApiClient.getAppSecret(), "appSecret must not be blank");
        HRAssert.notBlank(openApiClient.getServerUrl(), "serverUrl must not be blank");
    }

    /**
     * Delegates to FddServiceHelper and wraps any failure as getAccessTokenError, keeping the
     * original exception as cause.
     */
    public String getAccessToken(OpenApiClient openApiClient) throws KDBizException {
        try {
            return FddServiceHelper.getAccessToken(openApiClient);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("getAccessTokenError",
                    ResManager.loadKDString("获取法大大AccessToken失败，具体错误请查看日志。",
                            HrcsBusinessRes.FddBaseService_2.resId(), "hrmp-hrcs-business")));
        }
    }

    public String getOpenCorpId() throws KDBizException {
        try {
            return getConfig().getThirdCorpId();
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("getOpenCorpIdError",
                    ResManager.loadKDString("获取法大大OpenCorpId失败，具体错误请查看日志。",
                            HrcsBusinessRes.FddBaseService_3.resId(), "hrmp-hrcs-business")));
        }
    }

    /**
     * Fails in two distinct ways under the same code getBusinessIdError. A read failure, such as a
     * null config, a null ext map or a non-String value, is wrapped with its cause. An absent or
     * blank value raises a separate message that has no cause.
     */
    public String getBusinessId() throws KDBizException {
        String businessId;

        try {
            businessId = (String) getConfig().getExtParam().get("businessId");
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("getBusinessIdError",
                    ResManager.loadKDString("获取法大大businessId失败，具体错误请查看日志。",
                            HrcsBusinessRes.FddBaseService_5.resId(), "hrmp-hrcs-business")));
        }

        if (StringUtils.isBlank(businessId)) {
            throw new KDBizException(new ErrorCode("getBusinessIdError",
                    ResManager.loadKDString("场景码【businessId】未在服务商集成应用自定义参数配置。",
                            HrcsBusinessRes.FddBaseService_4.resId(), "hrmp-hrcs-business")));
        }

        return businessId;
    }

    /**
     * Builds the client straight from the app info found for configId. Unlike getOpenApiClient,
     * the fields are not blank-checked and failures are not wrapped.
     */
    public OpenApiClient getOpenApiClientByConfig(Long configId){
        // 根据签署方配置获取配置信息
        ESignAppInfo eSignAppInfo = HRCSESignAppCfgServiceHelper.getESignAppInfo(configId);
        return new OpenApiClient(eSignAppInfo.getAppId(), eSignAppInfo.getAppSecret(), eSignAppInfo.getServerUrl());
    }

    public OpenApiClient getOpenApiClientByContractNo(String contractNo){
        SignFlowService signFlowService = new SignFlowService();
        DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
        // Falls back to the stored config when the contract has no sign flow, or when its flow has
        // no linked sign config (id 0). Otherwise the client comes from the linked config id.
        if(flowSignDyn == null || flowSignDyn.getLong("signconfig.id") == 0 ){
            return (OpenApiClient) this.getConfig().initConfig();
        }else{
            return getOpenApiClientByConfig(flowSignDyn.getLong("signconfig.id"));
        }
    }
}
