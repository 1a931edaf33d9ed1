/*
 * The validation result of a role-init workbook: row errors of the role list and function sheets
 * (function sheet: row -> column -> message) and the results of the other sheets.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Map;

public class PermRoleInitValidateBO {

    private Map<Integer, String> roleErrMsgMap;
    private Map<Integer, Map<Integer, String>> funcErrMsgMap;
    private DimInitValidateBO dimResult;
    private DataRangeInitValidateBO dataRangeResult;
    private FieldPermInitValidateBO fieldResult;

    public PermRoleInitValidateBO(Map<Integer, String> roleErrMsgMap, Map<Integer, Map<Integer, String>> funcErrMsgMap,
            DimInitValidateBO dimResult, DataRangeInitValidateBO dataRangeResult, FieldPermInitValidateBO fieldResult) {
        this.roleErrMsgMap = roleErrMsgMap;
        this.funcErrMsgMap = funcErrMsgMap;
        this.dimResult = dimResult;
        this.dataRangeResult = dataRangeResult;
        this.fieldResult = fieldResult;
    }

    public Map<Integer, String> getRoleErrMsgMap() {
        return roleErrMsgMap;
    }

    public Map<Integer, Map<Integer, String>> getFuncErrMsgMap() {
        return funcErrMsgMap;
    }

    public DimInitValidateBO getDimResult() {
        return dimResult;
    }

    public DataRangeInitValidateBO getDataRangeResult() {
        return dataRangeResult;
    }

    public FieldPermInitValidateBO getFieldResult() {
        return fieldResult;
    }
}
