/*
 * Runs PermInitImportValidateService the way an import plugin would, against data that feed()
 * stores before each test: an app, an entity, a permission item, a business function, orgs, a user
 * with a permission file, and two roles. Only validate_r1 gets an hrcs_role row, a function link
 * and a permission grant. Each test builds ImportBillData rows tagged with sheetKey and rowNum,
 * one logger and one expected row count per sheet, and a FormView whose page cache both stores the
 * stop flag and receives progress. initExcelData fills the PermInitRecord, and the first test then
 * calls initParams and feedbackProgress before reading models, per-row log messages and the
 * progress JSON.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.ImportUserDimModel;
import kd.hr.hrcs.common.model.perminit.ImportUserFieldModel;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;

/** The user-permission import, called as the import plugin calls it: user roles first, then the dependent sheets. */
class PermInitImportValidateServiceTest {

    /**
     * Ids of the stored user, function, business-unit org and first role, kept for the assertions;
     * roleId stays the String read from the saved perm_role.
     */
    private long userId;
    private long funcId;
    private long buId;
    private String roleId;

    /**
     * Sets id only when one is given, then reads fields as name/value pairs (even index is the
     * property, odd index its value), so save("x", null, "number", "n") sets number to "n"; an
     * odd-length array throws at fields[i + 1]. The saved object is returned so callers can read
     * the id it was given.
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

    @BeforeEach
    void feed() {
        // the host holds no dimension without a name: rows other tests left without one get one here
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        for (DynamicObject dim : dimHelper.load("", new QFilter[]{new QFilter("name", "is null", null)})) {
            dim.set("name", dim.getString("number"));
            dimHelper.saveOne(dim);
        }
        // appId is used below in the role permission grant that links this app to the entity and
        // view item.
        long appId = save("bos_devportal_bizapp", null, "number", "validate_app").getLong("id");
        save("bos_entityobject", "validate_entity", "number", "validate_entity");
        save("validate_entity", null, "validate_field", "a value", "validate_field2", "another");
        save("perm_permitem", "validatepi0view", "number", "validate_view", "name", "查看");
        // The rows name this function by its display name "validate职能" in butype, and the first
        // user-role model is expected to carry this id.
        funcId = save("hbss_hrbucafunc", null, "number", "validate_func", "name", "validate职能", "issyspreset", "1").getLong("id");
        long hrOrg = save("bos_org", null, "number", "validate_hrorg", "enable", "1").getLong("id");
        buId = save("bos_org", null, "number", "validate_bu", "enable", "1").getLong("id");
        // Places validate_bu under the function's structure view; row 2 names it as buorg and
        // expects buId in the org range.
        save("bos_org_structure", null, "org", buId, "view", funcId);
        userId = save("bos_user", null, "number", "validate_u1", "isforbidden", "false").getLong("id");
        // The user's permission file sits under the HR org that every row gives as orgnum.
        save("hrcs_userpermfile", null, "user", userId, "org", hrOrg, "permfileenable", "1");
        roleId = save("perm_role", null, "number", "validate_r1", "enable", "1").getString("id");
        // hrcs_role reuses the perm_role id; property "1" goes with the custom range (自定义范围)
        // chosen on row 2, whose model is expected to have customEnable TRUE.
        save("hrcs_role", Long.valueOf(roleId), "number", "validate_r1", "property", "1");
        save("hrcs_rolebucafunc", null, "role", roleId, "hrbucafunc", funcId);
        // validate_r2 gets no hrcs_role row, function link or grant; its rows make up the failing
        // cases.
        save("perm_role", null, "number", "validate_r2", "enable", "1");
        // One grant entry gives validate_r1 the view item on validate_entity in the app, which
        // covers the field rows that name this entity.
        DynamicObject rolePerm = new HRBaseServiceHelper("perm_roleperm").generateEmptyDynamicObject();
        rolePerm.set("roleid", roleId);
        DynamicObject grant = rolePerm.getDynamicObjectCollection("roleperm").addNew();
        grant.set("bizapp", appId);
        grant.set("entity", "validate_entity");
        grant.set("permitem", "validatepi0view");
        new HRBaseServiceHelper("perm_roleperm").saveOne(rolePerm);
    }

    /**
     * Every row uses the stored user and HR org; sheetKey routes the row to its sheet and rowNum
     * keys its log messages. Extra fields are name/value pairs, as in save.
     */
    private static ImportBillData row(String sheetKey, int rowNum, String role, Object... fields) {
        JSONObject data = new JSONObject();
        data.put("sheetKey", sheetKey);
        data.put("rowNum", rowNum);
        data.put("usernum", "validate_u1");
        data.put("orgnum", "validate_hrorg");
        data.put("rolenum", role);
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        return new ImportBillData(data);
    }

    /**
     * Field-permission row on the importUserFp sheet; view and edit take the sheet's words 允许 or
     * 不允许.
     */
    private static ImportBillData fieldRow(int rowNum, String role, String field, String view, String edit) {
        return row("importUserFp", rowNum, role, "appnum", "validate_app", "entitynum", "validate_entity",
                "fieldprop", field, "view", view, "edit", edit);
    }

