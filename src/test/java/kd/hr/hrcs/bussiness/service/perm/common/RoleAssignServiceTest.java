/*
 * Drives the role-assignment engine end to end on stored rows: batch assign, batch update, cancel,
 * member counting and the batch builder. One assignment reaches the platform table perm_userrole
 * and several HR tables: the relation row, the per-org rows, include and exclude dimension groups,
 * data rules and field permissions. Validity-time checking is switched on for each test, so stored
 * start and end times are widened to whole days. The tests also show that results report success
 * as the strings "true" or "false" and relation ids keyed by batch position.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.PermDataRangeParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

/** The shared engine that writes, updates and cancels user-role assignments. */
class RoleAssignServiceTest {

    /**
     * Passed as the creator of every assignment and expected back as the data rule's modifier.
     */
    private static final long CREATOR = 91100801L;

    @BeforeEach
    void validityOn() {
        // A static switch; it is turned off again after each test so it does not leak into other
        // test classes.
        PermCommonUtil.setEnableValidateTime(true);
    }

    @AfterEach
    void validityOff() {
        PermCommonUtil.setEnableValidateTime(false);
    }

    /**
     * Arguments alternate field name and value; an odd count throws on keyValues[i + 1]. Returns
     * the saved row's primary key.
     */
    private static Object save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(object);
    }

    /**
     * Month is 1-based here and converted for Calendar; minute is fixed at 30 and clear() zeroes
     * seconds and milliseconds, so dates compare exactly.
     */
    private static Date date(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 30, 0);
        return calendar.getTime();
    }

    private static DynamicObject[] rows(String entity, String fields, String field, Object value) {
        return new HRBaseServiceHelper(entity).query(fields, new QFilter[]{new QFilter(field, "=", value)});
    }

    /**
     * One include-subordinates value of type "1" under the given dimension, in a mutable list so
     * the engine or a test can change it.
     */
    private static DimGroupParam group(long dimId, String value) {
        DimValueParam dimValue = new DimValueParam();
        dimValue.setDimVal(value);
        dimValue.setContainsSub(true);
        dimValue.setValType("1");
        Map<Long, List<DimValueParam>> values = new HashMap<>();
        values.put(dimId, new ArrayList<>(Collections.singletonList(dimValue)));
        DimGroupParam group = new DimGroupParam();
        group.setDimValuesMap(values);
        return group;
    }

    /** A custom assignment: one org of one business capability, one dimension group each way, rules and a field. */
    private static UserRoleAssignParam customParam(long permFile, String roleId, long bucaId, long orgId) {
        UserBucaPermDataParam buca = new UserBucaPermDataParam();
        buca.setBucaId(bucaId);
        Map<Long, Boolean> orgs = new HashMap<>();
        orgs.put(orgId, false);
        buca.setOrgInfos(orgs);
        // Include and exclude groups use the same dimension, so each can be told apart by its
        // value, "v-in" or "v-out".
        buca.setUserDimGroupData(new ArrayList<>(Collections.singletonList(group(91100890L, "v-in"))));
        buca.setUserExDimGroupData(new ArrayList<>(Collections.singletonList(group(91100890L, "v-out"))));
        Map<Long, UserBucaPermDataParam> bucaData = new HashMap<>();
        bucaData.put(bucaId, buca);
        EntityFieldPermParam field = new EntityFieldPermParam();
        field.setAppId("engineapp8");
        field.setEntityNumber("engine_ent8");
        field.setPropKey("salary");
        field.setCanRead(true);
        field.setCanWrite(false);
        UserRoleAssignParam param = new UserRoleAssignParam(permFile, roleId, date(2026, 1, 5, 10), date(2026, 12, 31, 10), CREATOR);
        param.setCustomData(true);
        param.setDataRangeParam(new PermDataRangeParam(bucaData,
                new ArrayList<>(Collections.singletonList(new EntityDataRuleParam("engineapp8", "engine_ent8", "engineitem8", 91100891L))),
                new ArrayList<>(Collections.singletonList(new EntityBdDataRuleParam("engineapp8", "engine_ent8", "org", "bos_org", 91100892L))),
                new ArrayList<>(Collections.singletonList(field))));
        // Source type "1" is expected on the relation row after the write.
        param.getAssignSource().setSourceType("1");
        return param;
    }

    @Test
    @SuppressWarnings("unchecked")
    void anAssignmentIsWrittenToEveryTableThenUpdatedAndCancelled() {
        long org = (Long) save("bos_org", "name", "engine org 8");
        long org2 = (Long) save("bos_org", "name", "engine org 8b");
        long user = (Long) save("bos_user", "name", "engine user 8");
        long permFile = (Long) save("hrcs_userpermfile", "user", user, "org", org);
        long user2 = (Long) save("bos_user", "name", "engine user 8b");
        long permFile2 = (Long) save("hrcs_userpermfile", "user", user2, "org", org);
        // Binds the plain role to org with subordinates; the platform row's org and includesuborg
        // are expected to come from here.
        save("hrcs_rolebu", "role", "enginerole8", "hrbucafunc", 11L, "org", org, "containssub", true);

        UserRoleAssignParam plain = new UserRoleAssignParam(permFile, "enginerole8", date(2026, 2, 1, 15), date(2026, 3, 1, 9), CREATOR);
        UserRoleAssignParam custom = customParam(permFile2, "enginerole8c", 12L, org2);
        // Batch of two: position 0 is the plain assignment, position 1 the custom one.
        Map<String, Object> result = RoleAssignService.roleAssignUserBatch(new ArrayList<>(Arrays.asList(plain, custom)));

        assertEquals("true", result.get("success"));
        Map<Integer, Long> relatIds = (Map<Integer, Long>) result.get("relatIdMap");
        long plainRelat = relatIds.get(0);
        long customRelat = relatIds.get(1);
        // The engine writes the new relation id back into the param's assign source.
        assertEquals(plainRelat, plain.getAssignSource().getRelateId());

        DynamicObject[] platform = rows("perm_userrole", "user,role,org,includesuborg,source,starttime,endtime", "user", user);
        assertEquals(1, platform.length);
        assertEquals("enginerole8", platform[0].getString("role"));
        assertEquals(org, platform[0].getLong("org"));
        assertTrue(platform[0].getBoolean("includesuborg"));
        assertEquals("hr", platform[0].getString("source"));
        // Worked case: input 1 Feb 15:30 is stored as 1 Feb 00:00:00, since date(2026, 2, 1, 0) is
        // 00:30 and 30 minutes are taken off.
        assertEquals(date(2026, 2, 1, 0).getTime() - 30 * 60 * 1000, platform[0].getDate("starttime").getTime());
        assertEquals(1, rows("perm_userrole", "id,includesuborg", "user", user2).length);

        DynamicObject relat = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(customRelat);
        assertEquals(permFile2, relat.getLong("permfile.id"));
        assertEquals(user2, relat.getLong("user.id"));
        // "1" because customParam sets custom data on.
        assertEquals("1", relat.getString("customenable"));
        assertEquals("1", relat.getString("sourcetype"));
        assertEquals(1, rows("hrcs_userrole", "org,bucafunc", "userrolerealt", plainRelat).length);
        // The business capability id 12 of the custom param becomes the row's bucafunc.
        assertEquals(12L, rows("hrcs_userrole", "org,bucafunc", "userrolerealt", customRelat)[0].getLong("bucafunc"));
        DynamicObject dimGroup = new HRBaseServiceHelper("hrcs_userroledimgrp").loadDynamicObject(new QFilter("userrolerelat", "=", customRelat));
        assertEquals("v-in", dimGroup.getDynamicObjectCollection("entry").get(0).getString("dimval"));
        DynamicObject exGroup = new HRBaseServiceHelper("hrcs_userroleexdimgrp").loadDynamicObject(new QFilter("userrolerelat", "=", customRelat));
        assertEquals("v-out", exGroup.getDynamicObjectCollection("entry").get(0).getString("dimval"));
        DynamicObject dataRule = new HRBaseServiceHelper("hrcs_userdatarule").loadDynamicObject(new QFilter("userrolerelate", "=", customRelat));
        assertEquals(91100891L, dataRule.getDynamicObjectCollection("dataruleentry").get(0).getLong("datarule"));
        assertEquals("org", dataRule.getDynamicObjectCollection("bddataruleentry").get(0).getString("propkey"));
        assertEquals(CREATOR, dataRule.getLong("modifierfield"));
        assertTrue(dataRule.getDate("modifydatefield") != null);
        DynamicObject fieldPerm = new HRBaseServiceHelper("hrcs_userfield").loadDynamicObject(new QFilter("userrolerealt", "=", customRelat));
        DynamicObjectCollection fieldRows = fieldPerm.getDynamicObjectCollection("entryentity");
        assertEquals("salary", fieldRows.get(0).getString("fieldname"));
        // Flags are stored inverted: canRead true gives isbanread false, canWrite false gives
        // isbanwrite true.
        assertFalse(fieldRows.get(0).getBoolean("isbanread"));
        assertTrue(fieldRows.get(0).getBoolean("isbanwrite"));

        // Update: the custom assignment moves to another org and ends earlier, under the same relation id.
        UserRoleAssignParam changed = customParam(permFile2, "enginerole8c", 12L, org);
        changed.setValidEnd(date(2026, 6, 30, 8));
        // The prior-state param only names the relation to update, plus the source type and scheme
        // the updated row is expected to take.
        UserRoleAssignParam before = new UserRoleAssignParam();
        before.getAssignSource().setRelateId(customRelat);
        before.getAssignSource().setSourceType("4");
        before.getAssignSource().setSchemeId(91100893L);
        changed.setUserRoleAssignParamBefore(before);
        Map<String, Object> updated = RoleAssignService.roleAssignUserUpdateBatch(new ArrayList<>(Collections.singletonList(changed)), null);

        assertEquals("true", updated.get("success"));
        assertEquals(customRelat, ((Map<Integer, Long>) updated.get("relatIdMap")).get(0));
        // Still one platform row, now on org instead of org2: the row is replaced, not added.
        DynamicObject[] movedPlatform = rows("perm_userrole", "org,endtime", "user", user2);
        assertEquals(1, movedPlatform.length);
        assertEquals(org, movedPlatform[0].getLong("org"));
        DynamicObject updatedRelat = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(customRelat);
        // Worked case: the end date is widened to 23:59:59 on 30 Jun, that is 23:30 plus 29
        // minutes 59 seconds.
        assertEquals(date(2026, 6, 30, 23).getTime() + 29 * 60 * 1000 + 59 * 1000, updatedRelat.getDate("validend").getTime());
        assertEquals("4", updatedRelat.getString("sourcetype"));
        assertEquals(91100893L, updatedRelat.getLong("scheme"));
        // Exactly one data rule row after the update, so the old rule was replaced rather than
        // kept beside the new one.
        assertEquals(1, new HRBaseServiceHelper("hrcs_userdatarule").query("id",
                new QFilter[]{new QFilter("userrolerelate", "=", customRelat)}).length);

        // Cancel both: the platform rows and every HR-side row go.
        assertTrue(RoleCancelAssignService.roleCancelAssign(Arrays.asList(plainRelat, customRelat)));
        assertEquals(0, rows("perm_userrole", "id", "user", user).length);
        assertEquals(0, rows("perm_userrole", "id", "user", user2).length);
        assertFalse(new HRBaseServiceHelper("hrcs_userrolerelat").isExists(customRelat));
        assertEquals(0, rows("hrcs_userrole", "id", "userrolerealt", customRelat).length);
        assertEquals(0, rows("hrcs_userroledimgrp", "id", "userrolerelat", customRelat).length);
        assertEquals(0, rows("hrcs_userfield", "id", "userrolerealt", customRelat).length);
        // An empty id list is reported as false.
        assertFalse(RoleCancelAssignService.roleCancelAssign(Collections.emptyList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void eachParamOfANewBatchKeepsItsOwnRelation() {
        long org = (Long) save("bos_org", "name", "engine org 8e");
        long permFile = (Long) save("hrcs_userpermfile", "user", save("bos_user", "name", "engine user 8e"), "org", org);
        long permFile2 = (Long) save("hrcs_userpermfile", "user", save("bos_user", "name", "engine user 8f"), "org", org);
        save("hrcs_rolebu", "role", "enginerole8e", "hrbucafunc", 11L, "org", org, "containssub", true);
        // Builds one param per permission file for the same role and dates.
        List<UserRoleAssignParam> params = RoleAssignParamBuilder.buildNewAssignParamBatch("enginerole8e",
                Arrays.asList(permFile, permFile2), date(2026, 2, 1, 15), date(2026, 3, 1, 9), "userRoleAdd", "role");

        Map<String, Object> result = RoleAssignService.roleAssignUserBatch(params);

        Map<Integer, Long> relatIds = (Map<Integer, Long>) result.get("relatIdMap");
        // Each param gets back its own relation id, so ids are not shared across the batch.
        assertEquals(relatIds.get(0), params.get(0).getAssignSource().getRelateId());
        assertEquals(relatIds.get(1), params.get(1).getAssignSource().getRelateId());
    }

    @Test
    void aFailureOnTheHrSideRemovesThePlatformRowsAgain() {
        long user = (Long) save("bos_user", "name", "engine user 8c");
        // This permission file has no org, and the custom org id was never saved.
        long permFile = (Long) save("hrcs_userpermfile", "user", user);
        UserRoleAssignParam broken = customParam(permFile, "enginerole8d", 13L, 91100895L);
        // Emptying the include group's value map makes the HR-side write fail after the platform
        // rows are written.
        broken.getDataRangeParam().getBucaPermData().get(13L).getUserDimGroupData().get(0).setDimValuesMap(null);

        Map<String, Object> result = RoleAssignService.roleAssignUserBatch(new ArrayList<>(Collections.singletonList(broken)));

        assertEquals("false", result.get("success"));
        assertEquals("roleAssignUserBatch save to hmp error.", result.get("message"));
        // The platform row written before the failure is removed again, and no relation row stays.
        assertEquals(0, rows("perm_userrole", "id", "user", user).length);
        assertEquals(0, rows("hrcs_userrolerelat", "id", "user", user).length);
    }

    @Test
    void anUpdateWithoutThePriorAssignmentFailsWithoutWritingAnything() {
        // No prior-state param is set, so the update has nothing to identify and is expected to
        // fail before any write.
        UserRoleAssignParam noBefore = new UserRoleAssignParam(91100894L, "enginerole8x", null, null, CREATOR);
        Map<String, Object> result = RoleAssignService.roleAssignUserUpdateBatch(new ArrayList<>(Collections.singletonList(noBefore)), null);
        assertEquals("false", result.get("success"));
        assertEquals(0, rows("perm_userrole", "id", "role", "enginerole8x").length);
    }

    @Test
    void membersAssignedByTheEngineAreCountedForTheirRole() {
        // The role row itself is saved so that member counting can find the role.
        save("perm_role", "id", "enginerole8m", "number", "enginerole8m", "enable", "1", "issystem", false);
        long org = (Long) save("bos_org", "name", "engine org 8m");
        List<UserRoleAssignParam> params = new ArrayList<>();
        for (String name : new String[]{"engine user 8m", "engine user 8n"}) {
            long user = (Long) save("bos_user", "name", name);
            long permFile = (Long) save("hrcs_userpermfile", "user", user, "org", org);
            params.add(new UserRoleAssignParam(permFile, "enginerole8m", date(2026, 2, 1, 15), date(2026, 3, 1, 9), CREATOR));
        }
        save("hrcs_rolebu", "role", "enginerole8m", "hrbucafunc", 11L, "org", org, "containssub", true);

        assertEquals("true", RoleAssignService.roleAssignUserBatch(params).get("success"));

        // Both users assigned in the batch count as members.
        assertEquals(2, RoleServiceHelper.getRoleMembers(List.of("enginerole8m")).get("enginerole8m").get("memberCount"));
    }
}
