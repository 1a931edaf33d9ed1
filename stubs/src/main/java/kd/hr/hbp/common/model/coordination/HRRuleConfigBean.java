/* Stand-in for the HR base layer: one coordination rule as the rule editor exchanges it (scene, number, name, condition, result). */
package kd.hr.hbp.common.model.coordination;

import java.io.Serializable;

public class HRRuleConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long sceneId;
    private String ruleNumber;
    private String ruleName;
    private String filterCondition;
    private String filterResult;

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getFilterResult() {
        return filterResult;
    }

    public void setFilterResult(String filterResult) {
        this.filterResult = filterResult;
    }
}
