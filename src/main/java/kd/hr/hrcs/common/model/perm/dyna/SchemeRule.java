/*
 * Describes the data rules a role has on one app and entity under a scheme, kept in two lists:
 * rules and base-data rules. hasEquals compares the app id, the entity number and both lists by
 * content. The scheme, buCaFunc, roleEntryId, roleId and userrolerealtId are not compared, and
 * buCaFunc has only a setter here.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 方案数据规则
 */
public class SchemeRule {

    private Long scheme;
    private Long buCaFunc;
    private String appId;
    private String entityNumber;
    private Long roleEntryId;
    private String roleId;
    private Long userrolerealtId;
    /**
     * Both lists start empty so callers can add to them through the getters. A setter may still
     * store null, which sameItems reads as an empty list.
     */
    private List<Rule> ruleList = new ArrayList<>(10);
    private List<BdRule> bdRuleList = new ArrayList<>(10);

    public void setScheme(Long scheme) {
        this.scheme = scheme;
    }

    public void setBuCaFunc(Long buCaFunc) {
        this.buCaFunc = buCaFunc;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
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

    public List<Rule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<Rule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<BdRule> getBdRuleList() {
        return bdRuleList;
    }

    public void setBdRuleList(List<BdRule> bdRuleList) {
        this.bdRuleList = bdRuleList;
    }

    /**
     * 范围是否相同
     */
    public boolean hasEquals(SchemeRule other) {
        return other != null
            && Objects.equals(appId, other.appId)
            && Objects.equals(entityNumber, other.entityNumber)
            && sameItems(ruleList, other.ruleList)
            && sameItems(bdRuleList, other.bdRuleList);
    }

    @Override
    public String toString() {
        return "SchemeRule{appId=" + appId + ", entityNumber=" + entityNumber + ", ruleList=" + ruleList + ", bdRuleList=" + bdRuleList + "}";
    }

    private static boolean sameItems(List<?> left, List<?> right) {
        left = left == null ? Collections.emptyList() : left;
        right = right == null ? Collections.emptyList() : right;
        // Sizes are compared but repeats are not. [r1, r1] and [r1, r2] fail because the first
        // list lacks r2, while [r1, r1, r2] and [r1, r2, r2] pass.
        return left.size() == right.size() && left.containsAll(right) && right.containsAll(left);
    }
}
