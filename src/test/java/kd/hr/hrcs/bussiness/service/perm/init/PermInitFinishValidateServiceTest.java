/*
 * Tests PermInitFinishValidateService.clickFinishValidate on user-permission init records. feed
 * saves, before each test, an app, an org, a function, an entity with view and edit permission
 * items, an active and a forbidden user with permission files, an enabled and a disabled role, and
 * an enabled and a disabled data rule. Each test fills a record's user-role, data-rule and field
 * sheets with the helpers, saves it and validates it by id. It then checks the per-sheet counts of
 * failed rows and the message saved on each row. The last test first creates a role through
 * PermRoleInitService and validates a record against that role's grants.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitService;

/** Submitting a user-permission init record: each row of the four sheets judged and its message saved. */
class PermInitFinishValidateServiceTest {

    /**
     * Ids from feed: each kind of data has a valid variant and, for users, roles and rules, one
     * that should be refused.
     */
    private long appId;
    private long orgId;
    private long funcId;
    private long userId;
    private long forbiddenUserId;
    private String roleId;
    private String disabledRoleId;
    private long ruleId;
    private long disabledRuleId;

    /**
     * A null id lets the helper generate one; string ids are used for the entity and
     * permission-item records.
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

    /** A role on both sides: enabled or not, custom range allowed, one BU function and one org. */
    private String role(String number, String enable) {
        // The role is saved in perm_role and again in hrcs_role under the same id, with one BU
        // function, one org under that function and a grant of only the view item on
        // finish_entity, so the edit item is never granted.
        String id = save("perm_role", null, "number", number, "enable", enable).getString("id");
        save("hrcs_role", Long.valueOf(id), "property", "1");
        save("hrcs_rolebucafunc", null, "role", id, "hrbucafunc", funcId);
        save("hrcs_rolebu", null, "role", id, "org", orgId, "hrbucafunc", funcId);
        DynamicObject rolePerm = new HRBaseServiceHelper("perm_roleperm").generateEmptyDynamicObject();
        rolePerm.set("roleid", id);
        DynamicObject grant = rolePerm.getDynamicObjectCollection("roleperm").addNew();
        grant.set("bizapp", appId);
        grant.set("entity", "finish_entity");
        grant.set("permitem", "finishpi0view");
        new HRBaseServiceHelper("perm_roleperm").saveOne(rolePerm);
        return id;
    }

    @BeforeEach
    void feed() {
        appId = save("bos_devportal_bizapp", null, "number", "finish_app").getLong("id");
        orgId = save("bos_org", null, "number", "finish_org").getLong("id");
        funcId = save("hbss_hrbucafunc", null, "number", "finish_func", "name", "finish职能").getLong("id");
        // The entity and the permission items get fixed string ids because the rows refer to them
        // by those strings.
        save("bos_entityobject", "finish_entity", "number", "finish_entity");
        save("perm_permitem", "finishpi0view", "number", "finish_view", "name", "查看");
        save("perm_permitem", "finishpi0edit", "number", "finish_edit", "name", "修改");
        // Both users get a permission file in the org; only the second is forbidden.
        userId = save("bos_user", null, "number", "finish_u1", "isforbidden", false).getLong("id");
        forbiddenUserId = save("bos_user", null, "number", "finish_u2", "isforbidden", true).getLong("id");
        save("hrcs_userpermfile", null, "user", userId, "org", orgId, "permfileenable", "1");
        save("hrcs_userpermfile", null, "user", forbiddenUserId, "org", orgId, "permfileenable", "1");
        roleId = role("finish_r1", "1");
        disabledRoleId = role("finish_r2", "0");
        ruleId = save("hrcs_datarule", null, "number", "finish_rule", "enable", "1").getLong("id");
        disabledRuleId = save("hrcs_datarule", null, "number", "finish_rule0", "enable", "0").getLong("id");
    }

