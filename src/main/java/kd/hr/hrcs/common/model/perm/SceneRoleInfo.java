/*
 * Holds one role's identity strings and five lists of SchemeOrg, SchemeRule, SchemeDim and
 * SchemeField entries attached to it, with no logic beyond access and toString. The three strings
 * come only from the constructor, while the two Long ids and the lists can be replaced later
 * through setters. DynaScheme keeps these objects in its roleList, and its toString prints each
 * one through the toString below.
 */
package kd.hr.hrcs.common.model.perm;

import java.util.ArrayList;
import java.util.List;
import kd.hr.hrcs.common.model.perm.dyna.SchemeDim;
import kd.hr.hrcs.common.model.perm.dyna.SchemeField;
import kd.hr.hrcs.common.model.perm.dyna.SchemeOrg;
import kd.hr.hrcs.common.model.perm.dyna.SchemeRule;

/**
 * 方案角色信息
 */
public class SceneRoleInfo {

    /**
     * No setter exists for roleNumber, customEnable or roleId, so they keep the constructor values
     * for the object's life.
     */
    private String roleNumber;
    private String customEnable;
    private String roleId;
    /**
     * Both Long ids start at 0L rather than null, so reading them before a setter runs yields 0,
     * and unboxing cannot throw unless a caller passes null to the setter.
     */
    private Long roleEntryId = 0L;
    private Long userrolerealtId = 0L;
    /**
     * Each list starts empty and non-null; the 10 is only the initial capacity. Getters hand out
     * the live list, so callers can add in place, and a setter swaps in the caller's own list.
     */
    private List<SchemeOrg> roleBuLst = new ArrayList<>(10);
    private List<SchemeRule> roleRuleLst = new ArrayList<>(10);
    private List<SchemeDim> roleDimLst = new ArrayList<>(10);
    private List<SchemeDim> roleExDimLst = new ArrayList<>(10);
    private List<SchemeField> roleFieldLst = new ArrayList<>(10);

    public SceneRoleInfo(String roleNumber, String customEnable, String roleId) {
        this.roleNumber = roleNumber;
        this.customEnable = customEnable;
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public String getRoleId() {
        return roleId;
    }

    public Long getRoleEntryId() {
        return roleEntryId;
    }

    public void setRoleEntryId(Long roleEntryId) {
        this.roleEntryId = roleEntryId;
    }

    public Long getUserrolerealtId() {
        return userrolerealtId;
    }

    public void setUserrolerealtId(Long userrolerealtId) {
        this.userrolerealtId = userrolerealtId;
    }

    public List<SchemeOrg> getRoleBuLst() {
        return roleBuLst;
    }

    public void setRoleBuLst(List<SchemeOrg> roleBuLst) {
        this.roleBuLst = roleBuLst;
    }

    public List<SchemeRule> getRoleRuleLst() {
        return roleRuleLst;
    }

    public void setRoleRuleLst(List<SchemeRule> roleRuleLst) {
        this.roleRuleLst = roleRuleLst;
    }

    public List<SchemeDim> getRoleDimLst() {
        return roleDimLst;
    }

    public void setRoleDimLst(List<SchemeDim> roleDimLst) {
        this.roleDimLst = roleDimLst;
    }

    public List<SchemeDim> getRoleExDimLst() {
        return roleExDimLst;
    }

    public void setRoleExDimLst(List<SchemeDim> roleExDimLst) {
        this.roleExDimLst = roleExDimLst;
    }

    public List<SchemeField> getRoleFieldLst() {
        return roleFieldLst;
    }

    public void setRoleFieldLst(List<SchemeField> roleFieldLst) {
        this.roleFieldLst = roleFieldLst;
    }

    @Override
    public String toString() {
        // Prints only the four scalar fields named here; userrolerealtId and all five lists are
        // left out.
        return "SceneRoleInfo{roleNumber=" + roleNumber + ", roleId=" + roleId + ", customEnable=" + customEnable + ", roleEntryId=" + roleEntryId + "}";
    }

}
