/*
 * Fadada e-sign configuration built from ESignAppInfo; initConfig builds the OpenApiClient of the
 * app from its app id, secret and server URL.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.hr.hrcs.bussiness.service.esign.api.Config;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

public class FddConfig extends Config {

    public FddConfig(ESignAppInfo eSignAppInfo) {
        super(eSignAppInfo);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T initConfig() {
        return (T) new OpenApiClient(getAppId(), getAppSecret(), getServerUrl());
    }
}
