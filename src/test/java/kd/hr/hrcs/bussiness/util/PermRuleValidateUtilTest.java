/*
 * Checks how PermRuleValidateUtil validates rule condition JSON and how RulePreviewUtil builds
 * preview text in each language. condition() builds the JSON of a single condition "c1" joined by
 * "and". The first test checks message counts for missing or malformed parts and the emptiness
 * check. The second saves an operator and a rule item with names in two languages and previews two
 * conditions. undo() sets the request language back to zh_CN.
 */
package kd.hr.hrcs.bussiness.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PermRuleValidateUtilTest {

    /**
     * Only param, operator, value and paramType vary; displayValue always equals value.
     */
    private static String condition(String param, String operator, String value, String paramType) {
        Map<String, Object> condition = new java.util.HashMap<>();
        condition.put("name", "c1");
        condition.put("param", param);
        condition.put("operators", operator);
        condition.put("value", value);
        condition.put("displayValue", value);
        condition.put("paramType", paramType);
        return SerializationUtils.toJsonString(Map.of("conditionList", List.of(condition),
                "conditionExpressList", List.of(Map.of("name", "c1", "logical", "and"))));
    }

    @AfterEach
    void undo() {
        RequestContext.get().setLang(Lang.zh_CN);
    }

    @Test
    void conditionsMissingParameterOperatorOrValueAreReported() {
        assertTrue(PermRuleValidateUtil.validCondition(condition("p", "==", "3", "number")).getMsgs().isEmpty());
        // An empty parameter, an empty operator and a blank value give three messages, one for
        // each.
        RuleValidateInfo missing = PermRuleValidateUtil.validCondition(condition("", "", " ", "string"));
        assertEquals(3, missing.getMsgs().size());
        // A value that is not a number for the number type adds exactly one message.
        assertEquals(1, PermRuleValidateUtil.validCondition(condition("p", "==", "x3", "number")).getMsgs().size());
        // A condition with an empty parameter counts as empty, and so does a null text.
        assertTrue(PermRuleValidateUtil.isDecisionSetConditionEmpty(condition("", "==", "3", "number")));
        assertTrue(PermRuleValidateUtil.isDecisionSetConditionEmpty(null));
        assertFalse(PermRuleValidateUtil.isDecisionSetConditionEmpty(condition("p", "==", "3", "number")));
    }

    @Test
    void previewNamesParameterAndOperatorInEachEnabledLanguage() {
        // A unique operator number keeps runs from matching operators saved by earlier ones.
        String operator = "rulevalideq" + MemoryStore.nextId();
        DynamicObject op = new HRBaseServiceHelper("hrcs_dynaruleoperator").generateEmptyDynamicObject();
        op.set("number", operator);
        op.set("name", LocaleString.fromMap(Map.of("zh_CN", "等于", "en_US", "equals")));
        new HRBaseServiceHelper("hrcs_dynaruleoperator").saveOne(op);
        DynamicObject item = new HRBaseServiceHelper("hrcs_dynaruleitem").generateEmptyDynamicObject();
        item.set("name", LocaleString.fromMap(Map.of("zh_CN", "职级", "en_US", "Level")));
        // The saved item's id, as text, serves as the condition parameter.
        String param = String.valueOf(new HRBaseServiceHelper("hrcs_dynaruleitem").saveOne(item));

        Map<String, Object> first = new java.util.HashMap<>(Map.of("name", "c1", "param", param, "operators", operator,
                "value", "3", "displayValue", "3", "paramType", "number"));
        // The copy keeps param and operator and changes only name, value and displayValue.
        Map<String, Object> second = new java.util.HashMap<>(first);
        second.putAll(Map.of("name", "c2", "value", "4", "displayValue", "4"));
        String twoConditions = SerializationUtils.toJsonString(Map.of("conditionList", List.of(first, second),
                "conditionExpressList", List.of(Map.of("name", "c1", "logical", "and"), Map.of("name", "c2", "logical", "and"))));

        Map<String, String> preview = RulePreviewUtil.getConditionPreviewMulLang(twoConditions);

        // no translations here: the logical word is its given text in every language
        assertEquals("职级 等于 3 并且 职级 等于 4 ", preview.get("zh_CN"));
        assertEquals("Level equals 3 并且 Level equals 4 ", preview.get("en_US"));
        // An empty condition text gives an empty map.
        assertTrue(RulePreviewUtil.getConditionPreviewMulLang("").isEmpty());
    }
}
