/*
 * One dimension rule of a role on an entity: which entity field (propkey) the dimension restricts,
 * and what the checks need to know of the dimension (type, show type, org function, its entity,
 * history model, authorization range, structure projects).
 */
package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The four-argument constructor sets the identifying fields: role, entity, dimension and propkey.
 * Everything else comes through setters. The class defines no equals, so rules are matched by
 * identity in collections.
 */
public class RoleRuleInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private String entityNum;
    private Long dimensionId;
    private String propkey;
    private String propFullKey;
    private String dimensionNumber;
    private String dimensionType;
    private String dimensionShowType;
    private Long orgFuncId;
    private String dimEntityNumber;
    private boolean hisModel;
    /**
     * Stays null until setNeedHisVer is called, so getNeedHisVer can return null. Unboxing that
     * result straight into a boolean would then throw NullPointerException.
     */
    private Boolean needHisVer;
    private String authRange;
    private boolean checkDimension;
    private List<Long> structProjects;
    /**
     * Like structProjects, this map is stored as given and is not copied by clone.
     */
    private Map<Long, Long> structRootMap;

    public RoleRuleInfo() {
    }

    /**
     * hisModel and checkDimension start false, and needHisVer starts null, until their setters are
     * called.
     */
    public RoleRuleInfo(String roleId, String entityNum, Long dimensionId, String propkey) {
        this.roleId = roleId;
        this.entityNum = entityNum;
        this.dimensionId = dimensionId;
        this.propkey = propkey;
    }

    @Override
    public RoleRuleInfo clone() {
        try {
            return (RoleRuleInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; the catch is there only because
            // clone declares a checked exception.
            throw new IllegalStateException(e);
        }
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getPropkey() {
        return propkey;
    }

    public void setPropkey(String propkey) {
        this.propkey = propkey;
    }

    public String getPropFullKey() {
        return propFullKey;
    }

    public void setPropFullKey(String propFullKey) {
        this.propFullKey = propFullKey;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public String getDimensionShowType() {
        return dimensionShowType;
    }

    public void setDimensionShowType(String dimensionShowType) {
        this.dimensionShowType = dimensionShowType;
    }

    public Long getOrgFuncId() {
        return orgFuncId;
    }

    public void setOrgFuncId(Long orgFuncId) {
        this.orgFuncId = orgFuncId;
    }

    public String getDimEntityNumber() {
        return dimEntityNumber;
    }

    public void setDimEntityNumber(String dimEntityNumber) {
        this.dimEntityNumber = dimEntityNumber;
    }

    public boolean isHisModel() {
        return hisModel;
    }

    public void setHisModel(boolean hisModel) {
        this.hisModel = hisModel;
    }

    public Boolean getNeedHisVer() {
        return needHisVer;
    }

    /**
     * Takes a primitive boolean, so once set, the field cannot be put back to null through this
     * setter.
     */
    public void setNeedHisVer(boolean needHisVer) {
        this.needHisVer = needHisVer;
    }

    public String getAuthRange() {
        return authRange;
    }

    public void setAuthRange(String authRange) {
        this.authRange = authRange;
    }

    public boolean isCheckDimension() {
        return checkDimension;
    }

    public void setCheckDimension(boolean checkDimension) {
        this.checkDimension = checkDimension;
    }

    public List<Long> getStructProjects() {
        return structProjects;
    }

    /**
     * Stores the caller's list itself. Later changes the caller makes to that list show through
     * this rule and through every clone of it.
     */
    public void setStructProjects(List<Long> structProjects) {
        this.structProjects = structProjects;
    }

    public Map<Long, Long> getStructRootMap() {
        return structRootMap;
    }

    public void setStructRootMap(Map<Long, Long> structRootMap) {
        this.structRootMap = structRootMap;
    }

    @Override
    public String toString() {
        // Leaves out propFullKey, the dimension number and show type, org function, dimension
        // entity, the history flags, checkDimension and the structure fields. Two rules that
        // differ only in those fields print the same.
        return "RoleRuleInfo{roleId=" + roleId + ", entityNum=" + entityNum + ", dimensionId=" + dimensionId
                + ", propkey=" + propkey + ", dimensionType=" + dimensionType + ", authRange=" + authRange + "}";
    }
}
