/*
 * Describes an organisation scope granted to a role under a scheme: one BU function, one org,
 * whether that org's sub-orgs are included, and the role ids it came from. hasEquals decides
 * whether two scopes match using only the BU function, the org and the include-sub flag.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Objects;

/**
 * 方案组织范围
 */
public class SchemeOrg {

    private Long scheme;
    private Long buCaFunc;
    private Long orgId;
    private boolean includeSubOrg;
    private Long roleEntryId;
    private String roleId;
    private Long userrolerealtId;

    public void setScheme(Long scheme) {
        this.scheme = scheme;
    }

    public Long getBuCaFunc() {
        return buCaFunc;
    }

    public void setBuCaFunc(Long buCaFunc) {
        this.buCaFunc = buCaFunc;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public Long getRoleEntryId() {
        return roleEntryId;
    }

    public void setRoleEntryId(Long roleEntryId) {
        this.roleEntryId = roleEntryId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUserrolerealtId() {
        return userrolerealtId;
    }

    public void setUserrolerealtId(Long userrolerealtId) {
        this.userrolerealtId = userrolerealtId;
    }

    /**
     * 范围是否相同
     */
    public boolean hasEquals(SchemeOrg other) {
        // A null other gives false rather than an exception. Role and scheme ids are ignored, so
        // one scope held by two roles matches.
        return other != null
            && Objects.equals(buCaFunc, other.buCaFunc)
            && Objects.equals(orgId, other.orgId)
            && Objects.equals(includeSubOrg, other.includeSubOrg);
    }

    @Override
    public String toString() {
        return "SchemeOrg{buCaFunc=" + buCaFunc + ", orgId=" + orgId + ", includeSubOrg=" + includeSubOrg + ", roleId=" + roleId + "}";
    }

}
