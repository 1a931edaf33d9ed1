/*
 * Tests PermRuleMatchService.onMatchRule by building rule conditions with DynaRuleTestData and
 * evaluating them against per-record rows of business data. The match helper places one condition
 * under rule id 9, runs the service and returns the result for each record key. The cases cover
 * expressions that combine several items, each operator's local parser, empty conditions and
 * records with no rows, unknown operators, malformed expressions, and an operator whose parser is
 * reached through a registered microservice stub. The stub registration is held in fields, so the
 * AfterEach hook can remove it even when a test fails.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.dyna.DynaRuleTestData;
import kd.sdk.hr.hbp.business.extpoint.permission.dyna.RuleMatchEventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;

/** Rule conditions evaluated by the operators' parsers, loaded by class name from the operator data. */
class PermRuleMatchServiceTest {

    /**
     * Set only by the remote-parser test. When it is non-null, the AfterEach hook registers null
     * for the service to drop the stub.
     */
    private String registeredApp;
    private String registeredService;

    @AfterEach
    void unregister() {
        if (registeredApp != null) {
            DispatchServiceHelper.register(registeredApp, registeredService, null);
        }
    }

    private static Map<Long, RuleMatchResponseBO> match(String condition, Map<String, DynamicObject> params,
            Map<Long, List<Map<String, Object>>> bizData) {
        RuleMatchEventArgs args = new RuleMatchEventArgs();
        // Wraps the condition under rule id 9 with auth action "1". The result map is read back
        // under the same id, one response for each record key.
        args.setConditionMap(Map.of(9L, condition));
        args.setRuleParamMap(params);
        args.setBizDataMap(bizData);
        args.setAuthAction("1");
        new PermRuleMatchService().onMatchRule(args);
        return args.getResultMap().get(9L);
    }

    /**
     * Builds a row from alternating key and value arguments. An odd count throws on the last key,
     * and a non-String key fails the cast.
     */
    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    void matchesEachRecordWhenAnyRowSatisfiesTheExpression() {
        DynamicObject level = DynaRuleTestData.ruleItem("enum", "hrpi_empjobrel", "joblevel");
        DynamicObject org = DynaRuleTestData.ruleItem("org", "hrpi_empposorgrel", "adminorg");
        DynamicObject path = DynaRuleTestData.ruleItem("org", "hrpi_empposorgrel", "adminorglongnumber");
        String lv = level.getString("id");
        String og = org.getString("id");
        String pt = path.getString("id");
        // T01, T02 and T03 refer to the level, org and long-number items in the order given.
        String condition = DynaRuleTestData.condition("T01 and (T02 or T03)",
                level, "in", "L3,L4", org, "equals", "501", path, "containsub", "01!02");
        Map<String, DynamicObject> params = Map.of(lv, level, og, org, pt, path);
        Map<Long, List<Map<String, Object>>> bizData = new HashMap<>();
        // key 1: the second row satisfies (level in, org below 01!02)
        bizData.put(1L, Arrays.asList(row(lv, "L1", og, 501L, pt, "01!02!03"), row(lv, "L4", og, 777L, pt, "01!02!05")));
        // key 2: level fits but neither org condition does
        bizData.put(2L, List.of(row(lv, "L3", og, List.of(600L, 601L), pt, List.of("01!09"))));
        // key 3: the org is one of a multi-select list
        bizData.put(3L, List.of(row(lv, "L3", og, List.of(600L, 501L), pt, "09")));

        Map<Long, RuleMatchResponseBO> result = match(condition, params, bizData);

        // Key 1 fails on its first row (L1) but passes on its second: L4 is in the list and
        // 01!02!05 lies under 01!02. One passing row is enough.
        assertTrue(result.get(1L).isMatch());
        assertFalse(result.get(2L).isMatch());
        // For key 2 the message names both failing org items, joined in the expression's order.
        assertEquals("item adminorg、item adminorglongnumber不满足", result.get(2L).getMsg());
        assertTrue(result.get(3L).isMatch());
    }

