/*
 * The validation result of the role data-range sheet.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Map;
import java.util.Set;

/**
 * Gathers three outcomes of checking the data-range sheet: error messages keyed by an Integer,
 * messages tied to a whole dimension or data-range model, and the role numbers that have errors.
 * No field is created here, so each stays null until it is set.
 */
public class DataRangeInitValidateBO {

    private Map<Integer, String> errMsgMap;
    private Map<DimAndDataRangeBaseModel, String> lackMsgMap;
    private Set<String> allErrorRoleNumSet;

    public Map<Integer, String> getErrMsgMap() {
        return errMsgMap;
    }

    public void setErrMsgMap(Map<Integer, String> errMsgMap) {
        this.errMsgMap = errMsgMap;
    }

    public Map<DimAndDataRangeBaseModel, String> getLackMsgMap() {
        return lackMsgMap;
    }

    public void setLackMsgMap(Map<DimAndDataRangeBaseModel, String> lackMsgMap) {
        this.lackMsgMap = lackMsgMap;
    }

    public Set<String> getAllErrorRoleNumSet() {
        return allErrorRoleNumSet;
    }

    public void setAllErrorRoleNumSet(Set<String> allErrorRoleNumSet) {
        this.allErrorRoleNumSet = allErrorRoleNumSet;
    }
}
