/* Stand-in for the HR base layer: one function permission (entity, app, permission item) of a role. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class FuncPermBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String appId;
    private String permItemId;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FuncPermBean)) {
            return false;
        }
        FuncPermBean that = (FuncPermBean) other;
        return java.util.Objects.equals(entityNumber, that.entityNumber) && java.util.Objects.equals(appId, that.appId)
                && java.util.Objects.equals(permItemId, that.permItemId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(entityNumber, appId, permItemId);
    }
}
