/*
 * Tests DynaAuthSchemeServiceHelper in three areas: which schemes a user may run or view, the rule
 * items and operators the rule editor gets, and the scheme form helpers. Each test saves its own
 * rows through save, which builds an empty object, sets key/value pairs and saves it. scheme()
 * also points a scheme's boid at its own id. Tests that switch the current user or register an
 * extension plugin rely on restore to put back the user captured at construction and to unregister
 * the plugin.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterExtPlugin;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowRuleBDF7EventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowRuleEnumListEventArgs;

/** The schemes a user may see or run, the rule-editor data and the scheme form's helpers. */
class DynaAuthSchemeServiceHelperTest {

    /**
     * The fully qualified interface name under which HRPluginProxy registers the rule-filter
     * extension; restore unregisters it by the same key.
     */
    private static final String EXT_POINT = "kd.sdk.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterExtPlugin";
    /**
     * Captured when the test instance is built; JUnit builds one instance per test method by
     * default, so each test restores the user that was current before it ran.
     */
    private final long userBefore = RequestContext.get().getCurrUserId();

    @AfterEach
    void restore() {
        RequestContext.get().setCurrUserId(userBefore);
        HRPluginProxy.register(EXT_POINT, null);
    }

    /**
     * Returns the saved object itself, so callers can read the primary key it was given.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    /**
     * The scheme is saved once to obtain its primary key, then saved again with boid set to that
     * key, so boid equals the scheme id.
     */
    private static long scheme(Object adminGroup) {
        DynamicObject scheme = save("hrcs_dynascheme", "admingroup", adminGroup);
        scheme.set("boid", scheme.getPkValue());
        new HRBaseServiceHelper("hrcs_dynascheme").saveOne(scheme);
        return (Long) scheme.getPkValue();
    }

    @Test
    void userSeesSchemesOfItsGroupsTheirSubGroupsAndTheRangesAssignedToThem() {
        // A unique root for the long numbers, so this admin-group tree cannot overlap groups saved
        // by other tests.
        String n = String.valueOf(MemoryStore.nextId());
        long top = (Long) save("perm_admingroup", "name", "auth admingroup", "longnumber", n + ".01").getPkValue();
        // child's long number n.01.05 lies under top's n.01, which makes it a subgroup of a group
        // the user belongs to.
        long child = (Long) save("perm_admingroup", "name", "auth admingroup", "longnumber", n + ".01.05").getPkValue();
        long deep = (Long) save("perm_admingroup", "name", "auth admingroup", "longnumber", n + ".07.08.09").getPkValue();
        // other, n.09.09.09, lies under neither of the user's groups.
        long other = (Long) save("perm_admingroup", "name", "auth admingroup", "longnumber", n + ".09.09.09").getPkValue();
        long user = MemoryStore.nextId();
        save("perm_useradmingroup", "user", user, "usergroup", top);
        save("perm_useradmingroup", "user", user, "usergroup", deep);
        long ofChild = scheme(child);
        long ofDeep = scheme(deep);
        long ofOther = scheme(other);
        long rangedExact = scheme(other);
        long rangedSub = scheme(other);
        long rangedNoSub = scheme(other);
        // An exact range on deep without sub-groups, which the user reaches directly through deep.
        save("hrcs_dynaschemerange", "scheme", rangedExact, "admingroup", deep, "includesub", false);
        // deep, n.07.08.09, lies under this group's n.07.08, so a range on it reaches the user
        // only when sub-groups are included.
        long parentOfDeep = (Long) save("perm_admingroup", "name", "auth admingroup", "longnumber", n + ".07.08").getPkValue();
        save("hrcs_dynaschemerange", "scheme", rangedSub, "admingroup", parentOfDeep, "includesub", true);
        save("hrcs_dynaschemerange", "scheme", rangedNoSub, "admingroup", parentOfDeep, "includesub", false);
        RequestContext.get().setCurrUserId(user);

        Set<Long> operational = DynaAuthSchemeServiceHelper.queryOperationalSchemes();
        Set<Long> viewable = DynaAuthSchemeServiceHelper.queryViewableSchemes();

        // Schemes owned by the user's groups and their subgroups are operational; a range
        // assignment alone makes a scheme viewable but not operational, as rangedExact shows.
        assertTrue(operational.containsAll(Set.of(ofChild, ofDeep)));
        assertFalse(operational.contains(ofOther));
        assertFalse(operational.contains(rangedExact));
        assertTrue(viewable.containsAll(Set.of(ofChild, ofDeep, rangedExact, rangedSub)));
        // The range without sub-groups on deep's parent does not reach the user.
        assertFalse(viewable.contains(rangedNoSub));
        assertFalse(viewable.contains(ofOther));
    }

