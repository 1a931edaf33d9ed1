/*
 * Tests the HR permission cache manager and the notification service together. Entries go into
 * typed caches and are cleared in groups. Role, data-property and data-rule changes are traced
 * from stored assignment rows to the users whose form data rights are cancelled. Each test saves
 * its fixture rows through HRBaseServiceHelper, calls one clearing or notifying entry point, and
 * then reads FormConfigFactory's cancellation flag for each user id. The change-notice app
 * parameter is switched on before every test and reset to null after it, so the notify paths run
 * by default and a test can turn the switch off partway through.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;

/** The HR permission cache, its invalidation, and the notification of the users a change touches. */
class PermCacheAndNotifyTest {

    /**
     * App id under which the change-notice parameter is stored; the set and the reset both use it,
     * so they address the same setting.
     */
    private static final String PARAM_APP = "83bfebc8000037ac";

    @BeforeEach
    void switchNoticeOn() {
        // Stored at the HR root org; the notify assertions rely on this being "true" when each
        // test starts.
        SystemParamServiceHelper.setAppParameter(PARAM_APP, OrgServiceUtil.getHRRootOrgId(), "authoritychangenotice", "true");
    }

    @AfterEach
    void switchNoticeOff() {
        // Resetting to null after each test keeps the switch from leaking into other tests; the
        // role-change test also calls this directly to check the switched-off path.
        SystemParamServiceHelper.setAppParameter(PARAM_APP, OrgServiceUtil.getHRRootOrgId(), "authoritychangenotice", null);
    }

