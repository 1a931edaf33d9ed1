/*
 * Runs the two manual plugin entry points, testRuZhi and testJianZhi, and expects each to leave
 * one hrcs_dynamsgdealtrace under message EVENT_ID. Each trace's first chgrecords row must name
 * that run's change record. An enabled scheme is saved first, and both change records are saved
 * under the ids the runs expect.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.dyna.DynaRuleTestData;

/** The two manual runs of the change-event plugin on their fixed change records. */
class DynPermMockTest {

    /**
     * Traces are selected by this message id.
     */
    private static final long EVENT_ID = 2195651395208679424L;

    /**
     * Saves the record under an explicit id, with datastatus "1" and a new category of change
     * event 1090.
     */
    private static void changeRecord(long id, long employee) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("id", id);
        record.set("datastatus", "1");
        record.set("employee", employee);
        record.set("chgcategory", DynaPermEventFixture.save("hpfs_chgcategory", "chgevent", 1090L).getPkValue());
        helper.saveOne(record);
    }

    private static DynamicObject[] traces() {
        return new HRBaseServiceHelper("hrcs_dynamsgdealtrace").loadDynamicObjectArray(
                new QFilter[]{new QFilter("message", "=", EVENT_ID)});
    }

    @Test
    void eachManualRunHandlesItsChangeRecordAndLeavesATrace() {
        // the plugin starts only when some scheme is enabled
        DynaPermEventFixture.scheme(DynaPermEventFixture.scene("1"), "manualmock",
                DynaRuleTestData.condition("T01", DynaRuleTestData.ruleItem("enum", "hrpi_empjobrel", "joblevel"), "in", "L3"),
                1, DynaPermEventFixture.role());
        changeRecord(2229841777303520256L, 2229841891480864768L);
        changeRecord(2235803706123645952L, 2235680318768080896L);
        // Counts earlier traces so the asserts check only the two new ones.
        int before = traces().length;

        DynPermMock.testRuZhi();
        DynPermMock.testJianZhi();

        DynamicObject[] traces = traces();
        assertEquals(before + 2, traces.length);
        // New traces are expected in run order: the testRuZhi record first, then the testJianZhi
        // record.
        assertEquals(2229841777303520256L,
                traces[before].getDynamicObjectCollection("chgrecords").get(0).getLong("fbasedataid"));
        assertEquals(2235803706123645952L,
                traces[before + 1].getDynamicObjectCollection("chgrecords").get(0).getLong("fbasedataid"));
    }
}
