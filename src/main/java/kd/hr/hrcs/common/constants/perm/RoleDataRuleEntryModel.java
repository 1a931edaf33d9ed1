/*
 * Data-permission model of a role: one data rule of an entity and the permission items it applies to.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.List;

/**
 * A serializable bean linking a business object and a data rule id to the permission items the
 * rule covers. It is made empty with an empty item list, or whole through the three-argument
 * constructor.
 */
public class RoleDataRuleEntryModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String businessObject;
    /**
     * Starts as an empty list, so items can be added to a bean made by the no-argument
     * constructor.
     */
    private List<String> permItem = new ArrayList<>();
    private String dataRuleId;

    public RoleDataRuleEntryModel() {
    }

    /**
     * The given list is stored itself, not copied, so later changes to it show in the model, and a
     * null list replaces the empty default.
     */
    public RoleDataRuleEntryModel(String businessObject, List<String> permItem, String dataRuleId) {
        this.businessObject = businessObject;
        this.permItem = permItem;
        this.dataRuleId = dataRuleId;
    }

    public String getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(String businessObject) {
        this.businessObject = businessObject;
    }

    public List<String> getPermItem() {
        return permItem;
    }

    public void setPermItem(List<String> permItem) {
        this.permItem = permItem;
    }

    public String getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(String dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
