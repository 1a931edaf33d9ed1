/*
 * Tests the user-role service calls that assign roles to users singly or in batches, remove
 * assignments and extend their validity. Fixture helpers create an enabled role over one org for
 * business capability 11, and users with a permission file in that org. Each assignment is read
 * back both as an HR relation row (hrcs_userrolerelat) and as a platform perm_userrole row, and
 * the two are expected to appear and disappear together. The validity-time switch is turned off
 * after each test because some tests turn it on.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;

/** The user-role web services that assign, remove and extend role assignments. */
class UserRoleServiceAssignTest {

    /**
     * Shared counter that makes role ids and user names distinct; it is incremented before use and
     * never reset between tests.
     */
    private static int seq;

    @AfterEach
    void validityOff() {
        PermCommonUtil.setEnableValidateTime(false);
    }

    private static Object save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(object);
    }

    /**
     * Month is one-based here and shifted for Calendar, so month 1 becomes Calendar month 0. The
     * time is fixed at 12:00:00 with milliseconds cleared, which the validity arithmetic asserted
     * below depends on.
     */
    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0, 0);
        return calendar.getTime();
    }

    /** An enabled HR role (custom data allowed or not) over one org of business capability 11. */
    private static String role(boolean custom, long org) {
        // Each call gets a new id, and the role number is the id plus "_no", which is what the
        // service calls take.
        String id = "assignusr" + (++seq);
        save("perm_role", "id", id, "number", id + "_no", "enable", "1");
        // The hrcs_role property is "1" when custom is true and "0" otherwise.
        save("hrcs_role", "id", id, "property", custom ? "1" : "0");
        save("hrcs_rolebu", "role", id, "hrbucafunc", 11L, "org", org, "containssub", true);
        save("hrcs_rolebucafunc", "role", id, "hrbucafunc", 11L);
        return id;
    }

    /** A user with an enabled permission file in org (forbidden users are allowed too). */
    private static long user(long org, boolean forbidden) {
        // The name embeds the counter so repeated calls don't clash; the returned pk is used as
        // the user id.
        long user = (Long) save("bos_user", "name", "assign ws user " + (++seq), "isforbidden", forbidden);
        save("hrcs_userpermfile", "user", user, "org", org, "permfileenable", "1", "createtime", new Date());
        return user;
    }

    private static DynamicObject[] relations(long user) {
        return new HRBaseServiceHelper("hrcs_userrolerelat").query("id,role,customenable,validstart,validend",
                new QFilter[]{new QFilter("user", "=", user)});
    }

    /**
     * Counts platform assignment rows, to check that they follow the HR relation rows.
     */
    private static int platformRows(long user) {
        return new HRBaseServiceHelper("perm_userrole").query("id", new QFilter[]{new QFilter("user", "=", user)}).length;
    }

    /**
     * orgId may be null; the creator is the same for every bean.
     */
    private static UserRoleBatchAssignBean bean(long user, String roleNumber, Long orgId) {
        UserRoleBatchAssignBean bean = new UserRoleBatchAssignBean();
        bean.setUserId(user);
        bean.setRoleNumber(roleNumber);
        bean.setOrgId(orgId);
        bean.setCreatorId(91100201L);
        return bean;
    }

    @Test
    void batchAssignRejectsTheWholeBatchOnAnyBadRowAndOtherwiseAssignsEveryRow() {
        long org = (Long) save("bos_org", "name", "assign ws org");
        String role = role(false, org);
        long good = user(org, false);
        long forbidden = user(org, true);
        long other = user(org, false);

        // The forbidden user and the unknown role number each make a row bad. The whole batch then
        // fails with code 500, the message names both, and even the good row is not assigned.
        HrApiResponse rejected = new UserRoleService().batchUserAssignRole(Arrays.asList(
                bean(good, role + "_no", org), bean(forbidden, role + "_no", null), bean(other, "assign_no_such_role", null)));
        assertFalse(rejected.isSuccess());
        assertEquals("500", rejected.getCode());
        assertTrue(rejected.getErrorMessage().contains(String.valueOf(forbidden)));
        assertTrue(rejected.getErrorMessage().contains("assign_no_such_role"));
        assertEquals(0, relations(good).length);

        // An empty list is also unsuccessful, but with code 200.
        HrApiResponse empty = new UserRoleService().batchUserAssignRole(Collections.emptyList());
        assertFalse(empty.isSuccess());
        assertEquals("200", empty.getCode());

        // other's bean carries no org; that user has a file in one org only, and the relation is
        // still created.
        HrApiResponse assigned = new UserRoleService().batchUserAssignRole(Arrays.asList(
                bean(good, role + "_no", org), bean(other, role + "_no", null)));
        assertTrue(assigned.isSuccess());
        assertEquals(role, relations(good)[0].getString("role"));
        assertEquals(1, relations(other).length);
        assertEquals(1, platformRows(good));

        // one user in two orgs: each row's role goes to the file of its own org
        long org2 = (Long) save("bos_org", "name", "assign ws org 2");
        String role2 = role(false, org2);
        // A second permission file puts other in org2 as well, so each row's org decides which
        // file its relation uses.
        Object file2 = save("hrcs_userpermfile", "user", other, "org", org2, "permfileenable", "1", "createtime", new Date());
        assertTrue(new UserRoleService().batchUserAssignRole(Arrays.asList(
                bean(other, role + "_no", org), bean(other, role2 + "_no", org2))).isSuccess());
        DynamicObject inOrg2 = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne("permfile",
                new QFilter[]{new QFilter("user", "=", other), new QFilter("role", "=", role2)});
        // The role2 relation's permfile id equals the org2 file's id.
        assertEquals(file2, inOrg2.getLong("permfile.id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void singleAssignChecksTheCustomScopeAgainstTheRoleAndReturnsTheRelation() {
        long org = (Long) save("bos_org", "name", "assign ws org c");
        String role = role(true, org);
        long dim = (Long) save("hrcs_dimension", "number", "assignwsdim" + seq, "name", "d");
        save("hrcs_roledimension", "role", role, "bucafunc", 11L, "dimension", dim);
        long user = user(org, false);
        // Custom data for capability 11 over the org, with no dimension values yet.
        UserBucaPermDataParam buca = new UserBucaPermDataParam();
        buca.setBucaId(11L);
        Map<Long, Boolean> orgs = new HashMap<>();
        orgs.put(org, true);
        buca.setOrgInfos(orgs);
        Map<Long, UserBucaPermDataParam> data = new HashMap<>();
        data.put(11L, buca);

        // Custom scope without a value for the role's dimension fails, and the message names that
        // dimension id.
        HrApiResponse lacking = new UserRoleService().userAssignRole(user, role + "_no", null, null, true, data, 91100202L);
        assertFalse(lacking.isSuccess());
        assertTrue(lacking.getErrorMessage().contains(String.valueOf(dim)));

        DimValueParam value = new DimValueParam();
        value.setDimVal("v1");
        value.setValType("1");
        DimGroupParam group = new DimGroupParam();
        Map<Long, List<DimValueParam>> values = new HashMap<>();
        values.put(dim, new ArrayList<>(Collections.singletonList(value)));
        group.setDimValuesMap(values);
        // One group holding value v1 for the dimension fills the gap that made the previous call
        // fail.
        buca.setUserDimGroupData(new ArrayList<>(Collections.singletonList(group)));
        HrApiResponse assigned = new UserRoleService().userAssignRole(user, role + "_no", null, null, true, data, 91100202L);

        assertTrue(assigned.isSuccess());
        // The response data is a map with the new relation id under relatId.
        long relatId = (Long) ((Map<String, Object>) assigned.getData()).get("relatId");
        // The relation is stored with custom data enabled and exactly one dimension group row.
        assertEquals("1", new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(relatId).getString("customenable"));
        assertEquals(1, new HRBaseServiceHelper("hrcs_userroledimgrp").query("id",
                new QFilter[]{new QFilter("userrolerelat", "=", relatId)}).length);

        PermCommonUtil.setEnableValidateTime(true);
        // With the validity switch on, a call that leaves the first of the two date arguments null
        // is rejected.
        HrApiResponse undated = new UserRoleService().userAssignRole(user, role + "_no", null, date(2026, 1, 1), true, data, 91100202L);
        assertFalse(undated.isSuccess());
    }

    @Test
    @SuppressWarnings("unchecked")
    void assignmentsAreRemovedByUserAndRoleOrByRelationAndExtendedOnlyWithTheValiditySwitchOn() {
        long org = (Long) save("bos_org", "name", "assign ws org d");
        String role = role(false, org);
        long first = user(org, false);
        long second = user(org, false);
        long third = user(org, false);
        UserRoleService service = new UserRoleService();
        // third is assigned singly to obtain its relation id, while first and second are assigned
        // by batch.
        long relatId = (Long) ((Map<String, Object>) service.userAssignRole(third, role + "_no", null, null, false, null, 1L).getData()).get("relatId");
        assertTrue(service.batchUserAssignRole(Arrays.asList(bean(first, role + "_no", null), bean(second, role + "_no", null))).isSuccess());

        // Extend the third user's assignment.
        HrApiResponse switchOff = service.delayUserRoleByRelatId(relatId, date(2026, 1, 1), date(2026, 12, 31));
        // With the validity switch off, extending is refused.
        assertFalse(switchOff.isSuccess());
        PermCommonUtil.setEnableValidateTime(true);
        // End before start is refused, and so is a relation id that does not exist.
        assertFalse(service.delayUserRoleByRelatId(relatId, date(2026, 12, 31), date(2026, 1, 1)).isSuccess());
        assertFalse(service.delayUserRoleByRelatId(91100299L, date(2026, 1, 1), date(2026, 12, 31)).isSuccess());
        assertTrue(service.delayUserRoleByRelatId(relatId, date(2026, 1, 1), date(2026, 12, 31)).isSuccess());
        DynamicObject extended = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(relatId);
        // The end date built at 12:00:00 plus 11:59:59 gives 23:59:59 of that day, so the stored
        // end is moved to the last second of the day.
        assertEquals(date(2026, 12, 31).getTime() + (11 * 3600 + 59 * 60 + 59) * 1000L, extended.getDate("validend").getTime());
        DynamicObject platform = new HRBaseServiceHelper("perm_userrole").queryOne("starttime,endtime",
                new QFilter[]{new QFilter("user", "=", third)});
        // The platform start is the start date's noon minus 12 hours, that is midnight at the
        // beginning of the day.
        assertEquals(date(2026, 1, 1).getTime() - 12 * 3600 * 1000L, platform.getDate("starttime").getTime());

        // Remove: in a batch by user and role, singly by user and role, and by relation.
        assertFalse(service.batchDeleteUserRole(Collections.singletonList(Triple.of(first, "assign_no_such_role", null))).isSuccess());
        assertTrue(service.batchDeleteUserRole(Collections.singletonList(Triple.of(first, role + "_no", null))).isSuccess());
        assertEquals(0, relations(first).length);
        assertEquals(0, platformRows(first));
        // Removing first leaves second's relation in place.
        assertEquals(1, relations(second).length);
        assertTrue(service.deleteUserRole(second, role + "_no").isSuccess());
        assertEquals(0, relations(second).length);
        assertEquals(0, platformRows(second));
        assertTrue(service.deleteUserRoleByRelatId(relatId).isSuccess());
        assertEquals(0, relations(third).length);
        assertEquals(0, platformRows(third));
        // Deleting the same relation again fails because it no longer exists.
        assertFalse(service.deleteUserRoleByRelatId(relatId).isSuccess());
    }

    @Test
    void anEmptyBatchDeleteRemovesNoAssignment() {
        long org = (Long) save("bos_org", "name", "assign ws org e");
        String role = role(false, org);
        long user = user(org, false);
        UserRoleService service = new UserRoleService();
        assertTrue(service.batchUserAssignRole(Collections.singletonList(bean(user, role + "_no", null))).isSuccess());

        // An empty delete list is unsuccessful and leaves both the HR relation and the platform
        // row in place.
        HrApiResponse empty = service.batchDeleteUserRole(Collections.emptyList());
        assertEquals(1, relations(user).length);
        assertEquals(1, platformRows(user));
        assertFalse(empty.isSuccess());
    }
}
