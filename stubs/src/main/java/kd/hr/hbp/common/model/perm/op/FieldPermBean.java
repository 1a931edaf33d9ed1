/* Stand-in for the HR base layer: a field permission of a role. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class FieldPermBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String appId;
    private String propertyKey;
    private String propertyName;
    private boolean banRead;
    private boolean banWrite;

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

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public boolean isBanRead() {
        return banRead;
    }

    public void setBanRead(boolean banRead) {
        this.banRead = banRead;
    }

    public boolean isBanWrite() {
        return banWrite;
    }

    public void setBanWrite(boolean banWrite) {
        this.banWrite = banWrite;
    }
}
