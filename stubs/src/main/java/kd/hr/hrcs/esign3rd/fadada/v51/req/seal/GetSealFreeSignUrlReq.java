/* Stand-in for the e-signature provider's client library: asks a free-sign authorisation URL for seals. */
package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import java.util.List;

public class GetSealFreeSignUrlReq {

    private String accessToken;
    private String openCorpId;
    private List<String> sealIds;
    private String businessId;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public List<String> getSealIds() {
        return sealIds;
    }

    public void setSealIds(List<String> sealIds) {
        this.sealIds = sealIds;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }
}
