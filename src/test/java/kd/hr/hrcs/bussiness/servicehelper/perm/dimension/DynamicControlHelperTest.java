/*
 * Tests how DynamicControlHelper drives a group form that is opened inside a role page. Picker
 * clicks open value-picker forms, and an org team block opens a lazy org tree. Dynamic keys get
 * their controls and model properties. feedTheHost saves two dimensions, builds the role page
 * view, names the current function in its page cache, and seeds PermPageCacheUtil with the
 * assigned-dimension info and a data-permission model for that function. groupForm must run after
 * that setup, because it links each group form back to the role page through "mainPageId" after
 * caching the control map.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.OrgTeamFixture;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/** The dimension controls of a group form: picker clicks open the value pickers, and the dynamic fields get their controls and properties. */
class DynamicControlHelperTest {

    /**
     * An empty plugin, used only as an identity: tests check that it comes back as the
     * close-callback owner and as a label's click listener.
     */
    private final IFormPlugin plugin = new IFormPlugin() {
    };
    /**
     * A per-instance prefix taken from MemoryStore.nextId, so dimension numbers and the group form
     * id saved by different tests never collide in the shared store.
     */
    private final String tag = "dynctrl" + MemoryStore.nextId();
    /**
     * Must be a parseable long, because the same value serves as the page-cache function id and,
     * through Long.parseLong, as the RoleDataPermModel id.
     */
    private final String func = String.valueOf(MemoryStore.nextId());
    private FormView main;
    private PermPageCacheUtil cache;
    private String posDim;
    private String orgDim;
    private OrgTeamFixture orgs;