    private void userRole(DynamicObject record, long user, String role, boolean custom) {
        // Each user-role row names the user, file org, role and function; custom turns on a custom
        // range for that row.
        DynamicObject row = record.getDynamicObjectCollection("userdimentry").addNew();
        row.set("dim_user", user);
        row.set("dim_fileorg", orgId);
        row.set("dim_role", role);
        row.set("dim_bucafunc", funcId);
        row.set("dim_customenable", custom);
    }

    private void dataRule(DynamicObject record, long user, String role, long rule, String... permItems) {
        DynamicObject row = record.getDynamicObjectCollection("userdataruleentry").addNew();
        row.set("dr_user", user);
        row.set("dr_fileorg", orgId);
        row.set("dr_role", role);
        row.set("dr_app", appId);
        row.set("dr_entitytype", "finish_entity");
        row.set("dr_datarule", rule);
        for (String permItem : permItems) {
            // Permission items go into the multi-select collection as fbasedataid rows.
            row.getDynamicObjectCollection("dr_permitemmulti").addNew().set("fbasedataid", permItem);
        }
    }

    private void field(DynamicObject record, long user, String role, String entity) {
        // Field rows name user, org, role, app and the entity whose field permission is asked for.
        DynamicObject row = record.getDynamicObjectCollection("userfieldentry").addNew();
        row.set("field_user", user);
        row.set("field_fileorg", orgId);
        row.set("field_role", role);
        row.set("field_app", appId);
        row.set("field_entitytype", entity);
    }

    @Test
    void eachSheetCountsAndMarksItsFailedRows() {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        // User-role rows: valid, disabled role, forbidden user. Data-rule rows: valid, disabled
        // rule, ungranted edit item, disabled role. Field rows: finish_entity, then finish_other.
        userRole(record, userId, roleId, false);
        userRole(record, userId, disabledRoleId, false);
        userRole(record, forbiddenUserId, roleId, false);
        dataRule(record, userId, roleId, ruleId, "finishpi0view");
        dataRule(record, userId, roleId, disabledRuleId, "finishpi0view");
        dataRule(record, userId, roleId, ruleId, "finishpi0edit");
        dataRule(record, userId, disabledRoleId, ruleId, "finishpi0view");
        field(record, userId, roleId, "finish_entity");
        // finish_other exists as an entity but no role is granted anything on it, so the second
        // field row fails.
        save("bos_entityobject", "finish_other", "number", "finish_other");
        field(record, userId, roleId, "finish_other");
        long recordId = (Long) recordHelper.saveOne(record);

        // One count of failed rows per sheet: user role 2, data rule 3, a sheet with no rows here
        // 0, and the field sheet 1.
        int[] errors = new PermInitFinishValidateService().clickFinishValidate(recordId);

        assertArrayEquals(new int[]{2, 3, 0, 1}, errors);
        DynamicObject saved = recordHelper.loadSingle(recordId);
        DynamicObjectCollection userRoles = saved.getDynamicObjectCollection("userdimentry");
        // A passing row gets a single space as its message.
        assertEquals(" ", userRoles.get(0).getString("dim_errormsg"));
        assertEquals("该角色已禁用，不允许分配用户", userRoles.get(1).getString("dim_errormsg"));
        assertEquals("该用户已被禁用，不允许分配角色", userRoles.get(2).getString("dim_errormsg"));
        DynamicObjectCollection dataRules = saved.getDynamicObjectCollection("userdataruleentry");
        assertEquals(" ", dataRules.get(0).getString("dr_errormsg"));
        assertEquals("数据规则方案已禁用，请检查数据规则", dataRules.get(1).getString("dr_errormsg"));
        assertEquals("角色无业务对象的“修改权限项”", dataRules.get(2).getString("dr_errormsg"));
        // The fourth data-rule row uses an enabled rule and a granted item; it fails because its
        // user-role row with the disabled role failed.
        assertEquals("“用户角色”不存在用户角色记录，或者“用户角色”的数据校验失败", dataRules.get(3).getString("dr_errormsg"));
        DynamicObjectCollection fields = saved.getDynamicObjectCollection("userfieldentry");
        assertEquals(" ", fields.get(0).getString("field_errormsg"));
        assertEquals("角色无业务对象权限，请检查数据", fields.get(1).getString("field_errormsg"));
    }

