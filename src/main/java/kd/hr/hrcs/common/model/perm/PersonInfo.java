/*
 * Describes one person checked against a rule: employee, user and assignment ids, a person type,
 * two sets of AssignmentInfo, and the person's own match flag and message. isExistAssignment
 * treats both null and 0 as having no assignment. clone is shallow, so a clone shares both sets
 * and their AssignmentInfo objects with the original. Changing an element's match state through
 * the clone changes it for the original too.
 */
package kd.hr.hrcs.common.model.perm;

import java.util.Set;

/**
 * 人员信息
 */
public class PersonInfo implements Cloneable {

    private Long employeeId;
    private Long userId;
    private Long assignmentId;
    private String personType;
    /**
     * Both sets stay null until set, and nothing links their contents. Because AssignmentInfo
     * equality uses only assignmentId and buId, each set holds at most one entry per pair.
     */
    private Set<AssignmentInfo> assignmentInfoSet;
    private Set<AssignmentInfo> allAssignmentInfoSet;
    /**
     * Starts as FALSE rather than null, so a fresh person reports no match until set.
     */
    private Boolean isMatchRule = Boolean.FALSE;
    private String matchRuleMsg;

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getPersonType() {
        return personType;
    }

    public void setPersonType(String personType) {
        this.personType = personType;
    }

    public Set<AssignmentInfo> getAssignmentInfoSet() {
        return assignmentInfoSet;
    }

    public void setAssignmentInfoSet(Set<AssignmentInfo> assignmentInfoSet) {
        this.assignmentInfoSet = assignmentInfoSet;
    }

    public Set<AssignmentInfo> getAllAssignmentInfoSet() {
        return allAssignmentInfoSet;
    }

    public void setAllAssignmentInfoSet(Set<AssignmentInfo> allAssignmentInfoSet) {
        this.allAssignmentInfoSet = allAssignmentInfoSet;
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

    /**
     * 是否存在任职（组织分配）
     */
    public boolean isExistAssignment() {
        // The null check runs first, so the unboxing for the zero comparison never meets null. For
        // example, null gives false, 0L gives false and 123L gives true.
        return assignmentId != null && assignmentId != 0L;
    }

    @Override
    public PersonInfo clone() {
        try {
            return (PersonInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Includes assignmentInfoSet, printed through AssignmentInfo.toString, but leaves out
        // allAssignmentInfoSet.
        return "PersonInfo{employeeId=" + employeeId + ", userId=" + userId + ", assignmentId=" + assignmentId + ", personType=" + personType + ", isMatchRule=" + isMatchRule + ", matchRuleMsg=" + matchRuleMsg + ", assignmentInfoSet=" + assignmentInfoSet + "}";
    }

}
