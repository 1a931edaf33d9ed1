/*
 * Drives AbstractJobAndPlanService through an anonymous subclass that supplies the task class and
 * the name prefix, then checks what a fixed-time release leaves in the scheduler.
 * createSchedulerTable makes sure T_SCH_SCHEDULE has the columns that plans reads. plans returns
 * only the rows of the plan numbered for query entity ajp_emp. A second release of the same name
 * replaces both the plan and its job, and deleting by query entity name removes both.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class AbstractJobAndPlanServiceTest {

    /** The caller hands in a subclass naming the task class and the name prefix. */
    private final AbstractJobAndPlanService service = new AbstractJobAndPlanService() {
        @Override
        protected String getTaskClassName() {
            return EsReleaseTask.class.getName();
        }

        @Override
        protected String getNamePreFix() {
            return "es_";
        }
    };

    @BeforeEach
    void createSchedulerTable() {
        // The table may already exist with other columns, so it is created with FID alone and each
        // column is added only if it is missing.
        DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS T_SCH_SCHEDULE (FID VARCHAR(36))");
        for (String column : new String[]{"FID VARCHAR(36)", "FJOBID VARCHAR(36)", "FNUMBER VARCHAR(80)", "FCRONEXPRESSION VARCHAR(40)"}) {
            DB.execute(DBRoute.basedata, "ALTER TABLE T_SCH_SCHEDULE ADD COLUMN IF NOT EXISTS " + column);
        }
    }

    /** The plans of this test's query entity; the scheduler's table holds other plans too. */
    private static List<String[]> plans() {
        // The plan number is the query entity name with the hrcs_ep_ prefix, as the first test
        // asserts.
        return DB.query(DBRoute.basedata, "SELECT FNUMBER, FJOBID, FCRONEXPRESSION FROM T_SCH_SCHEDULE"
                + " WHERE FNUMBER = 'hrcs_ep_ajp_emp'", rs -> {
            List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
            }
            return rows;
        });
    }

    @Test
    void aReleaseReplacesThePlanOfTheSameNameWithAOneTimePlanForItsJob() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "ajp_emp");
        params.put("esschemeId", 42L);
        Calendar time = Calendar.getInstance();
        time.set(2031, Calendar.MARCH, 5, 9, 15, 30);
        service.fixedTimeRelease(params, time.getTime());
        // Kept so the test can show that the second release deletes the job of the first plan.
        String firstJob = plans().get(0)[1];

        service.fixedTimeRelease(params, time.getTime());

        List<String[]> plans = plans();
        assertEquals(1, plans.size());
        assertEquals("hrcs_ep_ajp_emp", plans.get(0)[0]);
        // The one-time cron lists the second, minute, hour, day and month of the set time,
        // zero-padded, with ? in the sixth field and no year. Month 03 is Calendar.MARCH plus one,
        // because Calendar counts months from 0.
        assertEquals("30 15 09 05 03 ?", plans.get(0)[2]);
        assertNull(ScheduleServiceHelper.getJob(firstJob));
        JobInfo job = ScheduleServiceHelper.getJob(plans.get(0)[1]);
        // The job is numbered with the hrcs_ej_ prefix and carries the esschemeId from the release
        // parameters.
        assertEquals("hrcs_ej_ajp_emp", job.getNumber());
        assertEquals(EsReleaseTask.class.getName(), job.getTaskClassname());
        assertEquals(42L, job.getParams().get("esschemeId"));

        service.deleteJobAndPlanByQueryEntityName("ajp_emp");
        assertEquals(0, plans().size());
        // plans still holds the rows read before the deletion, so this checks that the job of the
        // deleted plan is gone too.
        assertNull(ScheduleServiceHelper.getJob(plans.get(0)[1]));
    }

    @Test
    void aReleaseWithoutNameIsRefused() {
        // Without a name in the parameters, the release throws before any plan is written.
        assertThrows(KDBizException.class, () -> service.fixedTimeRelease(new HashMap<>(), new java.util.Date()));
        assertEquals(0, plans().size());
    }
}
