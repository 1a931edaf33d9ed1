/*
 * Pairs a data-rule id with a permission item id and compares by both, so lists of rules can be
 * matched by content.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Objects;

/**
 * 数据规则
 */
public class Rule {

    private Long dataRule;
    private String permItemId;

    public Long getDataRule() {
        return dataRule;
    }

    public void setDataRule(Long dataRule) {
        this.dataRule = dataRule;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Rule)) {
            return false;
        }
        Rule other = (Rule) o;
        // Both parts must match. SchemeRule.hasEquals depends on this through containsAll, so the
        // same permItemId with a different dataRule counts as a different rule.
        return Objects.equals(dataRule, other.dataRule)
            && Objects.equals(permItemId, other.permItemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataRule, permItemId);
    }

    @Override
    public String toString() {
        return "Rule{dataRule=" + dataRule + ", permItemId=" + permItemId + "}";
    }

}
