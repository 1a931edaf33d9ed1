/* Stand-in for the e-signature provider's client library: the seal service of the signing server. */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.OpenApiServer;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;

public class SealClient {

    private final OpenApiClient client;

    public SealClient(OpenApiClient client) {
        this.client = client;
    }

    public BaseRes<GetSealFreeSignUrlRes> getSealFreeSignUrl(GetSealFreeSignUrlReq req) {
        return OpenApiServer.getSealFreeSignUrl(client, req);
    }
}
