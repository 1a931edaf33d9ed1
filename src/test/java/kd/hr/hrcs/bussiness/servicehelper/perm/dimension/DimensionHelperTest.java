/*
 * Tests of DimensionHelper and DynamicControlHelper on an hrcs_role FormView. feedTheHost stores
 * one function and three dimensions (basedata DEPT, tree TREE, and checkbox KIND with two
 * options). It binds each dimension to the role and to a field of the entity through
 * hrcs_entityctrl, then seeds a PermPageCacheUtil with the function, one view permission and the
 * entity's app-to-function map. Each test follows the same order: openStoredRole loads the role
 * into the cache, openCard opens the function's card, then groups are added and values cached.
 * Each step reads what the earlier steps left in the page cache.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Html;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * The role page's dimension editor: the role page loads the role's dimensions into its page cache,
 * one card per business-unit function opens in it, a group of dimensions is added in a card, and
 * chosen values are cached, each step started as the forms' plugins start it.
 */
class DimensionHelperTest {

    /**
     * MemoryStore.nextId makes numbers and keys unique per test instance, so rows saved by other
     * tests never match these filters.
     */
    private final String tag = "dimhelper" + MemoryStore.nextId();
    /**
     * The function id is numeric so it can be parsed as a Long for records and used as a string
     * for cache keys.
     */
    private final String func = String.valueOf(MemoryStore.nextId());
    private final String entity = tag + "emp";
    private final String app = tag + "app";
    private String roleId;
    private String dept;
    private String tree;
    private String kind;
    private FormView main;
    private PermPageCacheUtil cache;

    @BeforeEach
    void feedTheHost() {
        // The function is saved with an explicit id so the stored record matches the func string
        // used as a cache key.
        save("hbss_hrbucafunc", "id", Long.valueOf(func), "number", tag + "F", "name", "Payroll func", "enable", "1");
        dept = String.valueOf(dimension("DEPT", "basedata"));
        tree = String.valueOf(dimension("TREE", "tree"));
        // KIND is saved, loaded back, given the options "1" and "2" with their display values, and
        // saved again. Its id is read after that second save.
        DynamicObject kindDim = new HRBaseServiceHelper("hrcs_dimension").queryOne(dimension("KIND", "checkbox"));
        for (String value : List.of("1", "2")) {
            DynamicObject option = kindDim.getDynamicObjectCollection("entry").addNew();
            option.set("value", value);
            option.set("displayvalue", "Kind " + value);
        }
        new HRBaseServiceHelper("hrcs_dimension").saveOne(kindDim);
        kind = kindDim.getString("id");
        roleId = tag + "ROLE";
        DynamicObject ctrl = MemoryStore.newObject("hrcs_entityctrl");
        ctrl.set("entitytype", entity);
        ctrl.set("bizapp", app);
        // Each pair is a dimension id and the entity field it controls. It yields both a role
        // dimension row for the function and an entry row of the entity's control record.
        for (String[] use : new String[][]{{dept, "dept"}, {tree, "org"}, {kind, "kind"}}) {
            save("hrcs_roledimension", "role", roleId, "bucafunc", Long.valueOf(func), "dimension", Long.valueOf(use[0]));
            DynamicObject row = ctrl.getDynamicObjectCollection("entryentity").addNew();
            row.set("dimension", Long.valueOf(use[0]));
            row.set("propkey", use[1]);
        }
        new HRBaseServiceHelper("hrcs_entityctrl").saveOne(ctrl);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_role");
        parameter.setCustomParam("roleId", roleId);
        main = new FormView(parameter);
        cache = new PermPageCacheUtil(main, false);
        cache.setAssignedHrBuCaSet(Set.of(func));
        // The cached function permission is the "view" item on the entity in app.
        cache.updateFuncPermDataList(List.of(Map.of("entityNumber", entity, "appId", app, "permItemId", "view")));
        cache.setEntityBuCaFuncMap(Map.of(entity, Map.of(app, func)));
    }

    /**
     * Saves an enabled row-authorised dimension numbered tag + number with the given display type
     * and returns its id.
     */
    private long dimension(String number, String showType) {
        return save("hrcs_dimension", "number", tag + number, "name", new LocaleString(number), "showtype", showType,
                "authtype", "row", "enable", "1");
    }

    /**
     * The pairs alternate field name and value. An odd count fails at pairs[i + 1], and the id
     * returned by saveOne is cast to Long.
     */
    private static long save(String entityNumber, Object... pairs) {
        DynamicObject object = MemoryStore.newObject(entityNumber);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return (Long) new HRBaseServiceHelper(entityNumber).saveOne(object);
    }

