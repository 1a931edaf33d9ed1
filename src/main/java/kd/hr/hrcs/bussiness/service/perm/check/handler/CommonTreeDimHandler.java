/*
 * Builds in and not in filters for tree-shaped basedata dimensions, where a value may include
 * every node below it. Subordinates are found by long number in two queries. The first reads the
 * long numbers of the including values from the rule's dimension entity; these are turned into
 * like patterns, and the second query fetches the matching ids. The union of subordinate ids,
 * including values and plain values becomes the filter. Ids are compared as strings or as longs
 * depending on the field's property type.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

@ExcludeFromJacocoGeneratedReport
public class CommonTreeDimHandler extends AbstractDimQFilterHandler {

    /**
     * Column holding each node's dotted path from the root, which the like match in
     * createLongNumberQFilter relies on.
     */
    private final String COMMON_LONG_NUMBER_FIELD = "longnumber";
    private static final Log LOGGER = LogFactory.getLog(CommonTreeDimHandler.class);

    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String,Object> customParam) {
        return buildDimValueQFilterCommon(entityNum, propKey, propType, dimValues, roleRuleInfo, customParam, "in");
    }

    @Override
    public QFilter buildExDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String,Object> customParam) {
        return buildDimValueQFilterCommon(entityNum, propKey, propType, dimValues, roleRuleInfo, customParam, "not in");
    }

    /**
     * Returns null when all values are allowed, when the field cannot be filtered, or when both
     * the dynamic null and not-null conditions apply.
     */
    private QFilter buildDimValueQFilterCommon(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String,Object> customParam, String cp) {
        if(isContainAll(dimValues)) {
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

        // Values are split by whether they include subordinates; only the including ones go
        // through the two tree queries.
        List<DimValue> noSubList = dimValues.stream().filter(val -> !val.isContainsSub()).collect(Collectors.toList());
        List<DimValue> withSubList = dimValues.stream().filter(DimValue::isContainsSub).collect(Collectors.toList());

        String targetEntity = roleRuleInfo.getDimEntityNumber();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(targetEntity);

        // Blank values without the all flag are dropped here, so they take part in neither query
        // nor the filter.
        Set<String> withSubStrValues = dimValueToStringList(withSubList);
        Set<String> noSubStrValues = dimValueToStringList(noSubList);

        // 属性类型为字符串
        if(HRStringUtils.equalsIgnoreCase(propType,"string")) {
            // 查询XX基础资料的longnumber
            DynamicObjectCollection longNumberColl = helper.queryOriginalCollection(COMMON_LONG_NUMBER_FIELD,
                    new QFilter[] { new QFilter("id", "in", withSubStrValues) });
            // In the string branch, ids are compared as strings in both queries and in the final
            // filter.
            Set<String> longNumbers = longNumberColl.stream().map(dyno -> dyno.getString(COMMON_LONG_NUMBER_FIELD)).collect(Collectors.toSet());
            QFilter longNumberQFilter = createLongNumberQFilter(longNumbers);
            // 查询所有下级
            DynamicObjectCollection subIdColl = helper.queryOriginalCollection("id", new QFilter[]{longNumberQFilter});
            Set<String> subStrIds = subIdColl.stream().map(dyno -> dyno.getString("id")).collect(Collectors.toSet());

            // The expected size is only a sizing hint; the set grows as needed.
            Set<String> allPermIds = Sets.newHashSetWithExpectedSize(16);
            allPermIds.addAll(subStrIds);
            allPermIds.addAll(withSubStrValues);
            allPermIds.addAll(noSubStrValues);
            return new QFilter(qFilterPropKey, cp, allPermIds);
        } else {
            // 查询维度值及其含下级的所有子id
            Set<Long> noSubIds = PermRoleUtil.str2LongSet(noSubStrValues);
            // In the long branch, ids are parsed from the string values, so the queries and the
            // filter use long values.
            Set<Long> withSubIds = PermRoleUtil.str2LongSet(withSubStrValues);

            // 查询XX基础资料的longnumber
            DynamicObjectCollection longNumberColl = helper.queryOriginalCollection("longnumber",
                    new QFilter[] { new QFilter("id", "in", withSubIds) });
            Set<String> longNumbers = longNumberColl.stream().map(dyno -> dyno.getString("longnumber")).collect(Collectors.toSet());
            QFilter longNumberQFilter = createLongNumberQFilter(longNumbers);

            // 查询所有下级
            DynamicObjectCollection subIdColl = helper.queryOriginalCollection("id", new QFilter[]{longNumberQFilter});
            Set<Long> subIds = subIdColl.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toSet());

            Set<Long> allPermIds = Sets.newHashSetWithExpectedSize(16);
            allPermIds.addAll(subIds);
            allPermIds.addAll(noSubIds);
            allPermIds.addAll(withSubIds);

            return new QFilter(qFilterPropKey, cp, allPermIds);
        }
    }

    /**
     * 将长编码集合转换为qFilter
     */
    private QFilter createLongNumberQFilter(Set<String> longNumSet) {
        // Starts from 1=2, which matches nothing, so with no long numbers the subordinate query
        // returns no rows. Each long number's pattern is added with or.
        QFilter qFilter = QFilter.of("1=2");
        if(longNumSet.size() > 0) {
            for (String longNum : longNumSet) {
                // 根据长编码过滤下级
                QFilter longNumberFilter = new QFilter(COMMON_LONG_NUMBER_FIELD, "like", longNum + ".%");
                qFilter.or(longNumberFilter);
            }
        }
        return qFilter;
    }

}
