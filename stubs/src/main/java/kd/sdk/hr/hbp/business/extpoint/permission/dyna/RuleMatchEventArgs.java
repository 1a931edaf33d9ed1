/* Stand-in for the HR SDK: the arguments and result of a dynamic-permission rule match. */
package kd.sdk.hr.hbp.business.extpoint.permission.dyna;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleMatchEventArgs {

    private Map<String, DynamicObject> ruleParamMap;
    private Map<Long, String> conditionMap;
    private Map<Long, List<Map<String, Object>>> bizDataMap;
    private String authAction;
    private Map<Long, Map<Long, RuleMatchResponseBO>> resultMap;

    public Map<String, DynamicObject> getRuleParamMap() {
        return ruleParamMap;
    }

    public void setRuleParamMap(Map<String, DynamicObject> ruleParamMap) {
        this.ruleParamMap = ruleParamMap;
    }

    public Map<Long, String> getConditionMap() {
        return conditionMap;
    }

    public void setConditionMap(Map<Long, String> conditionMap) {
        this.conditionMap = conditionMap;
    }

    public Map<Long, List<Map<String, Object>>> getBizDataMap() {
        return bizDataMap;
    }

    public void setBizDataMap(Map<Long, List<Map<String, Object>>> bizDataMap) {
        this.bizDataMap = bizDataMap;
    }

    public String getAuthAction() {
        return authAction;
    }

    public void setAuthAction(String authAction) {
        this.authAction = authAction;
    }

    public Map<Long, Map<Long, RuleMatchResponseBO>> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<Long, Map<Long, RuleMatchResponseBO>> resultMap) {
        this.resultMap = resultMap;
    }
}
