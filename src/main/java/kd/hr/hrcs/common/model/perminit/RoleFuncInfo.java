/*
 * A permission item of an entity of an app that a role holds.
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * Neither equals nor hashCode is overridden, so two instances with the same app, entity and item
 * ids are different keys in a set or map.
 */
public class RoleFuncInfo implements java.io.Serializable {

    /**
     * The fixed version id keeps serialized instances readable as long as the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    private String permItemId;

    /**
     * The no-argument constructor leaves all three fields null until the setters fill them.
     */
    public RoleFuncInfo() {
    }

    public RoleFuncInfo(String appId, String entityNum, String permItemId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