    @BeforeEach
    void feedTheHost() {
        // The saved ids, turned into strings, become the keys of the assigned-dimension map below;
        // the two dimensions differ only in data source, "basedata" versus "teamblock".
        posDim = String.valueOf(save("hrcs_dimension", "number", tag + "POS", "name", new LocaleString("Position"), "datasource", "basedata"));
        orgDim = String.valueOf(save("hrcs_dimension", "number", tag + "ORG", "name", new LocaleString("Admin org"), "datasource", "teamblock"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_role");
        main = new FormView(parameter);
        main.getPageCache().put("currentHRbuCaFunc", func);
        cache = new PermPageCacheUtil(main, false);
        Map<String, Map<String, Object>> dimInfo = new HashMap<>();
        // Each info map is a mutable HashMap copy of an immutable Map.of; its dimensionName is
        // what the picker shows as its caption, e.g. "Position".
        dimInfo.put(posDim, new HashMap<>(Map.of("dimensionName", "Position", "dimId", posDim)));
        dimInfo.put(orgDim, new HashMap<>(Map.of("dimensionName", "Admin org", "dimId", orgDim)));
        cache.setAssignedDimIntoCache(dimInfo);
        // Registers the data-permission model under func; the first test reads it back as the
        // picker's "checkValue" and compares its function with func.
        cache.addDataPerm(func, new RoleDataPermModel(Long.parseLong(func)));
    }

    @AfterEach
    void undo() {
        // Only the org-team test creates the fixture, so the field stays null elsewhere and must
        // be guarded.
        if (orgs != null) {
            orgs.close();
        }
        EntityMetadataCache.register(tag + "grp", null);
    }

    /**
     * Takes alternating key/value arguments; an odd count fails on pairs[i + 1], and a non-String
     * key fails the cast. The returned id is cast to Long, so saveOne must yield a Long here.
     */
    private static long save(String entityNumber, Object... pairs) {
        DynamicObject object = MemoryStore.newObject(entityNumber);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return (Long) new HRBaseServiceHelper(entityNumber).saveOne(object);
    }

    /** The group form with its dynamic controls, as the host opens it inside the role page. */
    private FormView groupForm(Map<String, Object> controlMap) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(tag + "grp");
        parameter.setCustomParam("mainPageId", main.getPageId());
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        // The control map is cached through the metas built on this parameter before the view is
        // created, so the view sees the controls from the start.
        DynamicControlHelper.cacheControl(metas, controlMap);
        return new FormView(parameter);
    }

    /**
     * Builds one control descriptor; htmlControlKey and controlType are fixed, so only the entity,
     * dimension number and dimension id vary between tests.
     */
    private static Map<String, String> control(String entityNumber, String dimNumber, String dimId) {
        Map<String, String> control = new HashMap<>();
        control.put("entityNumber", entityNumber);
        control.put("dimensionNumber", dimNumber);
        control.put("dimId", dimId);
        control.put("htmlControlKey", "customhtml1");
        control.put("controlType", "basedataEdit");
        return control;
    }

    @Test
    void clickingAPickerOpensTheValuePickerOfThatDimension() {
        FormView group = groupForm(Map.of("customvector1", control("hbpm_position", tag + "POS", posDim)));

        DynamicControlHelper.doCustomVectorAction("customvector1", group, plugin);

        FormShowParameter picker = group.getShownForms().get(0);
        assertEquals("hrcs_permcommontreef7", picker.getFormId());
        assertEquals("Position", picker.getCaption());
        assertEquals("common", picker.getCustomParam("identify"));
        assertEquals(posDim, picker.getCustomParam("dimId"));
        // The check value handed to the picker is the model registered for func in setup.
        assertEquals(Long.valueOf(func), ((RoleDataPermModel) picker.getCustomParam("checkValue")).getHrBuCaFunc());
        assertSame(plugin, picker.getCloseCallBack().getPlugin());
    }

    @Test
    void aPickerWithoutEntityOrAnUnknownDimensionOpensNothing() {
        // The first control has an empty entity number; the second names dimension "x" with id
        // "12345", which is not in the assigned-dimension map.
        FormView group = groupForm(Map.of("customvector1", control("", tag + "POS", posDim),
                "customvector2", control("hbpm_position", "x", "12345")));

        DynamicControlHelper.doCustomVectorAction("customvector1", group, plugin);
        DynamicControlHelper.doCustomVectorAction("customvector2", group, plugin);

        // Exactly one message is expected, and it comes from the empty-entity click, so the
        // unknown dimension is skipped without any message.
        assertEquals(List.of("请配置控件实体。"), group.getMessages());
        assertTrue(group.getShownForms().isEmpty());
    }

    @Test
    void anOrgTeamBlockOpensTheLazyOrgTreeOfItsStructure() {
        orgs = new OrgTeamFixture(1);
        // The key joins the prefix, the function id, the letter G and the fixture's project with
        // "#", e.g. "customteamblock#<func>#G#<project>".
        String key = "customteamblock#" + func + "#G#" + orgs.project;
        FormView group = groupForm(Map.of(key, control("haos_adminorgdetail", tag + "ORG", orgDim)));
        // Set on the group form so the test can check that the value is passed on unchanged to the
        // opened tree.
        group.getFormShowParameter().setCustomParam("isRe", "true");

        DynamicControlHelper.doCustomTeamBlockAction(key, group, plugin);

        FormShowParameter picker = group.getShownForms().get(0);
        assertEquals("hrcs_permotlazytreef7", picker.getFormId());
        // The caption is the dimension name, an underscore, and the fixture's tag followed by "
        // project".
        assertEquals("Admin org_" + orgs.tag + " project", picker.getCaption());
        assertEquals("true", picker.getCustomParam("isRe"));
    }

    @Test
    void dynamicKeysGetTheirControlsAndModelProperties() {
        // Only two keys are in the control map; "labelremove1" and "sperator1" are left out on
        // purpose.
        FormView group = groupForm(Map.of("dynbasedata1", control("bos_org", "d", posDim),
                "cbxnotlimit1", Map.of("controlType", "checkBoxField", "displayvalue", "Unlimited")));

        OnGetControlArgs picker = new OnGetControlArgs("dynbasedata1");
        DynamicControlHelper.dinamicSetCtrl(group, plugin, null, picker, picker.getKey());
        OnGetControlArgs box = new OnGetControlArgs("cbxnotlimit1");
        DynamicControlHelper.dinamicSetCtrl(group, plugin, null, box, box.getKey());
        // Although it is absent from the control map, this key still gets a Label wired to the
        // plugin, while "sperator1" gets no control at all.
        OnGetControlArgs remove = new OnGetControlArgs("labelremove1");
        DynamicControlHelper.dinamicSetCtrl(group, plugin, null, remove, remove.getKey());
        OnGetControlArgs unknown = new OnGetControlArgs("sperator1");
        DynamicControlHelper.dinamicSetCtrl(group, plugin, null, unknown, unknown.getKey());

        // The multi-basedata edit uses its own key as the display property.
        assertEquals("dynbasedata1", ((MulBasedataEdit) picker.getControl()).getDisplayProp());
        assertTrue(box.getControl() instanceof FieldEdit);
        assertEquals(List.of(plugin), ((Label) remove.getControl()).getClickListeners());
        assertNull(unknown.getControl());

        // A bare type that has only its id primary key, so every other field in the result must
        // come from registerProperty.
        MainEntityType formType = new MainEntityType(tag + "grp");
        formType.setPrimaryKey(new LongProp("id"));
        MainEntityType registered = DynamicControlHelper.registerProperty(new GetEntityTypeEventArgs(formType), group);
        assertTrue(registered.getProperty("dynbasedata1") instanceof MulBasedataProp);
        assertEquals("bos_org", ((MulBasedataProp) registered.getProperty("dynbasedata1")).getBaseEntityId());
        assertTrue(((BooleanProp) registered.getProperty("cbxnotlimit1")).isDbIgnore());
        // The passed type stays without the dynamic property, so registerProperty hands back a
        // separate type instead of adding to its argument.
        assertNull(formType.getProperty("dynbasedata1"));
        assertNotNull(registered.getPrimaryKey());
        // Exactly three fields: only keys in the control map gain properties, so the label and
        // separator keys add none.
        assertEquals(Set.of("id", "dynbasedata1", "cbxnotlimit1"), Set.copyOf(registered.getAllFields().keySet()));
    }

    @Test
    void anOrgDimensionOfAFunctionPicksOrgsOfThatFunctionsView() {
        long payroll = save("hbss_hrbucafunc", "number", tag + "PAYROLL", "name", "Payroll", "isdefault", "1");
        // A dimension with data source "hrbu" tied to the payroll function saved just above.
        String funcDim = String.valueOf(save("hrcs_dimension", "number", tag + "FN", "name", new LocaleString("Pay org"),
                "datasource", "hrbu", "hrbu", payroll));
        Map<String, Object> info = new HashMap<>(Map.of("dimensionName", "Pay org", "dimId", funcDim));
        // The existing assigned info is copied, extended with the new dimension, and written back,
        // so the two dimensions from setup stay assigned.
        Map<String, Map<String, Object>> dimInfo = new HashMap<>(cache.getAssignedDimInfo());
        dimInfo.put(funcDim, info);
        cache.setAssignedDimIntoCache(dimInfo);

        FormView empty = groupForm(Map.of("customvector9", control("bos_org", tag + "FN", funcDim)));
        DynamicControlHelper.doCustomVectorAction("customvector9", empty, plugin);
        // With no org structure under the payroll view yet, the click opens nothing and shows one
        // message naming the function.
        assertEquals(List.of("请联系上级管理员分配Payroll职能类型的组织范围。"), empty.getMessages());

        long org = save("bos_org", "number", tag + "O", "name", new LocaleString("Pay office"), "enable", "1");
        // An enabled org placed under the payroll view with status "C" and parent 0.
        save("bos_org_structure", "org", org, "view", payroll, "status", "C", "longnumber", tag + "O", "parent", 0L);
        // A fresh group form, so the shown forms and messages left by the failed click do not mix
        // into this check.
        FormView group = groupForm(Map.of("customvector9", control("bos_org", tag + "FN", funcDim)));
        DynamicControlHelper.doCustomVectorAction("customvector9", group, plugin);

        FormShowParameter picker = group.getShownForms().get(0);
        // The picker gets the dimension's own function id, not the role page's func, and is marked
        // "funcDim".
        assertEquals(String.valueOf(payroll), picker.getCustomParam("currentHRbuCaFunc"));
        assertEquals("funcDim", picker.getCustomParam("identify"));
        assertEquals("Pay org", picker.getCaption());
    }
}
