/*
 * One line of a role dimension: the app and entity a dimension applies to and the property of the
 * entity that carries it.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit.model;

public class RoleDimensionDetailVo {

    private String appId;
    private String entityNumber;
    private String filedPropKey;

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

    public String getFiledPropKey() {
        return filedPropKey;
    }

    public void setFiledPropKey(String filedPropKey) {
        this.filedPropKey = filedPropKey;
    }
}
