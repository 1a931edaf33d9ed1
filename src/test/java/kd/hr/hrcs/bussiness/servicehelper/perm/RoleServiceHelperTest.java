/*
 * JUnit tests that drive RoleServiceHelper and its companion helpers against entity records read
 * through HRBaseServiceHelper and raw tables written through DB. Most tests first build a complete
 * role through savedRole, then act on it and judge the outcome by counting records with count. The
 * lock tests share one role id between two ViewFixture views, so the order acquire, refuse,
 * release and reacquire is what they check. The function-permission test creates raw tables on the
 * meta route, and dropMetaTables removes them after each test so a later test starts without them.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;

/** Revoking the grants of permission files, role edit locks and role table lookups. */
class RoleServiceHelperTest {

    /**
     * Saves a role numbered number with one function permission on f.p1, dimension value V1,
     * ban-read field permissions "1" and f.func as its only assigned function. The test fails here
     * at once if newRole reports failure in item1. The id is read from the bean after the save, so
     * callers must use it rather than the number.
     */
    private static String savedRole(RoleFixture f, String number) {
        RoleBean bean = f.roleBean(number);
        assertTrue(SaveRoleServiceHelper.newRole(f.app, new RoleContext(), bean, new HashSet<>(),
                new ArrayList<>(List.of(f.funcPerm(f.p1))), f.permData("V1", null, f.p1), f.allHrBuCaMap(),
                f.fieldPerms("1"), new HashSet<>(Set.of(f.func)), f.assignedDim(), f.assignedEntityFunc(),
                new HashMap<>(), new HashMap<>(), new ArrayList<>(), f.assignScopes()).item1);
        return bean.getId();
    }

