/*
 * Pairs the list of condition items of a dynamic permission rule with a condition expression
 * string. The list starts empty, with capacity 10, rather than null, so items can be added to a
 * new instance at once. setConditionList replaces it with whatever is passed, including null.
 */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态授权规则条件
 */
public class PermRuleConditionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PermConditionInfo> conditionList = new ArrayList<>(10);
    private String conditionExpressStr;

    public List<PermConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<PermConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }

}
