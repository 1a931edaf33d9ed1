/*
 * Permission-log model: one entity field bound to a role dimension of a business-unit function.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * id, buCaFuncId and dimId are primitive longs that read 0 with the no-arg constructor, and enable
 * reads false.
 */
public class RoleDimLogModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive, unlike the Long id of DimGrpLogModel, so a missing id shows up as 0 rather than
     * null.
     */
    private long id;
    private long buCaFuncId;
    private String appId;
    private String entityNum;
    private String propKey;
    private String propName;
    private long dimId;
    /**
     * Defaults to false, so a model built with the no-arg constructor reports the binding as
     * disabled until setEnable(true) is called.
     */
    private boolean enable;

    public RoleDimLogModel() {
    }

    /**
     * Sets all eight fields; id, buCaFuncId and dimId are all long, and appId, entityNum, propKey
     * and propName are all String, so passing arguments in the wrong order still compiles and
     * silently mixes the values up.
     */
    public RoleDimLogModel(long id, long buCaFuncId, String appId, String entityNum, String propKey, String propName, long dimId, boolean enable) {
        this.id = id;
        this.buCaFuncId = buCaFuncId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.propKey = propKey;
        this.propName = propName;
        this.dimId = dimId;
        this.enable = enable;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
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

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
