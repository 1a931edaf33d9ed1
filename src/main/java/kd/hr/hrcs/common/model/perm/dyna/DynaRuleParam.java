/*
 * Holds one rule parameter's settings: id, number, data and entity types, an isRelatParam flag
 * with relatRuleParamId and relatPropKey, value-source fields, and the mserviceApp and
 * mserviceClass strings. It only stores values, has no equals or hashCode, and its one piece of
 * behaviour is toString. DynaPermConsumeContext keeps instances as the values of its
 * allRuleParamMap.
 */
package kd.hr.hrcs.common.model.perm.dyna;

/**
 * 规则参数
 */
public class DynaRuleParam {

    private Long id;
    private String number;
    private String dataType;
    private String entityType;
    /**
     * Starts as Boolean.FALSE rather than null, so unboxing the getter result does not throw
     * unless null is passed to the setter.
     */
    private Boolean isRelatParam = Boolean.FALSE;
    /**
     * All fields other than isRelatParam are null until set, and no setter checks its argument.
     */
    private Long relatRuleParamId;
    private String relatPropKey;
    private String valSourceType;
    private String sourceEntityType;
    private String sourcePropKey;
    private String mserviceApp;
    private String mserviceClass;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Boolean getIsRelatParam() {
        return isRelatParam;
    }

    public void setIsRelatParam(Boolean isRelatParam) {
        this.isRelatParam = isRelatParam;
    }

    public Long getRelatRuleParamId() {
        return relatRuleParamId;
    }

    public void setRelatRuleParamId(Long relatRuleParamId) {
        this.relatRuleParamId = relatRuleParamId;
    }

    public String getRelatPropKey() {
        return relatPropKey;
    }

    public void setRelatPropKey(String relatPropKey) {
        this.relatPropKey = relatPropKey;
    }

    public String getValSourceType() {
        return valSourceType;
    }

    public void setValSourceType(String valSourceType) {
        this.valSourceType = valSourceType;
    }

    public String getSourceEntityType() {
        return sourceEntityType;
    }

    public void setSourceEntityType(String sourceEntityType) {
        this.sourceEntityType = sourceEntityType;
    }

    public String getSourcePropKey() {
        return sourcePropKey;
    }

    public void setSourcePropKey(String sourcePropKey) {
        this.sourcePropKey = sourcePropKey;
    }

    public String getMserviceApp() {
        return mserviceApp;
    }

    public void setMserviceApp(String mserviceApp) {
        this.mserviceApp = mserviceApp;
    }

    public String getMserviceClass() {
        return mserviceClass;
    }

    public void setMserviceClass(String mserviceClass) {
        this.mserviceClass = mserviceClass;
    }

    @Override
    public String toString() {
        // Prints only id, number, dataType, entityType, isRelatParam and valSourceType;
        // relatRuleParamId, relatPropKey, sourceEntityType, sourcePropKey, mserviceApp and
        // mserviceClass are left out.
        return "DynaRuleParam{id=" + id + ", number=" + number + ", dataType=" + dataType + ", entityType=" + entityType + ", isRelatParam=" + isRelatParam + ", valSourceType=" + valSourceType + "}";
    }

}