    /**
     * Builds an empty object of the entity, sets alternating key/value pairs (key at an even
     * index, value at the next odd one), saves it and returns what saveOne returns, which later
     * calls use as the saved row's id. An odd-length argument list throws
     * ArrayIndexOutOfBoundsException when it reads the value for the last key.
     */
    private static Object save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(object);
    }

    @Test
    void clearingAllDropsTheHrTypesButLeavesTheManageTypeUntilItsOwnClear() {
        // The user-role type ends in "_account" (checked below) and is dropped by clearAllCache,
        // while the no-control entity type survives until clearAllManageCache runs.
        String userRoleType = HRPermCacheMgr.getType4UserRole();
        String manageType = HRPermCacheMgr.getType4NoCtrlPermEntitys();
        HRPermCacheMgr.putCache(userRoleType, "cache-user", "[\"r1\"]");
        // Stores a null tag instead of a value; isNullTag recognises what getCache returns for it,
        // and after clearAllCache the same read returns plain null.
        HRPermCacheMgr.putCacheNullTagToday(HRPermCacheMgr.getType4DataRule(), "cache-rule");
        HRPermCacheMgr.putCache(manageType, "cache-entities", "e1");
        assertEquals("[\"r1\"]", HRPermCacheMgr.getCache(userRoleType, "cache-user"));
        assertTrue(HRPermCacheMgr.isNullTag(HRPermCacheMgr.getCache(HRPermCacheMgr.getType4DataRule(), "cache-rule")));
        assertTrue(userRoleType.endsWith("_account"));

        HRPermCacheMgr.clearAllCache();

        assertNull(HRPermCacheMgr.getCache(userRoleType, "cache-user"));
        assertNull(HRPermCacheMgr.getCache(HRPermCacheMgr.getType4DataRule(), "cache-rule"));
        // Manage-type entries survive the general clear; only the separate manage clear below
        // removes them.
        assertEquals("e1", HRPermCacheMgr.getCache(manageType, "cache-entities"));
        HRPermCacheMgr.clearAllManageCache();
        assertNull(HRPermCacheMgr.getCache(manageType, "cache-entities"));
    }

    @Test
    void aRoleChangeCancelsTheFormRightsOfItsHoldersOnlyWhileTheSwitchIsOn() {
        // The perm_userrole row links user 91101201 to the role, which is how the notify call
        // finds whose rights to cancel.
        save("perm_userrole", "user", 91101201L, "role", "notifyRole");
        HRPermCacheMgr.putCache(HRPermCacheMgr.getType4UserRole(), "cache-holder", "x");

        // The assertions read the effects right after the call returns, so the test relies on the
        // cancellation and the cache clear being visible at that point.
        HRPermCacheMgr.clearAllCacheAndNotifyAsync("notifyRole");

        assertTrue(FormConfigFactory.isShowFormDataRightsCancelled(91101201L));
        assertNull(HRPermCacheMgr.getCache(HRPermCacheMgr.getType4UserRole(), "cache-holder"));

        // With the switch off, a fresh user and role are used, so the earlier cancellation of
        // 91101201 cannot mask the result.
        switchNoticeOff();
        save("perm_userrole", "user", 91101202L, "role", "notifyRoleOff");
        HRPermCacheMgr.clearAllCacheAndNotifyAsync("notifyRoleOff");
        assertFalse(FormConfigFactory.isShowFormDataRightsCancelled(91101202L));
    }

    @Test
    void notifyByDataPropertyReachesOnlyRelationsOfThatPropertyAndRejectsOthers() {
        Object role = save("perm_role", "id", "notifyRole2", "number", "notifyRole2");
        // The two relations differ only in customenable ("1" versus "0"); only the "1" relation is
        // expected to match property "1" below.
        save("hrcs_userrolerelat", "role", role, "user", 91101203L, "customenable", "1");
        save("hrcs_userrolerelat", "role", role, "user", 91101204L, "customenable", "0");

        // Property "2" matches neither relation, so no user is cancelled.
        PermNotifyService.notifyByDataProperty("notifyRole2", "2");
        assertFalse(FormConfigFactory.isShowFormDataRightsCancelled(91101203L));

        PermNotifyService.notifyByDataProperty("notifyRole2", "1");
        assertTrue(FormConfigFactory.isShowFormDataRightsCancelled(91101203L));
        assertFalse(FormConfigFactory.isShowFormDataRightsCancelled(91101204L));
    }

    @Test
    void aDataRuleChangeReachesDirectUsersRoleHoldersAndNonCustomPartTimeUsers() {
        // The rule reaches users three ways: directly to 91101205 through a user data-rule row,
        // through a full role (property "0") held via perm_userrole, and through a part role
        // (property "1") whose two relations differ in customenable.
        Object item = save("perm_permitem", "number", "QXX0001");
        long rule = (Long) save("hrcs_datarule", "number", "cacherule");
        Object relat = save("hrcs_userrolerelat", "user", 91101205L, "customenable", "1");
        save("hrcs_userdatarule", "permitem", item, "datarule", rule, "userrolerelate", relat);
        Object fullRole = save("perm_role", "id", "cacheruleRoleFull", "property", "0", "isintersection", "0");
        Object partRole = save("perm_role", "id", "cacheruleRolePart", "property", "1", "isintersection", "0");
        save("hrcs_roledatarule", "permitem", item, "datarule", rule, "role", fullRole);
        save("hrcs_roledatarule", "permitem", item, "datarule", rule, "role", partRole);
        save("perm_userrole", "user", 91101206L, "role", fullRole);
        save("hrcs_userrolerelat", "role", partRole, "user", 91101207L, "customenable", "0");
        save("hrcs_userrolerelat", "role", partRole, "user", 91101208L, "customenable", "1");

        PermNotifyService.notifyByDataRule(rule);

        assertTrue(FormConfigFactory.isShowFormDataRightsCancelled(91101205L));
        assertTrue(FormConfigFactory.isShowFormDataRightsCancelled(91101206L));
        assertTrue(FormConfigFactory.isShowFormDataRightsCancelled(91101207L));
        // 91101208 holds the part role with custom data enabled, and the assertion shows the rule
        // change leaves that user alone.
        assertFalse(FormConfigFactory.isShowFormDataRightsCancelled(91101208L));
    }
}
