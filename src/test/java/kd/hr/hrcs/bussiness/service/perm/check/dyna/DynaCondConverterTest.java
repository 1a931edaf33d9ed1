/*
 * Checks how DynaCondConverter turns dimension values into fixed values for a user. Fixed values
 * pass through. Dynamic values look up their condition row and run its parser class against the
 * user's org relations. Setup links the user to an employee who holds two current relations with
 * the same post state: a primary one in one department and another in a second department.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckFixture;
import kd.hr.hrcs.common.model.DimValue;

class DynaCondConverterTest {

    /**
     * Fresh ids keep this test's person, post state and org rows from matching rows that other
     * tests saved.
     */
    private final long user = MemoryStore.nextId();
    private final long employee = MemoryStore.nextId();
    private final long onPost = MemoryStore.nextId();
    private final long primaryDept = MemoryStore.nextId();
    private final long otherDept = MemoryStore.nextId();

    @BeforeEach
    void feedTheHost() {
        // the HR person app's record pairing the employee with the user
        DynamicObject userRel = PermCheckFixture.newObject("hrpi_personuserrel");
        userRel.set("employee", employee);
        userRel.set("user", user);
        PermCheckFixture.save(userRel);
        DynamicObject status = PermCheckFixture.newObject("hbss_poststate");
        status.set("id", onPost);
        // Both relations point to this post state.
        status.set("poststatecls", 1010L);
        PermCheckFixture.save(status);
        relation(primaryDept, true);
        relation(otherDept, false);
    }

    private void relation(long dept, boolean primary) {
        DynamicObject rel = PermCheckFixture.newObject("hrpi_empposorgrel");
        rel.set("employee", employee);
        rel.set("iscurrentdata", "1");
        rel.set("posstatus", onPost);
        rel.set("isprimary", primary);
        rel.set("adminorg", dept);
        // Using dept + 1 as the company makes company results easy to tell apart from department
        // results.
        rel.set("company", dept + 1);
        PermCheckFixture.save(rel);
    }

    /**
     * The value has type "2" and points to a saved condition row that names the parser class. Its
     * own value is empty.
     */
    private static DimValue dynamic(Class<?> parser) {
        DynamicObject cond = PermCheckFixture.newObject("hrcs_dynacond");
        cond.set("parsertype", "1");
        cond.set("parserclass", parser.getName());
        DimValue value = new DimValue(false, "", false, false);
        value.setValType("2");
        value.setDynaCondId(PermCheckFixture.save(cond));
        return value;
    }

    private List<String> resolve(long userId, DimValue... values) {
        List<String> result = new ArrayList<>();
        for (DimValue value : DynaCondConverter.dimValues2Fixeds(userId, List.of(values), "long",
                DynaCondConverter.getDynaCondMap())) {
            // Containing subordinates is shown as a "+sub" suffix, so that flag is part of the
            // compared strings.
            result.add(value.getDimVal() + (value.isContainsSub() ? "+sub" : ""));
        }
        return result;
    }

    @Test
    void conditionsNamedByTheirParserClassResolveToTheUsersOrgs() {
        DimValue fixed = new DimValue(false, "42", false, false);
        fixed.setValType("1");
        // The fixed value 42 comes first, then the user's departments in the order the relations
        // were saved.
        assertEquals(List.of("42", primaryDept + "", otherDept + ""), resolve(user, fixed, dynamic(MyDeptsCondParser.class)));
        // Only the primary relation is used, and it is marked to contain subordinates.
        assertEquals(List.of(primaryDept + "+sub"), resolve(user, dynamic(MyPrimDeptWithSubCondParser.class)));
        assertEquals(List.of((primaryDept + 1) + "", (otherDept + 1) + ""), resolve(user, dynamic(MyCompanysCondParser.class)));
        assertEquals(List.of((primaryDept + 1) + "+sub"), resolve(user, dynamic(MyPrimCompWithSubCondParser.class)));
    }

    @Test
    void aUserWithoutEmployeeGetsTheNoOrgValueAndAnUnknownConditionNothing() {
        // A user with no employee link resolves to "-1", still marked to contain subordinates.
        assertEquals(List.of("-1+sub"), resolve(MemoryStore.nextId(), dynamic(MyDeptsWithSubCondParser.class)));
        DimValue unknown = new DimValue(false, "", false, false);
        unknown.setValType("2");
        unknown.setDynaCondId(MemoryStore.nextId());
        // A condition id with no saved row resolves to nothing rather than failing.
        assertEquals(List.of(), resolve(user, unknown));
    }
}
