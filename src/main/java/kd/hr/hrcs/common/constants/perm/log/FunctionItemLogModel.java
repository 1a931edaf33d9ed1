/*
 * Permission-log model: one permission item of an entity granted to a role.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * equals and hashCode are inherited from Object, so two instances with the same three strings
 * count as different elements in a HashSet or different keys in a HashMap.
 */
public class FunctionItemLogModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The item id is a String, not a numeric id.
     */
    private String permItemId;
    private String appId;
    private String entityNum;

    public FunctionItemLogModel() {
    }

    /**
     * All three parameters are Strings, so swapped arguments still compile.
     */
    public FunctionItemLogModel(String permItemId, String appId, String entityNum) {
        this.permItemId = permItemId;
        this.appId = appId;
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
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
}
