/*
 * Builds the in and not in filters for organization dimensions, expanding values marked to include
 * subordinates through the organization tree. Both public entry points share one path that differs
 * only in the compare operator. That path skips when all values are allowed, resolves the field
 * path and skips unsupported fields. It then handles the dynamic not-null condition and finally
 * collects org ids.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 *
 * 组织类型维度的查询过滤器
 */
@ExcludeFromJacocoGeneratedReport
public class BuDimHandler extends AbstractDimQFilterHandler {

    private static final Log LOGGER = LogFactory.getLog(BuDimHandler.class);

    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String,Object> customParam) {
        return buildDimValueQFilterCommon(entityNum, propKey, propType, dimValues, roleRuleInfo, customParam, "in");
    }

    @Override
    public QFilter buildExDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String,Object> customParam) {
        return buildDimValueQFilterCommon(entityNum, propKey, propType, dimValues, roleRuleInfo, customParam, "not in");
    }

    /**
     * Returns null when no filter applies, which the callers take as no restriction from this
     * dimension.
     */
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
        // When the not-null dynamic condition is present together with the null condition for this
        // type, no filter is returned. When it is present alone, it becomes a not-null filter and
        // the listed ids are ignored.
        if (PermCheckService.containDynaCondNotNull(dimValues)) {
            if(PermCheckService.containDynaCondNull(dimValues, propType)){
                return null;
            }
            return buildNotNullQFilter(qFilterPropKey, propType);
        }
        // Every value must parse as a long org id.
        Set<Long> allocatedOrgIds = dimValues.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
        List<Long> containsSubIds = dimValues.stream().filter(DimValue::isContainsSub).map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(containsSubIds)) {
            return new QFilter(qFilterPropKey, cp, allocatedOrgIds);
        }
        // Subordinates are looked up in the org view given by the rule's org function id. For
        // example, values 10 (with subordinates) and 20, where 10 has 11 and 12 below it, give
        // {10, 20, 11, 12}.
        String viewId = roleRuleInfo.getOrgFuncId().toString();
        List<Long> subList = OrgServiceHelper.getAllSubordinateOrgs(viewId, containsSubIds, true);
        allocatedOrgIds.addAll(subList);
        return new QFilter(qFilterPropKey, cp, allocatedOrgIds);
    }

}
