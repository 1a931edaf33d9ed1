/*
 * Checks how UserAdminOrgService reads a role's members and how it matches admin orgs by their
 * long numbers. Role members are read with and without the validity-time switch. Admin orgs are
 * written into the shared admin structure with long numbers that nest team under dept. Each test
 * undoes the global switch and its structure rows.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.DimValue;

class UserAdminOrgServiceTest {

    /**
     * Fresh ids for the three orgs keep this test's structure rows apart from other tests' rows.
     */
    private final PermCheckFixture f = new PermCheckFixture("adminorgemp" + MemoryStore.nextId());
    private final long dept = MemoryStore.nextId();
    private final long team = MemoryStore.nextId();
    private final long other = MemoryStore.nextId();

    @AfterEach
    void undo() {
        // The validity switch is global, so it is reset to keep later tests from reading
        // memberships under a validity check.
        PermCommonUtil.setEnableValidateTime(false);
        // the admin structure is shared: take this test's orgs out of it again
        new HRBaseServiceHelper("haos_adminorgstruct").deleteByFilter(new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("adminorg", "in", List.of(dept, team, other))});
    }

    @Test
    void roleMembersAreReadWithinTheirValidityWhenTheSwitchIsOn() {
        String role = f.role("0");
        long current = MemoryStore.nextId();
        long ended = MemoryStore.nextId();
        f.assign(current, role, false);
        long endedRelat = f.assign(ended, role, true);
        HRBaseServiceHelper relats = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject endedRow = relats.loadOne(endedRelat);
        // The validity of the second assignment is set to end one day (86,400,000 ms) before now.
        endedRow.set("validend", new Date(System.currentTimeMillis() - 86_400_000L));
        relats.saveOne(endedRow);

        // With the switch off, the assignment that has ended is still listed.
        assertEquals(Set.of(current, ended), users(UserAdminOrgService.getUserRoleRelatDynaColl(role, null)));
        PermCommonUtil.setEnableValidateTime(true);
        assertEquals(Set.of(current), users(UserAdminOrgService.getUserRoleRelatDynaColl(role, null)));
        // When only the user whose assignment has ended is asked for, nothing comes back, because
        // with the switch on that assignment is outside its validity.
        assertEquals(Set.of(), users(UserAdminOrgService.getUserRoleRelatDynaColl(role, List.of(ended))));
        assertEquals(role, UserAdminOrgService.getSysRoleDyna(role).getString("id"));
        assertNull(UserAdminOrgService.getSysRoleDyna("adminorgnosuchrole"));
    }

    private static Set<Long> users(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getLong("user.id")).collect(Collectors.toSet());
    }

    @Test
    void adminOrgsAreMatchedByTheirLongNumbersInTheAdminStructure() {
        PermCheckFixture.adminOrgStruct(1010L, dept, "ADMINORG" + dept);
        // Team's long number extends dept's, and other's does not, which is what the matching
        // below relies on.
        PermCheckFixture.adminOrgStruct(1010L, team, "ADMINORG" + dept + "!T");
        PermCheckFixture.adminOrgStruct(1010L, other, "ADMINORG" + other);

        Map<Long, String> longNumbers = new HashMap<>(UserAdminOrgService.getAdminOrgStructLongNumber(List.of(team)));
        // dept's long number is added from the structure next to team's. The id 0 has no structure
        // row and does not show up.
        UserAdminOrgService.reAddLongNumber(longNumbers, List.of(0L, team, dept));
        assertEquals(Map.of(dept, "ADMINORG" + dept, team, "ADMINORG" + dept + "!T"), longNumbers);

        DimValue deptWithSub = new DimValue(false, String.valueOf(dept), true, false);
        DimValue deptOnly = new DimValue(false, String.valueOf(dept), false, false);
        // A dept value with subordinates covers team through its long number. The same value
        // without subordinates does not.
        assertTrue(UserAdminOrgService.isContainAdminOrg(longNumbers, List.of(deptWithSub), team));
        assertFalse(UserAdminOrgService.isContainAdminOrg(longNumbers, List.of(deptOnly), team));
        // An empty list of values matches any org.
        assertTrue(UserAdminOrgService.isContainAdminOrg(longNumbers, List.of(), other));
        assertFalse(UserAdminOrgService.isContainAdminOrg(longNumbers, List.of(deptWithSub), other));
    }
}
