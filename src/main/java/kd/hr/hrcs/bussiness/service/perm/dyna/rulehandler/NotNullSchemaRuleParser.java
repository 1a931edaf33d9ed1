/*
 * Returns true when the business value under the property key exists and is not an empty String,
 * by calling the shared null check with a false flag.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;

/**
 * doc:不为空的解析
 */
public class NotNullSchemaRuleParser implements ISchemaRuleParser {
    @Override
    public boolean match(String propKey, DynamicObject paramDyn, String value, Map<String, Object> bizDataMap) {
        return NullSchemaRuleParser.matchByIsNull(propKey, bizDataMap, false);
    }
}
