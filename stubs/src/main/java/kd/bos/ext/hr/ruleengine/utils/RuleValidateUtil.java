/* Stand-in for the host's rule-engine extension: shared checks of a rule condition. */
package kd.bos.ext.hr.ruleengine.utils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public class RuleValidateUtil {

    protected static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /** Adds a message when value is no number (scale > 0: at most that many decimals). */
    protected static void validNumber(RuleValidateInfo info, String value, String field, int scale, String name) {
        try {
            BigDecimal number = new BigDecimal(value);
            if (scale > 0 && number.scale() > scale) {
                info.addMsg(String.format("“%s”: at most %d decimals.", name, scale));
            }
        } catch (NumberFormatException e) {
            info.addMsg(String.format("“%s”: the value is no number.", name));
        }
    }

    /** Adds a message when the expression's brackets do not pair or it names an unknown condition. */
    protected static void validExpression(RuleConditionInfo condition, RuleValidateInfo info) {
        Set<String> names = new HashSet<>();
        for (ConditionInfo conditionInfo : condition.getConditionList()) {
            names.add(conditionInfo.getName());
        }
        int depth = 0;
        for (ConditionExpressInfo express : condition.getConditionExpressList()) {
            depth += count(express.getLeftBracket(), '(');
            depth -= count(express.getRightBracket(), ')');
            if (depth < 0) {
                break;
            }
            if (!names.contains(express.getName())) {
                info.addMsg(String.format("The expression names an unknown condition “%s”.", express.getName()));
            }
        }
        if (depth != 0) {
            info.addMsg("The brackets of the expression do not pair.");
        }
    }

    /** Checks a decision table body: a JSON list of rows, each with at least one result value. */
    public static RuleValidateInfo validDecisionTableBody(String tableBody) {
        RuleValidateInfo info = new RuleValidateInfo();
        com.alibaba.fastjson.JSONArray rows;
        try {
            rows = com.alibaba.fastjson.JSONArray.parseArray(tableBody);
        } catch (RuntimeException e) {
            info.addMsg("The decision table body is no list of rows.");
            return info;
        }
        for (int i = 0; rows != null && i < rows.size(); i++) {
            com.alibaba.fastjson.JSONObject result = rows.getJSONObject(i).getJSONObject("resultValue");
            if (result == null || result.isEmpty()) {
                info.addMsg(String.format("Row %d of the decision table has no result.", i + 1));
            }
        }
        return info;
    }

    private static int count(String text, char c) {
        return text == null ? 0 : (int) text.chars().filter(ch -> ch == c).count();
    }
}
