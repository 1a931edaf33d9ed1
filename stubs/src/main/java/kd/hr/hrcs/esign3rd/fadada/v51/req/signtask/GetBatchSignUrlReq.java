/* Stand-in for the e-signature provider's client library: asks one signing URL for several tasks. */
package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

import java.util.List;

public class GetBatchSignUrlReq {

    private String accessToken;
    private List<String> signTaskIds;
    private String accountName;
    private String redirectUrl;
    private Boolean signAllTasks;
    private String idType;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public List<String> getSignTaskIds() {
        return signTaskIds;
    }

    public void setSignTaskIds(List<String> signTaskIds) {
        this.signTaskIds = signTaskIds;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public Boolean getSignAllTasks() {
        return signAllTasks;
    }

    public void setSignAllTasks(Boolean signAllTasks) {
        this.signAllTasks = signAllTasks;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    @Override
    public String toString() {
        return "GetBatchSignUrlReq{signTaskIds=" + signTaskIds + ", accountName=" + accountName + ", redirectUrl="
                + redirectUrl + ", signAllTasks=" + signAllTasks + ", idType=" + idType + '}';
    }
}
