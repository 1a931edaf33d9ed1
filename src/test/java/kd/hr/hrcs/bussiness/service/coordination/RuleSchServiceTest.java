/*
 * Tests RuleSchService, the rule-scheme form logic. form builds metadata for
 * hrcs_coordrulesch_edit with two rule entries, setvalueruleentry and useoldruleentry, whose
 * fields come from RULE_FIELDS, registers that metadata, then opens a FormView with the given
 * controls. Each test fills that view's bill and drives one part of the service: loading a field's
 * rules into the editor, parameter keys, pre-save validation, editor callbacks, switching policy
 * type, change tracking, and saving policies in the rule engine. dropServices runs after every
 * test and unregisters the services a test registered and the form metadata.
 */
package kd.hr.hrcs.bussiness.service.coordination;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.coordination.HRRuleConfigBean;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;
import kd.hr.hrcs.common.model.coordination.RuleSchRuleEngineBean;

class RuleSchServiceTest {

    /**
     * Two conditions joined by brackets and a logical "and" after c1. The first test expects this
     * to render as "(Dept 等于 D1 并且 Level 以 L1 开头)", where == becomes 等于, startswith becomes 以 …
     * 开头, and c2's trailing "or" is dropped.
     */
    private static final String CONDITION = "{\"conditionList\":[{\"displayParam\":\"Dept\",\"name\":\"c1\",\"operators\":\"==\","
            + "\"displayValue\":\"D1\"},{\"displayParam\":\"Level\",\"name\":\"c2\",\"operators\":\"startswith\",\"displayValue\":\"L1\"}],"
            + "\"conditionExpressList\":[{\"name\":\"c1\",\"logical\":\"and\",\"leftBracket\":\"(\"},{\"name\":\"c2\",\"logical\":\"or\","
            + "\"rightBracket\":\")\"}]}";
    /**
     * One result, which is expected to render as "Field A 等于 X" and is also used as the default
     * result JSON.
     */
    private static final String RESULT = "{\"resultList\":[{\"displayParam\":\"Field A\",\"operators\":\"==\",\"displayValue\":\"X\"}]}";
    /**
     * Maps each rule field to the entry that owns it. Plain names go to setvalueruleentry and
     * "old"-prefixed copies go to useoldruleentry, so filterresult and oldfilterresult land in
     * different entries.
     */
    private static final Map<String, String> RULE_FIELDS = new HashMap<>();

    static {
        for (String field : new String[]{"rulenumber", "rulename", "filtercondition", "filterconditionstr", "filterresult",
                "filterresultstr"}) {
            RULE_FIELDS.put(field, "setvalueruleentry");
            RULE_FIELDS.put("old" + field, "useoldruleentry");
        }
    }

    /**
     * Holds app and service-name pairs registered by a test, so that dropServices can unregister
     * exactly those pairs afterwards.
     */
    private final List<String[]> services = new ArrayList<>();

    @AfterEach
    void dropServices() {
        // Registering null for each pair, and for the form metadata, keeps one test's
        // registrations from reaching the next test.
        services.forEach(s -> DispatchServiceHelper.register(s[0], s[1], null));
        EntityMetadataCache.register("hrcs_coordrulesch_edit", null);
    }

    /** The scheme's edit form on the stand-in host; its two rule entries as the form's metadata gives them. */
    private static FormView form(Map<String, Object> controls) {
        MainEntityType formType = new MainEntityType("hrcs_coordrulesch_edit");
        for (String entry : new String[]{"setvalueruleentry", "useoldruleentry"}) {
            EntryType rows = new EntryType(entry);
            // Each entry type receives only the fields that RULE_FIELDS assigns to it, six per
            // entry.
            RULE_FIELDS.forEach((field, owner) -> {
                if (owner.equals(entry)) {
                    rows.addProperty(new DynamicProperty(field));
                }
            });
            formType.addProperty(new EntryProp(entry, rows));
        }
        // The metadata must be registered before the FormView is built, because the view is opened
        // by this form id.
        EntityMetadataCache.register("hrcs_coordrulesch_edit", formType);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_coordrulesch_edit");
        FormView view = new FormView(parameter);
        controls.forEach(view::registerControl);
        // Both entries are read through the model before the view is returned; tests then add rows
        // through getDataEntity(true).
        view.getModel().getEntryEntity("setvalueruleentry");
        view.getModel().getEntryEntity("useoldruleentry");
        return view;
    }

