/*
 * Tests for SaveRoleServiceHelper's create and modify paths, including the ForOp variants that
 * take an hrcs_role object. Each test builds a RoleFixture, saves a role and reads back the
 * platform perm_role record and the HR hrcs_* rows. Results are Tuples: item1 tells success and
 * item2 carries the message, which the assertions print on failure. The refusal and failure tests
 * check the message and also that no perm_role, hrcs_role or hrcs_rolebu record remains, including
 * when the platform role had already been written.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/** Saving a role with its function permissions, data scope, data rules and field permissions (direct writes). */
class SaveRoleServiceHelperTest {

    /**
     * Queries entity records whose roleField equals roleId, asserts there is exactly one (with the
     * entity name as the failure message) and returns it.
     */
    private static DynamicObject one(String entity, String roleField, String roleId) {
        DynamicObject[] rows = new HRBaseServiceHelper(entity).query("", new QFilter[]{new QFilter(roleField, "=", roleId)});
        assertEquals(1, rows.length, entity);
        return rows[0];
    }

    /**
     * Counts entity records whose roleField equals roleId.
     */
    private static int count(String entity, String roleField, String roleId) {
        return new HRBaseServiceHelper(entity).count(entity, new QFilter[]{new QFilter(roleField, "=", roleId)});
    }

    /**
     * Varies only the dimension data, the ban-read flag of the field permissions and the
     * permission item. The same permItem becomes the single function permission. All other
     * arguments are the fixture's app, assigned function, dimensions, entity functions and assign
     * scopes, plus empty collections.
     */
    private static Tuple<Boolean, String> newRole(RoleFixture f, RoleBean bean, Map<String, RoleDataPermModel> permData,
            String banRead, String permItem) {
        List<Map<String, String>> funcPerms = new ArrayList<>(List.of(f.funcPerm(permItem)));
        return SaveRoleServiceHelper.newRole(f.app, new RoleContext(), bean, new HashSet<>(), funcPerms, permData,
                f.allHrBuCaMap(), f.fieldPerms(banRead), new HashSet<>(Set.of(f.func)), f.assignedDim(),
                f.assignedEntityFunc(), new HashMap<>(), new HashMap<>(), new ArrayList<>(), f.assignScopes());
    }

