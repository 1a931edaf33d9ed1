/*
 * Carries the connection settings of one third-party e-signature app: provider, enterprise, app
 * id, secret, server URL, third-party enterprise id, config id and last-modified time, with a
 * small map of extra parameters. Callers create it through build, and the constructor stays
 * private. The first build checks whether the secret is the display mask and, if so, loads the
 * stored ciphertext from the saved app config. The constructor then uses the configured encryption
 * scheme to try to decrypt that ciphertext. Every field except the extra-parameter map is final,
 * so only the map can change after construction.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignAppCfgEditPage;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignAppCfgServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSEncryptionSchemeServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 类 名：ESignAppInfo
 * 类 描 述：电子签名三方应用信息类
 */
@SdkPublic(scriptName = "电子签应用信息类")
public class ESignAppInfo {

    public static ESignAppInfo build(String spId, String corporateId, String appId, String appSecret, String serverUrl,
                               String thirdCorpId, String configId, final Long cfgDateTime) {

        // appSecretEn stays null unless the secret equals the mask, and in that case the
        // constructor keeps the secret that was passed in.
        String appSecretEn = null;
        //秘钥为掩码时,读取配置中保存的密文
        if (ESignAppCfgEditPage.ENCODE_VALUE.equals(appSecret)) {
            // This lookup is reached only when the secret is masked, and Long.parseLong needs spId
            // and corporateId to be numeric strings, otherwise it throws NumberFormatException.
            DynamicObject dynamicObject = HRCSESignAppCfgServiceHelper.getTargetAppCfgDyn(Long.parseLong(spId), Long.parseLong(corporateId));
            appSecretEn = dynamicObject.getString(ESignAppCfgEditPage.FIELD_APPSECRETEN);
        }

        return build(spId, corporateId, appId, appSecret, serverUrl, thirdCorpId, configId, cfgDateTime, appSecretEn);
    }

    /**
     * 创建
     */
    public static ESignAppInfo build(String spId, String corporateId, String appId, String appSecret, String serverUrl,
                               String thirdCorpId, String configId, final Long cfgDateTime, String appSecretEn) {
        return new ESignAppInfo(spId, corporateId, appId, appSecret, serverUrl, thirdCorpId, configId, cfgDateTime, appSecretEn);
    }

    /**
     * 创建
     */
    private ESignAppInfo(String spId, String corporateId, String appId, String appSecret, String serverUrl,
                         String thirdCorpId, String configId, final Long cfgDateTime, String appSecretEn) {
        this.spId = spId;
        this.corporateId = corporateId;
        this.appId = appId;
        this.serverUrl = serverUrl;
        this.thirdCorpId = thirdCorpId;
        this.configId = configId;
        this.cfgDateTime = cfgDateTime;
        // A scheme id of 0 skips decryption, as does an empty ciphertext, and the plain secret
        // that was passed in is used instead.
        long enSchemeId = HRCSEncryptionSchemeServiceHelper.getEncryptionSchemeId();
        if (HRStringUtils.isNotEmpty(appSecretEn) && enSchemeId != 0) {
            JSONObject decodeData = PermissionServiceHelper.decryptData(enSchemeId, appSecretEn);
            // The decryption result is a JSON object; only when its "success" flag is true is its
            // "data" value taken as the secret. Otherwise the code falls back to the secret
            // argument.
            if (decodeData.getBoolean("success")) {
                this.appSecret = decodeData.getString("data");
            } else {
                this.appSecret = appSecret;
            }
        } else { //如果没有密文 则使用传进来的秘钥
            this.appSecret = appSecret;
        }

    }

    /**
     * 三方主键
     */
    private final String configId;

    /**
     * 当前三方
     */
    private final String spId;

    /**
     * 当前企业
     */
    private final String corporateId;

    /**
     * 应用id
     */
    private final String appId;

    /**
     * 应用秘钥
     */
    private final String appSecret;

    /**
     * 服务地址
     */
    private final String serverUrl;
    /**
     * 三方企业Id
     */
    private final String thirdCorpId;

    /**
     * The getter documents this value as the time of the configuration's last change.
     */
    private final Long cfgDateTime;

    /**
     * 额外参数
     */
    private final Map<String, String> extParam = new HashMap<>(4);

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

    /**
     * This returns the live internal map, not a copy, so changes made through it change this
     * object's extra parameters.
     */
    public Map<String, String> getExtParam() {
        return extParam;
    }

    /**
     * Putting an existing key replaces its value, and the method returns the same internal map.
     */
    public Map<String, String> setExtParam(String key, String value) {
        this.extParam.put(key, value);
        return this.extParam;
    }

    /**
     * putAll merges the given entries into the existing ones, so keys already present are
     * overwritten by the incoming values.
     */
    public Map<String, String> setExtParams(Map<String, String> params) {
        this.extParam.putAll(params);
        return this.extParam;
    }

    public String getConfigId() {
        return configId;
    }

    /**
     * 最后次修改的时间
     */
    public Long getCfgDateTime() {
        return cfgDateTime;
    }

    public String getThirdCorpId() {
        return thirdCorpId;
    }
}
