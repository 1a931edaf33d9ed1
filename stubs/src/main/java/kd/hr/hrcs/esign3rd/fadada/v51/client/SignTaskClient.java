/* Stand-in for the e-signature provider's client library: the sign-task service of the signing server. */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.OpenApiServer;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.GetBatchSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.BatchSignUrlRes;

public class SignTaskClient {

    private final OpenApiClient client;

    public SignTaskClient(OpenApiClient client) {
        this.client = client;
    }

    public BaseRes<BatchSignUrlRes> getBatchSignUrl(GetBatchSignUrlReq req) {
        return OpenApiServer.getBatchSignUrl(client, req);
    }
}
