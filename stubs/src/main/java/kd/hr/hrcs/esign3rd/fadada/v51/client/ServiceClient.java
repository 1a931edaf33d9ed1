/* Stand-in for the e-signature provider's client library: the token service of the signing server. */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.OpenApiServer;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

public class ServiceClient {

    private final OpenApiClient client;

    public ServiceClient(OpenApiClient client) {
        this.client = client;
    }

    public BaseRes<AccessTokenRes> getAccessToken() {
        return OpenApiServer.getAccessToken(client);
    }
}
