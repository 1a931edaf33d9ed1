/*
 * Decides equality between a configured value and the business value under the property key. The
 * shared routine returns the isEquals flag on a hit and its negation otherwise, so it serves both
 * the equals parser and its negated counterpart. How the values are compared depends on the
 * parameter's datatype: base data and organisation values are matched element by element or as a
 * whole string, and other types are split on commas.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * doc：等于的解析
 */
@ExcludeFromJacocoGeneratedReport
public class EqualsSchemaRuleParser implements ISchemaRuleParser {
    private static final Log LOGGER = LogFactory.getLog(EqualsSchemaRuleParser.class);

    @Override
    public boolean match(String propKey, DynamicObject paramDyn, String value, Map<String, Object> bizDataMap) {
        return matchByIsEquals(propKey, paramDyn, value, bizDataMap, true);
    }
    
    public static boolean matchByIsEquals(String propKey, DynamicObject paramDyn, String value, Map<String, Object> bizDataMap, boolean isEquals) {
        String suitType = paramDyn.getString("datatype");
        Object bizValue = bizDataMap.get(propKey);
        LOGGER.info("EqualsSchemaRuleParser_match_propKey:{},value:{},paramClassName:{}", propKey, bizValue,
                bizValue == null ? null : bizValue.getClass().getName());
        // For bd and org, the configured value is compared whole and never split. A single value
        // is compared by its string form, so an absent value equals only a null configured value.
        if ("bd".equals(suitType) || "org".equals(suitType)) {
            //基础资料/组织
            if (bizValue instanceof List) {
                //多选情况
                List<Object> mulCol = (List<Object>) bizValue;
                for (Object baseDataId : mulCol) {
                    if (Objects.equals(baseDataId.toString(), value)) {
                        return isEquals;
                    }
                }
            } else {
                //一般情况为单选
                bizValue = bizValue == null ? null : bizValue.toString();
                if (Objects.equals(bizValue, value)) {
                    return isEquals;
                }
            }
        } else {
            //其他类型的值可能是逗号分隔的多个值，逐个判定
            if (bizValue != null) {
                // Here the business value is split, not the configured value. So "1,2" equals "2",
                // and empty pieces are skipped.
                String[] vals = bizValue.toString().split(",");
                for (String singleVal : vals) {
                    if (HRStringUtils.isNotEmpty(singleVal) && Objects.equals(singleVal, value)) {
                        return isEquals;
                    }
                }
            }
        }
        return !isEquals;
    }
}