    @Test
    void goodRowsBecomeModelsAndMistakesAreLoggedPerSheet() {
        // Expected outcome per row: R2 is valid, R3 fails on datascope "全部", Fp2 is valid, Fp3
        // fails because edit is allowed while view is not, and Fp4 fails because validate_r2 has
        // no valid user-role row.
        List<ImportBillData> rows = Arrays.asList(
                row("importUserR", 2, "validate_r1", "datascope", "自定义范围", "butype", "validate职能", "buorg", "validate_bu"),
                row("importUserR", 3, "validate_r2", "datascope", "全部", "butype", "validate职能"),
                fieldRow(2, "validate_r1", "validate_field", "允许", "不允许"),
                fieldRow(3, "validate_r1", "validate_field2", "不允许", "允许"),
                fieldRow(4, "validate_r2", "validate_field", "允许", "允许"));
        Map<String, ImportLogger> loggers = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        // Every sheet needs a logger and a count, even sheets with no rows; the counts below match
        // the rows given (2 user roles, 3 field rows).
        for (String sheet : Arrays.asList("importUserR", "importUserDr", "importUserBD", "importUserFp")) {
            loggers.put(sheet, new ImportLogger());
            counts.put(sheet, 0);
        }
        counts.put("importUserR", 2);
        counts.put("importUserFp", 3);
        FormView view = new FormView(new FormShowParameter());
        PermInitRecord record = new PermInitRecord();

        PermInitImportValidateService service = new PermInitImportValidateService(loggers, counts, view);
        service.initExcelData(record, rows);
        // Runs after initExcelData on the same record and rows.
        service.initParams(record, rows, 1313L);
        service.feedbackProgress(true, "err.xlsx", "all.xlsx");

        List<ImportUserDimModel> userRoles = record.getUserDimModelList();
        assertEquals(1, userRoles.size());
        assertEquals(userId, userRoles.get(0).getUserId());
        assertEquals(roleId, userRoles.get(0).getRoleId());
        assertEquals(funcId, userRoles.get(0).getBucaFuncId());
        assertEquals(Boolean.TRUE, userRoles.get(0).getCustomEnable());
        assertEquals(Arrays.asList(buId), userRoles.get(0).getOrgRangeList());
        List<ImportUserFieldModel> fields = record.getUserFieldModelList();
        assertEquals(1, fields.size());
        assertEquals("validate_field", fields.get(0).getPropKey());
        assertEquals(Boolean.TRUE, fields.get(0).getCanRead());
        assertEquals(Boolean.FALSE, fields.get(0).getCanWrite());

        // getLogCache is keyed by row number and holds a list of messages for that row, so
        // get(3).get(0) is the first message for row 3.
        assertEquals("数据范围属性的值错误，请参考示批注", loggers.get("importUserR").getLogCache().get(3).get(0));
        assertEquals("不允许查看时，只能设置为不允许编辑", loggers.get("importUserFp").getLogCache().get(3).get(0));
        assertEquals("“用户角色”不存在用户角色记录，或者“用户角色”的数据校验失败",
                loggers.get("importUserFp").getLogCache().get(4).get(0));
        // Worked numbers: importUserR has 2 rows, so 1 success and 1 failure (importUserRF);
        // importUserFp has 3 rows, so 1 success and 2 failures (importUserFpF). Progress reaches
        // 100.
        JSONObject progress = JSON.parseObject(view.getService(IPageCache.class).get("Cached_Import_Logger"));
        assertEquals(100, progress.getIntValue("progress"));
        assertEquals(1, progress.getIntValue("importUserR"));
        assertEquals(1, progress.getIntValue("importUserRF"));
        assertEquals(2, progress.getIntValue("importUserFpF"));
    }

    @Test
    void stopRequestedOnThePageEndsTheRowLoop() {
        FormView view = new FormView(new FormShowParameter());
        // A stop request is already in the page cache before the call, so the valid row produces
        // no model and no log entry.
        view.getService(IPageCache.class).put("currentStatus", "terminator");
        Map<String, ImportLogger> loggers = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (String sheet : Arrays.asList("importUserR", "importUserDr", "importUserBD", "importUserFp")) {
            loggers.put(sheet, new ImportLogger());
            counts.put(sheet, 1);
        }
        PermInitRecord record = new PermInitRecord();
        List<ImportBillData> rows = Arrays.asList(
                row("importUserR", 2, "validate_r1", "datascope", "自定义范围", "butype", "validate职能", "buorg", "validate_bu"));

        PermInitImportValidateService service = new PermInitImportValidateService(loggers, counts, view);
        service.initExcelData(record, rows);

        assertTrue(record.getUserDimModelList().isEmpty());
        assertTrue(loggers.get("importUserR").getLogCache().isEmpty());
    }
}