    @Test
    void customRangeOnRoleWithoutRequiredDimensionsIsRefused() {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        // The custom range is turned on, with one dimension value marked as all, while the role
        // itself has no role dimensions.
        userRole(record, userId, roleId, true);
        long dimId = save("hrcs_dimension", null, "number", "finish_dim", "name", "finish维度").getLong("id");
        DynamicObject value = record.getDynamicObjectCollection("userdimentry").get(0)
                .getDynamicObjectCollection("userdimvalueentry").addNew();
        value.set("dim_dimension", dimId);
        value.set("dim_isall", true);
        long recordId = (Long) recordHelper.saveOne(record);

        int[] errors = new PermInitFinishValidateService().clickFinishValidate(recordId);

        // Only the user-role row fails, and its message names the dimension by its name, finish维度.
        assertArrayEquals(new int[]{1, 0, 0, 0}, errors);
        assertEquals("该角色无需设置“finish维度”角色维度", recordHelper.loadSingle(recordId)
                .getDynamicObjectCollection("userdimentry").get(0).getString("dim_errormsg"));
    }

    @Test
    void aRecordOverARoleThatRoleInitCreatedIsJudgedByThatRolesGrants() {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject roleRecord = recordHelper.generateEmptyDynamicObject();
        // Role base row: number, name, group, property, intersection flag, creating admin group
        // and use scope.
        DynamicObject base = roleRecord.getDynamicObjectCollection("rolebaseentry").addNew();
        LocaleString name = new LocaleString();
        name.setItem("zh_CN", "finish_ri name");
        base.set("rbase_number", "finish_ri");
        base.set("rbase_name", name);
        base.set("rbase_group", save("perm_rolegroup", null, "number", "finish_rg").getLong("id"));
        base.set("rbase_property", "1");
        base.set("rbase_isintersection", "0");
        base.set("rbase_createadmingrp", save("perm_admingroup", null, "number", "finish_ag").getLong("id"));
        base.set("rbase_usescope", "2");
        // The role is granted only the view item on finish_entity.
        DynamicObject func = roleRecord.getDynamicObjectCollection("rolefuncentry").addNew();
        func.set("rfunc_rolenumber", "finish_ri");
        func.set("rfunc_app", appId);
        func.set("rfunc_entitytype", "finish_entity");
        func.set("rfunc_permitem", "finishpi0view");
        DynamicObject data = roleRecord.getDynamicObjectCollection("roledataentry").addNew();
        data.set("rdata_rolenumber", "finish_ri");
        data.set("rdata_bucafunc", funcId);
        data.getDynamicObjectCollection("rdata_orgrange").addNew().set("fbasedataid", orgId);
        // Maps the org id to "1" as a JSON object, giving the role's data range for the function.
        data.set("rdata_orgcontainssubstr", "{\"" + orgId + "\":\"1\"}");
        assertTrue(PermRoleInitService.getInstance().initRole((Long) recordHelper.saveOne(roleRecord)));
        // The id PermRoleInitService gave the new role is looked up by its number.
        String newRole = new HRBaseServiceHelper("perm_role").queryOne("id", new QFilter("number", "=", "finish_ri")).getString("id");

        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        userRole(record, userId, newRole, false);
        dataRule(record, userId, newRole, ruleId, "finishpi0view");
        dataRule(record, userId, newRole, ruleId, "finishpi0edit");
        long recordId = (Long) recordHelper.saveOne(record);

        // The user-role row and the view rule pass; the edit rule is the one failure, because the
        // new role was granted only the view item.
        assertArrayEquals(new int[]{0, 1, 0, 0}, new PermInitFinishValidateService().clickFinishValidate(recordId));
        assertEquals("角色无业务对象的“修改权限项”", recordHelper.loadSingle(recordId)
                .getDynamicObjectCollection("userdataruleentry").get(1).getString("dr_errormsg"));
    }
}
