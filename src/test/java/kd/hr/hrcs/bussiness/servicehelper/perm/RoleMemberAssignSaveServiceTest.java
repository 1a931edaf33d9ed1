/*
 * Tests giving a role to permission files and taking it away again, reading the role's data scope
 * back as a member template, and removing a customised member together with the scope rows that
 * are its own. Roles are saved through newRole with RoleFixture data. Perm files are saved
 * directly, and membership is checked by querying the user/role relation rows. The member counts
 * depend on the current user's admin group, so adminOf switches the request's user and restoreUser
 * puts the original back after every test.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/** Giving a role to permission files and taking it away again. */
class RoleMemberAssignSaveServiceTest {

    /**
     * Captured when the instance is built, before any test changes the current user.
     */
    private final long formerUser = RequestContext.get().getCurrUserId();

    @AfterEach
    void restoreUser() {
        RequestContext.get().setCurrUserId(formerUser);
    }

    /** The current user becomes a member of an HR admin group of the level that may see perm files of the org. */
    private static void adminOf(long level, long org) {
        // Each call creates a new admin user and group, so a second call replaces the current user
        // and does not add to the first one.
        long user = (Long) RoleFixture.save("bos_user", null, "name", "admin");
        long group = (Long) RoleFixture.save("perm_admingroup", null, "level", level, "isdomain", "1",
                "domain", 1386267129346523136L);
        RoleFixture.save("perm_useradmingroup", null, "user", user, "usergroup", group);
        RoleFixture.save("hrcs_admingroupfile", null, "admingroup", group, "org", org);
        RequestContext.get().setCurrUserId(user);
    }

    /**
     * Asserts the save succeeded and returns the id newRole set on the bean.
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
     * Saves an enabled perm file for a new user at the fixture's org.
     */
    private static long permFile(RoleFixture f, String userName) {
        long user = (Long) RoleFixture.save("bos_user", null, "name", userName);
        return (Long) RoleFixture.save("hrcs_userpermfile", null, "user", user, "org", f.org, "permfileenable", "1");
    }

    /**
     * Sorted by perm file, so index 0 is the relation of the earliest-saved file.
     */
    private static DynamicObject[] relations(String roleId) {
        return new HRBaseServiceHelper("hrcs_userrolerelat").query("",
                new QFilter[]{new QFilter("role", "=", roleId)}, "permfile");
    }

    @Test
    void permFilesGetTheRoleAndLoseItAgain() {
        RoleFixture f = new RoleFixture();
        String roleId = savedRole(f, "ROLEM1");
        long file1 = permFile(f, "m1");
        long file2 = permFile(f, "m2");
        // This file is at a different org (f.org + 1), which the level-3 admin below is not given.
        long otherOrgFile = (Long) RoleFixture.save("hrcs_userpermfile", null, "user",
                RoleFixture.save("bos_user", null, "name", "m3"), "org", f.org + 1, "permfileenable", "1");

        RoleMemberAssignSaveService.saveRoleMember(new Long[]{file1, file2, otherOrgFile}, roleId, new Date(), null, "userRoleAdd",
                0L, "role");

        DynamicObject[] relations = relations(roleId);
        assertEquals(3, relations.length);
        assertEquals(file1, relations[0].getLong("permfile.id"));
        // New relations start out not customised.
        assertEquals("0", relations[0].getString("customenable"));
        // A level-3 admin of f.org counts 2 members, without the other-org file, while a level-1
        // admin counts all 3.
        adminOf(3L, f.org);
        assertEquals(2, RoleMemberAssignServiceHelper.getUserCountByRole(roleId, null));
        adminOf(1L, f.org);
        assertEquals(3, RoleMemberAssignServiceHelper.getUserCountByRole(roleId, null));

        // The relation id is mapped to its custom flag, "0" here, so no member-owned scope rows
        // are involved.
        Map<Long, String> relationAndCustom = new HashMap<>();
        relationAndCustom.put(relations[0].getLong("id"), "0");
        assertTrue(RoleMemberAssignSaveService.deleteRoleMember(roleId, Set.of(file1), relationAndCustom));

        DynamicObject[] left = relations(roleId);
        assertEquals(2, left.length);
        assertEquals(file2, left[0].getLong("permfile.id"));
        // With an empty relation map the deletion reports false, and both remaining relations are
        // kept.
        assertFalse(RoleMemberAssignSaveService.deleteRoleMember(roleId, Set.of(file2), new HashMap<>()));
        assertEquals(2, relations(roleId).length);
    }

