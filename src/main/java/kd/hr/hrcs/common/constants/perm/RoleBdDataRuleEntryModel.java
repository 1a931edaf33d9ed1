/*
 * Data-permission model of a role: the base-data rule of one entity property.
 */
package kd.hr.hrcs.common.constants.perm;

/**
 * A serializable bean naming an entity property, by key and by number, together with its business
 * object and the id of the base-data rule set on it. It is made either empty and filled by
 * setters, or whole through the four-argument constructor.
 */
public class RoleBdDataRuleEntryModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String businessObject;
    private String dataRuleId;
    private String property;
    private String propertyNum;

    public RoleBdDataRuleEntryModel() {
    }

    /**
     * Arguments come in field order: business object, rule id, property, property number. All are
     * strings, so the rule id is passed as text, and nothing is checked or trimmed.
     */
    public RoleBdDataRuleEntryModel(String businessObject, String dataRuleId, String property, String propertyNum) {
        this.businessObject = businessObject;
        this.dataRuleId = dataRuleId;
        this.property = property;
        this.propertyNum = propertyNum;
    }

    public String getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(String businessObject) {
        this.businessObject = businessObject;
    }

    public String getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(String dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getPropertyNum() {
        return propertyNum;
    }

    public void setPropertyNum(String propertyNum) {
        this.propertyNum = propertyNum;
    }
}
