/*
 * Tests EntityCtrlServiceHelper's metadata lookups, role joins, forbidden-app filtering and delete
 * checks over a small in-memory configuration. feedTheHost builds a main app and an extension app,
 * an entity with one form field "dept", and a tree dimension bound to function 77. It also saves
 * an entity-control record that maps dept to that dimension, plus a role stored both as an HR role
 * and a platform role. That role's dimension record enables both "dept" and "post" of the entity.
 * On the delete path, beforeDelOp writes affected ranges and log data as JSON into an
 * OperateOption, and deleteRoleRange then strips matching entries from the role dimensions. undo
 * clears the custom permission app ids that one test sets.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.DimRoleInfoModel;

class EntityCtrlServiceHelperTest {

    /**
     * Shared static helper for the role-dimension entity, used both to save the fixture and to
     * read it back after a range is deleted.
     */
    private static final HRBaseServiceHelper ROLE_DIM = new HRBaseServiceHelper("hrcs_roledimension");

    /**
     * Unique per test instance, so entity, app and role numbers from different tests never meet in
     * the shared store.
     */
    private final String tag = "entityctrl" + MemoryStore.nextId();
    private final String entity = tag + "emp";
    private String app;
    private String extApp;
    private long dim;
    private long ctrl;
    private String roleId;
    private long roleDim;

    @BeforeEach
    void feedTheHost() {
        app = tag + "app";
        extApp = tag + "ext";
        save("bos_devportal_bizapp", "id", app, "number", app, "name", new LocaleString("Core HR"));
        // The masterid links the extension app to the main app, which is why
        // getOriginAppId(extApp) returns app.
        save("bos_devportal_bizapp", "id", extApp, "number", extApp, "name", new LocaleString("Core HR ext"), "masterid", app);
        // The DynamicFormModel model type is what makes checkModelType answer true for this
        // entity.
        save("bos_entityobject", "id", entity, "number", entity, "modelType", "DynamicFormModel", "bizappid", app);
        DynamicObject form = MemoryStore.newObject("hrcs_dynaformctrl");
        form.set("entitytype", entity);
        DynamicObject field = form.getDynamicObjectCollection("entryentity").addNew();
        field.set("propkey", "dept");
        // This display name is what later appears as the "fieldName" in the delete log for dept.
        field.set("propname", "Department");
        new HRBaseServiceHelper("hrcs_dynaformctrl").saveOne(form);
        save("hrcs_entityspecfunc", "entity", entity, "bucafunc", 77L);
        // Bound to function 77, which getCtrlDimensionByEntity reports back as "bucafuncid".
        dim = save("hrcs_dimension", "number", tag + "D", "name", new LocaleString("Dept dim"), "showtype", "tree", "hrbu", 77L);
        DynamicObject entityCtrl = MemoryStore.newObject("hrcs_entityctrl");
        entityCtrl.set("entitytype", entity);
        entityCtrl.set("bizapp", app);
        DynamicObject row = entityCtrl.getDynamicObjectCollection("entryentity").addNew();
        row.set("dimension", dim);
        row.set("propkey", "dept");
        row.set("authrange", "1");
        // ismust true and issyspreset false: the first comes back through the prop-dimension
        // mapping, and the second lets the row be deleted unless a test flips it.
        row.set("ismust", true);
        row.set("issyspreset", false);
        row.set("seq", 1);
        ctrl = (Long) new HRBaseServiceHelper("hrcs_entityctrl").saveOne(entityCtrl);
        roleId = tag + "ROLE";
        // The role group 5 comes back as the third part of each joined row, e.g.
        // "<roleId>/<tag>R/5".
        save("hrcs_role", "id", roleId, "rolegrp", 5L, "property", "1", "isintersection", "0");
        save("perm_role", "id", roleId, "number", tag + "R", "name", "Payroll", "enable", "1");
        DynamicObject roleDimension = MemoryStore.newObject("hrcs_roledimension");
        roleDimension.set("role", roleId);
        roleDimension.set("dimension", dim);
        roleDimension.set("bucafunc", 77L);
        // Two enabled entries, so deleting the dept range can be checked by seeing only "post"
        // remain.
        for (String propKey : List.of("dept", "post")) {
            DynamicObject use = roleDimension.getDynamicObjectCollection("entry").addNew();
            use.set("entitytype", entity);
            use.set("propkey", propKey);
            use.set("enable", true);
        }
        roleDim = (Long) ROLE_DIM.saveOne(roleDimension);
    }

    @AfterEach
    void undo() {
        HRAppServiceHelper.setCustPermServAppIds(Set.of());
    }

    /**
     * Returns 0 when saveOne gives a non-Long id, as with the app and entity rows, whose ids are
     * strings set by the caller.
     */
    private static long save(String entityNumber, Object... pairs) {
        DynamicObject object = MemoryStore.newObject(entityNumber);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = new HRBaseServiceHelper(entityNumber).saveOne(object);
        return id instanceof Long ? (Long) id : 0L;
    }

    @Test
    void entityMetadataLookupsAnswerFromTheControlConfiguration() {
        long item = save("perm_permitem", "number", tag + "view", "name", "View");
        save("perm_functionperm", "entitytype", entity, "permitem", item);
        // The tree sequence is stored under the main app only; the extension app gets null rather
        // than an empty map.
        save("hrcs_entitytreecfg", "appid", app, "number", entity, "index", 3);

        assertEquals(Map.of(tag + "view", "View"), EntityCtrlServiceHelper.queryEntityPermItems(entity));
        assertTrue(EntityCtrlServiceHelper.checkModelType(entity));
        assertEquals(Map.of(entity, 3), EntityCtrlServiceHelper.getPermTreeSeq(app));
        assertNull(EntityCtrlServiceHelper.getPermTreeSeq(extApp));
        List<Map<String, Object>> dims = EntityCtrlServiceHelper.getCtrlDimensionByEntity(entity, "dept");
        assertEquals(1, dims.size());
        assertEquals(77L, dims.get(0).get("bucafuncid"));
        // No control row maps "post", so the lookup is empty rather than null.
        assertTrue(EntityCtrlServiceHelper.getCtrlDimensionByEntity(entity, "post").isEmpty());
        Map<String, Object> mapping = EntityCtrlServiceHelper.getPropDimensionMappingByEntity(entity).get("dept");
        assertEquals(dim, mapping.get("dimensionid"));
        assertEquals(true, mapping.get("ismust"));
        assertEquals(app, EntityCtrlServiceHelper.getOriginAppId(extApp));
    }

    @Test
    void rolesOfADimensionJoinTheHrRoleAndThePlatformRole() {
        // This role-dimension row names a role with no HR-role or platform-role record, so the
        // join must drop it and keep only the fixture role.
        save("hrcs_roledimension", "role", tag + "ORPHAN", "dimension", dim);

        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet roles = EntityCtrlServiceHelper.getRoles(dim)) {
            for (Row row : roles) {
                rows.add(row.getString("id") + "/" + row.getString("number") + "/" + row.getString("rolegrp"));
            }
        }

        assertEquals(List.of(roleId + "/" + tag + "R/5"), rows);
    }

    @Test
    void forbiddenAppsAndEntitiesAreLeftOutOfThePermissionConfiguration() {
        String otherApp = tag + "other";
        save("bos_devportal_bizapp", "id", otherApp, "number", otherApp, "name", new LocaleString("Other"));
        // Both apps count as custom permission apps, so any difference between the two getHRApps
        // calls comes from the forbid rows alone.
        HRAppServiceHelper.setCustPermServAppIds(Set.of(app, otherApp));
        // Forbid type "2" names a whole app, type "1" an entity id alone, and type "3" an entity
        // within a given app; the assertions below show each one's effect.
        save("hrcs_entityforbid", "forbidtype", "2", "app", otherApp);
        save("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", tag + "hidden");
        save("hrcs_entityforbid", "forbidtype", "3", "app", extApp, "entitytypeid", entity);
        // The entity is also registered in the forbidden app and in the extension app, yet the
        // combo should still offer only the main app.
        save("perm_bizobjapp", "bizobj", entity, "bizapp", otherApp);
        save("perm_bizobjapp", "bizobj", entity, "bizapp", extApp);

        assertEquals(Set.of(app), EntityCtrlServiceHelper.getHRApps(true));
        assertEquals(Set.of(app, otherApp), EntityCtrlServiceHelper.getHRApps(false));
        QFilter f7 = EntityCtrlServiceHelper.buildFilterForF7(true);
        assertTrue(f7.toString().contains(tag + "hidden"));

        Map<String, List<String>> appEntity = new HashMap<>();
        Set<String> forbidApps = new java.util.HashSet<>();
        // With null as first argument, this fills forbidApps and appEntity in place; both are then
        // passed to getAppComboForPerm.
        EntityCtrlServiceHelper.queryEntityForBidInfo(null, forbidApps, appEntity);
        DynamicObject entityType = new HRBaseServiceHelper("bos_entityobject").queryOne(entity);
        List<ComboItem> combo = EntityCtrlServiceHelper.getAppComboForPerm(entityType, appEntity, forbidApps);
        // otherApp is forbidden as a whole and extApp forbids this entity, so only app remains.
        assertEquals(List.of(app), combo.stream().map(ComboItem::getValue).collect(Collectors.toList()));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_entityctrl");
        FormView view = new FormView(parameter);
        // Writes JSON into the page cache: an array under "apps" and an app-to-entities object
        // under "appEntity".
        EntityCtrlServiceHelper.queryExistedForBidInfo(view);
        assertTrue(JSON.parseArray(view.getPageCache().get("apps"), String.class).contains(otherApp));
        assertTrue(JSON.parseObject(view.getPageCache().get("appEntity")).getJSONArray(extApp).contains(entity));
    }

    @Test
    void deletingAControlRowNamesTheRangesAndRolesItTouchesAndRemovesTheRange() {
        OperateOption option = OperateOption.create();

        // Returns true because the only row is not system preset; the second argument may be null
        // here.
        assertTrue(EntityCtrlServiceHelper.beforeDelOp(Set.of(ctrl), null, option));

        JSONObject ranges = JSON.parseObject(option.getVariableValue("toDelDimRoleRanges"));
        // Each range string joins dimension, entity, field and function with "|", e.g.
        // "<dim>|<tag>emp|dept|77", grouped by control id.
        assertEquals(List.of(dim + "|" + entity + "|dept|77"), ranges.getJSONArray(String.valueOf(ctrl)).toJavaList(String.class));
        JSONObject logInfo = JSON.parseObject(option.getVariableValue("logInfos")).getJSONArray(String.valueOf(ctrl)).getJSONObject(0);
        // The log entry carries type 4020, the dept row as it was before deletion, and the roles
        // whose dimension is affected.
        assertEquals(4020L, logInfo.getLongValue("logType"));
        assertEquals("Department", logInfo.getJSONArray("beforeEntryRows").getJSONObject(0).getString("fieldName"));
        JSONArray roles = logInfo.getJSONArray("effectDimRoleList");
        assertEquals(roleId, roles.getJSONObject(0).getString("roleId"));

        List<DimRoleInfoModel> touched = new ArrayList<>();
        FormView view = new FormView(new FormShowParameter());
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        // The arguments name the same range as in the string above; affected role models are
        // collected into touched, and the operation is not cancelled.
        assertTrue(EntityCtrlServiceHelper.deleteRoleRange(ROLE_DIM, dim, entity, "dept", 77L, view, args, touched));

        // Only the dept entry is removed from the role dimension, so post survives.
        assertEquals(List.of("post"), ROLE_DIM.queryOne(roleDim).getDynamicObjectCollection("entry").stream()
                .map(r -> r.getString("propkey")).collect(Collectors.toList()));
        assertEquals(roleId, touched.get(0).getRoleId());
        assertFalse(args.isCancel());
    }

    @Test
    void rolesOfOneDeletedControlRecordAreNotLoggedForTheNextOne() {
        // A second control record on another entity with the same dimension and field, but the
        // role dimension enables no field of that entity.
        String otherEntity = tag + "pos";
        save("bos_entityobject", "id", otherEntity, "number", otherEntity, "modelType", "DynamicFormModel", "bizappid", app);
        DynamicObject otherCtrl = MemoryStore.newObject("hrcs_entityctrl");
        otherCtrl.set("entitytype", otherEntity);
        otherCtrl.set("bizapp", app);
        DynamicObject row = otherCtrl.getDynamicObjectCollection("entryentity").addNew();
        row.set("dimension", dim);
        row.set("propkey", "dept");
        row.set("authrange", "1");
        row.set("issyspreset", false);
        row.set("seq", 1);
        long other = (Long) new HRBaseServiceHelper("hrcs_entityctrl").saveOne(otherCtrl);
        OperateOption option = OperateOption.create();

        assertTrue(EntityCtrlServiceHelper.beforeDelOp(Set.of(ctrl, other), null, option));

        JSONObject logInfos = JSON.parseObject(option.getVariableValue("logInfos"));
        assertEquals(roleId, logInfos.getJSONArray(String.valueOf(ctrl)).getJSONObject(0)
                .getJSONArray("effectDimRoleList").getJSONObject(0).getString("roleId"));
        // Its affected-role list must be empty; a list carried over from the first record would
        // show the fixture role here.
        assertTrue(logInfos.getJSONArray(String.valueOf(other)).getJSONObject(0)
                .getJSONArray("effectDimRoleList").isEmpty());
    }

    @Test
    void aSystemPresetRowCannotBeDeleted() {
        DynamicObject entityCtrl = new HRBaseServiceHelper("hrcs_entityctrl").queryOne(ctrl);
        // Marks the only row as system preset and saves it, which must block deletion.
        entityCtrl.getDynamicObjectCollection("entryentity").get(0).set("issyspreset", true);
        new HRBaseServiceHelper("hrcs_entityctrl").saveOne(entityCtrl);
        OperateOption option = OperateOption.create();

        assertFalse(EntityCtrlServiceHelper.beforeDelOp(Set.of(ctrl), null, option));
        // Once blocked, no ranges are written to the option at all.
        assertNull(option.getVariableValue("toDelDimRoleRanges"));
    }
}
