/*
 * Data-permission model of a role for one business-unit function: the orgs (by org id), the
 * dimension groups and exception groups (by group key), the data rules per "appId#entityNumber"
 * and, per dimension id, the "appId#entity#propKey" fields on which the dimension is switched off.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class RoleDataPermModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long hrBuCaFunc;
    private Map<String, Map<String, Object>> orgMap = new LinkedHashMap<>();
    private Map<String, DimGrpModel> dimGroupMap = new LinkedHashMap<>();
    private Map<String, DimGrpModel> reDimGroupMap = new LinkedHashMap<>();
    private Map<String, RoleDataRuleMainModel> appEntity2DataRules = new LinkedHashMap<>();
    private Map<String, Set<String>> roleDimRelatDisableMap = new LinkedHashMap<>();

    public RoleDataPermModel() {
    }

    public RoleDataPermModel(long hrBuCaFunc) {
        this.hrBuCaFunc = hrBuCaFunc;
    }

    public Long getHrBuCaFunc() {
        return hrBuCaFunc;
    }

    public void setHrBuCaFunc(Long hrBuCaFunc) {
        this.hrBuCaFunc = hrBuCaFunc;
    }

    /** The org map, an empty one when it was cleared. */
    public Map<String, Map<String, Object>> getOrgMap() {
        if (orgMap == null) {
            orgMap = new LinkedHashMap<>();
        }
        return orgMap;
    }

    /** The org map as held, null when it was cleared. */
    @JsonIgnore
    public Map<String, Map<String, Object>> getOrgMapWithoutProcess() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Map<String, Object>> orgMap) {
        this.orgMap = orgMap;
    }

    public Map<String, DimGrpModel> getDimGroupMap() {
        return dimGroupMap;
    }

    public void setDimGroupMap(Map<String, DimGrpModel> dimGroupMap) {
        this.dimGroupMap = dimGroupMap;
    }

    public Map<String, DimGrpModel> getReDimGroupMap() {
        return reDimGroupMap;
    }

    public void setReDimGroupMap(Map<String, DimGrpModel> reDimGroupMap) {
        this.reDimGroupMap = reDimGroupMap;
    }

    public Map<String, RoleDataRuleMainModel> getAppEntity2DataRules() {
        return appEntity2DataRules;
    }

    public void setAppEntity2DataRules(Map<String, RoleDataRuleMainModel> appEntity2DataRules) {
        this.appEntity2DataRules = appEntity2DataRules;
    }

    public Map<String, Set<String>> getRoleDimRelatDisableMap() {
        return roleDimRelatDisableMap;
    }

    public void setRoleDimRelatDisableMap(Map<String, Set<String>> roleDimRelatDisableMap) {
        this.roleDimRelatDisableMap = roleDimRelatDisableMap;
    }
}
