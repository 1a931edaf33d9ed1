/*
 * Permission-log model: the base-data rule of one entity field, with its earlier rule.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * A serializable log bean recording, for one field of an entity in an app, the base-data rule id
 * it has now and the one it had before. Both ids are primitive longs, so an unset id reads as 0.
 */
public class BDDataRuleModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    private String fieldNumber;
    private String fieldName;
    /**
     * 0 when never set or when set from null through setDataRuleId.
     */
    private long dataRuleId;
    private long beforeDataRuleId;

    public BDDataRuleModel() {
    }

    /**
     * Sets only the current rule; beforeDataRuleId stays 0 until setBeforeDataRuleId is called.
     */
    public BDDataRuleModel(String appId, String entityNum, String fieldNumber, String fieldName, long dataRuleId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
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

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public long getDataRuleId() {
        return dataRuleId;
    }

    /**
     * Takes a boxed Long so a missing id can be passed. For example, setDataRuleId(null) leaves
     * getDataRuleId() at 0, whereas unboxing null straight into the long field would throw a
     * NullPointerException.
     */
    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId == null ? 0L : dataRuleId;
    }

    public long getBeforeDataRuleId() {
        return beforeDataRuleId;
    }

    /**
     * Unlike setDataRuleId, this takes a primitive long, so passing a null Long here throws on
     * unboxing.
     */
    public void setBeforeDataRuleId(long beforeDataRuleId) {
        this.beforeDataRuleId = beforeDataRuleId;
    }
}
