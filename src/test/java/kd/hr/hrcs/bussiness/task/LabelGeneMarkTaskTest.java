/*
 * Checks that LabelGeneMarkTask creates a pending task only for due, released policies that lack
 * one, and that it moves next task times by frequency. policy saves an enabled policy whose date
 * range spans today and records its id. clean uses those ids to delete the policies and their
 * tasks after each test. Assertions read tasks and nexttasktime back through the same two helpers.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class LabelGeneMarkTaskTest {

    private final HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hrcs_labelpolicytask");
    private final List<Object> policies = new ArrayList<>();

    @AfterEach
    void clean() {
        taskHelper.deleteByFilter(new QFilter[]{new QFilter("labelpolicy", "in", policies)});
        policyHelper.delete(policies.toArray());
    }

    private long policy(String status, String frequency, Date nextTaskTime) {
        DynamicObject policy = policyHelper.generateEmptyDynamicObject();
        policy.set("status", status);
        policy.set("enable", "1");
        policy.set("startdate", HRDateTimeUtils.addDay(new Date(), -1));
        policy.set("enddate", HRDateTimeUtils.addDay(new Date(), 1));
        policy.set("frequency", frequency);
        policy.set("nexttasktime", nextTaskTime);
        Object id = policyHelper.saveOne(policy);
        policies.add(id);
        return (Long) id;
    }

    private DynamicObject[] tasks(long policyId) {
        return taskHelper.query("", new QFilter[]{new QFilter("labelpolicy", "=", policyId)});
    }

    @Test
    void duePoliciesWithoutPendingTaskGetOneAndEveryPolicyGetsItsNextTime() {
        Date yesterday = HRDateTimeUtils.addDay(new Date(), -1);
        // Four cases. daily has no stored time and gets a task. pending already has a status 0
        // task and gets no second one. notDue is due tomorrow and gets none. draft has status A
        // and gets none.
        long daily = policy("C", "1", null);
        long pending = policy("C", "1", yesterday);
        DynamicObject existing = taskHelper.generateEmptyDynamicObject();
        existing.set("number", "LGM-pending");
        existing.set("labelpolicy", pending);
        existing.set("taskstatus", "0");
        taskHelper.saveOne(existing);
        long notDue = policy("C", "0", HRDateTimeUtils.addDay(new Date(), 1));
        long draft = policy("A", "1", null);

        new LabelGeneMarkTask().execute(null, new HashMap<>());

        DynamicObject[] created = tasks(daily);
        assertEquals(1, created.length);
        assertEquals("0", created[0].getString("taskstatus"));
        assertEquals(21, created[0].getString("number").length());
        assertEquals(1, tasks(pending).length);
        assertEquals(0, tasks(notDue).length);
        assertEquals(0, tasks(draft).length);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(policyHelper.loadSingle(daily).getDate("nexttasktime"));
        // Daily frequency 1 moves the next time to midnight of the following day.
        assertEquals(0, tomorrow.get(Calendar.HOUR_OF_DAY));
        assertEquals(HRDateTimeUtils.dateFormatDate(HRDateTimeUtils.addDay(new Date(), 1)),
                HRDateTimeUtils.dateFormatDate(tomorrow.getTime()));
        Calendar single = Calendar.getInstance();
        single.setTime(policyHelper.loadSingle(notDue).getDate("nexttasktime"));
        // Frequency 0 is given a next time in year 2999, far past any run.
        assertEquals(2999, single.get(Calendar.YEAR));
        // The draft policy is not touched, so its nexttasktime stays null.
        assertNull(policyHelper.loadSingle(draft).getDate("nexttasktime"));
    }

    @Test
    void weeklyAndMonthlyFrequenciesGiveAFutureTimeAndUnknownOnesKeepTheStoredTime() {
        Date stored = HRDateTimeUtils.addDay(new Date(), -3);
        // Weekly and monthly codes carry a day part after the underscore. The asserts require only
        // a future time, plus a Thursday for 2_3.
        long weekly = policy("C", "2_3", null);
        long monthly = policy("C", "3_31", null);
        long unknown = policy("C", "9", stored);

        new LabelGeneMarkTask().execute(null, new HashMap<>());

        Date now = new Date();
        Calendar week = Calendar.getInstance();
        week.setTime(policyHelper.loadSingle(weekly).getDate("nexttasktime"));
        assertEquals(Calendar.THURSDAY, week.get(Calendar.DAY_OF_WEEK));
        assertEquals(true, week.getTime().after(now));
        Date month = policyHelper.loadSingle(monthly).getDate("nexttasktime");
        assertEquals(true, month.after(now));
        // Unknown frequency 9 keeps the stored time from three days back, and since that time is
        // past, the policy still gets a task.
        assertEquals(stored, policyHelper.loadSingle(unknown).getDate("nexttasktime"));
        assertEquals(1, tasks(unknown).length);
    }
}
