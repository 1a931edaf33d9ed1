/*
 * Gathers the state of one scheme: its ids, number, name, a condition string, assignDays and
 * authAction, the SceneRoleInfo roles, and collections for an assign side and a cancel side. Each
 * side keeps person lists at several stages, rule-parameter values and match results, and six more
 * collections hold relations, calculation results, perm files, user ids, dynamic objects and role
 * assign params. DynaPermConsumeContext holds these objects in its assign and cancel scheme lists.
 * The class only stores values and prints a summary; it neither fills nor checks any of them.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.UserRoleRelat;

/**
 * 动态授权方案
 */
public class DynaScheme {

    private Long id;
    private Long boid;
    private String number;
    private String name;
    /**
     * condition starts as the empty string, not null, so String methods can be called on it before
     * any setter runs; setCondition(null) removes that guarantee.
     */
    private String condition = "";
    /**
     * assignDays is a primitive int and reads 0 until set.
     */
    private int assignDays;
    private String authAction;
    private Long assignPersonItemId;
    private Long cancelPersonItemId;
    /**
     * roleList, the five person lists, the four rule maps and the last four collections are null
     * until set, so callers must set them before reading or check for null.
     */
    private List<SceneRoleInfo> roleList;
    private List<PersonInfo> assignPersonInfos;
    private List<PersonInfo> matchedAssignPersonInfos;
    private List<PersonInfo> assignDealedPersonInfos;
    private List<PersonInfo> cancelPersonInfos;
    private List<PersonInfo> cancelDealedPersonInfos;
    private Map<Long, List<Map<String, Object>>> assignMatchRuleParamVal;
    private Map<Long, List<Map<String, Object>>> cancelMatchRuleParamVal;
    /**
     * The wildcard Map<?, ?> type accepts any map, but through this type entries can be read only
     * as Object and nothing but null can be put into it.
     */
    private Map<?, ?> assignMatchRuleResult;
    private Map<?, ?> cancelMatchRuleResult;
    /**
     * A HashSet, so UserRoleRelat objects with the same id collapse into one entry, because that
     * class compares by id only. Example: adding two relations that both have id 9 leaves one
     * entry, even if their roles differ.
     */
    private Set<UserRoleRelat> needCancelRelats = new HashSet<>(16);
    /**
     * Starts empty and non-null, unlike needAssignPermFiles and the fields after it;
     * setRuleParamCalResults swaps in the caller's list.
     */
    private List<RuleParamCalResult> ruleParamCalResults = new ArrayList<>(10);
    private List<PermFile> needAssignPermFiles;
    private Set<Long> noMatchedUserIds;
    private List<DynamicObject> needUpdateRelatDyns;
    private List<UserRoleAssignParam> needAddRelatParams;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBoid() {
        return boid;
    }

