/*
 * Decides a rule condition by substring containment: the configured value is split on commas into
 * non-empty tokens, and the business value stored under the property key matches when it contains
 * at least one token, or when any element of it does if it is a List. The public match only
 * prepares the token list, and the private overload reads the business map and does the search.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * doc:包含下级（通配）的解析
 */
@ExcludeFromJacocoGeneratedReport
public class ContainSubSchemaRuleParser implements ISchemaRuleParser {
    private static final Log LOGGER = LogFactory.getLog(ContainSubSchemaRuleParser.class);

    @Override
    public boolean match(String propKey, DynamicObject paramDyn, String value, Map<String, Object> bizDataMap) {
        //org这里指的是：a001,b002这种格式，包含a001与b002中的一个即可，无关是否是同一个长编码，因为有B、B01和B02这种形式，所以这种情况的判定要模糊判定，定包含即可
        String[] split = value.split(",");
        // Empty pieces are dropped, so a value such as "B01,,C" yields the tokens B01 and C. The
        // value itself must not be null, because split is called on it.
        List<String> singleValList = Lists.newArrayListWithExpectedSize(split.length);
        for (String s : split) {
            if (HRStringUtils.isNotEmpty(s)) {
                singleValList.add(s);
            }
        }
        return match(propKey, singleValList, bizDataMap);
    }
    
    private static boolean match(String propKey, List<String> singleValList, Map<String, Object> bizDataMap) {
        boolean isMatch = false;
        Object bizValue = bizDataMap.get(propKey);
        LOGGER.info("ContainSubSchemaRuleParser_match_propKey:{},value:{},paramClassName:{}", propKey, bizValue,
                bizValue == null ? null : bizValue.getClass().getName());
        // A List value matches when any one of its entries contains any token. For example,
        // entries [A.X, A.B01] with token B01 match on the second entry. A null or absent value
        // falls to the else branch and stays false.
        if (bizValue instanceof List) {
            //多选高层组织情况
            List<String> mulCol = (List<String>)bizValue;
            for (String longNum : mulCol) {
                for (String s : singleValList) {
                    if (longNum.contains(s)) {
                        isMatch = true;
                        break;
                    }
                }
                if (isMatch) {
                    return isMatch;
                }
            }
        } else {
            //一般情况为单选高层组织
            if (bizValue != null) {
                for (String s : singleValList) {
                    if (bizValue.toString().contains(s)) {
                        isMatch = true;
                        break;
                    }
                }
            }
        }
        return isMatch;
    }
}