    /**
     * Counts records of entity matching a single equality filter on field; tests compare these
     * counts before and after a helper call.
     */
    private static int count(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).count(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    void disablingAPermFileRevokesAllItsGrantsButKeepsTheFile() {
        RoleFixture f = new RoleFixture();
        String role1 = savedRole(f, "ROLED1");
        String role2 = savedRole(f, "ROLED2");
        long user = (Long) RoleFixture.save("bos_user", null, "name", "d1");
        long file = (Long) RoleFixture.save("hrcs_userpermfile", null, "user", user, "org", f.org, "permfileenable", "1");
        long kept = (Long) RoleFixture.save("hrcs_userpermfile", null, "user", user, "org", f.org, "permfileenable", "1");
        RoleMemberAssignSaveService.saveRoleMember(new Long[]{file, kept}, role1, new Date(), null, "userRoleAdd", 0L, "role");
        RoleMemberAssignSaveService.saveRoleMember(new Long[]{file}, role2, new Date(), null, "userRoleAdd", 0L, "role");
        assertTrue(count("perm_userrole", "user", user) > 0);
        // Counted before the disable through the relation path, so the later perm_userrole check
        // proves that only grants reached through file were removed.
        int keptGrants = new HRBaseServiceHelper("hrcs_userrole").count("hrcs_userrole",
                new QFilter[]{new QFilter("userrolerealt.permfile", "=", kept)});

        // Only file's id is passed, so kept must come through untouched.
        RoleServiceHelper.disablePermfile(List.of(file));

        assertEquals(0, count("hrcs_userrolerelat", "permfile", file));
        assertEquals(1, count("hrcs_userrolerelat", "permfile", kept));
        assertEquals(keptGrants, count("perm_userrole", "user", user));
        assertEquals("1", new HRBaseServiceHelper("hrcs_userpermfile").queryOne(file).getString("permfileenable"));
    }

    @Test
    void aRoleIsLockedForOneEditorAtATime() {
        ViewFixture editor = new ViewFixture();
        ViewFixture other = new ViewFixture();
        String roleId = "rolelock" + System.nanoTime();

        // The first view to ask takes the modify lock and gets true.
        assertTrue(RoleServiceHelper.handleRoleModifyLock(roleId, "perm_role", editor.view));
        assertTrue(RoleMemberAssignServiceHelper.isMutexDataLock(roleId, "perm_role", "modify"));
        // While editor holds the lock, the second view is refused with false and gets exactly one
        // tip.
        assertFalse(RoleServiceHelper.handleRoleModifyLock(roleId, "perm_role", other.view));
        assertEquals(1, other.tips.size());

        // Releasing through the holding view frees the role, so the other view can then take it.
        assertTrue(RoleServiceHelper.releaseLock(editor.view));
        assertFalse(RoleMemberAssignServiceHelper.isMutexDataLock(roleId, "perm_role", "modify"));
        assertTrue(RoleServiceHelper.handleRoleModifyLock(roleId, "perm_role", other.view));
        // Released so that no lock on this role outlives the test.
        RoleServiceHelper.releaseLock(other.view);
    }

    @Test
    void aRoleBeingAssignedIsFoundByNameOrByOneOfItsRelations() {
        RoleFixture f = new RoleFixture();
        String roleId = savedRole(f, "ROLEA1");
        long user = (Long) RoleFixture.save("bos_user", null, "name", "a1");
        long file = (Long) RoleFixture.save("hrcs_userpermfile", null, "user", user, "org", f.org, "permfileenable", "1");
        RoleMemberAssignSaveService.saveRoleMember(new Long[]{file}, roleId, new Date(), null, "userRoleAdd", 0L, "role");
        long relation = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne("id",
                new QFilter[]{new QFilter("permfile", "=", file)}).getLong("id");
        ViewFixture page = new ViewFixture();
        // Before any lock is taken the role is not being assigned.
        assertFalse(RoleMemberAssignServiceHelper.isRoleAssigning(roleId, "Role ROLEA1"));

        RoleMemberAssignServiceHelper.assignMembHandleLock(page.view, String.valueOf(relation));

        assertTrue(RoleMemberAssignServiceHelper.isRoleAssigning(roleId, "Role ROLEA1"));
        // A second saved role, ROLEA2, is not affected by the lock on ROLEA1's relation.
        assertFalse(RoleMemberAssignServiceHelper.isRoleAssigning(savedRole(f, "ROLEA2"), "Role ROLEA2"));
        // Releasing the page's lock ends the assigning state again.
        RoleServiceHelper.releaseLock(page.view);
        assertFalse(RoleMemberAssignServiceHelper.isRoleAssigning(roleId, "Role ROLEA1"));
    }

    @Test
    void theHrRoleRowOfASavedRoleIsReadAndDeletedByRoleId() {
        RoleFixture f = new RoleFixture();
        String roleId = savedRole(f, "ROLEB1");

        assertEquals("0", RoleDBServiceHelper.queryHrRoleDyn(roleId).getString("property"));
        assertTrue(RoleDBServiceHelper.getAllHrRoles().contains(roleId));
        assertEquals(1, RoleDBServiceHelper.deleteByRoleIds(List.of(roleId)));
        assertFalse(RoleDBServiceHelper.getAllHrRoles().contains(roleId));
    }

    @Test
    void aFunctionWithoutOrgIsReportedIncompleteOnTheRolePage() {
        RoleFixture f = new RoleFixture();
        RoleFixture.save("hbss_hrbucafunc", Long.parseLong(f.func), "number", "ROLEF", "name", "Role function",
                "enable", "1");
        ViewFixture page = new ViewFixture();
        PermPageCacheUtil cache = new PermPageCacheUtil(page.pageCache);
        cache.setAssignedHrBuCaSet(Set.of(f.func));
        Map<String, RoleDataPermModel> complete = f.permData("V1", null, f.p1);
        cache.addAllDataPerm(complete);
        StringBuilder info = new StringBuilder();

        assertFalse(RoleServiceHelper.checkPermDataComplete(page.view, "0", true, info));
        assertEquals(List.of(), page.tips);

        // The organisation map of the cached model is cleared and the model is written to the
        // cache again, so the second check reads a model with no organisations.
        complete.get(f.func).getOrgMap().clear();
        cache.addAllDataPerm(complete);

        assertTrue(RoleServiceHelper.checkPermDataComplete(page.view, "0", true, info));
        assertTrue(info.toString().startsWith("Role function"), info.toString());
        assertEquals(1, page.tips.size());
    }

    /**
     * Each entry is a table name followed by its column list. DROP takes the text up to the first
     * space, for example "t_meta_bizapp", while CREATE TABLE takes the whole entry.
     */
    private static final String[] META_TABLES = {
            "t_meta_bizapp (fid VARCHAR(64), fnumber VARCHAR(64), findustry VARCHAR(64), fbizcloudid VARCHAR(64), fdeploystatus VARCHAR(8))",
            "t_meta_bizcloud_l (fid VARCHAR(64), fname VARCHAR(64), flocaleid VARCHAR(16))",
            "t_meta_entitydesign (fid VARCHAR(64), fnumber VARCHAR(64), fistemplate VARCHAR(8))",
            "t_meta_entitydesign_l (fid VARCHAR(64), fname VARCHAR(64), flocaleid VARCHAR(16))"};

    @AfterEach
    void dropMetaTables() {
        for (String table : META_TABLES) {
            DB.execute(DBRoute.meta, "DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
    }

    @Test
    void theFunctionPermissionsOfASavedRoleAreReadBackWithTheirAppAndEntity() {
        RoleFixture f = new RoleFixture();
        String roleId = savedRole(f, "ROLEG1");
        // Each table is dropped before it is created so that a table left from an earlier run
        // cannot make CREATE fail.
        for (String table : META_TABLES) {
            DB.execute(DBRoute.meta, "DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
            DB.execute(DBRoute.meta, "CREATE TABLE " + table);
        }
        // The localised name rows are stored under the current request language.
        String lang = RequestContext.get().getLang().name();
        DB.update(DBRoute.meta, "INSERT INTO t_meta_bizapp VALUES (?, ?, ?, ?, ?)", new Object[]{f.app, "roleapp", "hr", "HRCLOUD", "2"});
        DB.update(DBRoute.meta, "INSERT INTO t_meta_bizcloud_l VALUES (?, ?, ?)", new Object[]{"HRCLOUD", "HR cloud", lang});
        DB.update(DBRoute.meta, "INSERT INTO t_meta_entitydesign VALUES (?, ?, ?)", new Object[]{"ED1", f.entity, "0"});
        DB.update(DBRoute.meta, "INSERT INTO t_meta_entitydesign_l VALUES (?, ?, ?)", new Object[]{"ED1", "Entity", lang});

        // The result is expected to hold one map per function permission of the role, carrying its
        // entity number, permission item and app.
        List<Map<String, String>> perms = RoleServiceHelper.doGetRolePerms(roleId);

        assertEquals(List.of(Map.of("entityNumber", f.entity, "permItemId", f.p1, "appId", f.app)), perms);
    }

    @Test
    void eachAppOfAFunctionIsMappedToThatFunction() {
        String tag = "rolehelper" + System.nanoTime();
        long func = (Long) RoleFixture.save("hbss_hrbucafunc", null, "number", tag, "name", "Shared", "enable", "1");
        Object type = RoleFixture.save("hbss_businesstype", null, "controlfuntype", func);
        for (String app : List.of(tag + "a", tag + "b")) {
            RoleFixture.save("hbss_appbusinesstype", null, "app", app, "businesstype", type, "enable", "1", "status", "C");
        }

        Map<String, Map<String, String>> apps = RoleServiceHelper.getAppBuCaFuncMap(Set.of(tag + "a", tag + "b"));

        assertEquals(Set.of(tag + "a", tag + "b"), apps.keySet());
        for (String app : apps.keySet()) {
            assertEquals(app, apps.get(app).get("appId"));
            assertEquals(String.valueOf(func), apps.get(app).get("buCaFuncId"));
            assertEquals("Shared", apps.get(app).get("name"));
        }
    }

    @Test
    void theRolePageGetsOneDataScopeTabPerAssignedFunction() {
        RoleFixture f = new RoleFixture();
        RoleFixture.save("hbss_hrbucafunc", Long.parseLong(f.func), "number", "ROLETAB", "name", "Tab function",
                "enable", "1");
        ViewFixture page = new ViewFixture().param("roleId", "rolenone");
        kd.bos.form.container.Tab tab = new kd.bos.form.container.Tab();
        page.view.registerControl("dimgrptab", tab);
        PermPageCacheUtil cache = new PermPageCacheUtil(page.pageCache);
        cache.setAssignedHrBuCaSet(Set.of(f.func));

        RoleServiceHelper.reloadDataPermContainer(page.view);

        assertEquals(List.of(f.func), tab.getPages().stream().map(p -> p.get("key")).collect(java.util.stream.Collectors.toList()));
        assertEquals("Tab function", tab.getPages().get(0).get("name"));
        assertEquals(f.func, tab.getCurrentTab());
        kd.bos.form.FormShowParameter container = page.shown.stream()
                .filter(shown -> "hrcs_datapermcontainer".equals(shown.getFormId())).findFirst().orElseThrow();
        assertEquals(f.func, container.getCustomParam("currentHRbuCaFunc"));
        assertEquals(f.func, container.getOpenStyle().getTargetKey());
        assertEquals(f.func, page.pageCache.get("tabPageIds"));
    }
}