    public void setBoid(Long boid) {
        this.boid = boid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getAssignDays() {
        return assignDays;
    }

    public void setAssignDays(int assignDays) {
        this.assignDays = assignDays;
    }

    public String getAuthAction() {
        return authAction;
    }

    public void setAuthAction(String authAction) {
        this.authAction = authAction;
    }

    public Long getAssignPersonItemId() {
        return assignPersonItemId;
    }

    public void setAssignPersonItemId(Long assignPersonItemId) {
        this.assignPersonItemId = assignPersonItemId;
    }

    public Long getCancelPersonItemId() {
        return cancelPersonItemId;
    }

    public void setCancelPersonItemId(Long cancelPersonItemId) {
        this.cancelPersonItemId = cancelPersonItemId;
    }

    public List<SceneRoleInfo> getRoleList() {
        return roleList;
    }

    public void setRoleList(List<SceneRoleInfo> roleList) {
        this.roleList = roleList;
    }

    public List<PersonInfo> getAssignPersonInfos() {
        return assignPersonInfos;
    }

    public void setAssignPersonInfos(List<PersonInfo> assignPersonInfos) {
        this.assignPersonInfos = assignPersonInfos;
    }

    public List<PersonInfo> getMatchedAssignPersonInfos() {
        return matchedAssignPersonInfos;
    }

    public void setMatchedAssignPersonInfos(List<PersonInfo> matchedAssignPersonInfos) {
        this.matchedAssignPersonInfos = matchedAssignPersonInfos;
    }

    public List<PersonInfo> getAssignDealedPersonInfos() {
        return assignDealedPersonInfos;
    }

    public void setAssignDealedPersonInfos(List<PersonInfo> assignDealedPersonInfos) {
        this.assignDealedPersonInfos = assignDealedPersonInfos;
    }

    public List<PersonInfo> getCancelPersonInfos() {
        return cancelPersonInfos;
    }

    public void setCancelPersonInfos(List<PersonInfo> cancelPersonInfos) {
        this.cancelPersonInfos = cancelPersonInfos;
    }

    public List<PersonInfo> getCancelDealedPersonInfos() {
        return cancelDealedPersonInfos;
    }

    public void setCancelDealedPersonInfos(List<PersonInfo> cancelDealedPersonInfos) {
        this.cancelDealedPersonInfos = cancelDealedPersonInfos;
    }

    public Map<Long, List<Map<String, Object>>> getAssignMatchRuleParamVal() {
        return assignMatchRuleParamVal;
    }

    public void setAssignMatchRuleParamVal(Map<Long, List<Map<String, Object>>> assignMatchRuleParamVal) {
        this.assignMatchRuleParamVal = assignMatchRuleParamVal;
    }

    public Map<Long, List<Map<String, Object>>> getCancelMatchRuleParamVal() {
        return cancelMatchRuleParamVal;
    }

    public void setCancelMatchRuleParamVal(Map<Long, List<Map<String, Object>>> cancelMatchRuleParamVal) {
        this.cancelMatchRuleParamVal = cancelMatchRuleParamVal;
    }

    public Map<?, ?> getAssignMatchRuleResult() {
        return assignMatchRuleResult;
    }

    public void setAssignMatchRuleResult(Map<?, ?> assignMatchRuleResult) {
        this.assignMatchRuleResult = assignMatchRuleResult;
    }

    public Map<?, ?> getCancelMatchRuleResult() {
        return cancelMatchRuleResult;
    }

    public void setCancelMatchRuleResult(Map<?, ?> cancelMatchRuleResult) {
        this.cancelMatchRuleResult = cancelMatchRuleResult;
    }

    public Set<UserRoleRelat> getNeedCancelRelats() {
        return needCancelRelats;
    }

    public void setNeedCancelRelats(Set<UserRoleRelat> needCancelRelats) {
        this.needCancelRelats = needCancelRelats;
    }

    public List<RuleParamCalResult> getRuleParamCalResults() {
        return ruleParamCalResults;
    }

    public void setRuleParamCalResults(List<RuleParamCalResult> ruleParamCalResults) {
        this.ruleParamCalResults = ruleParamCalResults;
    }

    public List<PermFile> getNeedAssignPermFiles() {
        return needAssignPermFiles;
    }

    public void setNeedAssignPermFiles(List<PermFile> needAssignPermFiles) {
        this.needAssignPermFiles = needAssignPermFiles;
    }

    public Set<Long> getNoMatchedUserIds() {
        return noMatchedUserIds;
    }

    public void setNoMatchedUserIds(Set<Long> noMatchedUserIds) {
        this.noMatchedUserIds = noMatchedUserIds;
    }

    public List<DynamicObject> getNeedUpdateRelatDyns() {
        return needUpdateRelatDyns;
    }

    public void setNeedUpdateRelatDyns(List<DynamicObject> needUpdateRelatDyns) {
        this.needUpdateRelatDyns = needUpdateRelatDyns;
    }

    public List<UserRoleAssignParam> getNeedAddRelatParams() {
        return needAddRelatParams;
    }

    public void setNeedAddRelatParams(List<UserRoleAssignParam> needAddRelatParams) {
        this.needAddRelatParams = needAddRelatParams;
    }

    @Override
    public String toString() {
        // Prints roleList through List.toString, which calls SceneRoleInfo.toString for each role,
        // so the lists inside each role are not shown; condition, the person lists, the maps and
        // the result collections are left out too.
        return "DynaScheme{id=" + id + ", boid=" + boid + ", number=" + number + ", name=" + name + ", authAction=" + authAction + ", assignDays=" + assignDays + ", assignPersonItemId=" + assignPersonItemId + ", cancelPersonItemId=" + cancelPersonItemId + ", roleList=" + roleList + "}";
    }

}
