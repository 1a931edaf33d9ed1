/*
 * Collects the inputs and outcome of one rule-parameter calculation for a scheme: the parameter
 * ids it covers, a calculation mode and the computed value. It also holds the app, mserviceClass,
 * mserviceMethod, request parameter and result text of a call, plus an assignment id. There is no
 * equals or hashCode override, so two results are equal only when they are the same object.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则参数计算结果
 */
public class RuleParamCalResult {

    private Long schemeId;
    /**
     * Starts as an empty list so callers can add ids without a null check. The getter returns this
     * same list, so additions through it change this object. The setter may replace it with null.
     */
    private List<Long> ruleParamIds = new ArrayList<>(10);
    private String calMode;
    private String ruleParamVal;
    private String appNumber;
    private String mserviceClass;
    private String mserviceMethod;
    private String apiInParam;
    private String apiResult;
    private Long assignmentId;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public List<Long> getRuleParamIds() {
        return ruleParamIds;
    }

    public void setRuleParamIds(List<Long> ruleParamIds) {
        this.ruleParamIds = ruleParamIds;
    }

    public String getCalMode() {
        return calMode;
    }

    public void setCalMode(String calMode) {
        this.calMode = calMode;
    }

    public String getRuleParamVal() {
        return ruleParamVal;
    }

    public void setRuleParamVal(String ruleParamVal) {
        this.ruleParamVal = ruleParamVal;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getMserviceClass() {
        return mserviceClass;
    }

    public void setMserviceClass(String mserviceClass) {
        this.mserviceClass = mserviceClass;
    }

    public String getMserviceMethod() {
        return mserviceMethod;
    }

    public void setMserviceMethod(String mserviceMethod) {
        this.mserviceMethod = mserviceMethod;
    }

    public String getApiInParam() {
        return apiInParam;
    }

    public void setApiInParam(String apiInParam) {
        this.apiInParam = apiInParam;
    }

    public String getApiResult() {
        return apiResult;
    }

    public void setApiResult(String apiResult) {
        this.apiResult = apiResult;
    }

    public Long getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }

    @Override
    public String toString() {
        // Prints only the scheme, parameter ids, mode and value, which leaves the call details and
        // the assignment id out of any log line built from it.
        return "RuleParamCalResult{schemeId=" + schemeId + ", ruleParamIds=" + ruleParamIds + ", calMode=" + calMode + ", ruleParamVal=" + ruleParamVal + "}";
    }

}
