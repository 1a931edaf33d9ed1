/* Stand-in for the host platform: who and where the current request runs; set by the host's part. */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * This stub has one context for all threads; the platform keeps a separate one per thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private String userName = "administrator";
    private long orgId = 100000L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    /**
     * This stub gives a new UUID on each call, unlike the platform's fixed id per request.
     */
    public String getTraceId() {
        return UUID.randomUUID().toString();
    }
}
