/* Stand-in for the host's rule-engine extension: the decision-table control; its value is a DecisionTableInfo JSON. */
package kd.bos.ext.hr.ruleengine.controls;

import com.alibaba.fastjson.JSONObject;

public class DecisionTable extends ResultControl {

    /** The body rows of the table the control holds, or null. */
    public String getTableBody() {
        String value = getValue();
        return value == null ? null : JSONObject.parseObject(value).getString("tableBodyString");
    }
}
