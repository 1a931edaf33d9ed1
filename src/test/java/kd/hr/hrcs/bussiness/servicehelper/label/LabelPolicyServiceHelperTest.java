/*
 * Checks how label-policy tasks move through their statuses for one fixed policy id. Saving a
 * second task for the policy is expected to set the first task's status to "4" and give the new
 * task "0"; while no task has run, the view task number is the empty string. The test then marks
 * the second task "2" with a message and backdates the first as "3", expecting the second to be
 * the one to view. After each test, every task of the policy is deleted, so no rows carry into the
 * next test.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class LabelPolicyServiceHelperTest {

    /**
     * Every task saved here belongs to this policy id, which is what lets clean() and the final
     * count find them all.
     */
    private static final long POLICY = 987_654_321L;
    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hrcs_labelpolicytask");

    @AfterEach
    void clean() {
        // Runs after each test, whether it passed or failed, so a later run never counts tasks
        // left over from an earlier one.
        LabelPolicyServiceHelper.deleteTaskByPolicyId(java.util.List.of(POLICY));
    }

    private String status(String number) {
        // Looks the task up by its number and reads only its status code, so the assertions can
        // compare plain strings.
        return taskHelper.queryOne("", new QFilter[]{new QFilter("number", "=", number)}).getString("taskstatus");
    }

    @Test
    void aNewTaskSupersedesThePendingOnesAndTheLatestRunTaskIsTheOneToView() {
        LabelPolicyServiceHelper helper = new LabelPolicyServiceHelper();
        String first = helper.savePolicyTask(POLICY, 1);
        String second = helper.savePolicyTask(POLICY, 5);

        assertNotEquals(first, second);
        assertEquals("4", status(first));
        assertEquals("0", status(second));
        // No task of the policy has a run status yet, so the helper is expected to give an empty
        // string rather than a pending task number.
        assertEquals("", LabelPolicyServiceHelper.getViewTaskNumber(POLICY));

        LabelPolicyServiceHelper.updatePolicyTask(POLICY, second, "2", "done");
        DynamicObject older = taskHelper.queryOne("", new QFilter[]{new QFilter("number", "=", first)});
        older.set("taskstatus", "3");
        // Backdated by a day so that the second task, updated just above, is the more recently
        // modified of the two run tasks.
        older.set("modifytime", HRDateTimeUtils.addDay(new Date(), -1));
        taskHelper.saveOne(older);

        assertEquals(second, LabelPolicyServiceHelper.getViewTaskNumber(POLICY));
        assertEquals("done", taskHelper.queryOne("", new QFilter[]{new QFilter("number", "=", second)})
                .getString("taskmessage"));
        // an unknown task number changes nothing
        LabelPolicyServiceHelper.updatePolicyTask(POLICY, "no-such-task", "3", "x");
        // Both rows are still there and no third row was added by the update with an unknown
        // number.
        assertEquals(2, taskHelper.count(new QFilter[]{new QFilter("labelpolicy", "=", POLICY)}));
    }
}
