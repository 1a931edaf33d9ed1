/*
 * What the user-role sheet of a user-permission import establishes for checking the other sheets.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All four fields start null and are stored by reference, so the sheets that read this info share
 * the same maps and set.
 */
public class RecordCheckInfo {

    /**
     * Role data keyed by a String; a lookup with a key absent from the map returns null, not an
     * empty RoleInfoData.
     */
    private Map<String, RoleInfoData> roleExcelData;
    private Map<String, List<ObjStatus>> userPermFile;
    /**
     * A Set, so repeated entries collapse to one; code that counts matches must not rely on
     * duplicates.
     */
    private Set<String> userRoleOrgSet;
    /**
     * Kept apart from userRoleOrgSet; the setters do not keep the two in step.
     */
    private Map<String, String> userRoleOrgDataScopeMap;

    public Map<String, RoleInfoData> getRoleExcelData() {
        return roleExcelData;
    }

    public void setRoleExcelData(Map<String, RoleInfoData> roleExcelData) {
        this.roleExcelData = roleExcelData;
    }

    public Map<String, List<ObjStatus>> getUserPermFile() {
        return userPermFile;
    }

    public void setUserPermFile(Map<String, List<ObjStatus>> userPermFile) {
        this.userPermFile = userPermFile;
    }

    public Set<String> getUserRoleOrgSet() {
        return userRoleOrgSet;
    }

    public void setUserRoleOrgSet(Set<String> userRoleOrgSet) {
        this.userRoleOrgSet = userRoleOrgSet;
    }

    public Map<String, String> getUserRoleOrgDataScopeMap() {
        return userRoleOrgDataScopeMap;
    }

    public void setUserRoleOrgDataScopeMap(Map<String, String> userRoleOrgDataScopeMap) {
        this.userRoleOrgDataScopeMap = userRoleOrgDataScopeMap;
    }
}
