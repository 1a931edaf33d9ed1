/*
 * Tests the permission-management configuration service's batch create, modify and delete calls
 * for dimensions, forbid configurations, related-permission configurations and entity controls.
 * Each test builds unsaved DynamicObjects, passes a mix of good and bad ones to one batch call,
 * and checks the OperationResult: the sorted validation messages and the saved ids in
 * getSuccessPkIds. In these tests isSuccess is true when at least one item is saved and false when
 * none is. Supporting rows such as apps, entity objects, permission items and function permissions
 * are saved first because the validations look them up.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The permission-management configuration API (dimensions and forbid configurations). */
class PermManageConfigServiceTest {

    /**
     * Uses the same key/value pairing as the other helpers but returns the object unsaved, so the
     * service under test does the saving and runs its validation first.
     */
    private static DynamicObject newObject(String entity, Object... keyValues) {
        DynamicObject object = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    /**
     * Takes only the first error info of each validate error, so an item with several errors
     * contributes just its first message; sorting makes the comparison independent of the order
     * the service reports them in.
     */
    private static List<String> messages(OperationResult result) {
        return result.getValidateResult().getValidateErrors().stream()
                .map(it -> it.getAllErrorInfo().get(0).getMessage()).sorted().collect(Collectors.toList());
    }

    @Test
    void dimensionsFailingTheirSourceRulesAreReportedAndTheOthersSaved() {
        // Four dimensions: A is a basedata dimension with a list show type, B has no name, C uses
        // the orgteam source with a list show type, and D is an enum dimension with two entry
        // rows.
        DynamicObject basedata = newObject("hrcs_dimension", "number", "managedimA", "name", "A", "datasource", "basedata",
                "showtype", "list", "entitytype", "manage_cfg_ent");
        DynamicObject noName = newObject("hrcs_dimension", "number", "managedimB", "datasource", "enum");
        DynamicObject badShow = newObject("hrcs_dimension", "number", "managedimC", "name", "C", "datasource", "orgteam",
                "showtype", "list");
        DynamicObject enumDim = newObject("hrcs_dimension", "number", "managedimD", "name", "D", "datasource", "enum",
                "showtype", "checkbox");
        DynamicObjectCollection entry = enumDim.getDynamicObjectCollection("entry");
        entry.addNew().set("displayvalue", "x");
        entry.get(0).set("value", "1");
        // The first row's seq is set to 7, yet the saved rows come back with seq 1 and 2, so the
        // service renumbers entry rows by position.
        entry.get(0).set("seq", 7);
        entry.addNew().set("displayvalue", "y");
        entry.get(1).set("value", "2");

        OperationResult result = new PermManageConfigService().batchCreateDim(
                new ArrayList<>(Arrays.asList(basedata, noName, badShow, enumDim)));

        // Two items fail and two are saved (A and D), and the batch still reports success.
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("name is null:managedimB", "showType is error:managedimC"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
        HRBaseServiceHelper dims = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject savedA = dims.queryOne("number,authtype,entitytype", new QFilter[]{new QFilter("number", "=", "managedimA")});
        // authtype was not set on input, yet it comes back as "row" for the saved basedata
        // dimension.
        assertEquals("row", savedA.getString("authtype"));
        // entitytype is a reference, so its value is read through its id.
        assertEquals("manage_cfg_ent", savedA.getString("entitytype.id"));
        DynamicObject savedD = dims.loadDynamicObject(new QFilter("number", "=", "managedimD"));
        assertEquals(Arrays.asList(1, 2), savedD.getDynamicObjectCollection("entry").stream()
                .map(it -> it.getInt("seq")).collect(Collectors.toList()));
        assertFalse(dims.isExists(new QFilter("number", "=", "managedimB")));

        // Success pks are cast to Long for batchDelDim; only A's absence is checked afterwards.
        new PermManageConfigService().batchDelDim(result.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toList()));
        assertFalse(dims.isExists(new QFilter("number", "=", "managedimA")));
    }

    @Test
    void forbidConfigsAreCheckedForShapeDuplicatesCatalogueAndRelatedPermissions() {
        // Registers the app and the two entity objects that the forbid configs refer to;
        // manage_cfg_rel then gets a related-permission config whose main item is managecfg_edit.
        new HRBaseServiceHelper("bos_devportal_bizapp").saveOne(newObject("bos_devportal_bizapp", "id", "managecfgapp", "number", "managecfgapp"));
        new HRBaseServiceHelper("bos_entityobject").saveOne(newObject("bos_entityobject", "id", "manage_cfg_fb", "number", "manage_cfg_fb"));
        new HRBaseServiceHelper("bos_entityobject").saveOne(newObject("bos_entityobject", "id", "manage_cfg_rel", "number", "manage_cfg_rel"));
        DynamicObject relation = newObject("hrcs_permrelat", "entitytype", "manage_cfg_rel", "bizapp", "managecfgapp", "mainpermitem", "managecfg_edit");
        new HRBaseServiceHelper("hrcs_permrelat").saveOne(relation);
        // Loads the app row, so the first forbid config passes a reference object instead of a
        // plain id.
        DynamicObject appRef = new HRBaseServiceHelper("bos_devportal_bizapp").queryOne("managecfgapp");

        // Expected outcome by position: 1 (type 2, app only) and 2 (type 1 on manage_cfg_fb) are
        // saved. 3 is rejected because type 3 carries a permission item. 4 repeats 2 within the
        // batch. 5 pairs an entity with an unknown item and no app. 6 hits the entity that already
        // has a related config. 7 has no forbidtype. Keys in the messages join parts with @; an
        // empty item leaves a trailing @, and a missing app shows as null.
        List<DynamicObject> input = new ArrayList<>(Arrays.asList(
                newObject("hrcs_entityforbid", "forbidtype", "2", "app", appRef),
                newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "manage_cfg_fb"),
                newObject("hrcs_entityforbid", "forbidtype", "3", "app", "managecfgapp", "entitytypeid", "manage_cfg_fb", "permitem", "p1"),
                newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "manage_cfg_fb"),
                newObject("hrcs_entityforbid", "forbidtype", "4", "entitytypeid", "manage_cfg_fb", "permitem", "managecfg_item"),
                newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "manage_cfg_rel"),
                newObject("hrcs_entityforbid", "entitytypeid", "manage_cfg_other")));

        OperationResult result = new PermManageConfigService().batchCreateForBidPerm(input);

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("already config relPerm:manage_cfg_rel", "duplicate key:manage_cfg_fb@",
                "error entity+permItem:null@manage_cfg_fb@managecfg_item", "forbidtype is null:manage_cfg_other@",
                "permItemId must be empty"), messages(result));
        HRBaseServiceHelper forbids = new HRBaseServiceHelper("hrcs_entityforbid");
        assertEquals(2, result.getSuccessPkIds().size());
        DynamicObject appForbid = forbids.queryOne("forbidtype,app,entitytypeid",
                new QFilter[]{new QFilter("app", "=", "managecfgapp"), new QFilter("forbidtype", "=", "2")});
        // The type-2 forbid is stored at app level with no entity id.
        assertNull(appForbid.get("entitytypeid"));

        OperationResult again = new PermManageConfigService().batchCreateForBidPerm(new ArrayList<>(Arrays.asList(
                newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "manage_cfg_fb"))));
        // Resubmitting the stored type-1 forbid on its own is rejected as existing, and with
        // nothing saved the result is unsuccessful.
        assertFalse(again.isSuccess());
        assertEquals(Arrays.asList("already exist:manage_cfg_fb@"), messages(again));

        // the related configuration's main item is forbidden by its id
        Object editItem = new HRBaseServiceHelper("perm_permitem").saveOne(newObject("perm_permitem", "number", "managecfg_edit"));
        // The function-permission row ties the saved item to manage_cfg_rel; the resulting message
        // joins the entity and that item's id with @.
        new HRBaseServiceHelper("perm_functionperm").saveOne(newObject("perm_functionperm", "entitytype", "manage_cfg_rel", "permitem", editItem));
        OperationResult mainItem = new PermManageConfigService().batchCreateForBidPerm(new ArrayList<>(Arrays.asList(
                newObject("hrcs_entityforbid", "forbidtype", "4", "entitytypeid", "manage_cfg_rel", "permitem", String.valueOf(editItem)))));
        assertEquals(Arrays.asList("already config relPerm:manage_cfg_rel@" + editItem), messages(mainItem));

        OperationResult noneWithId = new PermManageConfigService().batchModifyForBidPerm(new ArrayList<>(Arrays.asList(
                newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "manage_cfg_fb"))));
        // A modify call on an object without an id is reported as an empty id.
        assertEquals(Arrays.asList("empty id:1"), messages(noneWithId));
    }

    /**
     * Builds a related-permission config with entity, app and main item on the header; when
     * rowEntity is not null it also adds one entry row naming a related entity, its app and its
     * items. A null rowEntity leaves the entry empty.
     */
    private static DynamicObject relation(Object entity, Object app, String mainItem, String rowEntity, String rowApp, String rowItems) {
        DynamicObject relation = newObject("hrcs_permrelat", "entitytype", entity, "bizapp", app, "mainpermitem", mainItem);
        if (rowEntity != null) {
            addRow(relation, rowEntity, rowApp, rowItems);
        }
        return relation;
    }

    /**
     * Appends one entry row; the tests call it again to give a config several rows.
     */
    private static void addRow(DynamicObject relation, String rowEntity, String rowApp, String rowItems) {
        DynamicObject row = relation.getDynamicObjectCollection("entryentity").addNew();
        row.set("entitytypeid", rowEntity);
        row.set("app", rowApp);
        row.set("permitemid", rowItems);
    }

    @Test
    void relatedPermissionConfigsMustNameRealFunctionItemsOfTheirEntitiesAndNotRepeatStoredOnes() {
        // manage_rel_main gets function item managerel_edit and manage_rel_sub gets
        // managerel_view; the entity and item pairs the service accepts come from these
        // function-permission rows.
        HRBaseServiceHelper store = new HRBaseServiceHelper("bos_entityobject");
        new HRBaseServiceHelper("bos_devportal_bizapp").saveOne(newObject("bos_devportal_bizapp", "id", "managerelapp", "number", "managerelapp"));
        store.saveOne(newObject("bos_entityobject", "id", "manage_rel_main", "number", "manage_rel_main", "bizappid", "managerelapp"));
        store.saveOne(newObject("bos_entityobject", "id", "manage_rel_sub", "number", "manage_rel_sub", "bizappid", "managerelapp"));
        Object edit = new HRBaseServiceHelper("perm_permitem").saveOne(newObject("perm_permitem", "number", "managerel_edit"));
        Object view = new HRBaseServiceHelper("perm_permitem").saveOne(newObject("perm_permitem", "number", "managerel_view"));
        HRBaseServiceHelper funcPerms = new HRBaseServiceHelper("perm_functionperm");
        funcPerms.saveOne(newObject("perm_functionperm", "entitytype", "manage_rel_main", "permitem", edit));
        funcPerms.saveOne(newObject("perm_functionperm", "entitytype", "manage_rel_sub", "permitem", view));
        DynamicObject mainRef = store.queryOne("manage_rel_main");
        HRBaseServiceHelper functions = new HRBaseServiceHelper("hbss_hrbucafunc");
        // Function 11 is saved only when absent, so a store where another test already created it
        // does not get the id twice.
        if (!functions.isExists(11L)) {
            functions.saveOne(newObject("hbss_hrbucafunc", "id", 11L, "number", "hrorg", "name", "HR org"));
        }

        // The first config passes the entity as a loaded object, with a valid main item and row,
        // and is saved. The second names main with view, which main lacks. The third has no entry
        // rows, and the 3 in its message matches its place in the list.
        OperationResult result = new PermManageConfigService().batchCreateRelPerm(new ArrayList<>(Arrays.asList(
                relation(mainRef, "managerelapp", "managerel_edit", "manage_rel_sub", "managerelapp", "managerel_view"),
                relation("manage_rel_main", "managerelapp", "managerel_view", "manage_rel_sub", "managerelapp", "managerel_view"),
                relation("manage_rel_sub", "managerelapp", "managerel_view", null, null, null))));

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("error entity+permItem:managerelapp@manage_rel_main@managerel_view", "null entry:3"), messages(result));
        DynamicObject saved = new HRBaseServiceHelper("hrcs_permrelat").queryOne("entitytype,bizapp,mainpermitem",
                new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
        // The entity was given as a loaded object but is stored as a reference and read back by
        // its id.
        assertEquals("manage_rel_main", saved.getString("entitytype.id"));

        // Same app, entity, main item and row as the stored config, so it is rejected as existing.
        OperationResult again = new PermManageConfigService().batchCreateRelPerm(new ArrayList<>(Arrays.asList(
                relation("manage_rel_main", "managerelapp", "managerel_edit", "manage_rel_sub", "managerelapp", "managerel_view"))));
        assertFalse(again.isSuccess());
        assertEquals(Arrays.asList("already exist:managerelapp@manage_rel_main@managerel_edit"), messages(again));

        Long savedId = (Long) saved.getPkValue();
        new PermManageConfigService().batchDelRelPerm(Arrays.asList(savedId));
        assertFalse(new HRBaseServiceHelper("hrcs_permrelat").isExists(savedId));

        // a repeated configuration does not stop the checks of the kept one's later rows
        store.saveOne(newObject("bos_entityobject", "id", "manage_rel_fb", "number", "manage_rel_fb", "bizappid", "managerelapp"));
        // manage_rel_fb has the view item but also a type-1 forbid config, so a related row naming
        // it is disabled.
        funcPerms.saveOne(newObject("perm_functionperm", "entitytype", "manage_rel_fb", "permitem", view));
        new HRBaseServiceHelper("hrcs_entityforbid").saveOne(newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "manage_rel_fb"));
        DynamicObject forbiddenRow = relation("manage_rel_main", "managerelapp", "managerel_edit", "manage_rel_sub", "managerelapp", "managerel_view");
        addRow(forbiddenRow, "manage_rel_fb", "managerelapp", "managerel_view");
        // The batch holds the config with the forbidden extra row and a plain copy of the same
        // key; only the disabled-entity message comes back and nothing is saved, so the copy adds
        // no message of its own.
        OperationResult forbidden = new PermManageConfigService().batchCreateRelPerm(new ArrayList<>(Arrays.asList(forbiddenRow,
                relation("manage_rel_main", "managerelapp", "managerel_edit", "manage_rel_sub", "managerelapp", "managerel_view"))));
        assertFalse(forbidden.isSuccess());
        assertEquals(Arrays.asList("entityNum disabled"), messages(forbidden));
        // The header and first row are valid; the added row pairs the sub entity with edit, which
        // it lacks, and the error is reported under the config's header key (app@entity@main
        // item).
        DynamicObject unknownRow = relation("manage_rel_sub", "managerelapp", "managerel_view", "manage_rel_main", "managerelapp", "managerel_edit");
        addRow(unknownRow, "manage_rel_sub", "managerelapp", "managerel_edit");
        OperationResult unknown = new PermManageConfigService().batchCreateRelPerm(new ArrayList<>(Arrays.asList(unknownRow,
                relation("manage_rel_sub", "managerelapp", "managerel_view", "manage_rel_main", "managerelapp", "managerel_edit"))));
        assertFalse(unknown.isSuccess());
        assertEquals(Arrays.asList("error entity+permItem:managerelapp@manage_rel_sub@managerel_view"), messages(unknown));
    }

    /**
     * Builds an entity control for the fixed app with one entry row per triple of field key,
     * dimension and auth range; a trailing partial triple would throw on the missing elements.
     */
    private static DynamicObject control(String entity, Object... rows) {
        DynamicObject ctrl = newObject("hrcs_entityctrl", "entitytype", entity, "bizapp", "manageecapp");
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = ctrl.getDynamicObjectCollection("entryentity").addNew();
            row.set("propkey", rows[i]);
            row.set("dimension", rows[i + 1]);
            row.set("authrange", rows[i + 2]);
        }
        return ctrl;
    }

    @Test
    void entityControlsAreSavedThroughTheSaveOperationOnlyWithFieldsAndDimensionsThatFit() {
        // Registers in-memory metadata: manage_ec_dept with a text number field, and a bill type
        // with a dept basedata field pointing at it plus a remark text field. The bill type is
        // registered under two entity ids, so both share one field set.
        MainEntityType dept = new MainEntityType("manage_ec_dept");
        dept.addProperty(new TextProp("number"));
        EntityMetadataCache.register("manage_ec_dept", dept);
        MainEntityType bill = new MainEntityType("manage_ec_bill");
        bill.addProperty(new BasedataProp("dept", "manage_ec_dept"));
        bill.addProperty(new TextProp("remark"));
        EntityMetadataCache.register("manage_ec_bill", bill);
        EntityMetadataCache.register("manage_ec_bill2", bill);
        HRBaseServiceHelper objects = new HRBaseServiceHelper("bos_entityobject");
        objects.saveOne(newObject("bos_entityobject", "id", "manage_ec_bill", "number", "manage_ec_bill", "modelType", "BillFormModel"));
        objects.saveOne(newObject("bos_entityobject", "id", "manage_ec_bill2", "number", "manage_ec_bill2", "modelType", "BillFormModel"));
        HRBaseServiceHelper dims = new HRBaseServiceHelper("hrcs_dimension");
        // A basedata dimension on manage_ec_dept and an orgteam dimension; their generated ids
        // feed the controls below.
        long deptDim = (Long) dims.saveOne(newObject("hrcs_dimension", "number", "manageecdept", "name", "dept",
                "datasource", "basedata", "entitytype", "manage_ec_dept"));
        long teamDim = (Long) dims.saveOne(newObject("hrcs_dimension", "number", "manageecteam", "name", "team", "datasource", "orgteam"));
        try {
            // The first control maps dept to the dept dimension and is saved. The second maps
            // remark to the orgteam dimension and is rejected. The third repeats manage_ec_bill
            // within the batch, and its reported message is the duplicate one rather than its
            // unknown field.
            OperationResult result = new PermManageConfigService().batchCreateEntityCtrl(new ArrayList<>(Arrays.asList(
                    control("manage_ec_bill", "dept", deptDim, "1"),
                    control("manage_ec_bill2", "remark", teamDim, "1"),
                    control("manage_ec_bill", "nosuchfield", deptDim, "1"))));

            assertTrue(result.isSuccess());
            assertEquals(Arrays.asList("dim must not be orgteam:manage_ec_bill2", "entitytype is duplicate:manage_ec_bill"), messages(result));
            DynamicObject saved = new HRBaseServiceHelper("hrcs_entityctrl").loadDynamicObject(new QFilter("entitytype", "=", "manage_ec_bill"));
            DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
            // The dimension is stored as a reference read by id, and the single row gets seq 1.
            assertEquals(deptDim, row.getLong("dimension.id"));
            assertEquals(1, row.getInt("seq"));

            OperationResult again = new PermManageConfigService().batchCreateEntityCtrl(new ArrayList<>(Arrays.asList(
                    control("manage_ec_bill", "remark", deptDim, ""))));
            assertFalse(again.isSuccess());
            // The reported message is the empty auth range, not the control already stored for
            // manage_ec_bill.
            assertEquals(Arrays.asList("authRange is empty:manage_ec_bill"), messages(again));

            OperationResult unknownDim = new PermManageConfigService().batchCreateEntityCtrl(new ArrayList<>(Arrays.asList(
                    control("manage_ec_bill2", "dept", deptDim + teamDim, "1"))));
            assertEquals(Arrays.asList("dimension is error:manage_ec_bill2"), messages(unknownDim));
        } finally {
            // Re-registering each id with null in finally runs even when an assertion fails,
            // replacing the test metadata before later tests.
            EntityMetadataCache.register("manage_ec_dept", null);
            EntityMetadataCache.register("manage_ec_bill", null);
            EntityMetadataCache.register("manage_ec_bill2", null);
        }
    }
}