    /** The role as stored: one group G1 holding the dept dimension, unlimited. */
    private void openStoredRole() {
        // G1 holds only DEPT with limit "1". initDataPerm puts this model into the cache before
        // loadRoleDimData merges the role's stored dimension rows into it, so the order of the two
        // calls matters.
        DimModel deptModel = new DimModel();
        deptModel.setDimId(dept);
        deptModel.setDimNumber(tag + "DEPT");
        deptModel.setLimit("1");
        DimGrpModel group = new DimGrpModel();
        TreeMap<String, DimModel> dims = new TreeMap<>();
        dims.put(tag + "DEPT", deptModel);
        group.setDimMap(dims);
        RoleDataPermModel stored = new RoleDataPermModel(Long.parseLong(func));
        stored.getDimGroupMap().put("G1", group);
        DimensionHelper.initDataPerm(main, Map.of(func, stored));
        DimensionHelper.loadRoleDimData(main, roleId, cache);
    }

    private FormView openCard() {
        // openCard sets viewStatus to "0" and copies the assigned dimensions of the function into
        // the real-time map before the cards are added. The card is then found through the page id
        // of the first form shown from the main view. A groups container is registered on it
        // because addDimGrp places groups there.
        main.getPageCache().put("viewStatus", "0");
        cache.setRealTimeBuCaFuncDim(Map.of(func, cache.getAssignedHrBuCaDim().get(func)));
        main.registerControl("cardentry", new Container());
        DimensionHelper.addDimCardEntry("cardentry", main, cache);
        FormView card = (FormView) main.getView(main.getShownForms().get(0).getPageId());
        card.registerControl("groups", new Container());
        return card;
    }

    @Test
    void loadingTheRoleAddsItsNewDimensionsToTheStoredGroups() {
        openStoredRole();

        RoleDataPermModel model = cache.getDataPerm(func);
        TreeMap<String, DimModel> g1 = model.getDimGroupMap().get("G1").getDimMap();
        assertEquals(Set.of(tag + "DEPT", tag + "TREE", tag + "KIND"), g1.keySet());
        assertEquals("1", g1.get(tag + "DEPT").getLimit());
        assertEquals("0", g1.get(tag + "KIND").getLimit());
        assertEquals(List.of("1", "2"), cache.getAssignedDimInfo().get(kind).get("enumList"));
        assertEquals("tree", cache.getAssignedDimInfo().get(tree).get("showType"));
        assertEquals(3, ((List<?>) ((Map<?, ?>) cache.getRoleDimData()).get(func)).size());
    }

    @Test
    void aCardOpensPerFunctionAndAGroupOffersTheDimensionsTheRoleStillControls() {
        openStoredRole();
        FormView card = openCard();

        Container cards = main.getControl("cardentry");
        assertEquals(1, cards.getControls().size());
        assertEquals("hrcs_dimcard", card.getFormShowParameter().getFormId());
        assertEquals("Payroll func", card.getFormShowParameter().getCustomParam("currentHRbuCaFuncName"));
        assertEquals(Boolean.TRUE, main.getVisible("dimpanel"));

        // The dept field of the entity is switched off for the role, so a new group leaves dept out.
        RoleDataPermModel model = cache.getDataPerm(func);
        // A disable key has the form app#entity#field, so this entry switches off the dept field
        // for DEPT.
        model.getRoleDimRelatDisableMap().put(dept, Set.of(app + "#" + entity + "#dept"));
        cache.addDataPerm(func, model);
        DimensionHelper.addDimGrp(card, "groups", "G2");

        assertEquals("G2", ((Container) card.getControl("groups")).getControls().get(0).get("key"));
        assertEquals(Set.of(tag + "TREE", tag + "KIND"), cache.getDataPerm(func).getDimGroupMap().get("G2").getDimMap().keySet());
        FormShowParameter groupForm = card.getShownForms().get(0);
        assertEquals("hrcs_dimgrpcontainer", groupForm.getFormId());
        assertEquals(Set.of(tag + "TREE", tag + "KIND"), Set.copyOf((List<?>) groupForm.getCustomParam("dimension")));
        // The two labels of the new group are cached as controls under "control_" followed by the
        // main page id.
        assertEquals(2, cache.getAllControl("control_" + main.getPageId()).size());

        // Opening the cards again replaces the card instead of adding a second one.
        DimensionHelper.addDimCardEntry("cardentry", main, cache);
        assertEquals(1, cards.getControls().size());
    }

    @Test
    void theCompletenessCheckJudgesOnlyTheGroupsADimensionPanelNamesBesideTheLabels() {
        openStoredRole();
        FormView card = openCard();
        DimensionHelper.addDimGrp(card, "groups", "G2");
        FormShowParameter groupForm = card.getShownForms().get(0);
        for (String dimension : List.of(dept, tree, kind)) {
            DimensionHelper.cacheDim(main, func, "G2", dimension, null, true, groupForm);
        }
        RoleDataPermModel model = cache.getDataPerm(func);
        model.setOrgMap(Map.of("501", Map.of("isCross", "0")));
        cache.addDataPerm(func, model);

        // With only the copy and remove labels every group is judged: G1 has two dimensions left open.
        assertTrue(RoleServiceHelper.checkPermDataComplete(main, "0", false, new StringBuilder()));

        // A dimension panel's entry names G2, which is complete, so only G2 is judged.
        cache.addControl("control_" + main.getPageId(), "dimpanel", Map.of("dimensionGroup", "G2"));
        assertFalse(RoleServiceHelper.checkPermDataComplete(main, "0", false, new StringBuilder()));
    }

