/*
 * Drives the role-init import chain. PermRoleDataPckService.getExcelRowData turns sheet rows into
 * a PermRoleInitRecord and fills error maps that the caller owns.
 * PermRoleInitValidateService.validate checks the record and takes out the rows it rejects, and
 * PermRoleInitRecordSaveService.saveImportData writes what remains into the hrcs_perminitrecord
 * row that feed() stores. PermRoleInitService.initRole then creates roles from that saved record.
 * feed() also registers combo metadata for hrcs_role and adds the new app to the custom-permission
 * app ids; restore() undoes both, because they are shared beyond the test. Rows are built with
 * row, roleRow and workbook, keyed by sheetKey and rowNum.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitRecordSaveService;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitService;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;

/** The role-init workbook import: parse, validate and save, as the import plugin calls them, then role creation. */
class PermRoleInitImportTest {

    /**
     * hrApps is the app-id set as it was before feed, put back by restore; recordId is the record
     * that parse reads into and saveImportData writes; appId and funcId are reused by the
     * dimension test.
     */
    private Set<String> hrApps;
    private long recordId;
    private String appId;
    private long funcId;

    /**
     * Same pair-reading helper as in the user import test: even indexes are property names, odd
     * ones their values, and id is set only when not null.
     */
    private static DynamicObject save(String entity, Object id, Object... fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        if (id != null) {
            object.set("id", id);
        }
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    /**
     * valueNames alternate value and display name, so combo("usescope", "0", "私有", "1", "分配", "2",
     * "公开") gives 0→私有, 1→分配, 2→公开. The import maps sheet words back to these values; the first
     * test expects 分配 saved as "1" and 公开 as "2".
     */
    private static ComboProp combo(String name, String... valueNames) {
        List<ValueMapItem> items = new ArrayList<>();
        for (int i = 0; i < valueNames.length; i += 2) {
            items.add(new ValueMapItem(valueNames[i], new LocaleString(valueNames[i + 1])));
        }
        return new ComboProp(name, items);
    }

    @BeforeEach
    void feed() {
        // the metadata of the app's role entity: its combo items
        MainEntityType roleType = new MainEntityType("hrcs_role");
        roleType.addProperty(combo("property", "0", "不允许自定义", "1", "允许自定义"));
        roleType.addProperty(combo("isintersection", "0", "自定义范围不受角色限制", "1", "自定义范围受角色限制"));
        roleType.addProperty(combo("usescope", "0", "私有", "1", "分配", "2", "公开"));
        // The role sheet's property, intersection and use-scope words are resolved through this
        // registered metadata.
        EntityMetadataCache.register("hrcs_role", roleType);

        DynamicObject app = save("bos_devportal_bizapp", null, "number", "roleimp_app");
        appId = app.getString("id");
        // The current set is kept for restore; Sets.newHashSet copies it, so adding the new app id
        // leaves the kept set unchanged.
        hrApps = HRAppServiceHelper.getCustPermServAppIds();
        Set<String> apps = Sets.newHashSet(hrApps);
        apps.add(app.getString("id"));
        HRAppServiceHelper.setCustPermServAppIds(apps);
        // bizappid ties the entity to the app, matching the appNum/entityNum pair that the
        // function and field rows give.
        save("bos_entityobject", "roleimp_entity", "number", "roleimp_entity", "bizappid", app.getString("id"));
        save("roleimp_entity", null, "roleimp_field", "a value");
        save("perm_permitem", "roleimppi0view", "number", "roleimp_view", "name", "查看import");
        // Links the entity to the view item, which the function sheet names by its display name
        // "查看import".
        save("perm_functionperm", null, "entitytype", "roleimp_entity", "permitem", "roleimppi0view");
        DynamicObject func = save("hbss_hrbucafunc", null, "number", "roleimp_func", "name", "import职能");
        funcId = func.getLong("id");
        // Binds the entity to the function that the data-range and dimension rows name as
        // "import职能".
        save("hrcs_entityspecfunc", null, "entity", "roleimp_entity", "bucafunc", func.getLong("id"));
        save("bos_org", null, "number", "roleimp_org", "name", "import组织");
        save("perm_rolegroup", null, "number", "roleimp_grp");
        save("perm_admingroup", null, "number", "roleimp_adm");
        // The record saveImportData fills; the tests reload it by this id.
        recordId = save("hrcs_perminitrecord", null, "number", "roleimp_rec").getLong("id");
    }

    @AfterEach
    void restore() {
        // Undoes feed's changes to shared state: the app-id set captured before the test, and the
        // hrcs_role metadata registration.
        HRAppServiceHelper.setCustPermServAppIds(hrApps);
        EntityMetadataCache.register("hrcs_role", null);
    }

    /**
     * Row builder without the user and org fields; extra fields are name/value pairs.
     */
    private static ImportBillData row(String sheetKey, int rowNum, Object... fields) {
        JSONObject data = new JSONObject();
        data.put("sheetKey", sheetKey);
        data.put("rowNum", rowNum);
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        return new ImportBillData(data);
    }

    /**
     * A role-list row with every column the sheet requires: the name is the number plus "名称", and
     * property and intersection use combo display names. useScope is passed in so a test can give
     * an unknown word.
     */
    private static ImportBillData roleRow(int rowNum, String number, String useScope) {
        return row("importRoleList", rowNum, "roleNumber", number, "roleName_zh_CN", number + "名称",
                "roleGroupNumber", "roleimp_grp", "roleProperty", "允许自定义", "roleCBisIntersection", "自定义范围受角色限制",
                "useScope", useScope, "createAdminGrpNumber", "roleimp_adm", "openRangeWithEdit", "roleimp_adm");
    }

    /**
     * Copies the role-to-column map into the JSON that function rows carry under "column".
     */
    private static JSONObject columns(Map<String, Integer> funcRoleMap) {
        return new JSONObject(new HashMap<>(funcRoleMap));
    }

    /** The five sheets: two roles, one permission item both mark, a data range and a field permission each. */
    private static List<ImportBillData> workbook(String r1, String r2, String useScope2, Map<String, Integer> funcRoleMap) {
        // The function row is row 4 and ticks both roles with "√", so function errors are keyed by
        // 4 and then by role column.
        return Arrays.asList(
                roleRow(3, r1, "分配"),
                roleRow(4, r2, useScope2),
                row("importRoleFunc", 4, "appNum", "roleimp_app", "entityNum", "roleimp_entity", "name", "查看import",
                        "column", columns(funcRoleMap), r1, "√", r2, "√"),
                row("importRoleDataRange", 3, "roleNumber", r1, "buCaFuncName", "import职能", "orgRange", "roleimp_org"),
                row("importRoleDataRange", 4, "roleNumber", r2, "buCaFuncName", "import职能", "orgRange", "roleimp_org"),
                row("importRoleFp", 3, "roleNumber", r1, "appNum", "roleimp_app", "entityNum", "roleimp_entity",
                        "fieldNumber", "roleimp_field", "view", "允许", "edit", "不允许"),
                row("importRoleFp", 4, "roleNumber", r2, "appNum", "roleimp_app", "entityNum", "roleimp_entity",
                        "fieldNumber", "roleimp_field", "view", "允许", "edit", "允许"));
    }

    /**
     * Only logMap and roleCountMap belong to the caller; the column-error map, header table,
     * dimension-error map, role-function list and must-dimension map are passed in empty and then
     * dropped.
     */
    private PermRoleInitRecord parse(List<ImportBillData> rows, Map<String, Integer> funcRoleMap,
            Map<String, Map<Integer, String>> logMap, Map<String, Set<String>> roleCountMap) {
        return new PermRoleDataPckService(funcRoleMap.keySet()).getExcelRowData(rows, recordId, logMap, funcRoleMap,
                new HashMap<Integer, List<Pair<Integer, String>>>(), HashBasedTable.<String, Integer, List<ExcelCellInfo>>create(),
                roleCountMap, new HashMap<>(), new ArrayList<>(), new HashMap<>());
    }

    /**
     * Maps a role number to its column on the function sheet: r1 is column 7 and r2 column 8, so a
     * failing second role shows up under key 8.
     */
    private static Map<String, Integer> funcRoleMap(String r1, String r2) {
        Map<String, Integer> funcRoleMap = new HashMap<>();
        funcRoleMap.put(r1, 7);
        funcRoleMap.put(r2, 8);
        return funcRoleMap;
    }

    @Test
    void goodWorkbookIsSavedAndItsRolesCreated() {
        Map<String, Integer> funcRoleMap = funcRoleMap("roleimp_r1", "roleimp_r2");
        Map<String, Map<Integer, String>> logMap = new HashMap<>();
        Map<String, Set<String>> roleCountMap = new HashMap<>();
        PermRoleInitRecord record = parse(workbook("roleimp_r1", "roleimp_r2", "公开", funcRoleMap), funcRoleMap, logMap,
                roleCountMap);
        // roleCountMap collects the role numbers seen per sheet; both roles are counted under
        // importRoleList.
        assertEquals(Sets.newHashSet("roleimp_r1", "roleimp_r2"), roleCountMap.get("importRoleList"));

        // Empty error maps mean every row passed; each map's contents are printed if the assertion
        // fails.
        PermRoleInitValidateBO result = new PermRoleInitValidateService().validate(record);
        assertTrue(result.getRoleErrMsgMap().isEmpty(), result.getRoleErrMsgMap().toString());
        assertTrue(result.getFuncErrMsgMap().isEmpty(), result.getFuncErrMsgMap().toString());
        assertEquals(2, record.getRoleInitModelList().size());

        // initnumber 2 counts the two roles. Entries follow row order: r1 "分配" is saved as "1" and
        // r2 "公开" as "2"; r1 edit 不允许 becomes rfield_canwrite "0" and r2 允许 becomes "1".
        assertTrue(PermRoleInitRecordSaveService.saveImportData(record));
        DynamicObject saved = new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(recordId);
        assertEquals(2, saved.getInt("initnumber"));
        DynamicObjectCollection base = saved.getDynamicObjectCollection("rolebaseentry");
        assertEquals("1", base.get(0).getString("rbase_usescope"));
        assertEquals("2", base.get(1).getString("rbase_usescope"));
        assertEquals(2, saved.getDynamicObjectCollection("rolefuncentry").size());
        assertEquals(2, saved.getDynamicObjectCollection("roledataentry").size());
        DynamicObjectCollection fields = saved.getDynamicObjectCollection("rolefieldentry");
        assertEquals("0", fields.get(0).getString("rfield_canwrite"));
        assertEquals("1", fields.get(1).getString("rfield_canwrite"));

        // the saved record then initialises the roles
        assertTrue(PermRoleInitService.getInstance().initRole(recordId));
        // hrcs_role shares the perm_role id, so the role is found by number in perm_role first.
        // usescope 1 comes from 分配 and property "1" from 允许自定义.
        DynamicObject role1 = new HRBaseServiceHelper("hrcs_role").loadDynamicObject(new QFilter("id", "=",
                new HRBaseServiceHelper("perm_role").loadDynamicObject(new QFilter("number", "=", "roleimp_r1")).getLong("id")));
        assertEquals(1, role1.getInt("usescope"));
        assertEquals("1", role1.getString("property"));
    }

    @Test
    void roleWithUnknownUseScopeIsReportedAndLeftOut() {
        Map<String, Integer> funcRoleMap = funcRoleMap("roleimp_r3", "roleimp_r4");
        // "公开的" matches none of the usescope display names, so role r4 on list row 4 must fail.
        PermRoleInitRecord record = parse(workbook("roleimp_r3", "roleimp_r4", "公开的", funcRoleMap), funcRoleMap,
                new HashMap<>(), new HashMap<>());

        PermRoleInitValidateBO result = new PermRoleInitValidateService().validate(record);

        // The role error sits under list row 4; the function error sits under function row 4 at
        // column 8, r4's column. Only r1's role model and data range remain, and no field
        // permission for r4 is kept.
        assertTrue(result.getRoleErrMsgMap().get(4).contains("公开状态"), result.getRoleErrMsgMap().toString());
        assertEquals(1, record.getRoleInitModelList().size());
        assertTrue(result.getFuncErrMsgMap().get(4).containsKey(8));
        assertEquals(1, record.getDataRangeInitModelList().size());
        assertFalse(record.getFieldPermInitModelList().stream().anyMatch(it -> "roleimp_r4".equals(it.getRoleNumber())));
    }

    @Test
    void marksOtherThanTickAndEmptyRequiredCellsAreReportedWhereTheyStand() {
        Map<String, Integer> funcRoleMap = new HashMap<>();
        funcRoleMap.put("mark_r1", 7);
        JSONObject dimNames = new JSONObject();
        dimNames.put("mark_dim", "import维度");
        JSONObject dimColumns = new JSONObject();
        dimColumns.put("mark_dim", 5);
        // The role row lacks a name and use scope, the function cell is marked "x" and the
        // dimension cell "y": neither is the "√" the sheets accept.
        List<ImportBillData> rows = Arrays.asList(
                row("importRoleList", 3, "roleNumber", "mark_r1", "roleProperty", "允许自定义"),
                row("importRoleFunc", 4, "appNum", "roleimp_app", "entityNum", "roleimp_entity", "name", "查看import",
                        "column", columns(funcRoleMap), "mark_r1", "x"),
                row("importRoleDim", 3, "roleNumber", "mark_r1", "buCaFuncName", "import职能", "dimExcelName", dimNames,
                        "column", dimColumns, "mark_dim", "y"));
        Map<String, Map<Integer, String>> logMap = new HashMap<>();
        Map<Integer, List<Pair<Integer, String>>> colErrorMap = new HashMap<>();
        Map<Integer, String> dimErrorMap = new HashMap<>();

        PermRoleInitRecord record = new PermRoleDataPckService(funcRoleMap.keySet()).getExcelRowData(rows, recordId,
                logMap, funcRoleMap, colErrorMap, HashBasedTable.<String, Integer, List<ExcelCellInfo>>create(),
                new HashMap<>(), dimErrorMap, new ArrayList<>(), new HashMap<>());

        // One message lists both empty required columns, under role-list row 3.
        assertEquals("角色名称、公开状态必填项不可为空。", logMap.get("importRoleList").get(3));
        // A role row with empty required cells yields no role model.
        assertTrue(record.getRoleInitModelList().isEmpty());
        // Column errors are keyed by the function row (4) and hold (column, message) pairs; column
        // 7 is mark_r1's.
        assertEquals(Arrays.asList(Pair.of(7, "存在错误数据，请按要求打√选择权限项。")), colErrorMap.get(4));
        // Dimension-sheet errors are keyed by row only, here row 3.
        assertEquals("存在错误数据，请按要求打√选择维度列。", dimErrorMap.get(3));
        // The dimension row still becomes a model, with the wrongly marked dimension left
        // unchecked.
        assertFalse(record.getDimInitModelList().get(0).getDimCheckedMap().get("mark_dim").getCheck());
    }

    @Test
    void withTheErrorLineRolesAreFoundByTheirHeaderCells() {
        Map<String, Integer> funcRoleMap = new HashMap<>();
        funcRoleMap.put("header_r1", 8);
        // Neither function row carries a "column" map; row 5 puts its tick under the column index
        // "8", and roleFunList says that column heads role header_r1.
        HashBasedTable<String, Integer, List<ExcelCellInfo>> headerTb = HashBasedTable.create();
        headerTb.put("importRoleList", 2, Arrays.asList(new ExcelCellInfo("a", 0, false), new ExcelCellInfo("b", 1, false),
                new ExcelCellInfo("c", 2, true)));
        List<ExcelCellInfo> roleFunList = Arrays.asList(new ExcelCellInfo("header_r1", 8, true));
        List<ImportBillData> rows = Arrays.asList(
                row("importRoleFunc", 4, "appNum", "roleimp_app", "entityNum", "roleimp_entity", "name", "errors"),
                row("importRoleFunc", 5, "appNum", "roleimp_app", "entityNum", "roleimp_entity", "name", "查看import", "8", "√"));

        PermRoleInitRecord record = new PermRoleDataPckService(funcRoleMap.keySet()).getExcelRowData(rows, recordId,
                new HashMap<>(), funcRoleMap, new HashMap<>(), headerTb, new HashMap<>(), new HashMap<>(), roleFunList,
                new HashMap<>());

        // Only row 5 becomes a function model, with its tick resolved to header_r1 at column 8;
        // the row whose name is "errors" yields none.
        assertEquals(1, record.getFunctionItemInitModelList().size());
        assertEquals(5, record.getFunctionItemInitModelList().get(0).getRowNum());
        assertEquals(Pair.of(8, true), record.getFunctionItemInitModelList().get(0).getRoleCheckedMap().get("header_r1"));
    }

    @Test
    void dimensionsMarkedForARoleAreResolvedInItsDataRange() {
        // A basedata dimension over entity roleimp_bd; the value row's id is what the saved data
        // entry must hold, as a string.
        long dimId = save("hrcs_dimension", null, "number", "roleimp_dim", "name", "roleimp维度", "enable", "1",
                "datasource", "basedata", "showtype", "list", "entitytype", "roleimp_bd").getLong("id");
        long valueId = save("roleimp_bd", null, "number", "roleimp_v1", "name", "值一").getLong("id");
        // an entity of its own, so its must dimension binds no other test's roles
        save("bos_entityobject", "roleimp_dentity", "number", "roleimp_dentity", "bizappid", appId);
        save("perm_functionperm", null, "entitytype", "roleimp_dentity", "permitem", "roleimppi0view");
        save("hrcs_entityspecfunc", null, "entity", "roleimp_dentity", "bucafunc", funcId);
        // The entity control makes the dimension a must on roleimp_dentity, which parse reports in
        // dimMustMap under the entity, by dimension name.
        HRBaseServiceHelper ctrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject ctrl = ctrlHelper.generateEmptyDynamicObject();
        ctrl.set("entitytype", "roleimp_dentity");
        DynamicObject bound = ctrl.getDynamicObjectCollection("entryentity").addNew();
        bound.set("dimension", dimId);
        bound.set("propkey", "roleimp_field");
        bound.set("ismust", true);
        ctrlHelper.saveOne(ctrl);
        Map<String, Integer> funcRoleMap = new HashMap<>();
        funcRoleMap.put("roleimp_r5", 7);
        JSONObject dimNames = new JSONObject();
        dimNames.put("roleimp_dim", "roleimp维度");
        JSONObject dimColumns = new JSONObject();
        dimColumns.put("roleimp_dim", 5);
        // Describes the dimension column on the data-range sheet: the dimension id and code, plus
        // the "ot" entry as the sheet gives it.
        HashMap<String, Object> dimColumn = new HashMap<>();
        dimColumn.put("id", dimId);
        dimColumn.put("code", "roleimp_dim");
        dimColumn.put("ot", "N");
        // The role is ticked for the view item on roleimp_dentity and for the dimension, and its
        // data range gives the dimension value by number (roleimp_v1).
        List<ImportBillData> rows = Arrays.asList(
                roleRow(3, "roleimp_r5", "分配"),
                row("importRoleFunc", 4, "appNum", "roleimp_app", "entityNum", "roleimp_dentity", "name", "查看import",
                        "column", columns(funcRoleMap), "roleimp_r5", "√"),
                row("importRoleDim", 3, "roleNumber", "roleimp_r5", "buCaFuncName", "import职能", "dimExcelName", dimNames,
                        "column", dimColumns, "roleimp_dim", "√"),
                row("importRoleDataRange", 3, "roleNumber", "roleimp_r5", "buCaFuncName", "import职能", "orgRange", "roleimp_org",
                        "dim", new com.alibaba.fastjson.JSONArray(Arrays.asList(dimColumn)), "roleimp_dim", "roleimp_v1"));
        Map<String, List<String>> dimMustMap = new HashMap<>();
        PermRoleInitRecord record = new PermRoleDataPckService(funcRoleMap.keySet()).getExcelRowData(rows, recordId,
                new HashMap<>(), funcRoleMap, new HashMap<>(), HashBasedTable.<String, Integer, List<ExcelCellInfo>>create(),
                new HashMap<>(), new HashMap<>(), new ArrayList<>(), dimMustMap);
        assertEquals(Arrays.asList("roleimp维度"), dimMustMap.get("roleimp_dentity"));

        PermRoleInitValidateBO result = new PermRoleInitValidateService().validate(record);
        // No lack messages, since the must dimension is both ticked and given a value, so the one
        // data range survives validation.
        assertTrue(result.getDimResult().getLackMsgMap().isEmpty(), result.getDimResult().getLackMsgMap().toString());
        assertEquals(1, record.getDataRangeInitModelList().size(), JSONObject.toJSONString(result));

        assertTrue(PermRoleInitRecordSaveService.saveImportData(record));
        DynamicObject saved = new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(recordId);
        // The saved dimension entry points at dimId; the data entry's value sub-entry holds the
        // same dimension and the value row's id as a string.
        assertEquals(dimId, saved.getDynamicObjectCollection("roledimentry").get(0).getLong("rdim_dimension"));
        DynamicObject value = saved.getDynamicObjectCollection("roledataentry").get(0)
                .getDynamicObjectCollection("roledatavalentry").get(0);
        assertEquals(dimId, value.getLong("rdata_dimension"));
        assertEquals(String.valueOf(valueId), value.getString("rdata_dimval"));
    }
}
