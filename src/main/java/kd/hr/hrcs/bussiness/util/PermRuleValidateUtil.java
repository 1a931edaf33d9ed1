/*
 * Checks a serialized rule condition before it is saved and tells whether a decision condition is
 * effectively blank. The condition JSON is deserialized into a RuleConditionInfo, and each
 * condition is checked for a parameter, a comparison operator and, when the operator needs one, a
 * value. All problems are gathered as messages in one RuleValidateInfo instead of stopping at the
 * first. The inherited expression check runs last.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaAuthSchemeParamRuleService;

/**
 * 权限规则验证工具类
 **/
public class PermRuleValidateUtil extends RuleValidateUtil {

    /**
     * Returns every problem found, so several messages can come from one condition; an empty
     * message list means the condition passed.
     */
    public static RuleValidateInfo validCondition(String conditionJson) {
        RuleValidateInfo info = new RuleValidateInfo();
        RuleConditionInfo ruleConditionInfo = (RuleConditionInfo)SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        for (ConditionInfo conditionInfo : conditionList) {
            if (StringUtils.isEmpty(conditionInfo.getParam())) {
                info.addMsg(String.format(ResManager.loadKDString("请配置条件“%s”的参数。", "PermRuleValidateUtil_1", "hrmp-hrcs-business", new Object[0]), conditionInfo.getName()));
            }
            String operators = conditionInfo.getOperators();
            if (StringUtils.isEmpty(operators)) {
                info.addMsg(String.format(ResManager.loadKDString("请配置条件“%s”的比较符。", "PermRuleValidateUtil_2", "hrmp-hrcs-business", new Object[0]), conditionInfo.getName()));
            }

            String paramType = conditionInfo.getParamType();
            String valueDataType = conditionInfo.getValueDataType();
            // For multi-select enum values the value data type replaces the parameter type, so the
            // operator lookup in isNeedValue uses the multi-enum operator list.
            if (ParamTypeEnum.MUL_ENUM.getValue().equals(valueDataType)) {
                paramType = valueDataType;
            }
            if (isNeedValue(paramType, operators)) {
                String value = trim(conditionInfo.getValue());
                if (StringUtils.isEmpty(value)) {
                    info.addMsg(String.format(ResManager.loadKDString("请配置条件“%s”的值。", "PermRuleValidateUtil_4", "hrmp-hrcs-business", new Object[0]), conditionInfo.getName()));
                } else if (ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getParamType())) {
                    validNumber(info, value, "ruleCondition", 0, conditionInfo.getName());
                }
            }
        }
        // Runs after the per-condition loop and adds its messages to the same info object.
        validExpression(ruleConditionInfo, info);
        return info;
    }

    /**
     * 比较符的 selecttype 为 "0" 时无需填写值
     */
    private static boolean isNeedValue(String paramType, String opt) {
        // Finds the operator entry whose "value" matches opt in the list for paramType. A
        // "selecttype" of "0" means no value is needed. An unknown type, an unmatched operator or
        // a null opt all fall through to true, so a value is then required.
        Map<String, List<Map<String, String>>> optMaps = DynaAuthSchemeParamRuleService.getComparisonOperatorsMap();
        List<Map<String, String>> optList = optMaps.get(paramType);
        if (!CollectionUtils.isEmpty(optList)) {
            for (Map<String, String> optMap : optList) {
                if (opt != null && opt.equals(optMap.get("value"))) {
                    return !"0".equals(optMap.get("selecttype"));
                }
            }
        }
        return true;
    }

    /**
     * Returns true for a null or empty string, an empty condition list, or a list where no
     * condition has a parameter; for example, two conditions with empty params count as empty.
     */
    public static boolean isDecisionSetConditionEmpty(String condition) {
        if (StringUtils.isEmpty(condition)) {
            return true;
        }
        RuleConditionInfo ruleConditionInfo = (RuleConditionInfo)SerializationUtils.fromJsonString(condition, RuleConditionInfo.class);
        return ruleConditionInfo.getConditionList().isEmpty()
            || ruleConditionInfo.getConditionList().stream().noneMatch(info-> StringUtils.isNotEmpty(info.getParam()));
    }
}