    @Test
    void chosenValuesAndTheUnlimitedSwitchAreCachedOnTheGroupsDimension() {
        openStoredRole();
        FormView card = openCard();
        DimensionHelper.addDimGrp(card, "groups", "G2");
        FormShowParameter groupForm = card.getShownForms().get(0);
        Map<String, Map<String, Object>> values = new HashMap<>();
        values.put("501", new HashMap<>(Map.of("id", "501", "name", "Plant 501")));

        DimensionHelper.cacheDim(main, func, "G2", dept, values, false, groupForm);
        DimModel chosen = cache.getDataPerm(func).getDimGroupMap().get("G2").getDimMap().get(tag + "DEPT");
        assertEquals("0", chosen.getLimit());
        assertEquals(Set.of("501"), chosen.getDimValues().keySet());

        DimensionHelper.cacheDim(main, func, "G2", dept, null, true, groupForm);
        DimModel unlimited = cache.getDataPerm(func).getDimGroupMap().get("G2").getDimMap().get(tag + "DEPT");
        assertEquals("1", unlimited.getLimit());
        assertTrue(unlimited.getDimValues().isEmpty());

        // Nothing to store: the cache is not touched.
        DimensionHelper.cacheDim(main, func, "G2", kind, null, null, groupForm);
        assertNull(cache.getDataPerm(func).getDimGroupMap().get("G2").getDimMap().get(tag + "KIND").getLimit());
    }

    @Test
    void treeDimensionsGetTheirOwnExceptionGroupWhoseValuesStayOutOfTheOrdinaryGroups() {
        openStoredRole();
        FormView card = openCard();

        DimensionHelper.addRevDimGrp(card, "groups", "RE1");
        FormShowParameter reForm = card.getShownForms().get(0);
        assertEquals("hrcs_revedimgrpcontainer", reForm.getFormId());
        assertEquals(Set.of(tag + "TREE"), cache.getDataPerm(func).getReDimGroupMap().get("RE1").getDimMap().keySet());

        Map<String, Map<String, Object>> values = new HashMap<>();
        values.put("9#1", new HashMap<>(Map.of("id", "9", "includeSub", true)));
        DimensionHelper.cacheDim(main, func, "RE1", tree, values, false, reForm);

        RoleDataPermModel model = cache.getDataPerm(func);
        assertEquals(Set.of("9#1"), model.getReDimGroupMap().get("RE1").getDimMap().get(tag + "TREE").getDimValues().keySet());
        assertFalse(model.getDimGroupMap().containsKey("RE1"));

        // A function without a cached model: the value starts a new exception group only.
        String otherFunc = String.valueOf(MemoryStore.nextId());
        DimensionHelper.cacheDim(main, otherFunc, "RE2", tree, values, false, reForm);
        RoleDataPermModel fresh = cache.getDataPerm(otherFunc);
        assertTrue(fresh.getReDimGroupMap().containsKey("RE2"));
        assertFalse(fresh.getDimGroupMap().containsKey("RE2"));
    }

    @Test
    void tickingUnlimitedOnATreeDimensionOfAGroupFormCachesItAndGreysThePicker() {
        openStoredRole();
        FormView card = openCard();
        DimensionHelper.addDimGrp(card, "groups", "G2");
        FormView groupForm = (FormView) card.getView(card.getShownForms().get(0).getPageId());
        DynamicControlHelper.createCustomControlPanel(cache.getAssignedDimInfo(), List.of(tag + "TREE"),
                new LoadCustomControlMetasArgs(groupForm.getFormShowParameter()), Set.of(entity),
                Map.of(entity, Map.of(app, func)), Map.of());
        String notLimit = "cbxnotlimit#" + func + "#G2#" + tree;
        String html = "customhtml#" + func + "#G2#" + tree;
        OnGetControlArgs htmlControl = new OnGetControlArgs(html);
        DynamicControlHelper.dinamicSetCtrl(groupForm, new IFormPlugin() {
        }, null, htmlControl, html);
        groupForm.registerControl(html, htmlControl.getControl());

        groupForm.getModel().setValue(notLimit, true);
        DynamicControlHelper.handlePropertyChanged(groupForm, new PropertyChangedArgs(new DynamicProperty(notLimit),
                new ChangeData[]{new ChangeData(0, null, false, true)}));

        assertEquals("1", cache.getDataPerm(func).getDimGroupMap().get("G2").getDimMap().get(tag + "TREE").getLimit());
        assertEquals(Boolean.FALSE, groupForm.getVisible("customvector#" + func + "#G2#" + tree));
        assertTrue(((Html) groupForm.getControl(html)).getConent().contains("readonly"));
    }
}