    /**
     * Unlike form, this builds a bill with no view, for the service calls that take the bill
     * directly.
     */
    private static DynamicObject bill() {
        DynamicObject bill = new HRBaseServiceHelper("hrcs_coordrulesch_edit").generateEmptyDynamicObject();
        bill.getDynamicObjectCollection("setvalueruleentry");
        bill.getDynamicObjectCollection("useoldruleentry");
        return bill;
    }

    @Test
    void ruleEditorShowsTheFieldsStoredRulesDefaultResultAndBaseDataFilters() {
        long org = StrategyFixture.adminOrg("RS" + newId(), 0L);
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", "HR");
        String app = "hrcoord" + newId();
        save("bos_devportal_bizapp", "number", app, "cloud", cloud.getLong("id"));
        DynamicObject bizObj = save("hrcs_coordbizobject", "number", "BO" + newId(), "coordservice", "ICoordMatchService",
                "bizapp", save("bos_devportal_bizapp", "number", app, "cloud", cloud.getLong("id")).getLong("id"));
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        DynamicObject scene = sceneHelper.generateEmptyDynamicObject();
        scene.getDynamicObjectCollection("outputparams").addNew()
                .set("children", "[{\"entityNumber\":\"bos_org\",\"number\":\"a_b.org.id\"},{\"number\":\"a_b.name\"}]");
        sceneHelper.saveOne(scene);
        long group = save("hrcs_coordfieldgroup", "number", "g1", "alias", "A", "grouptype", "1").getLong("id");
        DynamicObject field = save("hrcs_coordbizfield", "fieldtype", "text", "name", "Field A", "isfieldgroup", false, "number", "fa",
                "group", group, "iskeepold", true, "tips", "line1\\nline2");
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy");
        DynamicObject policy = policyHelper.generateEmptyDynamicObject();
        // retrundefault true and the results JSON are expected to appear as isusedefvalue and as
        // the default result on both the control and the bill.
        policy.set("policytype", "decision_set");
        policy.set("retrundefault", true);
        policy.set("results", RESULT);
        DynamicObject rule = policy.getDynamicObjectCollection("entryrulelist").addNew();
        rule.set("rulenumber", "R1");
        rule.set("rulename", "Rule 1");
        rule.set("filtercondition", CONDITION);
        rule.set("filterresult", RESULT);
        policyHelper.saveOne(policy);
        long sch = save("hrcs_coordrulesch", "number", "SCH" + newId()).getLong("id");
        // isuseoldvalue false on the field rule goes with the useoldtype "0" the test expects on
        // the bill.
        save("hrcs_coordfieldrule", "coordrulesch", sch, "coordbizfield", field.getLong("id"), "valuepolicy", policy.getLong("id"),
                "isuseoldvalue", false);
        List<Object[]> remoteCalls = new ArrayList<>();
        services.add(new String[]{app, "ICoordMatchService"});
        // The fake service records the method and its first three arguments, then answers with an
        // id filter on org under the key org.id. That filter is expected to be cached as filterMap
        // and handed to the default result control under bos_org.
        DispatchServiceHelper.register(app, "ICoordMatchService", (method, args) -> {
            remoteCalls.add(new Object[]{method, args[0], args[1], args[2]});
            return Map.of("org.id", List.of(new QFilter("id", "in", List.of(org))));
        });
        DecisionTable table = new DecisionTable();
        DefaultResult defaultResult = new DefaultResult();
        TreeView tree = new TreeView();
        // The focused tree node carries the field id, the same id that is passed to intRuleFlex.
        tree.focusNode(new TreeNode("", field.getString("id"), "Field A"));
        FormView view = form(Map.of("decisiontableap", table, "defaultresult", defaultResult, "fieldtreeview", tree));
        IPageCache cache = view.getPageCache();
        DynamicObject bill = view.getModel().getDataEntity(true);
        bill.set("scene", scene);
        // The create org is loaded as a full row, since its id is expected as the third argument
        // of the remote call.
        bill.set("createorg", new HRBaseServiceHelper("haos_adminorg").loadSingle(org));
        bill.set("ctrlstrategy", "5");
        bill.set("coordbizobject", bizObj);

        RuleSchService.intRuleFlex(view, field.getString("id"), sch);

        assertEquals("matchFilesForField", remoteCalls.get(0)[0]);
        assertEquals(List.of("org.id"), remoteCalls.get(0)[1]);
        assertEquals(org, remoteCalls.get(0)[2]);
        assertTrue(cache.get("filterMap").contains("bos_org"));
        assertTrue(defaultResult.getFilterMap().get("bos_org").contains(String.valueOf(org)));
        DynamicObject row = bill.getDynamicObjectCollection("setvalueruleentry").get(0);
        assertEquals("R1", row.getString("rulenumber"));
        assertEquals("(Dept 等于 D1 并且 Level 以 L1 开头)", row.getString("filterconditionstr"));
        assertEquals("Field A 等于 X", row.getString("filterresultstr"));
        assertEquals("decision_set", bill.getString("rulepolicytype"));
        assertTrue(bill.getBoolean("isuserule"));
        assertTrue(bill.getBoolean("isusedefvalue"));
        assertEquals("0", bill.getString("useoldtype"));
        assertEquals("line1\nline2", bill.getString("tips"));
        assertEquals(RESULT, defaultResult.getValue());
        assertEquals(RESULT, bill.getString("defaultresultjson"));
        assertEquals(scene.getString("id"), defaultResult.getScene());
        // Loading the stored rules leaves the decision table read-only ("VIEW"). hasRuleContent is
        // set and initPolicyType stays unset.
        assertEquals("VIEW", table.getPageState());
        assertEquals("true", cache.get("hasRuleContent"));
        assertNull(cache.get("initPolicyType"));
        assertNotNull(view.getControlMetadata("advconap1"));
    }

