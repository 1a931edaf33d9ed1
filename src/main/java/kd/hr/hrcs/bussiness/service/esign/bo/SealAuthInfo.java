/*
 * The seals of one enterprise (openCorpId) for which a free-sign authorisation is asked, with the
 * primary key of each seal's hrcs_esignsealauth record, keyed by seal id.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子签印章授权信息类")
public class SealAuthInfo {

    private String openCorpId;

    private Set<Object> sealIds = new LinkedHashSet<>(4);

    private Map<String, Long> sealIdMappingPkId = new HashMap<>(4);

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public Set<Object> getSealIds() {
        return sealIds;
    }

    public void setSealIds(Set<Object> sealIds) {
        this.sealIds = sealIds;
    }

    public Map<String, Long> getSealIdMappingPkId() {
        return sealIdMappingPkId;
    }

    public void setSealIdMappingPkId(Map<String, Long> sealIdMappingPkId) {
        this.sealIdMappingPkId = sealIdMappingPkId;
    }

    @Override
    public String toString() {
        return "SealAuthInfo{openCorpId=" + openCorpId + ", sealIds=" + sealIds + ", sealIdMappingPkId="
                + sealIdMappingPkId + '}';
    }
}
