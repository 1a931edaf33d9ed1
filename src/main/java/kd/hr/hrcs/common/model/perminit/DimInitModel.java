/*
 * A row of the role dimension sheet: which dimensions the role controls for one BU function.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Map;

public class DimInitModel extends DimAndDataRangeBaseModel {

    private Map<String, DimInitCheckedBO> dimCheckedMap;

    public DimInitModel() {
    }

    public DimInitModel(String roleNumber, String roleName, String buCaFuncName, Long buCaFuncId) {
        setRoleNumber(roleNumber);
        setRoleName(roleName);
        setBuCaFuncName(buCaFuncName);
        setBuCaFuncId(buCaFuncId);
    }

    public Map<String, DimInitCheckedBO> getDimCheckedMap() {
        return dimCheckedMap;
    }

    public void setDimCheckedMap(Map<String, DimInitCheckedBO> dimCheckedMap) {
        this.dimCheckedMap = dimCheckedMap;
    }
}