    private static DynamicObject bizObject(long scene, String alias) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_coordbizobject");
        DynamicObject bizObj = helper.generateEmptyDynamicObject();
        bizObj.set("number", "BO" + newId());
        bizObj.set("scene", scene);
        // Each business object gets one field group whose alias is compared with the scene's input
        // parameter numbers.
        bizObj.getDynamicObjectCollection("fieldgroupentry").addNew().set("alias", alias);
        helper.saveOne(bizObj);
        return bizObj;
    }

    @Test
    void parameterKeysLeaveOutTheAliasesOfOtherObjectsOfTheScene() {
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        DynamicObject scene = sceneHelper.generateEmptyDynamicObject();
        // The scene's inputs are f_A, f_B and C. This object's own alias is C, another object of
        // the same scene uses A, and an object of a different scene uses B.
        for (String number : new String[]{"f_A", "f_B", "C"}) {
            scene.getDynamicObjectCollection("inputparams").addNew().set("inputnumber", number);
        }
        sceneHelper.saveOne(scene);
        long sceneId = scene.getLong("id");
        DynamicObject own = bizObject(sceneId, "C");
        bizObject(sceneId, "A");
        bizObject(newId(), "B");
        FormView view = form(Map.of());
        view.getModel().getDataEntity(true).set("coordbizobject", own);

        String keys = RuleSchService.getParamKeys(view, sceneId);

        // Only f_A is left out, because its alias A belongs to another object of the same scene.
        // B's object is in a different scene, so f_B stays, and C is the object's own alias.
        assertEquals(java.util.Set.of("f_B", "C"), java.util.Set.of(keys.split(",")));
    }

    @Test
    void rulesAreCheckedBeforeTheSchemeIsSaved() {
        DecisionTable table = new DecisionTable();
        FormView view = form(Map.of("decisiontableap", table));
        DynamicObject bill = view.getModel().getDataEntity(true);
        bill.set("isuserule", true);
        bill.set("rulepolicytype", "decision_set");

        // With rules switched on and policy type decision_set, an empty setvalueruleentry fails
        // with the "请设置规则。" message.
        assertFalse(RuleSchService.validateRule(view), "no rule row");
        bill.getDynamicObjectCollection("setvalueruleentry").addNew().set("rulenumber", "R1");
        assertTrue(RuleSchService.validateRule(view));
        bill.set("rulepolicytype", "decision_table");
        // With decision_table the table body is checked instead of the entry: a row with an empty
        // resultValue fails and names its row number.
        table.setValueAndUpdateControl("{\"tableBodyString\":\"[{\\\"resultValue\\\":{}}]\"}");
        assertFalse(RuleSchService.validateRule(view), "a row without result");
        table.setValueAndUpdateControl("{\"tableBodyString\":\"[{\\\"resultValue\\\":{\\\"c\\\":{\\\"value\\\":\\\"1\\\"}}}]\"}");
        assertTrue(RuleSchService.validateRule(view));
        bill.set("isuserule", false);
        table.setValueAndUpdateControl(null);
        // With isuserule false, even an empty table passes and adds no message, so exactly two
        // messages are collected.
        assertTrue(RuleSchService.validateRule(view), "rules off: nothing to check");
        assertEquals(List.of("请设置规则。", "Row 1 of the decision table has no result."), view.getMessages());
    }

    @Test
    void editedRulesComeBackIntoTheirRowOrANewRow() {
        FormView view = form(Map.of());
        DynamicObject bill = view.getModel().getDataEntity(true);
        HRRuleConfigBean edited = new HRRuleConfigBean();
        edited.setRuleNumber("R1");
        edited.setRuleName("first");
        edited.setFilterCondition(CONDITION);
        edited.setFilterResult(RESULT);

        // The first call adds a row for R1. The second finds the row by rule number R1 and
        // overwrites it, which is why the entry keeps one row named "renamed".
        RuleSchService.closeCallBack(view, "setvalueruleentry", edited);
        edited.setRuleName("renamed");
        RuleSchService.closeCallBack(view, "setvalueruleentry", edited);
        edited.setRuleNumber("R2");
        // With the rule number changed to R2 and the entry set to useoldruleentry, the fields go
        // into the old-prefixed columns, with the result rendered into oldfilterresultstr.
        RuleSchService.closeCallBack(view, "useoldruleentry", edited);
        // A callback value that is not an HRRuleConfigBean, such as a cancelled editor, changes
        // nothing.
        RuleSchService.closeCallBack(view, "setvalueruleentry", "cancelled");

        assertEquals(1, bill.getDynamicObjectCollection("setvalueruleentry").size());
        assertEquals("renamed", bill.getDynamicObjectCollection("setvalueruleentry").get(0).getString("rulename"));
        assertEquals("Field A 等于 X", bill.getDynamicObjectCollection("useoldruleentry").get(0).getString("oldfilterresultstr"));
        bill.set("scene", save("brm_scene", "number", "sc"));
        // getRule rebuilds the bean from the row at the given index and takes the scene id from
        // the bill; a null index gives null.
        HRRuleConfigBean opened = RuleSchService.getRule(view, "useoldruleentry", 0);
        assertEquals("R2", opened.getRuleNumber());
        assertEquals(bill.getLong("scene.id"), opened.getSceneId());
        assertNull(RuleSchService.getRule(view, "setvalueruleentry", null));
    }

    @Test
    void switchingThePolicyTypeAsksFirstAndClearsTheOtherKindOfRules() {
        DecisionTable table = new DecisionTable();
        table.setValueAndUpdateControl("{}");
        FormView view = form(Map.of("decisiontableap", table));
        DynamicObject bill = view.getModel().getDataEntity(true);
        bill.set("rulepolicytype", "decision_table");
        bill.getDynamicObjectCollection("setvalueruleentry").addNew().set("rulenumber", "R1");
        IPageCache cache = view.getPageCache();
        // initPolicyType marks the first change event as coming from loading, so the first call
        // only clears the flag and does not prompt.
        cache.put("initPolicyType", "true");

        RuleSchService.properChangedByPolicyType(view, "decision_table");
        assertNull(cache.get("initPolicyType"));
        RuleSchService.properChangedByPolicyType(view, "decision_table");
        // The second change prompts for confirmation, with a message that starts with "切换策略分类后".
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("切换策略分类后"));

        // Answering No restores decision_set and sets cancelPolicyType, so the change event caused
        // by restoring the type can be told apart.
        RuleSchService.confirmCallBackByPolicyType(view, MessageBoxResult.No);
        assertEquals("decision_set", bill.getString("rulepolicytype"), "the switch is taken back");
        assertEquals("true", cache.get("cancelPolicyType"));
        bill.set("rulepolicytype", "decision_table");
        // Answering Yes clears the rules of the other kind: rule rows when the new type is
        // decision_table, and the table value when it is decision_set.
        RuleSchService.confirmCallBackByPolicyType(view, MessageBoxResult.Yes);
        assertTrue(bill.getDynamicObjectCollection("setvalueruleentry").isEmpty());
        bill.set("rulepolicytype", "decision_set");
        RuleSchService.confirmCallBackByPolicyType(view, MessageBoxResult.Yes);
        assertNull(table.getValue());
    }

    @Test
    void changesOfRuleFieldsAndRowsAreNoticedUntilReset() {
        DefaultResult defaultResult = new DefaultResult();
        defaultResult.setValueAndUpdateControl(RESULT);
        FormView view = form(Map.of("defaultresult", defaultResult));
        DynamicObject bill = view.getModel().getDataEntity(true);
        bill.set("defaultresultjson", RESULT);
        // setValueAndUpdateControl and setting defaultresultjson happen before the baseline is
        // reset. The defaultresultjson flag is also cleared by hand, so the first check starts
        // with nothing recorded as changed.
        RuleSchService.resetBizChanged(view);
        bill.getDataEntityState().setBizChanged(bill.getDynamicObjectType().getProperty("defaultresultjson").getOrdinal(), false);
        assertFalse(RuleSchService.isChange(view));

        // Adding a rule row counts as a change until resetBizChanged is called again.
        bill.getDynamicObjectCollection("setvalueruleentry").addNew().set("rulename", "new");
        assertTrue(RuleSchService.isChange(view));
        RuleSchService.resetBizChanged(view);
        assertFalse(RuleSchService.isChange(view));
        // The default result control is compared on its own, so changing only its value counts as
        // a change with the bill untouched.
        defaultResult.setValueAndUpdateControl(null);
        assertTrue(RuleSchService.isChange(view), "a changed default result");
    }

    @Test
    void policiesAreAddedOrModifiedInTheRuleEngine() {
        // The code rule gives policy numbers like RSP-0042: the prefix RSP- followed by a 4-digit
        // serial.
        save("bos_coderule", "entity", "hrcs_ruleschpolicynumber", "prefix", "RSP-", "seriallength", 4);
        long bu = StrategyFixture.adminOrg("RE" + newId(), 0L);
        DynamicObject scene = save("brm_scene", "number", "sc", "bizappid", save("bos_devportal_bizapp", "number", "a").getLong("id"));
        DynamicObject config = bill();
        config.set("createorg", bu);
        config.set("scene", scene);
        DynamicObject row = config.getDynamicObjectCollection("setvalueruleentry").addNew();
        row.set("rulenumber", "R1");
        row.set("filterresult", RESULT);
        // The scheme has rows R1 and R3, and the stored policy has R1 and R2, so R1 exists in
        // both, R3 only in the scheme and R2 only in the policy.
        config.getDynamicObjectCollection("setvalueruleentry").addNew().set("rulenumber", "R3");
        DynamicObject stored = save("brm_policy", "number", "RSP-0042");
        stored.getDynamicObjectCollection("entryrulelist").addNew().set("rulenumber", "R1");
        stored.getDynamicObjectCollection("entryrulelist").addNew().set("rulenumber", "R2");
        new HRBaseServiceHelper("brm_policy").saveOne(stored);
        RuleSchRuleEngineBean bean = new RuleSchRuleEngineBean();
        bean.setPolicyName("Field A-");
        bean.setPolicyType("decision_set");
        // The conditions come back as R1 modify, R3 new, then R2 delete. The delete entry carries
        // the id of the stored R2 row.
        List<Map<String, Object>> conditions = RuleSchService.buildConditionList(config, stored, "setvalueruleentry");
        bean.setConditionList(conditions);

        // A null stored policy adds a new policy. Passing the stored one modifies it in place and
        // returns its id.
        Long added = RuleSchService.saveRuleEngine(config, null, bean);
        Long modified = RuleSchService.saveRuleEngine(config, stored, bean);
        RuleSchService.delPolicy(List.of(added));
        // the deleted policy can no longer be modified
        DynamicObject deleted = new HRBaseServiceHelper("brm_policy").generateEmptyDynamicObject();
        deleted.set("id", added);
        deleted.set("number", "RSP-0043");
        // Modifying a policy id that delPolicy has removed raises KDBizException with "No policy"
        // and the id.
        KDBizException refused = assertThrows(KDBizException.class, () -> RuleSchService.saveRuleEngine(config, deleted, bean));

        assertEquals(List.of("modify", "new", "delete"), conditions.stream().map(c -> c.get("modifystatus")).collect(
                java.util.stream.Collectors.toList()));
        assertEquals(stored.getDynamicObjectCollection("entryrulelist").get(1).getLong("id"), conditions.get(2).get("id"));
        assertEquals(stored.getLong("id"), modified);
        assertEquals("No policy " + added, refused.getMessage());
        HRBaseServiceHelper policies = new HRBaseServiceHelper("brm_policy");
        assertFalse(policies.isExists(added), "the added policy was deleted again");
        DynamicObject modifiedPolicy = policies.loadSingle(modified);
        // The name is the bean's policy name followed by the serial part of the stored number:
        // "Field A-" plus "0042".
        assertEquals("Field A-0042", modifiedPolicy.getString("name"));
        // createbu is taken from the scheme's createorg, and scene from the scheme's scene.
        assertEquals(bu, modifiedPolicy.getLong("createbu"));
        assertEquals(scene.getLong("id"), modifiedPolicy.getLong("scene"));
        // the engine keeps the number and applies the rule rows: R1 modified, R3 new, R2 deleted
        assertEquals("RSP-0042", modifiedPolicy.getString("number"));
        assertEquals(List.of("R1", "R3"), modifiedPolicy.getDynamicObjectCollection("entryrulelist").stream()
                .map(rule -> rule.getString("rulenumber")).collect(java.util.stream.Collectors.toList()));
    }
}
