/*
 * Tests three coordination services. RuleSchService.getSubmitMsgSet reports rule schemes whose
 * required field has no value policy. CoordStrategyService.synAppCfg writes saved strategies into
 * the app configs of their creating orgs and gathers every failure into one view message.
 * CoordStrategyService.hasAutoExecute decides whether a strategy runs automatically from its type,
 * its stored policy rules or a decision table on its edit form. The helpers bizObject, ruleScheme
 * and coordStrategy save the rows each test needs through StrategyFixture.save.
 */
package kd.hr.hrcs.bussiness.service.coordination;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;

class CoordStrategyServiceTest {

    /** A coordination business object with one required and one optional field; returns [object, required field]. */
    private static long[] bizObject() {
        // The object gets one field group holding two fields, one marked ismustinput and one not.
        // The returned ids are read after saveOne, once the object and field ids exist.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_coordbizobject");
        DynamicObject bizObj = helper.generateEmptyDynamicObject();
        bizObj.set("number", "CB" + newId());
        DynamicObject group = bizObj.getDynamicObjectCollection("fieldgroupentry").addNew();
        DynamicObject required = group.getDynamicObjectCollection("fieldentry").addNew();
        required.set("ismustinput", true);
        group.getDynamicObjectCollection("fieldentry").addNew().set("ismustinput", false);
        helper.saveOne(bizObj);
        return new long[]{bizObj.getLong("id"), required.getLong("id")};
    }

    /**
     * A field rule, with a freshly saved policy as its valuepolicy, is added only when filledField
     * is non-null. Passing null leaves the scheme with no field rule at all.
     */
    private static long ruleScheme(long bizObj, String number, Long filledField) {
        long sch = save("hrcs_coordrulesch", "number", number, "coordbizobject", bizObj).getLong("id");
        if (filledField != null) {
            save("hrcs_coordfieldrule", "coordrulesch", sch, "coordbizfield", filledField, "valuepolicy",
                    save("brm_policy", "number", "POL" + newId()).getLong("id"));
        }
        return sch;
    }

    /**
     * type and enable are stored as given; the tests use "0" and "1".
     */
    private static DynamicObject coordStrategy(long org, long bizObj, String type, String enable) {
        return save("hrcs_coordstrategy", "number", "CS" + newId(), "createorg", org, "coordbizobject", bizObj, "type", type,
                "enable", enable);
    }

    @Test
    void submitCheckNamesSchemesWithARequiredFieldWithoutValuePolicy() {
        long[] obj = bizObject();
        // Only complete has a policy on the required field. missing has no rule, and
        // onlyOptional's rule points at a fresh id rather than the required field, so the required
        // field stays uncovered there too.
        long complete = ruleScheme(obj[0], "OK" + newId(), obj[1]);
        String missingNumber = "MISS" + newId();
        long missing = ruleScheme(obj[0], missingNumber, null);
        String optionalNumber = "OPT" + newId();
        long onlyOptional = ruleScheme(obj[0], optionalNumber, newId());

        Set<String> messages = RuleSchService.getSubmitMsgSet(List.of(complete, missing, onlyOptional));

        // The result holds scheme numbers rather than ids, and contains the two uncovered schemes
        // but not complete.
        assertEquals(Set.of(missingNumber, optionalNumber), messages);
    }

