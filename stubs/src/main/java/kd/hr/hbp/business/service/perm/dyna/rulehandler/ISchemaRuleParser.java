/* Stand-in for the HR base layer: a local parser of one dynamic-permission rule operator. */
package kd.hr.hbp.business.service.perm.dyna.rulehandler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISchemaRuleParser {

    boolean match(String propKey, DynamicObject paramDyn, String value, Map<String, Object> bizDataMap);
}
