package kd.hr.hrcs.bussiness.service.perm.dyna;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;

/**
 * Plays the host's part for the dynamic-permission tests: the rule operators (hrcs_dynaruleoperator,
 * fed once, each naming its local parser class), rule items and scheme conditions.
 */
public final class DynaRuleTestData {

    private static final String PARSERS = "kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler.";

    static {
        String[][] operators = {{"equals", "EqualsSchemaRuleParser"}, {"notequals", "NotEqualsSchemaRuleParser"},
                {"in", "InSchemaRuleParser"}, {"notin", "NotInSchemaRuleParser"}, {"isnull", "NullSchemaRuleParser"},
                {"isnotnull", "NotNullSchemaRuleParser"}, {"containsub", "ContainSubSchemaRuleParser"}};
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaruleoperator");
        for (String[] operator : operators) {
            DynamicObject op = helper.generateEmptyDynamicObject();
            op.set("number", operator[0]);
            op.set("name", operator[0]);
            op.set("enable", "1");
            op.set("status", "C");
            op.set("parsertype", "1");
            op.set("parserclass", PARSERS + operator[1]);
            helper.saveOne(op);
        }
    }

    private DynaRuleTestData() {
    }

    /** Makes sure the operators are fed. */
    public static void operators() {
        // the static block feeds them once per JVM
    }

    /** A rule item (condition parameter) of the data type, read from the entity's field. */
    public static DynamicObject ruleItem(String dataType, String sourceEntity, String sourceField) {
        operators();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaruleitem");
        DynamicObject item = helper.generateEmptyDynamicObject();
        item.set("number", "ruleitem" + MemoryStore.nextId());
        item.set("name", "item " + sourceField);
        item.set("datatype", dataType);
        item.set("isrelatparam", false);
        item.set("valsourcetype", "1");
        item.set("sourceentitytype", sourceEntity);
        item.set("sourcepropkey", sourceField);
        helper.saveOne(item);
        return helper.loadOne(item.getPkValue());
    }

    /** A condition over the items: each triple is (item, operator, value); expression over T01.. */
    public static String condition(String expression, Object... triples) {
        List<PermConditionInfo> conditions = new ArrayList<>();
        for (int i = 0; i < triples.length; i += 3) {
            DynamicObject item = (DynamicObject) triples[i];
            PermConditionInfo info = new PermConditionInfo();
            info.setParam(item.getString("id"));
            info.setDisplayParam(item.getString("name"));
            info.setOperators((String) triples[i + 1]);
            info.setValue((String) triples[i + 2]);
            conditions.add(info);
        }
        PermRuleConditionInfo rule = new PermRuleConditionInfo();
        rule.setConditionList(conditions);
        rule.setConditionExpressStr(expression);
        return SerializationUtils.toJsonString(rule);
    }
}
