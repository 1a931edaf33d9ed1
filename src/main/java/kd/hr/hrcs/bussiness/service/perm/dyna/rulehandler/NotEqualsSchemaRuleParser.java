/*
 * Negates equality by calling the shared equals routine with a false flag. An absent or unequal
 * business value yields true, and an equal one yields false.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * doc：不等于的解析
 */
@ExcludeFromJacocoGeneratedReport
public class NotEqualsSchemaRuleParser implements ISchemaRuleParser {
    @Override
    public boolean match(String propKey, DynamicObject operator, String value, Map<String, Object> bizDataMap) {
        //不等于即等于判定的取反
        return EqualsSchemaRuleParser.matchByIsEquals(propKey, operator, value, bizDataMap, false);
    }
}
