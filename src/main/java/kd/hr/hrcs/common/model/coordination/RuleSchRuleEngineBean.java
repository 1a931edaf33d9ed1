/*
 * What a rule scheme's policy sends to the rule engine: policy name and type, the rule conditions,
 * the default results and, for decision tables, the table head and body.
 */
package kd.hr.hrcs.common.model.coordination;

import java.util.List;
import java.util.Map;

public class RuleSchRuleEngineBean {

    private String policyName;
    private String policyType;
    private List<Map<String, Object>> conditionList;
    private String defaultResults;
    private String tableHead;
    private String tableBody;

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public List<Map<String, Object>> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<Map<String, Object>> conditionList) {
        this.conditionList = conditionList;
    }

    public String getDefaultResults() {
        return defaultResults;
    }

    public void setDefaultResults(String defaultResults) {
        this.defaultResults = defaultResults;
    }

    public String getTableHead() {
        return tableHead;
    }

    public void setTableHead(String tableHead) {
        this.tableHead = tableHead;
    }

    public String getTableBody() {
        return tableBody;
    }

    public void setTableBody(String tableBody) {
        this.tableBody = tableBody;
    }
}
