/*
 * Tests the scheduled perm-file sync by seeding employees, their labour-relation rows, org
 * assignments and user pairings, then running a local copy of the paged sync loop and checking its
 * totals and the stored perm files. sync counts the employees of the given types, fetches them
 * page by page, turns each page into employee/org pairs, looks up the users of the distinct
 * employees, and adds each page's counters from genPermFiles into one map. The other two tests
 * call genPermFiles directly with hand-built pairs to pin down how incomplete and repeated pairs
 * are handled. Every id comes from genLongId, so the rows of one test stay apart from other data.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The scheduled perm-file sync as IUserRoleService.syncPermFile runs it: count and page the hired
 * employees of the labour-relation types, their assignments' orgs, their users from the hrpi
 * employee service, then genPermFiles creating or re-enabling hrcs_userpermfile rows.
 */
class PermFileSyncJobTest {

    /**
     * Reused by the user, permFile and filesOf helpers; userOf and employee build a new helper for
     * each entity they write.
     */
    private final HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
    private final HRBaseServiceHelper permFiles = new HRBaseServiceHelper("hrcs_userpermfile");
    /** The HR person app's record pairing the employee with the user. */
    private static void userOf(long employee, long user) {
        DynamicObject rel = new HRBaseServiceHelper("hrpi_personuserrel").generateEmptyDynamicObject();
        rel.set("employee", employee);
        rel.set("user", user);
        new HRBaseServiceHelper("hrpi_personuserrel").saveOne(rel);
    }

    /**
     * Saves a user holding only a name and returns its generated id; the cast expects saveOne to
     * return the key as a Long.
     */
    private long user(String name) {
        DynamicObject user = users.generateEmptyDynamicObject();
        user.set("name", name);
        return (Long) users.saveOne(user);
    }

    /**
     * Only an id is generated for the employee and no employee row is saved. What gets stored is
     * one current labour-relation row plus one assignment per org, so an empty orgs array gives an
     * employee with no assignment.
     */
    private long employee(long laborRelType, boolean hired, long... orgs) {
        long employeeId = ORM.create().genLongId("hrpi_employee");
        DynamicObject rel = new HRBaseServiceHelper("hrpi_empentrel").generateEmptyDynamicObject();
        rel.set("employee", employeeId);
        rel.set("laborreltype", laborRelType);
        // The hired flag is stored as the string "1" or "0", not as a boolean.
        rel.set("ishired", hired ? "1" : "0");
        rel.set("iscurrentdata", "1");
        new HRBaseServiceHelper("hrpi_empentrel").saveOne(rel);
        for (long org : orgs) {
            DynamicObject assignment = new HRBaseServiceHelper("hrpi_assignment").generateEmptyDynamicObject();
            assignment.set("employee", employeeId);
            assignment.set("org", org);
            new HRBaseServiceHelper("hrpi_assignment").saveOne(assignment);
        }
        return employeeId;
    }

    /**
     * Seeds an existing perm file for a user and org, with enable as the string flag "1" or "0",
     * and returns its id.
     */
    private long permFile(long user, long org, String enable) {
        DynamicObject file = permFiles.generateEmptyDynamicObject();
        file.set("user", user);
        file.set("org", org);
        file.set("permfileenable", enable);
        return (Long) permFiles.saveOne(file);
    }

    /**
     * Sorted by org id; the first test relies on this order when it reads files by index.
     */
    private List<DynamicObject> filesOf(long user) {
        return Arrays.asList(permFiles.queryOriginalArray("user.id,org.id,permfileenable,description",
                new QFilter[]{new QFilter("user", "=", user)}, "org.id"));
    }

    /** The loop of IUserRoleService.syncPermFile over pages of `size` employees. */
    private Map<String, Integer> sync(List<Long> types, int size) {
        // empCount is put once from the count query, while every other key is summed over the
        // pages with merge, so a counter that is missing on one page still adds up.
        Map<String, Integer> totals = new HashMap<>();
        int count = PersonQueryServiceHelper.queryEmployeeCountByTypeId(types);
        totals.put("empCount", count);
        // Paging example: with count 3 and size 2, start takes the values 0 and 2, giving a page
        // of two employees and then a page of one.
        for (int start = 0; start < count; start += size) {
            List<Long> employees = PersonQueryServiceHelper.queryEmployeeByTypeId(types, start, size);
            List<Map<String, Long>> orgEmps = PersonQueryServiceHelper.queryOrgByEmployeeId(employees);
            // An employee with two orgs shows up in two pairs, so distinct makes sure each
            // employee's users are fetched only once.
            List<Long> distinct = orgEmps.stream().map(m -> m.get("employee")).distinct().collect(Collectors.toList());
            Map<Long, List<Long>> empUserMap = PersonQueryServiceHelper.getUserByEmployee(distinct);
            // Each counter value is cast to Integer before it is summed, so a counter of any other
            // type would throw ClassCastException here.
            PermFileSyncServiceHelper.genPermFiles(orgEmps, empUserMap)
                    .forEach((key, value) -> totals.merge(key, (Integer) value, Integer::sum));
        }
        return totals;
    }

