/*
 * The validation result of the role dimension sheet.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Map;
import java.util.Set;

/**
 * Gathers the outcomes of checking the dimension sheet: messages tied to a dimension or data-range
 * model, error messages keyed by an Integer, and two sets of role numbers. All four fields start
 * null until a setter stores them.
 */
public class DimInitValidateBO {

    private Map<DimAndDataRangeBaseModel, String> lackMsgMap;
    private Map<Integer, String> errMsgMap;
    /**
     * Kept apart from allErrorRoleNumSet, and nothing here keeps the two sets in step, so each
     * must be filled on its own.
     */
    private Set<String> errorRoleNumSet;
    private Set<String> allErrorRoleNumSet;

    public Map<DimAndDataRangeBaseModel, String> getLackMsgMap() {
        return lackMsgMap;
    }

    public void setLackMsgMap(Map<DimAndDataRangeBaseModel, String> lackMsgMap) {
        this.lackMsgMap = lackMsgMap;
    }

    public Map<Integer, String> getErrMsgMap() {
        return errMsgMap;
    }

    public void setErrMsgMap(Map<Integer, String> errMsgMap) {
        this.errMsgMap = errMsgMap;
    }

    public Set<String> getErrorRoleNumSet() {
        return errorRoleNumSet;
    }

    public void setErrorRoleNumSet(Set<String> errorRoleNumSet) {
        this.errorRoleNumSet = errorRoleNumSet;
    }

    public Set<String> getAllErrorRoleNumSet() {
        return allErrorRoleNumSet;
    }

    public void setAllErrorRoleNumSet(Set<String> allErrorRoleNumSet) {
        this.allErrorRoleNumSet = allErrorRoleNumSet;
    }
}
