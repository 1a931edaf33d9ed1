package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class LabelGeneDataTest {

    private static final DBRoute HR = DBRoute.of("hr");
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
        goodPolicy = (Long) save("hrcs_lblstrategy", "labelobject", labelObject, "status", "B");
        save("hrcs_labelpolicyrule", "labelpolicy", goodPolicy, "conditions", "age >= 30");
        Object unbound = save("hrcs_labelobject", "number", "LGD-unbound");
        brokenPolicy = (Long) save("hrcs_lblstrategy", "labelobject", unbound, "status", "B");
        task(brokenPolicy, "LGD-2", 9);
        task(goodPolicy, "LGD-1", 1);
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
    }

    private DynamicObject task(String number) {
        return new HRBaseServiceHelper("hrcs_labelpolicytask").queryOne("", new QFilter("number", "=", number));
    }

    private String counts(String number) {
        return DB.query(HR, "SELECT fprocessedquantity || '/' || fmatchedquantity FROM t_hrcs_labelpolicytask WHERE fid = ?",
                new Object[]{task(number).getPkValue()}, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void pendingTasksRunOnceEachAndAFailingPolicyDoesNotStopTheOthers() {
        new LabelGeneData().execute(null, new HashMap<>());

        DynamicObject done = task("LGD-1");
        assertEquals("2", done.getString("taskstatus"));
        assertEquals(3, done.getInt("totalquantity"));
        assertEquals("3/2", counts("LGD-1"));
        assertEquals("3", task("LGD-2").getString("taskstatus"));

        // a broadcast run on another node finds nothing pending left to run
        new LabelGeneData().execute(null, new HashMap<>(), new ShardingUtil.BroadcastVO(1, 2));
        assertEquals("3/2", counts("LGD-1"));
    }

    @Test
    void theBroadcastRunNeedsItsShare() {
        assertThrows(KDException.class, () -> new LabelGeneData().execute(null, new HashMap<>(), null));
        assertEquals("0", task("LGD-1").getString("taskstatus"));
    }
}
