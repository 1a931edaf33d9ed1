/*
 * Carries one assignment, identified by an assignment id and a bu id, along with whether it
 * matched a rule and a message about that result. Equality and hashing use only assignmentId and
 * buId. A set therefore keeps one entry per pair, whatever its match state. clone copies the
 * fields, so the match state can be changed on a copy while the original keeps its own.
 */
package kd.hr.hrcs.common.model.perm;

import java.util.Objects;

/**
 * 任职（组织分配）信息
 */
public class AssignmentInfo implements Cloneable {

    private Long buId;
    private Long assignmentId;
    /**
     * Starts as FALSE rather than null, so a fresh instance reports no match. setIsMatchRule(null)
     * can still make it null.
     */
    private Boolean isMatchRule = Boolean.FALSE;
    private String matchRuleMsg;

    public Long getBuId() {
        return buId;
    }

    public void setBuId(Long buId) {
        this.buId = buId;
    }

    public Long getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public Boolean getIsMatchRule() {
        return isMatchRule;
    }

    public void setIsMatchRule(Boolean isMatchRule) {
        this.isMatchRule = isMatchRule;
    }

    public String getMatchRuleMsg() {
        return matchRuleMsg;
    }

    public void setMatchRuleMsg(String matchRuleMsg) {
        this.matchRuleMsg = matchRuleMsg;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AssignmentInfo)) {
            return false;
        }
        AssignmentInfo other = (AssignmentInfo) o;
        // PersonInfo keeps these objects in sets. Changing assignmentId or buId on an element
        // already in a HashSet strands it under its old hash.
        return Objects.equals(assignmentId, other.assignmentId) && Objects.equals(buId, other.buId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assignmentId, buId);
    }

    @Override
    public String toString() {
        return "AssignmentInfo{assignmentId=" + assignmentId + ", buId=" + buId + ", isMatchRule=" + isMatchRule + ", matchRuleMsg=" + matchRuleMsg + "}";
    }

}
