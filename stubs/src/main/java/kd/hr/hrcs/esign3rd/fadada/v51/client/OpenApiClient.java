/* Stand-in for the e-signature provider's client library: the connection settings of one app. */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import com.alibaba.fastjson.JSON;

import kd.hr.hrcs.esign3rd.fadada.utils.JsonStrategy;

public class OpenApiClient {

    private final String appId;
    private final String appSecret;
    private final String serverUrl;

    public OpenApiClient(String appId, String appSecret, String serverUrl) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.serverUrl = serverUrl;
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

    public JsonStrategy getJsonStrategy() {
        return JSON::toJSONString;
    }
}
