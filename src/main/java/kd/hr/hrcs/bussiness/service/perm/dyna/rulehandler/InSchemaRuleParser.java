/*
 * Decides whether the business value under the property key is among a comma-separated set of
 * configured values. It returns the isIn flag on a hit and its negation otherwise, so the NOT IN
 * parser can reuse it. The public overload splits the configured string into non-empty tokens and
 * hands them to the private overload, which branches on the parameter's datatype.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * doc:IN的解析
 */
@ExcludeFromJacocoGeneratedReport
public class InSchemaRuleParser implements ISchemaRuleParser {
    private static final Log LOGGER = LogFactory.getLog(InSchemaRuleParser.class);

    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, Map<String, Object> bizDataMap) {
        return matchByIsIn(param, paramDyn, value, bizDataMap, true);
    }
    
    public static boolean matchByIsIn(String propKey, DynamicObject paramDyn, String value,
            Map<String, Object> bizDataMap, boolean isIn) {
        // The configured value must not be null; "a,,b" becomes [a, b].
        String[] split = value.split(",");
        List<String> singleValList = Lists.newArrayListWithExpectedSize(split.length);
        for (String s : split) {
            if (HRStringUtils.isNotEmpty(s)) {
                singleValList.add(s);
            }
        }
        return matchByIsIn(propKey, paramDyn, singleValList, bizDataMap, isIn);
    }
    
    private static boolean matchByIsIn(String propKey, DynamicObject paramDyn, List<String> singleValList,
            Map<String, Object> bizDataMap, boolean isIn) {
        String suitType = paramDyn.getString("datatype");
        // bd and org values are compared by their string form against the whole token list and are
        // never split.
        if ("bd".equals(suitType) || "org".equals(suitType)) {
            //基础资料/组织
            Object bdValue = bizDataMap.get(propKey);
            LOGGER.info("InSchemaRuleParser_match_propKey:{},value:{},paramClassName:{}", propKey, bdValue,
                    bdValue == null ? null : bdValue.getClass().getName());
            if (bdValue instanceof List) {
                //多选情况
                List<Object> mulCol = (List<Object>) bdValue;
                // A multi-select List is a hit if any element's toString is a token; the elements
                // themselves are not split.
                Optional<Object> optional = mulCol.stream().filter(mc -> singleValList.contains(mc.toString())).findAny();
                if (optional.isPresent()) {
                    return isIn;
                }
            } else {
                //一般情况为单选
                bdValue = bdValue == null ? null : bdValue.toString();
                // An absent business value becomes null, which the token list never contains, so
                // it is a miss.
                if (singleValList.contains(bdValue)) {
                    return isIn;
                }
            }
        } else {
            //其他类型的值可能是逗号分隔的多个值，逐个判定
            Object comboValue = bizDataMap.get(propKey);
            LOGGER.info("InSchemaRuleParser_match_propKey:{},value:{},paramClassName:{}", propKey, comboValue,
                    comboValue == null ? null : comboValue.getClass().getName());
            if (comboValue != null) {
                // Other types split the business value as well, so "x,b" against tokens [a, b] is
                // a hit via b. Empty pieces from this split cannot match, because the token list
                // holds no empty strings.
                String[] comboValueSplit = comboValue.toString().split(",");
                for (String s : comboValueSplit) {
                    if (singleValList.contains(s)) {
                        return isIn;
                    }
                }
            }
        }
        return !isIn;
    }
}
