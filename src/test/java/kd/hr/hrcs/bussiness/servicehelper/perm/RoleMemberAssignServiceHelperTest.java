/*
 * Tests the member list of a role: paging through getUserInfoByRole, and narrowing the list with
 * an extension plugin registered on the helper's extension point. A role is saved, two perm files
 * are made members, and a level-1 admin becomes the current user before the list is read. restore
 * resets the current user and registers null on the extension point after each test.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.sdk.hr.hbp.business.extpoint.permission.role.IRoleMemCusListExtPlugin;

/** The member list of a role: paging, and the filters an extension adds. */
class RoleMemberAssignServiceHelperTest {

    /**
     * The extension point key is the helper's class name plus "#getUserInfoByRole".
     */
    private static final String EXT_POINT = RoleMemberAssignServiceHelper.class.getName() + "#getUserInfoByRole";
    private final long formerUser = RequestContext.get().getCurrUserId();

    @AfterEach
    void restore() {
        RequestContext.get().setCurrUserId(formerUser);
        HRPluginProxy.register(EXT_POINT, null);
    }

    @Test
    void membersArePagedAndAnExtensionNarrowsThem() {
        RoleFixture f = new RoleFixture();
        RoleBean bean = f.roleBean("ROLEU1");
        assertTrue(SaveRoleServiceHelper.newRole(f.app, new RoleContext(), bean, new HashSet<>(),
                new ArrayList<>(List.of(f.funcPerm(f.p1))), f.permData("V1", null, f.p1), f.allHrBuCaMap(),
                f.fieldPerms("1"), new HashSet<>(Set.of(f.func)), f.assignedDim(), f.assignedEntityFunc(),
                new HashMap<>(), new HashMap<>(), new ArrayList<>(), f.assignScopes()).item1);
        String roleId = bean.getId();
        // These perm files are saved without an enable flag.
        long file1 = (Long) RoleFixture.save("hrcs_userpermfile", null, "user",
                RoleFixture.save("bos_user", null, "name", "u1"), "org", f.org);
        long file2 = (Long) RoleFixture.save("hrcs_userpermfile", null, "user",
                RoleFixture.save("bos_user", null, "name", "u2"), "org", f.org);
        RoleMemberAssignSaveService.saveRoleMember(new Long[]{file1, file2}, roleId, new Date(), null, "userRoleAdd",
                0L, "role");
        long admin = (Long) RoleFixture.save("bos_user", null, "name", "top admin");
        // A level-1 admin group, which in the other test sees members of every org.
        long group = (Long) RoleFixture.save("perm_admingroup", null, "level", 1L, "isdomain", "1",
                "domain", 1386267129346523136L);
        RoleFixture.save("perm_useradmingroup", null, "user", admin, "usergroup", group);
        RequestContext.get().setCurrUserId(admin);

        // Paging example: start 0 with size 1 returns file1, and start 1 with size 1 returns
        // file2.
        DynamicObject[] firstPage = RoleMemberAssignServiceHelper.getUserInfoByRole(roleId, null, "permfile", 0, 1);
        DynamicObject[] secondPage = RoleMemberAssignServiceHelper.getUserInfoByRole(roleId, null, "permfile", 1, 1);
        assertEquals(file1, firstPage[0].getLong("permfile.id"));
        assertEquals(file2, secondPage[0].getLong("permfile.id"));

        // The plugin adds one more filter, perm file equals file2, to the query filters it is
        // given.
        HRPluginProxy.register(EXT_POINT, (IRoleMemCusListExtPlugin) args ->
                args.getqFilters().add(new QFilter("permfile", "=", file2)));

        DynamicObject[] narrowed = RoleMemberAssignServiceHelper.getUserInfoByRole(roleId, null, "permfile", 0, 10);
        assertEquals(1, narrowed.length);
        assertEquals(file2, narrowed[0].getLong("permfile.id"));
        // The member count is narrowed by the same plugin filter, giving 1 instead of 2.
        assertEquals(1, RoleMemberAssignServiceHelper.getUserCountByRole(roleId, null));
    }
}
