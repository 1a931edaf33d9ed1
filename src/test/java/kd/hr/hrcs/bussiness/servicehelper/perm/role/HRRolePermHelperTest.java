/*
 * Checks which role ids an HR administrator may view through the admin groups he belongs to. The
 * user is placed in one group; a second group sits below it by long number, and a third stands
 * apart. Roles are saved with different use scope codes and creating groups, and one is assigned
 * to the user's group. The test also checks group lookup by user and the long-number test in
 * isTopAdminGroupModify.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Which roles an HR administrator may see, through his admin groups. */
class HRRolePermHelperTest {

    /**
     * Fields come in name and value pairs, so the array length must be even; the result of saveOne
     * is what callers cast to Long as the new id.
     */
    private static Object save(String entity, Object... fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return helper.saveOne(object);
    }

    /**
     * Every call saves a new domain numbered hr and a group flagged as a domain group in it.
     */
    private static long hrGroup(String longNumber, int level) {
        long domain = (Long) save("perm_admindomain", "number", "hr");
        return (Long) save("perm_admingroup", "isdomain", "1", "domain", domain, "longnumber", longNumber,
                "level", level);
    }

    /**
     * Returned as a string because queryViewableRoles yields string ids.
     */
    private static String role(String useScope, long createGroup) {
        return String.valueOf(save("hrcs_role", "usescope", useScope, "createadmingrp", createGroup));
    }

    @Test
    void openAssignedOwnAndSubGroupRolesAreViewable() {
        String tag = "hrroleperm" + System.nanoTime();
        long user = (Long) save("bos_user", "name", tag);
        long top = hrGroup(tag + ".01", 2);
        long sub = hrGroup(tag + ".01.02", 3);
        long foreign = hrGroup(tag + ".02", 2);
        save("perm_useradmingroup", "user", user, "usergroup", top);
        // As asserted below, scope 2 is visible even when a foreign group created it, scope 1
        // through an assignment to the user's group or creation by a sub group, and scope 0 only
        // when the user's own group created it.
        String open = role("2", foreign);
        String assigned = role("1", foreign);
        save("hrcs_roleassignscope", "roleid", assigned, "admingroup", top);
        String own = role("0", top);
        String ofSubGroup = role("1", sub);
        String foreignPrivate = role("0", foreign);

        Set<String> roles = HRRolePermHelper.queryViewableRoles(user);

        assertTrue(roles.containsAll(Set.of(open, assigned, own, ofSubGroup)), roles.toString());
        assertFalse(roles.contains(foreignPrivate));
        assertEquals(Set.of(top), HRRolePermHelper.queryUserAdminGroups(user));
        // True because tag.01.02 lies under tag.01; tag.02.05 does not, so the next call is false.
        assertTrue(HRRolePermHelper.isTopAdminGroupModify(tag + ".01.02", Set.of(tag + ".01")));
        assertFalse(HRRolePermHelper.isTopAdminGroupModify(tag + ".02.05", Set.of(tag + ".01")));
    }
}
