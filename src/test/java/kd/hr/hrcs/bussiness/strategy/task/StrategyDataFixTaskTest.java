/*
 * Runs StrategyDataFixTask on the org-move scenario and checks that the HR BU of a moved admin
 * org's strategy entries is taken from its parent. One test names the org through the adminId
 * parameter. The other leaves it out, so the task has to find the orgs itself, and it first checks
 * that a type other than adminorg changes nothing.
 */
package kd.hr.hrcs.bussiness.strategy.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelperTestAccess;

class StrategyDataFixTaskTest {

    /**
     * Gives the org a current, enabled haos_adminorghrf7 row under its parent, which each test
     * adds before the task runs.
     */
    private static void hrf7(long org, long parent) {
        StrategyFixture.save("haos_adminorghrf7", "id", org, "number", "F" + org, "parentorg", parent,
                "iscurrentversion", "1", "status", "C", "enable", "1");
    }

    @Test
    void repairsTheNamedOrgFromItsParent() {
        StrategyApiServiceHelperTestAccess m = StrategyApiServiceHelperTestAccess.scenario("FX" + StrategyFixture.newId());
        hrf7(m.moved(), m.parent());
        Map<String, Object> params = new HashMap<>();
        params.put("type", "adminorg");
        // adminId carries the org as a JSON object with an id field, not as a bare id.
        params.put("adminId", "{\"id\":" + m.moved() + "}");

        new StrategyDataFixTask().execute(RequestContext.get(), params);

        assertEquals(m.hrbuParent(), m.entryHrbu("hrcs_orgstrategy", m.moved()));
        assertEquals(m.hrbuParent(), m.entryHrbu("hrcs_empstrategy", m.child()));
    }

    @Test
    void withoutAnOrgRepairsEveryOrgWithAnEmptyHrBu() {
        StrategyApiServiceHelperTestAccess m1 = StrategyApiServiceHelperTestAccess.scenario("FY" + StrategyFixture.newId());
        StrategyApiServiceHelperTestAccess m2 = StrategyApiServiceHelperTestAccess.scenario("FZ" + StrategyFixture.newId());
        for (StrategyApiServiceHelperTestAccess m : new StrategyApiServiceHelperTestAccess[]{m1, m2}) {
            hrf7(m.moved(), m.parent());
            // Gives each moved org an hrcs_empstrentry row with an HR BU of 0, the empty value the
            // run without an org is expected to pick up.
            StrategyFixture.save("hrcs_empstrentry", "orgteam", m.moved(), "hrbu", 0L, "enable", "1");
        }
        Map<String, Object> other = new HashMap<>();
        other.put("type", "projteam");
        new StrategyDataFixTask().execute(RequestContext.get(), other);
        assertEquals(m1.hrbuOld(), m1.entryHrbu("hrcs_orgstrategy", m1.moved()), "another type does nothing");

        new StrategyDataFixTask().execute(RequestContext.get(), Map.of("type", "adminorg"));

        assertEquals(m1.hrbuParent(), m1.entryHrbu("hrcs_orgstrategy", m1.moved()));
        assertEquals(m2.hrbuParent(), m2.entryHrbu("hrcs_empstrategy", m2.moved()));
    }
}
