/*
 * Drives label generation end to end. feed saves a label object joined to lgd_person with people
 * aged 25, 35 and 41, and a due, released policy with the rule age >= 30. It also saves a broken
 * policy, bound to an object with no join entity, that has its own pending task. The tests run
 * LabelGeneMarkTask and then LabelGeneData, or LabelTaskService directly, and read task status and
 * counts back from hrcs_labelpolicytask. Every saved row is recorded and deleted after each test.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.label.LabelTaskService;

class LabelGeneDataTest {

    /**
     * Entity and id of every row that save writes, in order, so that clean can delete each one.
     */
    private final List<Object[]> saved = new ArrayList<>();
    private long goodPolicy;
    private long brokenPolicy;

    private Object save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = helper.saveOne(object);
        saved.add(new Object[]{entity, id});
        return id;
    }

    @BeforeEach
    void feed() {
        Object labelObject = save("hrcs_labelobject", "number", "LGD-object");
        save("hrcs_lbljoinentity", "labelobject", labelObject, "type", "main", "ismainbo", "1",
                "entitynumber", "lgd_person", "entityalias", "p");
        save("lgd_person", "age", 25);
        save("lgd_person", "age", 35);
        save("lgd_person", "age", 41);
        // a released daily policy, due now: the mark task gives it its pending task
        goodPolicy = (Long) save("hrcs_lblstrategy", "labelobject", labelObject, "status", "C", "enable", "1",
                "startdate", HRDateTimeUtils.addDay(new Date(), -1), "enddate", HRDateTimeUtils.addDay(new Date(), 1),
                "frequency", "1");
        save("hrcs_labelpolicyrule", "labelpolicy", goodPolicy, "conditions", "age >= 30");
        Object unbound = save("hrcs_labelobject", "number", "LGD-unbound");
        // Status B and no join entity: its task is expected to end in status 3, while the good
        // policy's task still completes.
        brokenPolicy = (Long) save("hrcs_lblstrategy", "labelobject", unbound, "status", "B");
        task(brokenPolicy, "LGD-2", 9);
    }

    private void task(long policyId, String number, int priority) {
        save("hrcs_labelpolicytask", "labelpolicy", policyId, "number", number, "taskstatus", "0",
                "priority", priority);
    }

    @AfterEach
    void clean() {
        for (Object[] entry : saved) {
            new HRBaseServiceHelper((String) entry[0]).deleteOne(entry[1]);
        }
        // Tasks that LabelGeneMarkTask creates are not in saved, so the good policy's tasks are
        // deleted by filter.
        new HRBaseServiceHelper("hrcs_labelpolicytask").deleteByFilter(new QFilter[]{new QFilter("labelpolicy", "=", goodPolicy)});
    }

    private DynamicObject task(long policyId) {
        return new HRBaseServiceHelper("hrcs_labelpolicytask").queryOne("", new QFilter("labelpolicy", "=", policyId));
    }

    /** processed/matched, as the task entity reads what the SQL added. */
    private String counts(long policyId) {
        DynamicObject task = task(policyId);
        return task.getInt("processedquantity") + "/" + task.getInt("matchedquantity");
    }

    @Test
    void markedTasksRunOnceEachAndAFailingPolicyDoesNotStopTheOthers() {
        new LabelGeneMarkTask().execute(null, new HashMap<>());
        new LabelGeneData().execute(null, new HashMap<>());

        DynamicObject done = task(goodPolicy);
        assertEquals("2", done.getString("taskstatus"));
        assertEquals(3, done.getInt("totalquantity"));
        // Traced: all three people are processed, and only the 35- and 41-year-olds satisfy age >=
        // 30, which gives 3/2.
        assertEquals("3/2", counts(goodPolicy));
        assertEquals("3", task(brokenPolicy).getString("taskstatus"));

        // a broadcast run on another node finds nothing pending left to run
        new LabelGeneData().execute(null, new HashMap<>(), new ShardingUtil.BroadcastVO(1, 2));
        assertEquals("3/2", counts(goodPolicy));
    }

    @Test
    void aTaskAnotherNodeIsTakingIsLeftToIt() {
        task(goodPolicy, "LGD-1", 5);
        // Holds the lock under the key of policy id and task number, as another node would, so the
        // service has to leave the task pending at status 0.
        DLock otherNode = DLock.create("hrcs_labelpolicytask_" + goodPolicy + "_LGD-1");
        assertTrue(otherNode.tryLock());
        try {
            new LabelTaskService(goodPolicy, "LGD-1").execute();
        } finally {
            otherNode.unlock();
        }
        assertEquals("0", task(goodPolicy).getString("taskstatus"));

        // Once the lock is released, the same task runs and gives the same 3/2 as the scheduled
        // path.
        new LabelTaskService(goodPolicy, "LGD-1").execute();
        assertEquals("3/2", counts(goodPolicy));
    }

    @Test
    void theBroadcastRunNeedsItsShare() {
        // A null broadcast share is rejected with KDException before any task is touched, so the
        // broken policy's task stays at 0.
        assertThrows(KDException.class, () -> new LabelGeneData().execute(null, new HashMap<>(), null));
        assertEquals("0", task(brokenPolicy).getString("taskstatus"));
    }
}
