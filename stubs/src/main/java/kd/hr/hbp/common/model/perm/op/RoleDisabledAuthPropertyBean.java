/* Stand-in for the HR base layer: a field on which a dimension of a role is switched off. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class RoleDisabledAuthPropertyBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String buCaFunc;
    private String dimId;
    private String appId;
    private String entityNumber;
    private String propertyKey;

    public String getBuCaFunc() {
        return buCaFunc;
    }

    public void setBuCaFunc(String buCaFunc) {
        this.buCaFunc = buCaFunc;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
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

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }
}
