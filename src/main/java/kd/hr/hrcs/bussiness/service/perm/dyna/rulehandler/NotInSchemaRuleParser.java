/*
 * Negates membership through the shared IN routine with a false flag. It returns true when no
 * business value appears among the comma-separated configured values, including when the value is
 * absent.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * doc:NOTIN的解析
 */
@ExcludeFromJacocoGeneratedReport
public class NotInSchemaRuleParser implements ISchemaRuleParser {
    @Override
    public boolean match(String propKey, DynamicObject operator, String value, Map<String, Object> bizDataMap) {
        //NOTIN取反用户单据选择的多个值
        return InSchemaRuleParser.matchByIsIn(propKey, operator, value, bizDataMap, false);
    }
}
