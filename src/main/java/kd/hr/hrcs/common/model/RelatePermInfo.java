/* A permission item of an entity in an app, held by a role, or related to a main permission item (the m-fields). */
package kd.hr.hrcs.common.model;

import java.io.Serializable;

/**
 * The two constructors give two shapes. One is a role's own item, with role set and the m-fields
 * null. The other is an item tied to a main item, with the m-fields set and role null.
 */
public class RelatePermInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNum;
    private String appId;
    private String permId;
    private String mEntityNum;
    private String mAppId;
    private String mPermId;
    private String role;

    public RelatePermInfo(String entityNum, String appId, String permId, String role) {
        this.entityNum = entityNum;
        this.appId = appId;
        this.permId = permId;
        this.role = role;
    }

    /**
     * Leaves role null, so toString prints "role=null" for this shape.
     */
    public RelatePermInfo(String entityNum, String appId, String permId, String mEntityNum, String mAppId, String mPermId) {
        this.entityNum = entityNum;
        this.appId = appId;
        this.permId = permId;
        this.mEntityNum = mEntityNum;
        this.mAppId = mAppId;
        this.mPermId = mPermId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getPermId() {
        return permId;
    }

    /**
     * permId is the only field with a setter; the others are fixed once the constructor has run.
     */
    public void setPermId(String permId) {
        this.permId = permId;
    }

    public String getmEntityNum() {
        return mEntityNum;
    }

    public String getmAppId() {
        return mAppId;
    }

    public String getmPermId() {
        return mPermId;
    }

    public String getRole() {
        return role;
    }

    @Override
    public String toString() {
        // Prints both the item and the main item as app/entity/perm, so the shape not in use shows
        // null/null/null.
        return "RelatePermInfo{" + appId + "/" + entityNum + "/" + permId + ", main=" + mAppId + "/" + mEntityNum + "/"
                + mPermId + ", role=" + role + "}";
    }
}
