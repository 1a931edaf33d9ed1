/*
 * Contract for turning a permission dimension's selected values into an ORM query filter on an
 * entity property, with an optional filter for excluded values.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public interface IDimQFilterHandler {

    QFilter buildDimValueQFilter(String entityNum, String propKey, String propType,
                                 List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String, Object> customParam);

    /**
     * Returns null unless an implementation overrides it; the org-team handler builds a not_in
     * filter here.
     */
    default QFilter buildExDimValueQFilter(String entityNum, String propKey, String propType,
                                 List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String, Object> customParam){
        return null;
    }

}
