/*
 * The validation result of the role field-permission sheet.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Map;
import java.util.Set;

/**
 * Holds the outcome of checking the field-permission sheet: error messages keyed by an Integer and
 * the role numbers that have errors. Both fields stay null until set.
 */
public class FieldPermInitValidateBO {

    private Map<Integer, String> errMsgMap;
    private Set<String> allErrorRoleNumSet;

    public Map<Integer, String> getErrMsgMap() {
        return errMsgMap;
    }

    public void setErrMsgMap(Map<Integer, String> errMsgMap) {
        this.errMsgMap = errMsgMap;
    }

    public Set<String> getAllErrorRoleNumSet() {
        return allErrorRoleNumSet;
    }

    public void setAllErrorRoleNumSet(Set<String> allErrorRoleNumSet) {
        this.allErrorRoleNumSet = allErrorRoleNumSet;
    }
}
