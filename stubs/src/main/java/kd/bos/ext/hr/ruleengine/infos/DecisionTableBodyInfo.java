/* Stand-in for the host's rule-engine extension: one row of a decision table (condition and result values by column). */
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;
import java.util.Map;

public class DecisionTableBodyInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private Map<String, Map<String, String>> conditionValue;
    private Map<String, Map<String, String>> resultValue;

    public Map<String, Map<String, String>> getConditionValue() {
        return conditionValue;
    }

    public void setConditionValue(Map<String, Map<String, String>> conditionValue) {
        this.conditionValue = conditionValue;
    }

    public Map<String, Map<String, String>> getResultValue() {
        return resultValue;
    }

    public void setResultValue(Map<String, Map<String, String>> resultValue) {
        this.resultValue = resultValue;
    }
}
