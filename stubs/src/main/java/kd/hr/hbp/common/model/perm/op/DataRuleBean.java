/* Stand-in for the HR base layer: a data rule of a role on an entity, for permission items. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class DataRuleBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String buCaFunc;
    private String appId;
    private String entityNumber;
    private String dataRuleId;
    private java.util.List<String> permItemIds;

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

    public java.util.List<String> getPermItemIds() {
        return permItemIds;
    }

    public void setPermItemIds(java.util.List<String> permItemIds) {
        this.permItemIds = permItemIds;
    }
}
