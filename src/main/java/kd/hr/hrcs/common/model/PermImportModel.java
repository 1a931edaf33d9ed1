/* One imported permission row: a user granted a role on an entity of an app. */
package kd.hr.hrcs.common.model;

import java.io.Serializable;

/**
 * Built empty and filled through setters, so any field never set stays null. The class defines no
 * equals or hashCode, so two rows holding the same values remain separate objects in a set.
 */
public class PermImportModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private Long userId;
    private String appId;
    private String entityNumber;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