    @Test
    void ruleEditorGetsItemsOperatorsAndTheExtensionsNarrowing() {
        String n = String.valueOf(MemoryStore.nextId());
        DynamicObject level = new HRBaseServiceHelper("hrcs_dynaruleitem").generateEmptyDynamicObject();
        level.set("number", "authlv" + n);
        level.set("name", "level");
        // An enabled enum item with values L1, L2 and L3, which the extension below narrows.
        level.set("datatype", "enum");
        level.set("enable", "1");
        for (String v : new String[]{"L1", "L2", "L3"}) {
            DynamicObject row = level.getDynamicObjectCollection("entryentity").addNew();
            row.set("value", v);
            row.set("displayvalue", "Level " + v);
        }
        new HRBaseServiceHelper("hrcs_dynaruleitem").saveOne(level);
        save("bos_entityobject", "name", "auth entityobject", "id", "hbpm_positionhrf7", "number", "hbpm_positionhrf7");
        // A disabled basedata item on the position entity saved just above.
        save("hrcs_dynaruleitem", "number", "authpos" + n, "name", "position", "datatype", "bd",
                "entitytype", "hbpm_positionhrf7", "enable", "0");
        // The extension adds a basedata filter for the position item and keeps only L1 and L3 for
        // the level item.
        HRPluginProxy.register(EXT_POINT, new ISchemeParamRuleCustomFilterExtPlugin() {
            @Override
            public void beforeShowRuleBDF7(ShowRuleBDF7EventArgs args) {
                args.getResult().put("authpos" + n, new QFilter("enable", "=", "1"));
            }

            @Override
            public void beforeShowRuleEnumList(ShowRuleEnumListEventArgs args) {
                args.getResult().put("authlv" + n, List.of("L1", "L3"));
            }
        });
        // suittype lists the data types an operator applies to, with commas around each;
        // selecttype is "1" for this operator and "0" for the empty check.
        save("hrcs_dynaruleoperator", "number", "autheq" + n, "name", "equals", "suittype", ",bd,enum,org,",
                "enable", "1", "selecttype", "1", "index", 1);
        save("hrcs_dynaruleoperator", "number", "authnul" + n, "name", "empty", "suittype", ",boolean,",
                "enable", "1", "selecttype", "0", "index", 2);
        // Suits basedata but is disabled, so it must not be offered.
        save("hrcs_dynaruleoperator", "number", "authoff" + n, "name", "off", "suittype", ",bd,", "enable", "0");

        // Filtered to this test's items by their suffix, since the shared store may hold items
        // saved by other tests.
        Map<String, PermConditionInfo> items = DynaAuthSchemeServiceHelper.queryDyanRuleItems().stream()
                .filter(i -> i.getNumber() != null && i.getNumber().endsWith(n))
                .collect(Collectors.toMap(PermConditionInfo::getNumber, i -> i));
        Map<String, List<Map<String, String>>> operators = DynaAuthSchemeParamRuleService.getComparisonOperatorsMap();

        PermConditionInfo levelInfo = items.get("authlv" + n);
        assertTrue(levelInfo.isEnable());
        // L2 is missing because the extension's enum list replaces the item's own values.
        assertEquals(List.of("L1", "L3"), levelInfo.getEnumInfos().stream().map(e -> e.getValue()).collect(Collectors.toList()));
        PermConditionInfo posInfo = items.get("authpos" + n);
        // A disabled item is still returned, flagged as not enabled, and keeps its basedata
        // entity.
        assertFalse(posInfo.isEnable());
        assertEquals("hbpm_positionhrf7", posInfo.getBaseDataNumber());
        assertTrue(posInfo.getFilters().contains("enable"));
        // The basedata operators come under the DYNAMICOBJECT type key: the enabled bd operator is
        // there, while the disabled one and the boolean-only one are not.
        List<String> bdOps = operators.get(ParamTypeEnum.DYNAMICOBJECT.getValue()).stream().map(m -> m.get("value")).collect(Collectors.toList());
        assertTrue(bdOps.contains("autheq" + n));
        assertFalse(bdOps.contains("authoff" + n));
        assertFalse(bdOps.contains("authnul" + n));
        assertTrue(operators.get(ParamTypeEnum.BOOLEAN.getValue()).stream().anyMatch(m -> ("authnul" + n).equals(m.get("value"))
                && "0".equals(m.get("selecttype"))));
    }

