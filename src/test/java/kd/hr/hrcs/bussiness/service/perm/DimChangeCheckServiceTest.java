/*
 * Builds role data permission models and checks which kind of change
 * DimChangeCheckService.checkDimDiff reports between the original and the current models on a form
 * page. model builds one business unit keyed 11 with one org, one dimension group holding one dept
 * value, and three data rule entries, and lets each test alter the model before it is returned.
 * check writes both maps into the page cache through PermPageCacheUtil, as the form does, and
 * returns the code. The first test pins the order in which kinds of change are checked: business
 * unit, org, dimension group, dimension value, then data rule.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/** Whether the data permission of a role assignment changed on the form, and how. */
class DimChangeCheckServiceTest {

    /**
     * Only rules listing this permission item are compared. r2 lists another item, and changing it
     * is reported as SAME.
     */
    private static final String QUERY_ITEM = "47150e89000000ac";

    /** A business-unit model: one org, one group with one dimension value, one data rule per item. */
    private static RoleDataPermModel model(Consumer<RoleDataPermModel> change) {
        // 11 is the business unit id, and units uses it as the map key.
        RoleDataPermModel model = new RoleDataPermModel(11L);
        Map<String, Object> org = new HashMap<>();
        org.put("id", "1001");
        org.put("includeSub", true);
        model.getOrgMap().put("1001", org);
        Map<String, Object> value = new HashMap<>();
        value.put("id", "v1");
        value.put("includeSub", false);
        DimModel dim = new DimModel();
        dim.setDimNumber("dept");
        dim.setLimit("0");
        dim.getDimValues().put("v1", value);
        DimGrpModel group = new DimGrpModel();
        TreeMap<String, DimModel> dims = new TreeMap<>();
        dims.put("dept", dim);
        group.setDimMap(dims);
        model.getDimGroupMap().put("g1", group);
        RoleDataRuleMainModel rules = new RoleDataRuleMainModel();
        Map<String, RoleDataRuleEntryModel> ruleMap = new LinkedHashMap<>();
        // r1 and r2 differ only in their permission item and their rule id.
        ruleMap.put("r1", new RoleDataRuleEntryModel("entity", Collections.singletonList(QUERY_ITEM), "501"));
        ruleMap.put("r2", new RoleDataRuleEntryModel("entity", Collections.singletonList("other-item"), "502"));
        // Every model carries an entry with a null rule model, so each comparison also passes over
        // a null rule entry.
        ruleMap.put("emptyFlag", null);
        rules.setDataRuleMap(ruleMap);
        model.getAppEntity2DataRules().put("app#entity", rules);
        // Each call builds a fresh model, so changes made here never reach the original map.
        change.accept(model);
        return model;
    }

    /** Puts the original and the current data permission on a new page, as the form does, and checks it. */
    private static int check(Map<String, RoleDataPermModel> original, Map<String, RoleDataPermModel> current) {
        IFormView view = new FormView(new FormShowParameter());
        PermPageCacheUtil page = new PermPageCacheUtil(view, false);
        page.setOriginalDataPerm(original);
        // The assigned units are taken from the current map's keys, so an extra unit in current
        // counts as assigned.
        page.setAssignedHrBuCaSet(new HashSet<>(current.keySet()));
        page.addAllDataPerm(current);
        return DimChangeCheckService.checkDimDiff(view);
    }

    private static Map<String, RoleDataPermModel> units(RoleDataPermModel... models) {
        Map<String, RoleDataPermModel> units = new LinkedHashMap<>();
        for (RoleDataPermModel model : models) {
            // Keys are the business unit id as text, so two models with the same id collapse into
            // one entry.
            units.put(String.valueOf(model.getHrBuCaFunc()), model);
        }
        return units;
    }

    @Test
    void reportsTheFirstKindOfDifferenceInCheckOrder() {
        Map<String, RoleDataPermModel> original = units(model(m -> { }));
        assertEquals(DimChangeCheckService.SAME, check(original, units(model(m -> { }))));
        // The second model, keyed 12, has no counterpart in the original, which is reported as
        // HRBU.
        assertEquals(DimChangeCheckService.HRBU, check(original, units(model(m -> { }), model(m -> m.setHrBuCaFunc(12L)))));
        // A second org counts as an org change, even with an empty map.
        assertEquals(DimChangeCheckService.ORG, check(original, units(model(m -> m.getOrgMap().put("1002", new HashMap<>())))));
        assertEquals(DimChangeCheckService.DIM_GROUP, check(original, units(model(m -> m.getDimGroupMap().put("g2", new DimGrpModel())))));
        // Flipping includeSub of the single dimension value is enough for DIM_VALUE.
        assertEquals(DimChangeCheckService.DIM_VALUE, check(original, units(model(m ->
                m.getDimGroupMap().get("g1").getDimMap().get("dept").getDimValues().get("v1").put("includeSub", true)))));
        assertEquals(DimChangeCheckService.DATA_RULE, check(original, units(model(m ->
                m.getAppEntity2DataRules().get("app#entity").getDataRuleMap().get("r1").setDataRuleId("599")))));
        // A changed org, value and rule together still report the org first.
        assertEquals(DimChangeCheckService.ORG, check(original, units(model(m -> {
            // Clearing the orgs leaves the unit with none, which differs from the original's
            // single org.
            m.getOrgMap().clear();
            m.getAppEntity2DataRules().get("app#entity").getDataRuleMap().get("r1").setDataRuleId("599");
        }))));
    }

    @Test
    void aRuleOfAnotherPermissionItemIsNoChange() {
        Map<String, RoleDataPermModel> original = units(model(m -> { }));
        assertEquals(DimChangeCheckService.SAME, check(original, units(model(m ->
                m.getAppEntity2DataRules().get("app#entity").getDataRuleMap().get("r2").setDataRuleId("598")))));
        // Two empty maps compare as SAME.
        assertEquals(DimChangeCheckService.SAME, check(units(), units()));
    }
}
