/*
 * Builds a readable preview of a rule condition for every enabled language, keyed by language
 * number. The condition JSON is refreshed, deserialized, and its conditions are indexed by name so
 * that the expression list can be walked in order. Operator and rule-parameter names are loaded
 * once from the database as locale strings, and the same maps are used for each language. For
 * Simplified and Traditional Chinese, some operators put the value inside the operator text; other
 * languages use "parameter operator value".
 */
package kd.hr.hrcs.bussiness.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 预览构建工具
 **/
public class RulePreviewUtil {

    private static final Log LOGGER = LogFactory.getLog(RulePreviewUtil.class);

    /**
     * Operator values whose Chinese text has the value placed inside it, checked by isReplaceOpt.
     */
    static List<String> replaceOptList = new ArrayList<>(10);

    static {
        replaceOptList.add(RuleOperatorEnum.IN.getValue());
        replaceOptList.add(RuleOperatorEnum.NOT_IN.getValue());
        replaceOptList.add(RuleOperatorEnum.IS_OR_IS_SUB.getValue());
        replaceOptList.add(RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue());
        //以...开头，以...结尾，只在中文简体、繁体下替换
        replaceOptList.add(RuleOperatorEnum.STARTS_WITH.getValue());
        replaceOptList.add(RuleOperatorEnum.ENDS_WITH.getValue());
        //containsub 的文本取自操作符表，在拼接时单独判断
        replaceOptList.add("containsub");
    }

