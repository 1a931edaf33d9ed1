/*
 * Tests the person lookups that back dynamic permission conditions: a user's departments,
 * companies and charged departments, and the mapping between user and employee ids in both
 * directions. Each test links an employee id to a user id through the person/user pairing entity,
 * then saves post or superior relations that point at that employee. Most ids are only generated
 * and never saved as rows; they serve as plain foreign keys.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Person lookups the dynamic permission conditions use: a user's departments, companies and charged departments. */
class PersonQueryServiceHelperTest {

    /** The HR person app's employee/user pair, as its records hold it. */
    private static void userOf(long employee, long user) {
        HRBaseServiceHelper rels = new HRBaseServiceHelper("hrpi_personuserrel");
        DynamicObject rel = rels.generateEmptyDynamicObject();
        rel.set("employee", employee);
        rel.set("user", user);
        rels.saveOne(rel);
    }

    /**
     * Generates an id from the entity's sequence without saving a row.
     */
    private static long id(String entity) {
        return ORM.create().genLongId(entity);
    }

    /**
     * Saves a post state holding only its class and returns the new state's id.
     */
    private static long postState(long stateClass) {
        HRBaseServiceHelper states = new HRBaseServiceHelper("hbss_poststate");
        DynamicObject state = states.generateEmptyDynamicObject();
        state.set("poststatecls", stateClass);
        return (Long) states.saveOne(state);
    }

    /**
     * Saves one post relation; primary marks the main post, and current is the string flag "1" or
     * "0".
     */
    private static void post(long employee, long dept, long company, long postState, boolean primary, String current) {
        HRBaseServiceHelper rels = new HRBaseServiceHelper("hrpi_empposorgrel");
        DynamicObject rel = rels.generateEmptyDynamicObject();
        rel.set("employee", employee);
        rel.set("adminorg", dept);
        rel.set("company", company);
        rel.set("posstatus", postState);
        rel.set("isprimary", primary);
        rel.set("iscurrentdata", current);
        rels.saveOne(rel);
    }

    @Test
    void deptsAndCompaniesOfAUserComeFromHisCurrentInPostRelations() {
        long user = id("bos_user");
        long employee = id("hrpi_employee");
        userOf(employee, user);
        long inPost = postState(1010L);
        long left = postState(1030L);
        long mainDept = id("haos_adminorg");
        long partDept = id("haos_adminorg");
        long company = id("haos_adminorg");
        // Of the four relations, only the current, primary post and the current, part-time post
        // are in the inPost state. The other two are either in the `left` state or not current,
        // and the test expects both of them to be ignored.
        post(employee, mainDept, company, inPost, true, "1");
        post(employee, partDept, company, inPost, false, "1");
        post(employee, id("haos_adminorg"), company, left, false, "1");
        post(employee, id("haos_adminorg"), company, inPost, false, "0");

        // Departments come back in the order the relations were saved, and passing true keeps only
        // the primary post.
        assertEquals(List.of(mainDept, partDept), PersonQueryServiceHelper.getDeptList(user));
        assertEquals(List.of(mainDept), PersonQueryServiceHelper.getDeptList(user, true));
        // Companies are not de-duplicated: two qualifying posts in the same company return it
        // twice.
        assertEquals(List.of(company, company), PersonQueryServiceHelper.getCompanyList(user));
        assertEquals(List.of(company), PersonQueryServiceHelper.getCompanyList(user, true));
    }

    @Test
    void chargedDeptsOfAUserComeFromTheSuperiorRelationService() {
        long user = id("bos_user");
        long employee = id("hrpi_employee");
        userOf(employee, user);
        long dept = id("haos_adminorg");
        // Charged departments are read from the superior-relation rows of the user's employee.
        HRBaseServiceHelper charges = new HRBaseServiceHelper("hrpi_empsuprel");
        DynamicObject charge = charges.generateEmptyDynamicObject();
        charge.set("employee", employee);
        charge.set("adminorg", dept);
        charges.saveOne(charge);

        assertEquals(List.of(dept), PersonQueryServiceHelper.getChargeDeptList(user));
    }

    @Test
    void userAndEmployeeIdsAreMappedBothWays() {
        long user1 = id("bos_user");
        long user2 = id("bos_user");
        long employee1 = id("hrpi_employee");
        long employee2 = id("hrpi_employee");
        userOf(employee1, user1);
        userOf(employee2, user2);

        assertEquals(Map.of(user1, employee1), PersonQueryServiceHelper.getEmployeeIdsByUserIds(List.of(user1)));
        assertEquals(Map.of(user1, employee1, user2, employee2),
                PersonQueryServiceHelper.getEmployeeIdsByUserIds(List.of(user1, user2)));
        assertEquals(Map.of(employee2, user2), PersonQueryServiceHelper.getUserIdsByEmployeeIds(List.of(employee2)));
        // An employee id with no paired user gives an empty map rather than an entry with a null
        // value.
        assertTrue(PersonQueryServiceHelper.getUserIdsByEmployeeIds(List.of(id("hrpi_employee"))).isEmpty());
    }

    @Test
    void aUserWithoutEmployeeAmongSeveralIsLeftOutOfTheMap() {
        long user = id("bos_user");
        long employee = id("hrpi_employee");
        userOf(employee, user);

        // The second user has no employee, so only the first user's entry is returned.
        assertEquals(Map.of(user, employee),
                PersonQueryServiceHelper.getEmployeeIdsByUserIds(List.of(user, id("bos_user"))));
    }

    @Test
    void aUserWithoutEmployeeGivesAnEmptyMap() {
        assertTrue(PersonQueryServiceHelper.getEmployeeIdsByUserIds(List.of(id("bos_user"))).isEmpty());
    }
}
