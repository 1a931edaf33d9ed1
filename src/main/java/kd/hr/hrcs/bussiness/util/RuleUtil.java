/* Helpers for rule conditions (RuleConditionInfo as JSON). */
package kd.hr.hrcs.bussiness.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;

public class RuleUtil {

    /** The condition as it is saved now: read into a RuleConditionInfo and written again (only its known parts kept). */
    public static String getNewestConditionValueForSave(String conditionJson) {
        if (StringUtils.isEmpty(conditionJson)) {
            return conditionJson;
        }
        RuleConditionInfo condition = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        return SerializationUtils.toJsonString(condition);
    }
}