    /**
     * Returns an empty map when the input, or its refreshed form, is empty; otherwise one entry
     * per enabled language.
     */
    public static Map<String, String> getConditionPreviewMulLang(String conditions) {
        Map<String, String> multiLangMap = Maps.newHashMapWithExpectedSize(16);
        if (StringUtils.isEmpty(conditions)) {
            return multiLangMap;
        }
        //获取最新的ConditionValue
        conditions = RuleUtil.getNewestConditionValueForSave(conditions);
        if (StringUtils.isEmpty(conditions)) {
            return multiLangMap;
        }
        RuleConditionInfo conditionInfo = (RuleConditionInfo)SerializationUtils.fromJsonString(conditions, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        List<ConditionExpressInfo> conditionExpressList = conditionInfo.getConditionExpressList();
        // When names repeat, the later condition wins. Each expression looks up its condition here
        // by name.
        Map<String, ConditionInfo> conditionInfoMap = conditionList.stream().collect(Collectors.toMap(ConditionInfo::getName, condition -> condition, (oldValue, newValue) -> newValue));
        //最后一项之后不需要逻辑符
        if (!conditionExpressList.isEmpty()) {
            ConditionExpressInfo lastInfo = conditionExpressList.get(conditionExpressList.size() - 1);
            // This changes the deserialized list itself. It is done once, before the language
            // loop, so every language leaves out the trailing logical word.
            lastInfo.setLogical("");
        }
        //查询操作符和规则参数的多语言名称
        Map<String, ILocaleString> opNameMap = getOpName();
        Map<String, ILocaleString> ruleParamName = getRuleParamName();
        //按已启用的语言分别生成描述
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        for (EnabledLang enabledLang : enabledLangList) {
            String langNumber = enabledLang.getNumber();
            String ruleDescription = getRuleDescription(conditionExpressList, conditionInfoMap, opNameMap, ruleParamName, langNumber);
            multiLangMap.put(langNumber, ruleDescription);
        }
        return multiLangMap;
    }

    /**
     * 按表达式顺序拼接各条件的括号、参数、比较符、值和逻辑符，返回指定语言的预览文本
     */
    private static String getRuleDescription(List<ConditionExpressInfo> conditionExpressList,
        Map<String, ConditionInfo> conditionInfoMap,
        Map<String, ILocaleString> opNameMap,
        Map<String, ILocaleString> ruleParamNameMap,
        String langNumber) {
        // Appends one space after each part, so the result ends with a trailing space.
        LOGGER.info("Got rule description params conditionExpressList: {}, "
            + "conditionInfoMap: {}, opNameMap: {}, ruleParamNameMap: {}, langNumber: {}.",
            conditionExpressList, conditionInfoMap, opNameMap, ruleParamNameMap, langNumber);
        StringBuilder previewSb = new StringBuilder();
        conditionExpressList.forEach(conditionExpressInfo -> {
            //先是左括号
            String leftBracket = conditionExpressInfo.getLeftBracket();
            if (HRStringUtils.isNotEmpty(leftBracket)) {
                previewSb.append(leftBracket).append(' ');
            }
            //再是参数，翻译
            ConditionInfo info = conditionInfoMap.get(conditionExpressInfo.getName());
            // Falls back to the stored display text when the parameter id has no loaded name.
            String ruleParamName = info.getDisplayParam();
            if (ruleParamNameMap.containsKey(info.getParam())) {
                ruleParamName = ruleParamNameMap.get(info.getParam()).getOrDefault(langNumber, ruleParamNameMap.get(info.getParam()).getOrDefault("GLang", ruleParamName));
            }
            previewSb.append(ruleParamName).append(' ');
            //用户输入值，判断下是不是json
            String displayValueStr = info.getDisplayValue();
            String displayValue = displayValueStr;
            if (HRStringUtils.isNotEmpty(displayValueStr)) {
                try {
                    // A JSON display value is read as a map of language number to text; a language
                    // with no entry yields an empty value.
                    displayValue = ((Map<String, String>)SerializationUtils.fromJsonString(displayValueStr, Map.class)).getOrDefault(langNumber, "");
                } catch (Exception e) {
                    //不是json时保留原值
                }
            }
            //值最长150个字符
            displayValue = trimMaxLength(displayValue, 150);
            //中文下部分比较符把值嵌入比较符文本中
            String operators = info.getOperators();
            // Only Chinese languages reach this branch, and only for operators in replaceOptList.
            if (isReplaceOpt(operators, langNumber)) {
                String content;
                if (RuleOperatorEnum.IS_OR_IS_SUB.getValue().equals(operators)) {
                    content = String.format(Locale.ROOT, ResManager.getLocaleString("等于或者是%s的下级", "RulePreviewUtil_3", "hrmp-hrcs-business").get(langNumber), displayValue);
                } else if (RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue().equals(operators)) {
                    content = String.format(Locale.ROOT, ResManager.getLocaleString("非等于/非%s的下级", "RulePreviewUtil_4", "hrmp-hrcs-business").get(langNumber), displayValue);
                } else if (HRStringUtils.equals("containsub", operators)) {
                    //当前语言无文本时取GLang
                    content = opNameMap.get(operators).getOrDefault(langNumber, opNameMap.get(operators).getOrDefault("GLang", "")).replace("…", displayValue);
                } else {
                    // An operator with no enum entry yields empty text here.
                    content = Optional.ofNullable(RuleOperatorEnum.getEnum(operators)).map(RuleOperatorEnum::getName).orElse("").
                        replace("...", displayValue);
                }
                previewSb.append(content).append(' ');
            } else {
                // Other operators and languages print the operator name in the current language,
                // then the value if it is not empty.
                previewSb.append(opNameMap.get(operators).getOrDefault(langNumber, opNameMap.get(operators).getOrDefault("GLang", ""))).append(' ');
                //再拼接值
                String value = displayValue;
                if (HRStringUtils.isNotEmpty(value)) {
                    previewSb.append(value).append(' ');
                }
            }
            //再是右括号
            String rightBracket = conditionExpressInfo.getRightBracket();
            if (HRStringUtils.isNotEmpty(rightBracket)) {
                previewSb.append(rightBracket).append(' ');
            }
            //再是逻辑
            String logical = conditionExpressInfo.getLogical();
            if (HRStringUtils.isNotEmpty(logical)) {
                // Any logical word other than "and" (after trimming) is printed as the "or" text.
                previewSb.append(getLogicLocaleStr(logical).get(langNumber)).append(' ');
            }
        });
        return previewSb.toString();
    }

    /**
     * 超过最大长度时截断并以"..."结尾
     */
    public static String trimMaxLength(String str, int maxLength) {
        if (HRStringUtils.isEmpty(str)) {
            return str;
        }
        if (str.length() > maxLength) {
            return str.substring(0, maxLength - 3) + "...";
        } else {
            return str;
        }
    }

    private static boolean isReplaceOpt(String opt, String langNumber) {
        // zh_CN or zh_TW only, matched by enum name against the language number.
        return (Lang.zh_CN.name().equals(langNumber) || Lang.zh_TW.name().equals(langNumber))
            && replaceOptList.contains(opt);
    }

    private static ILocaleString getLogicLocaleStr(String logic) {
        return HRStringUtils.equals(logic.trim(), "and")
            ? ResManager.getLocaleString("并且", "RulePreviewUtil_1", "hrmp-hrcs-business")
            : ResManager.getLocaleString("或者", "RulePreviewUtil_2", "hrmp-hrcs-business");
    }

    /**
     * 获取操作符名称
     */
    private static Map<String, ILocaleString> getOpName() {
        // Loads every operator row, keyed by its number; with duplicate numbers the first row read
        // is kept.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaruleoperator");
        DynamicObject[] operatorDys = serviceHelper.load("number,name", null);
        return Arrays.stream(operatorDys).collect(Collectors.toMap(it -> it.getString("number"),
            it -> it.getLocaleString("name"), (newVal, oldVal) -> newVal));
    }

    /**
     * 获取规则参数的名称
     */
    private static Map<String, ILocaleString> getRuleParamName() {
        // Rule parameters are keyed by id as a string, so lookups must use the condition's param
        // as that id text.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaruleitem");
        DynamicObject[] operatorDys = serviceHelper.load("id,name", null);
        return Arrays.stream(operatorDys).collect(Collectors.toMap(it -> it.getString("id"),
            it -> it.getLocaleString("name"), (newVal, oldVal) -> newVal));
    }
}
