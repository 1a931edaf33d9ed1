/*
 * Data-permission model of a role: the data rules (by rule id) and base-data rules (by property key) of one app entity.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RoleDataRuleMainModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, RoleDataRuleEntryModel> dataRuleMap = new LinkedHashMap<>();
    private Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = new LinkedHashMap<>();

    public RoleDataRuleMainModel() {
    }

    public Map<String, RoleDataRuleEntryModel> getDataRuleMap() {
        return dataRuleMap;
    }

    public void setDataRuleMap(Map<String, RoleDataRuleEntryModel> dataRuleMap) {
        this.dataRuleMap = dataRuleMap;
    }

    public Map<String, RoleBdDataRuleEntryModel> getBdDataRuleMap() {
        return bdDataRuleMap;
    }

    public void setBdDataRuleMap(Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap) {
        this.bdDataRuleMap = bdDataRuleMap;
    }
}