    @Test
    void syncCreatesAndReEnablesPermFilesOfHiredEmployeesPageByPage() {
        long type = ORM.create().genLongId("hbss_laborreltype");
        long otherType = ORM.create().genLongId("hbss_laborreltype");
        long orgA = ORM.create().genLongId("bos_org");
        long orgB = ORM.create().genLongId("bos_org");
        long ann = user("ann");
        long bob = user("bob");
        long cid = user("cid");
        // Ann is assigned to both orgs, so she alone gives two employee/org pairs.
        userOf(employee(type, true, orgA, orgB), ann);
        userOf(employee(type, true, orgA), bob);
        userOf(employee(type, true, orgB), cid);
        // Not hired, and of the other type: both are expected to be skipped, which the final check
        // on otherTypeUser confirms.
        userOf(employee(type, false, orgA), user("notHired"));
        long otherTypeUser = user("otherType");
        userOf(employee(otherType, true, orgA), otherTypeUser);
        // Bob already has a disabled file at orgA and cid an enabled one at orgB, so neither of
        // them should get a new file.
        long bobDisabled = permFile(bob, orgA, "0");
        permFile(cid, orgB, "1");

        Map<String, Integer> totals = sync(List.of(type), 2);

        // Worked totals: three hired employees of `type` give empCount 3; ann's two orgs give
        // newCount 2; bob's disabled file gives updCount 1; cid's enabled file gives
        // chkEnableCount 1.
        assertEquals(3, totals.get("empCount"));
        assertEquals(2, totals.get("newCount"));
        assertEquals(1, totals.get("updCount"));
        assertEquals(1, totals.get("chkEnableCount"));
        List<DynamicObject> annFiles = filesOf(ann);
        assertEquals(2, annFiles.size());
        assertEquals(orgA, annFiles.get(0).getLong("org.id"));
        assertEquals(orgB, annFiles.get(1).getLong("org.id"));
        assertEquals("1", annFiles.get(0).getString("permfileenable"));
        // Created files carry this description, and re-enabled files carry the different one
        // checked below.
        assertEquals("由组织分配自动创建", annFiles.get(0).getString("description"));
        DynamicObject bobFile = permFiles.queryOriginalOne("permfileenable,description", bobDisabled);
        assertEquals("1", bobFile.getString("permfileenable"));
        assertEquals("由组织分配自动生效", bobFile.getString("description"));
        // Bob still has exactly one file, so the re-enable changed his existing row and did not
        // add another.
        assertEquals(1, filesOf(bob).size());
        assertTrue(filesOf(otherTypeUser).isEmpty());
    }

    @Test
    void pairsWithoutOrgEmployeeOrUserAreOnlyCounted() {
        long org = ORM.create().genLongId("bos_org");
        long known = user("known");
        // Carries no org key at all.
        Map<String, Long> noOrg = new HashMap<>();
        noOrg.put("employee", 1L);
        // Employee 2 has no entry in empUserMap.
        Map<String, Long> unknownEmployee = new HashMap<>();
        unknownEmployee.put("employee", 2L);
        unknownEmployee.put("org", org);
        Map<String, Long> nullUser = new HashMap<>();
        nullUser.put("employee", 3L);
        nullUser.put("org", org);
        Map<String, Long> zeroUser = new HashMap<>();
        zeroUser.put("employee", 4L);
        zeroUser.put("org", org);
        Map<Long, List<Long>> empUserMap = new HashMap<>();
        empUserMap.put(1L, List.of(known));
        // Arrays.asList is used because List.of rejects null elements, and this list needs a null
        // next to the known user.
        empUserMap.put(3L, Arrays.asList(known, null));
        empUserMap.put(4L, List.of(0L));

        Map<String, Object> result = PermFileSyncServiceHelper.genPermFiles(
                List.of(noOrg, unknownEmployee, nullUser, zeroUser), empUserMap);

        // Out of the four pairs, three are expected to fail the check and one to be counted as a
        // user-id problem. No file is created, even for known, which appears in the lists of
        // employees 1 and 3.
        assertEquals(3, result.get("chkIsNotPassCount"));
        assertEquals(1, result.get("chkUserIdCount"));
        assertEquals(0, result.get("newCount"));
        assertEquals(0, result.get("chkRelSysUserCount"));
        assertTrue(filesOf(known).isEmpty());
    }

    @Test
    void twoRowsOfOneEmployeeAndOrgGiveOneNewFile() {
        long org = ORM.create().genLongId("bos_org");
        long dan = user("dan");
        Map<String, Long> pair = new HashMap<>();
        pair.put("employee", 7L);
        pair.put("org", org);
        // The copy makes two equal but separate maps, so the same employee/org pair is passed
        // twice.
        Map<String, Object> result = PermFileSyncServiceHelper.genPermFiles(List.of(pair, new HashMap<>(pair)),
                Map.of(7L, List.of(dan)));
        // The repeated pair must still produce a single new file.
        assertEquals(1, result.get("newCount"));
        assertEquals(1, filesOf(dan).size());
    }
}