    @Test
    void savedStrategiesAreAppliedToTheAppConfigsOfTheirOrgsUnlessBlocked() {
        long[] obj = bizObject();
        long okOrg = StrategyFixture.adminOrg("CO1" + newId(), 0L);
        long incompleteOrg = StrategyFixture.adminOrg("CO2" + newId(), 0L);
        long takenOrg = StrategyFixture.adminOrg("CO3" + newId(), 0L);
        long noConfigOrg = StrategyFixture.adminOrg("CO4" + newId(), 0L);
        String incompleteSch = "INC" + newId();
        // A type "0" strategy already assigned to takenOrg's config, so a later strategy for that
        // org has to fail.
        DynamicObject other = coordStrategy(takenOrg, obj[0], "0", "1");
        // okOrg's config points at a scheme that covers the required field, so nothing blocks it.
        save("hrcs_coordappcfg", "org", okOrg, "coordbizobject", obj[0], "enable", "1",
                "coordrulesch", ruleScheme(obj[0], "S" + newId(), obj[1]));
        // incompleteOrg's scheme has no field rule, so the strategy for that org is refused and
        // the scheme number appears in the message.
        save("hrcs_coordappcfg", "org", incompleteOrg, "coordbizobject", obj[0], "enable", "1",
                "coordrulesch", ruleScheme(obj[0], incompleteSch, null));
        save("hrcs_coordappcfg", "org", takenOrg, "coordbizobject", obj[0], "enable", "1", "coordstrategy", other.getLong("id"));
        DynamicObject applied = coordStrategy(okOrg, obj[0], "1", "1");
        DynamicObject blockedByScheme = coordStrategy(incompleteOrg, obj[0], "1", "1");
        DynamicObject blockedByOther = coordStrategy(takenOrg, obj[0], "1", "1");
        // noConfigOrg has no hrcs_coordappcfg row at all, so there is nothing to apply the
        // strategy to.
        DynamicObject withoutConfig = coordStrategy(noConfigOrg, obj[0], "1", "1");
        FormView view = new FormView(new FormShowParameter());

        CoordStrategyService.synAppCfg(view, List.of(applied, blockedByScheme, blockedByOther, withoutConfig));

        // Maps each org to the strategy id on its config after the sync; a config with no strategy
        // reads as 0.
        Map<Long, Long> strategyByOrg = new HashMap<>();
        for (DynamicObject cfg : new HRBaseServiceHelper("hrcs_coordappcfg").load(new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("coordbizobject", "=", obj[0])})) {
            strategyByOrg.put(cfg.getLong("org"), cfg.getLong("coordstrategy"));
        }
        assertEquals(applied.getLong("id"), strategyByOrg.get(okOrg));
        // The incomplete scheme keeps the config unassigned (0) instead of taking blockedByScheme.
        assertEquals(0L, strategyByOrg.get(incompleteOrg));
        assertEquals(other.getLong("id"), strategyByOrg.get(takenOrg));
        // All failures, whether from the scheme or from the org, arrive together in a single
        // message.
        assertEquals(1, view.getMessages().size());
        String tip = view.getMessages().get(0);
        assertTrue(tip.contains(incompleteSch), tip);
        // The text pairs the strategy number with the creating org's name, which here starts with
        // the adminOrg code "CO3".
        assertTrue(tip.contains(blockedByOther.getString("number") + "）自动应用失败：创建组织（org CO3"), tip);
        assertTrue(tip.contains(withoutConfig.getString("number") + "）自动应用失败：创建组织（org CO4"), tip);
        assertFalse(tip.contains(applied.getString("number")), tip);
    }

    @Test
    void autoExecutionIsFoundInTheTypeTheRulesOrTheDecisionTable() {
        // Type "0" on its own is not automatic; this strategy is expected to become automatic
        // through its policy rule, whose filterresult value is "1".
        DynamicObject manualWithAutoRule = new HRBaseServiceHelper("hrcs_coordstrategy").generateEmptyDynamicObject();
        manualWithAutoRule.set("type", "0");
        DynamicObject policy = save("brm_policy", "number", "P" + newId());
        policy.getDynamicObjectCollection("entryrulelist").addNew().set("filterresult", "{\"resultList\":[{\"value\":\"1\"}]}");
        manualWithAutoRule.set("policy", policy);
        DynamicObject manualOnly = new HRBaseServiceHelper("hrcs_coordstrategy").generateEmptyDynamicObject();
        manualOnly.set("type", "0");
        // Same setup as the previous strategy, but the rule result value is "2", which the test
        // expects to count as not automatic.
        DynamicObject manualPolicy = save("brm_policy", "number", "P" + newId());
        manualPolicy.getDynamicObjectCollection("entryrulelist").addNew().set("filterresult", "{\"resultList\":[{\"value\":\"2\"}]}");
        manualOnly.set("policy", manualPolicy);
        // the strategy being edited on its form, whose bill carries the rule entry
        DynamicObject editedTable = new HRBaseServiceHelper("hrcs_coordstrategy_edit").generateEmptyDynamicObject();
        editedTable.set("type", "0");
        editedTable.getDynamicObjectCollection("setvalueruleentry");
        // With rulepolicytype decision_table, hasAutoExecute is expected to read the table
        // registered on the view as decisiontableap instead of policy rules.
        editedTable.set("rulepolicytype", "decision_table");
        DecisionTable table = new DecisionTable();
        table.setValueAndUpdateControl("{\"tableBodyString\":\"[{\\\"resultValue\\\":{\\\"c1\\\":{\\\"value\\\":\\\"1\\\"}}}]\"}");
        FormView view = new FormView(new FormShowParameter());
        view.registerControl("decisiontableap", table);

        // A null view is passed for saved strategies that have no form. A type "1" strategy counts
        // as automatic with no policy at all.
        assertTrue(CoordStrategyService.hasAutoExecute(null, coordStrategy(newId(), newId(), "1", "1")));
        assertTrue(CoordStrategyService.hasAutoExecute(null, manualWithAutoRule));
        assertFalse(CoordStrategyService.hasAutoExecute(null, manualOnly));
        assertTrue(CoordStrategyService.hasAutoExecute(view, editedTable));
        // Clearing the table's value flips the same edited strategy to not automatic, so the table
        // is read again on each call.
        table.setValueAndUpdateControl(null);
        assertFalse(CoordStrategyService.hasAutoExecute(view, editedTable));
        assertNull(table.getValue());
    }
}
