/* Stand-in for the host platform: names the parameters of one app at one org. */
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private Long orgId;
    private String viewType;
    private Long actBookId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