    @Test
    void schemeFormHelpersOpenFormsFillSearchFieldsAndWarnOfAssignedRecords() {
        long schemeId = scheme(0L);
        // Equal to schemeId, because scheme() set boid to the scheme's own key.
        long boid = DynaAuthSchemeServiceHelper.querySchemeBoid(schemeId);
        FormView view = new FormView(new FormShowParameter());
        IDataModel model = view.getModel();

        DynaAuthSchemeServiceHelper.showAdminRangeDetail(schemeId, view);
        FormShowParameter range = view.getShownForms().get(0);
        assertEquals("hrcs_dynashemeassign", range.getFormId());
        assertEquals(boid, range.getCustomParam("authSchemeId"));
        assertEquals(ShowType.Modal, range.getOpenStyle().getShowType());

        // The final true is what makes the role form get "notShowModifyButton" set to "1".
        DynaAuthSchemeServiceHelper.showRoleDetails("r1", "Role one", view, true);
        FormShowParameter role = view.getShownForms().get(1);
        assertEquals("hrcs_modifyrole", role.getFormId());
        assertEquals("1", role.getCustomParam("notShowModifyButton"));

        PermRuleConditionInfo rules = new PermRuleConditionInfo();
        // Columns are parameter id, parameter type, value data type, basedata entity and value;
        // basedata values are comma-separated ids, and row 15 has an empty value.
        Object[][] conditions = {{"11", "dynamicObject", null, "haos_adminorghrf7", "501,502"},
                {"12", "dynamicObject", null, "hbpm_positionhrf7", "601"}, {"13", "dynamicObject", null, "hbjm_jobhr", "701"},
                {"14", "string", "mul_enum", null, "A"}, {"15", "dynamicObject", null, "hbjm_jobhr", ""}};
        for (Object[] c : conditions) {
            PermConditionInfo info = new PermConditionInfo();
            info.setParam((String) c[0]);
            info.setParamType((String) c[1]);
            info.setValueDataType((String) c[2]);
            info.setBaseDataNumber((String) c[3]);
            info.setValue((String) c[4]);
            rules.getConditionList().add(info);
        }
        // The helper reads the rule config as JSON from the "allruleconfig" page-cache entry.
        view.getPageCache().put("allruleconfig", SerializationUtils.toJsonString(rules));
        DynaAuthSchemeServiceHelper.resolveRuleConfigToSearch(view);
        // Every condition adds its parameter id, including the enum one and the one with an empty
        // value.
        assertEquals(Set.of(11L, 12L, 13L, 14L, 15L), Set.of((Object[]) model.getValue("search_param")));
        // Admin-org, position and job ids go to their own search fields; row 15 adds no job id, so
        // search_job holds only 701.
        assertEquals(Set.of(501L, 502L), Set.of((Object[]) model.getValue("search_adminorg")));
        assertArrayEquals(new Object[]{601L}, (Object[]) model.getValue("search_pos"));
        assertArrayEquals(new Object[]{701L}, (Object[]) model.getValue("search_job"));

        DynamicObject form = model.getDataEntity(true);
        long scene = (Long) save("hrcs_dynaauthscene", "action", "1").getPkValue();
        // The same scene is added on two rows, and the search field ends up holding it once.
        form.getDynamicObjectCollection("actionentry").addNew().set("scene", scene);
        form.getDynamicObjectCollection("actionentry").addNew().set("scene", scene);
        DynaAuthSchemeServiceHelper.resolveSceneToSearch(view);
        assertArrayEquals(new Object[]{scene}, (Object[]) model.getValue("search_scene"));

        IFormPlugin plugin = new IFormPlugin() {
        };
        // No user-role relation points at the scheme yet, so no confirm is shown and false comes
        // back.
        assertFalse(DynaAuthSchemeServiceHelper.showChangeTips(view, boid, plugin, "save"));
        // A relation with source type "4" for this scheme is enough to make the tip appear, with a
        // confirm callback whose id is the passed operation key "save".
        save("hrcs_userrolerelat", "scheme", schemeId, "sourcetype", "4");
        assertTrue(DynaAuthSchemeServiceHelper.showChangeTips(view, boid, plugin, "save"));
        ConfirmCallBackListener listener = view.getConfirmCallBacks().get(0);
        assertEquals("save", listener.getCallBackId());
    }
}
