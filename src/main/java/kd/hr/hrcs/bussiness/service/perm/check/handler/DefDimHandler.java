/*
 * Builds in and not in filters for general dimensions whose values are stored ids. It first runs
 * the shared checks for all values, unsupported fields and dynamic null conditions. The values are
 * then used as strings or parsed to longs, depending on the property type. For history-model
 * dimensions that need history versions, they are widened with every version id that shares the
 * same boid.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class DefDimHandler extends AbstractDimQFilterHandler {

    private static final Log LOGGER = LogFactory.getLog(DefDimHandler.class);

    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String,Object> customParam) {
        return buildDimValueQFilterCommon(entityNum, propKey, propType, dimValues, roleRuleInfo, customParam, "in");
    }

    @Override
    public QFilter buildExDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String,Object> customParam) {
        return buildDimValueQFilterCommon(entityNum, propKey, propType, dimValues, roleRuleInfo, customParam, "not in");
    }

    private QFilter buildDimValueQFilterCommon(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String,Object> customParam, String cp) {
        if (isContainAll(dimValues)) {
            LOGGER.info("HRDataPermService isContainAll is true,return null.entityNum={},propKey={}",entityNum,propKey);
            return null;
        }
        String qFilterPropKey = buildQFilterPropKey(entityNum, propKey, customParam);
        if (isNotSupportFilterProperty(qFilterPropKey)) {
            LOGGER.info("HRDataPermService qFilterPropKey isNotSupportFilterProperty,return null.entityNum={},propKey={}",entityNum,propKey);
            return null;
        }
        if (PermCheckService.containDynaCondNotNull(dimValues)) {
            if(PermCheckService.containDynaCondNull(dimValues, propType)){
                return null;
            }
            return buildNotNullQFilter(qFilterPropKey, propType);
        }
        Set<String> strValues = dimValueToStringList(dimValues);
        if (HRStringUtils.equalsIgnoreCase(propType, "string")) {
            // Both flags must hold, or the values are used as given. For example, boid "100" with
            // versions "201" and "202" gives {"100", "201", "202"}.
            if (roleRuleInfo.isHisModel() && roleRuleInfo.getNeedHisVer()) {
                strValues = convertBoIdToFidsString(roleRuleInfo.getDimEntityNumber(), strValues);
            }
            return new QFilter(qFilterPropKey, cp, strValues);
        } else {
            // Non-string fields compare as longs, so the values are parsed before any widening.
            Set<Long> ids = PermRoleUtil.str2LongSet(strValues);
            if (roleRuleInfo.isHisModel() && roleRuleInfo.getNeedHisVer()) {
                ids = convertBoIdToFidsLong(roleRuleInfo.getDimEntityNumber(), ids);
            }
            return new QFilter(qFilterPropKey, cp, ids);
        }
    }

}