    @Test
    void theRoleScopeTemplateOfAMemberIsBuiltFromTheSavedRole() {
        RoleFixture f = new RoleFixture();
        // Links the fixture function to the app through an enabled business type before the role
        // is saved.
        Object type = RoleFixture.save("hbss_businesstype", null, "controlfuntype", Long.parseLong(f.func));
        RoleFixture.save("hbss_appbusinesstype", null, "app", f.app, "businesstype", type, "enable", "1", "status", "C");
        String roleId = savedRole(f, "ROLEM2");

        Map<String, RoleDataPermModel> models = RoleMemberAssignSaveService.assembleRoleDataPermModelList(roleId, false);

        RoleDataPermModel model = models.get(f.func);
        assertEquals(Set.of(String.valueOf(f.org)), model.getOrgMap().keySet());
        assertEquals(Set.of("V1"), model.getDimGroupMap().values().iterator().next().getDimMap().values().iterator()
                .next().getDimValues().keySet());
        assertEquals(List.of(f.p1), model.getAppEntity2DataRules().get(f.app + "#" + f.entity).getDataRuleMap()
                .get(f.rule).getPermItem());
    }

    @Test
    void removingAPersonalisedMemberRemovesItsOwnScopeToo() {
        RoleFixture f = new RoleFixture();
        String roleId = savedRole(f, "ROLEM3");
        long file = permFile(f, "m4");
        // A customised member ("1") that has its own data rule, field, dimension-group and
        // excluded-dimension-group rows, all pointing at the relation.
        long relation = (Long) RoleFixture.save("hrcs_userrolerelat", null, "role", roleId, "permfile", file,
                "customenable", "1");
        long dataRule = (Long) RoleFixture.save("hrcs_userdatarule", null, "userrolerelate", relation,
                "app", f.app, "entitytype", f.entity);
        // The link field on this entity is named "userrolerealt", unlike the "userrolerelat" used
        // by the dimension-group entities.
        RoleFixture.save("hrcs_userfield", null, "userrolerealt", relation, "app", f.app, "entitytype", f.entity);
        RoleFixture.save("hrcs_userroledimgrp", null, "userrolerelat", relation, "bucafunc", Long.parseLong(f.func));
        RoleFixture.save("hrcs_userroleexdimgrp", null, "userrolerelat", relation, "bucafunc", Long.parseLong(f.func));
        Map<Long, String> relationAndCustom = new HashMap<>();
        relationAndCustom.put(relation, "1");

        assertTrue(RoleMemberAssignSaveService.deleteRoleMember(roleId, Set.of(file), relationAndCustom));

        assertEquals(0, relations(roleId).length);
        assertEquals(null, new HRBaseServiceHelper("hrcs_userdatarule").queryOne(dataRule));
        // Each pair is an entity and its link field. The entity name is passed as the assertion
        // message, so a failure shows which entity still has rows.
        for (String[] own : new String[][]{{"hrcs_userfield", "userrolerealt"}, {"hrcs_userroledimgrp", "userrolerelat"},
                {"hrcs_userroleexdimgrp", "userrolerelat"}}) {
            assertEquals(0, new HRBaseServiceHelper(own[0]).count(own[0],
                    new QFilter[]{new QFilter(own[1], "=", relation)}), own[0]);
        }
    }
}