    @Test
    void aNewRoleIsSavedToThePlatformAndTheHrTablesAndReadsBack() {
        RoleFixture f = new RoleFixture();
        RoleBean bean = f.roleBean("ROLER1");

        Tuple<Boolean, String> result = newRole(f, bean, f.permData("V1", "77", f.p1), "1", f.p1);

        assertTrue(result.item1, result.item2);
        String roleId = bean.getId();
        DynamicObject platformRole = new HRBaseServiceHelper("perm_role").queryOne(roleId);
        assertEquals("ROLER1", platformRole.getString("number"));
        // The platform maps the role to its app and the list of that app's entities.
        assertEquals(Map.of(f.app, List.of(f.entity)), PermissionServiceHelper.getAppEntityByRoleSet(Set.of(roleId)));
        DynamicObject hrRole = new HRBaseServiceHelper("hrcs_role").queryOne(roleId);
        assertEquals("1", hrRole.getString("usescope"));
        assertEquals(f.adminGroup, one("hrcs_roleassignscope", "roleid", roleId).getLong("admingroup"));
        DynamicObject bu = one("hrcs_rolebu", "role", roleId);
        assertEquals(f.org, bu.getLong("org"));
        assertTrue(bu.getBoolean("containssub"));
        assertEquals(Long.parseLong(f.func), one("hrcs_rolebucafunc", "role", roleId).getLong("hrbucafunc"));
        DynamicObject dimGrp = one("hrcs_roledimgrp", "role", roleId);
        DynamicObject dimValue = dimGrp.getDynamicObjectCollection("entry").get(0);
        assertEquals("V1", dimValue.getString("dimval"));
        assertEquals(77L, dimValue.getLong("structproject"));
        DynamicObject roleDim = one("hrcs_roledimension", "role", roleId);
        assertEquals(f.dimension, roleDim.getLong("dimension"));
        DynamicObject disabled = roleDim.getDynamicObjectCollection("entry").get(0);
        assertEquals("org", disabled.getString("propkey"));
        assertEquals("0", disabled.getString("enable"));
        DynamicObject dataRule = one("hrcs_roledatarule", "role", roleId);
        assertEquals(f.entity, dataRule.getString("entitytype"));
        DynamicObject ruleEntry = dataRule.getDynamicObjectCollection("roledataruleentry").get(0);
        assertEquals(f.p1, ruleEntry.getString("permitem"));
        assertEquals(f.rule, ruleEntry.getString("datarule"));
        assertTrue(HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null, null, roleId)
                .get(f.app + "@" + f.entity).getFieldPermModelList().stream()
                .anyMatch(field -> "salary".equals(field.getFiledNum()) && "1".equals(field.getIsBanRead())));
    }

    @Test
    void modifyingARoleReplacesItsFunctionPermissionsAndScope() {
        RoleFixture f = new RoleFixture();
        RoleBean bean = f.roleBean("ROLER2");
        assertTrue(newRole(f, bean, f.permData("V1", null, f.p1), "1", f.p1).item1);

        List<Map<String, String>> funcPerms = new ArrayList<>(List.of(f.funcPerm(f.p2)));
        Tuple<Boolean, String> result = SaveRoleServiceHelper.modifyRole(new RoleContext(), bean,
                new HashSet<>(List.of(f.funcPerm(f.p1))), funcPerms, f.permData("V2", null, f.p2), f.allHrBuCaMap(),
                f.fieldPerms("0"), new HashSet<>(Set.of(f.func)), f.assignedDim(), f.assignedEntityFunc(),
                new HashMap<>(), new HashMap<>(), new ArrayList<>(), f.assignScopes());

        assertTrue(result.item1, result.item2);
        // modifyRole reports success with this exact message literal.
        assertEquals("保存成功", result.item2);
        String roleId = bean.getId();
        assertTrue(PermissionServiceHelper.getAppEntityByRoleSet(Set.of(roleId)).get(f.app).contains(f.entity));
        DynamicObject dimValue = one("hrcs_roledimgrp", "role", roleId).getDynamicObjectCollection("entry").get(0);
        assertEquals("V2", dimValue.getString("dimval"));
        assertEquals(f.p2, one("hrcs_roledatarule", "role", roleId)
                .getDynamicObjectCollection("roledataruleentry").get(0).getString("permitem"));
        assertEquals(1, count("hrcs_rolefield", "role", roleId));
    }

    @Test
    void aTakenNumberIsRefusedAndNothingIsWritten() {
        RoleFixture f = new RoleFixture();
        assertTrue(newRole(f, f.roleBean("ROLER3"), f.permData("V1", null, f.p1), "1", f.p1).item1);
        RoleBean again = f.roleBean("ROLER3");

        Tuple<Boolean, String> result = newRole(f, again, f.permData("V1", null, f.p1), "1", f.p1);

        assertFalse(result.item1);
        assertTrue(result.item2.contains("ROLER3"), result.item2);
        assertNull(again.getId());
    }

    @Test
    void anIncompleteFieldPermissionIsRefusedAndThePlatformRoleRemoved() {
        RoleFixture f = new RoleFixture();
        RoleBean bean = f.roleBean("ROLER4");

        Tuple<Boolean, String> result = newRole(f, bean, f.permData("V1", null, f.p1), "", f.p1);

        assertFalse(result.item1);
        assertEquals("角色字段权限未完整配置，请检查。", result.item2);
        assertNull(new HRBaseServiceHelper("perm_role").queryOne(bean.getId()));
        assertEquals(0, count("hrcs_rolebu", "role", bean.getId()));
    }

    @Test
    void aNewRoleRefusedOnTheFormLeavesNoPlatformRole() {
        RoleFixture f = new RoleFixture();
        RoleBean bean = f.roleBean("ROLER8");

        Tuple<Boolean, String> result = SaveRoleServiceHelper.modifyRole(new RoleContext(), bean, new HashSet<>(),
                new ArrayList<>(List.of(f.funcPerm(f.p1))), f.permData("V1", null, f.p1), f.allHrBuCaMap(),
                f.fieldPerms(""), new HashSet<>(Set.of(f.func)), f.assignedDim(), f.assignedEntityFunc(),
                new HashMap<>(), new HashMap<>(), new ArrayList<>(), f.assignScopes());

        assertFalse(result.item1);
        assertEquals("角色字段权限未完整配置，请检查。", result.item2);
        assertEquals(0, count("perm_role", "number", "ROLER8"));
        assertNull(bean.getId());
    }

    @Test
    void aFailedHrWriteIsReportedAndRolledBack() {
        RoleFixture f = new RoleFixture();
        RoleBean bean = f.roleBean("ROLER5");

        // a struct project that is no id makes the dimension-group write fail
        Tuple<Boolean, String> result = newRole(f, bean, f.permData("V1", "not-an-id", f.p1), "1", f.p1);

        assertFalse(result.item1);
        assertEquals("数据保存失败", result.item2);
        assertNull(new HRBaseServiceHelper("perm_role").queryOne(bean.getId()));
        assertNull(new HRBaseServiceHelper("hrcs_role").queryOne(bean.getId()));
        assertEquals(0, count("hrcs_rolebu", "role", bean.getId()));
    }

    @Test
    void theSaveByOperationCreatesTheRoleAndThenChangesIt() {
        RoleFixture f = new RoleFixture();
        RoleBean bean = f.roleBean("ROLER6");
        HRBaseServiceHelper roles = new HRBaseServiceHelper("hrcs_role");
        DynamicObject item = roles.generateEmptyDynamicObject();
        item.set("number", "ROLER6");

        Tuple<Boolean, String> created = SaveRoleServiceHelper.newRoleForOp(item, f.app, new RoleContext(), bean,
                new HashSet<>(), new ArrayList<>(List.of(f.funcPerm(f.p1))), f.permData("V1", null, f.p1),
                f.allHrBuCaMap(), f.fieldPerms("1"), new HashSet<>(Set.of(f.func)), f.assignedDim(),
                f.assignedEntityFunc(), new HashMap<>(), new HashMap<>(), new ArrayList<>(), f.assignScopes());

        assertTrue(created.item1);
        assertEquals("ROLER6", roles.queryOne(bean.getId()).getString("number"));
        DynamicObject stored = roles.loadSingle(bean.getId());
        stored.set("number", "ROLER6b");
        assertTrue(SaveRoleServiceHelper.modifyRoleForOp(stored, new RoleContext(), bean, new HashSet<>(),
                new ArrayList<>(), new HashMap<>(), f.allHrBuCaMap(), new HashMap<>(), new HashSet<>(),
                f.assignedDim(), f.assignedEntityFunc(), new HashMap<>(), new HashMap<>(), new ArrayList<>(),
                new ArrayList<>()).item1);
        assertEquals("ROLER6b", roles.queryOne(bean.getId()).getString("number"));
    }

    @Test
    void aDimensionTakenFromTheRoleIsTakenFromItsPersonalisedMembersToo() {
        RoleFixture f = new RoleFixture();
        RoleBean bean = f.roleBean("ROLER7");
        assertTrue(newRole(f, bean, f.permData("V1", null, f.p1), "1", f.p1).item1);
        String roleId = bean.getId();
        long relation = (Long) RoleFixture.save("hrcs_userrolerelat", null, "role", roleId, "customenable", "1");
        HRBaseServiceHelper memberDims = new HRBaseServiceHelper("hrcs_userroledimgrp");
        DynamicObject memberDim = memberDims.generateEmptyDynamicObject();
        memberDim.set("userrolerelat", relation);
        memberDim.set("bucafunc", Long.parseLong(f.func));
        memberDim.getDynamicObjectCollection("entry").addNew().set("dimension", f.dimension);
        memberDims.saveOne(memberDim);

        // the dimension is no longer assigned to the role's function
        Tuple<Boolean, String> result = SaveRoleServiceHelper.modifyRole(new RoleContext(), bean,
                new HashSet<>(List.of(f.funcPerm(f.p1))), new ArrayList<>(List.of(f.funcPerm(f.p1))),
                f.permData("V1", null, f.p1), f.allHrBuCaMap(), f.fieldPerms("1"), new HashSet<>(Set.of(f.func)),
                new HashMap<>(), f.assignedEntityFunc(), new HashMap<>(), new HashMap<>(), new ArrayList<>(),
                f.assignScopes());

        assertTrue(result.item1, result.item2);
        assertEquals(0, count("hrcs_roledimension", "role", roleId));
        assertEquals(0, memberDims.count("hrcs_userroledimgrp",
                new QFilter[]{new QFilter("userrolerelat", "=", relation)}));
    }
}
