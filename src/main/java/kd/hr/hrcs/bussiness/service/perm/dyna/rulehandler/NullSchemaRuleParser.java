/*
 * Treats a business value as null when the key is missing, maps to null, or holds a String that
 * HRStringUtils.isEmpty reports as empty. matchByIsNull returns its flag in that case and the
 * negation otherwise, which lets the not-null parser share it.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * doc:为空的解析
 */
public class NullSchemaRuleParser implements ISchemaRuleParser {
    private static final Log LOGGER = LogFactory.getLog(NullSchemaRuleParser.class);

    @Override
    public boolean match(String propKey, DynamicObject paramDyn, String value, Map<String, Object> bizDataMap) {
        return matchByIsNull(propKey, bizDataMap, true);
    }

    public static boolean matchByIsNull(String propKey, Map<String, Object> bizDataMap, boolean isNull) {
        Object bizValue = bizDataMap.get(propKey);
        LOGGER.info("NullSchemaRuleParser_match_propKey:{},value:{},paramClassName:{}", propKey, bizValue,
                bizValue == null ? null : bizValue.getClass().getName());
        if (bizValue == null) {
            return isNull;
        }

        // Only Strings get the emptiness check; an empty List or any other non-null object counts
        // as present.
        if (bizValue instanceof String) {
            if (HRStringUtils.isEmpty((String)bizValue)) {
                return isNull;
            }
        }
        return !isNull;
    }
}
