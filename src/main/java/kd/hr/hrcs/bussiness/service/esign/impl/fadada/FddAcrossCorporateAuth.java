/*
 * Fadada cross-enterprise seal authorisation: asks the free-sign authorisation URL of the given
 * seals of the configured enterprise under the app's businessId scene code, through
 * SealUtil.getSealFreeSignUrl.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;

public class FddAcrossCorporateAuth extends FddBaseService<FddConfig> implements AcrossCorporateAuth {

    @Override
    public ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo) {
        // The same client object serves both the token request and the free-sign request.
        OpenApiClient openApiClient = getOpenApiClient();
        GetSealFreeSignUrlReq req = new GetSealFreeSignUrlReq();
        // A token is fetched for every call; this method keeps no token between calls.
        req.setAccessToken(getAccessToken(openApiClient));
        req.setOpenCorpId(sealAuthInfo.getOpenCorpId());
        // SealAuthInfo keeps seal ids as Objects; each one is sent in its String.valueOf form, in
        // the set's iteration order, so a seal id 1001L becomes "1001".
        List<String> sealIds = new ArrayList<>(sealAuthInfo.getSealIds().size());
        sealAuthInfo.getSealIds().forEach(sealId -> sealIds.add(String.valueOf(sealId)));
        req.setSealIds(sealIds);
        // The scene code goes through getCurBusinessId, which returns the inherited
        // getBusinessId() unchanged.
        req.setBusinessId(getCurBusinessId());
        // The SealAuthInfo goes along with the built request, and its seal-id-to-record map
        // travels with it.
        return SealUtil.getSealFreeSignUrl(sealAuthInfo, openApiClient, req);
    }

    @Override
    public String getCurBusinessId() {
        return getBusinessId();
    }
}
