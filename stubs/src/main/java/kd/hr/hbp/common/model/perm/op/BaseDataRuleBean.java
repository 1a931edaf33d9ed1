/* Stand-in for the HR base layer: a base-data rule of a role on a property of an entity. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class BaseDataRuleBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String buCaFunc;
    private String appId;
    private String entityNumber;
    private String dataRuleId;
    private String propertyKey;
    private String propertyEntityNumber;

    public String getBuCaFunc() {
        return buCaFunc;
    }

    public void setBuCaFunc(String buCaFunc) {
        this.buCaFunc = buCaFunc;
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

    public String getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(String dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyEntityNumber() {
        return propertyEntityNumber;
    }

    public void setPropertyEntityNumber(String propertyEntityNumber) {
        this.propertyEntityNumber = propertyEntityNumber;
    }
}
