/*
 * Permission-log model: the data rule of one permission item of an entity, with its earlier rule.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * A serializable log bean recording, for one permission item of an entity in an app, the data rule
 * id it has now and the one it had before. Both ids are primitive longs and read as 0 until set.
 */
public class DataRuleModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    private String permItemId;
    private long dataRuleId;
    private long beforeDataRuleId;

    public DataRuleModel() {
    }

    /**
     * Sets only the current rule; beforeDataRuleId stays 0 until setBeforeDataRuleId is called.
     */
    public DataRuleModel(String appId, String entityNum, String permItemId, long dataRuleId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
        this.dataRuleId = dataRuleId;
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

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public long getDataRuleId() {
        return dataRuleId;
    }

    /**
     * Unlike BDDataRuleModel.setDataRuleId, this takes a primitive long, so a null Long passed
     * here throws on unboxing rather than becoming 0.
     */
    public void setDataRuleId(long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public long getBeforeDataRuleId() {
        return beforeDataRuleId;
    }

    public void setBeforeDataRuleId(long beforeDataRuleId) {
        this.beforeDataRuleId = beforeDataRuleId;
    }
}
