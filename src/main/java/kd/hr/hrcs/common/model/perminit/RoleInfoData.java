/*
 * What a role holds, as the user-permission import checks against it: BU functions, dimension values,
 * apps, entities, permission items, data rules and field properties.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The first five fields start null and have setters. The last six collections start empty and have
 * no setters, so they can only be filled through their getters, which change this object in place.
 */
public class RoleInfoData {

    private String roleNum;
    private List<String> buType;
    private String dataScope;
    private List<String> roleBuType;
    /**
     * The map and its lists are kept by reference; it stays null until setDimValuesMap is called,
     * unlike the collections below.
     */
    private Map<String, List<DimValueBean>> dimValuesMap;
    /**
     * A Set, so adding an app id that is already present changes nothing.
     */
    private Set<String> appSet = new HashSet<>();
    private Map<String, Set<String>> entityNumberMap = new HashMap<>();
    /**
     * Each key maps to a list that the caller creates and puts in, so a get for an unknown key
     * returns null and must be checked before adding to it.
     */
    private Map<String, List<ObjStatus>> entityNumPermMap = new HashMap<>();
    private Map<String, List<ObjStatus>> entityDataRuleMap = new HashMap<>();
    /**
     * entityFieldProMap and entityBdFieldProMap are separate maps, so a property added to one is
     * not seen in the other.
     */
    private Map<String, Set<String>> entityFieldProMap = new HashMap<>();
    private Map<String, Set<String>> entityBdFieldProMap = new HashMap<>();

    public String getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(String roleNum) {
        this.roleNum = roleNum;
    }

    public List<String> getBuType() {
        return buType;
    }

    public void setBuType(List<String> buType) {
        this.buType = buType;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public List<String> getRoleBuType() {
        return roleBuType;
    }

    public void setRoleBuType(List<String> roleBuType) {
        this.roleBuType = roleBuType;
    }

    public Map<String, List<DimValueBean>> getDimValuesMap() {
        return dimValuesMap;
    }

    public void setDimValuesMap(Map<String, List<DimValueBean>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }

    public Set<String> getAppSet() {
        return appSet;
    }

    public Map<String, Set<String>> getEntityNumberMap() {
        return entityNumberMap;
    }

    public Map<String, List<ObjStatus>> getEntityNumPermMap() {
        return entityNumPermMap;
    }

    public Map<String, List<ObjStatus>> getEntityDataRuleMap() {
        return entityDataRuleMap;
    }

    public Map<String, Set<String>> getEntityFieldProMap() {
        return entityFieldProMap;
    }

    public Map<String, Set<String>> getEntityBdFieldProMap() {
        return entityBdFieldProMap;
    }
}
