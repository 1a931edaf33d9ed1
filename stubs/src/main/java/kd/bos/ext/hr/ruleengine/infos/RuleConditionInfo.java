/* Stand-in for the host's rule-engine extension: a rule condition (its conditions and the expression joining them). */
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RuleConditionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ConditionInfo> conditionList = new ArrayList<>();
    private List<ConditionExpressInfo> conditionExpressList = new ArrayList<>();

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public List<ConditionExpressInfo> getConditionExpressList() {
        return conditionExpressList;
    }

    public void setConditionExpressList(List<ConditionExpressInfo> conditionExpressList) {
        this.conditionExpressList = conditionExpressList;
    }
}