    @Test
    void eachOperatorDecidesByItsParser() {
        DynamicObject text = DynaRuleTestData.ruleItem("string", "hrpi_person", "gender");
        DynamicObject bd = DynaRuleTestData.ruleItem("bd", "hrpi_empjobrel", "job");
        String t = text.getString("id");
        String b = bd.getString("id");
        Map<String, DynamicObject> params = Map.of(t, text, b, bd);
        // In each row, c[1] is the condition value, c[2] is the record's value and c[3] is the
        // expected result.
        Object[][] cases = {
                // operator, value, text value, expected
                {"equals", "M", "F,M", true}, {"equals", "M", "F", false},
                {"notequals", "M", "F", true}, {"notequals", "M", "M", false},
                {"in", "M,X", "X", true}, {"in", "M,X", "Y", false},
                {"notin", "M,X", "Y", true}, {"notin", "M,X", "M", false},
                {"isnull", "", "", true}, {"isnull", "", "M", false},
                {"isnotnull", "", "M", true}, {"isnotnull", "", "", false},
                {"containsub", "01!02", "01!02!07", true}, {"containsub", "01!02", "01!03", false},
        };
        for (Object[] c : cases) {
            Map<Long, RuleMatchResponseBO> result = match(DynaRuleTestData.condition("T01", text, c[0], c[1]),
                    params, Map.of(1L, List.of(row(t, c[2]))));
            assertEquals(c[3], result.get(1L).isMatch(), Arrays.toString(c));
        }
        // base data compares ids as text, a multi-select value element by element
        assertTrue(match(DynaRuleTestData.condition("T01", bd, "equals", "42"), params,
                Map.of(1L, List.of(row(b, 42L)))).get(1L).isMatch());
        assertTrue(match(DynaRuleTestData.condition("T01", bd, "notin", "42,43"), params,
                Map.of(1L, List.of(row(b, List.of(44L, 45L))))).get(1L).isMatch());
        // a value the record does not carry counts as null
        assertTrue(match(DynaRuleTestData.condition("T01", text, "isnull", ""), params,
                Map.of(1L, List.of(row(b, 1L)))).get(1L).isMatch());
    }

    @Test
    void emptyConditionGrantsEveryRecordAndOtherPathsFailOrThrow() {
        DynamicObject text = DynaRuleTestData.ruleItem("string", "hrpi_person", "gender");
        String t = text.getString("id");
        Map<String, DynamicObject> params = Map.of(t, text);
        Map<Long, List<Map<String, Object>>> bizData = Map.of(1L, List.of(row(t, "M")), 2L, List.of());

        // With no condition text, every record is granted, even key 2 with no rows.
        Map<Long, RuleMatchResponseBO> empty = match("", params, bizData);
        assertTrue(empty.get(1L).isMatch());
        assertTrue(empty.get(2L).isMatch());

        Map<Long, RuleMatchResponseBO> noRows = match(DynaRuleTestData.condition("T01", text, "equals", "M"), params, bizData);
        assertTrue(noRows.get(1L).isMatch());
        // With a real condition, a record with no rows fails with the message "bizDataList is
        // null".
        assertFalse(noRows.get(2L).isMatch());
        assertEquals("bizDataList is null", noRows.get(2L).getMsg());
        // an operator the data does not know never matches
        assertFalse(match(DynaRuleTestData.condition("T01", text, "matchunknown", "M"), params, bizData).get(1L).isMatch());
        // an expression the engine cannot evaluate aborts the match
        assertThrows(KDBizException.class,
                () -> match(DynaRuleTestData.condition("T01 and", text, "equals", "M"), params, bizData));
    }

    @Test
    void operatorWithoutLocalParserAsksItsMicroservice() {
        String number = "matchremote" + MemoryStore.nextId();
        DynamicObject cloud = new HRBaseServiceHelper("bos_devportal_bizcloud").generateEmptyDynamicObject();
        cloud.set("number", "HR");
        cloud.set("name", "HR cloud");
        new HRBaseServiceHelper("bos_devportal_bizcloud").saveOne(cloud);
        DynamicObject app = new HRBaseServiceHelper("bos_devportal_bizapp").generateEmptyDynamicObject();
        app.set("number", "matchapp" + number);
        app.set("bizcloud", cloud.getPkValue());
        app.set("isv", "kingdee");
        new HRBaseServiceHelper("bos_devportal_bizapp").saveOne(app);
        DynamicObject op = new HRBaseServiceHelper("hrcs_dynaruleoperator").generateEmptyDynamicObject();
        op.set("number", number);
        op.set("name", "remote");
        op.set("enable", "1");
        // Parser type "2" with mserviceapp and mserviceclass set directs the service to call the
        // operator's parser over dispatch instead of loading a local class.
        op.set("status", "C");
        op.set("parsertype", "2");
        op.set("mserviceapp", app.getPkValue());
        op.set("mserviceclass", "IRemoteRuleParser");
        new HRBaseServiceHelper("hrcs_dynaruleoperator").saveOne(op);
        registeredApp = "matchapp" + number;
        registeredService = "IRemoteRuleParser";
        DispatchServiceHelper.register(registeredApp, registeredService,
                (method, args) -> "match".equals(method) && "7".equals(((Map<?, ?>) args[3]).get(args[0]).toString()));
        DynamicObject text = DynaRuleTestData.ruleItem("string", "hrpi_person", "grade");
        String t = text.getString("id");

        Map<Long, RuleMatchResponseBO> result = match(DynaRuleTestData.condition("T01", text, number, "7"),
                Map.of(t, text), Map.of(1L, List.of(row(t, 7)), 2L, List.of(row(t, 8))));

        // Key 1 carries 7 and matches, while key 2 carries 8 and does not, so the remote answer
        // decides each record.
        assertTrue(result.get(1L).isMatch());
        assertFalse(result.get(2L).isMatch());
    }
}
