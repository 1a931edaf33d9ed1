/*
 * Holds the connection settings of one electronic-signature application, copied once from an
 * ESignAppInfo in the constructor. initConfig is left to subclasses, which build their own typed
 * configuration object from these values. All copied fields are final. Only mode can change after
 * construction, and it starts as "single".
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.Map;

import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.sdk.annotation.SdkPublic;

/**
 * @description: 配置基本信息类
 */

@SdkPublic(scriptName = "配置基本信息类")
public abstract class Config {

    private final String configId;

    private final String spId;

    private final String corporateId;

    private final String appId;

    private final String appSecret;

    private final String serverUrl;

    private final String thirdCorpId;

    private final Map<String, String> extParam;

    private String mode;

    /**
     * Public and non-final, so unlike the copied fields it can be reassigned. Reassigning it
     * leaves the other getters returning the values captured at construction.
     */
    public ESignAppInfo eSignAppInfo;

    /**
     * Reads every value through eSignAppInfo, so a null argument fails here with a
     * NullPointerException before any field is set.
     */
    public Config(ESignAppInfo eSignAppInfo){
        this.mode = "single";
        this.configId = eSignAppInfo.getConfigId();
        this.spId = eSignAppInfo.getSpId();
        this.corporateId = eSignAppInfo.getCorporateId();
        this.appId = eSignAppInfo.getAppId();
        this.appSecret = eSignAppInfo.getAppSecret();
        this.serverUrl = eSignAppInfo.getServerUrl();
        this.thirdCorpId = eSignAppInfo.getThirdCorpId();
        this.extParam = eSignAppInfo.getExtParam();
        this.eSignAppInfo = eSignAppInfo;
    }

    /**
     * The caller's assignment chooses the type parameter, so a mismatch with what the subclass
     * builds surfaces as a ClassCastException at the call site.
     */
    public abstract <T> T initConfig();

    public String getConfigId() {
        return configId;
    }

    public String getSpId() {
        return spId;
    }

    public String getCorporateId() {
        return corporateId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Map<String, String> getExtParam() {
        return extParam;
    }

    public ESignAppInfo geteSignAppInfo() {
        return eSignAppInfo;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getThirdCorpId() {
        return thirdCorpId;
    }
}
