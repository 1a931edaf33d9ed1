/*
 * Plain stand-in for the scheduler (a whole other program): jobs are kept in memory by id; a plan is
 * a row (FID, FJOBID, FNUMBER, FCRONEXPRESSION) of the scheduler's table T_SCH_SCHEDULE on the
 * basedata route, which the host's part creates. Nothing is ever fired.
 */
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class ScheduleServiceHelper {

    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();

    public static String createJob(JobInfo jobInfo) {
        JOBS.put(jobInfo.getId(), jobInfo);
        return jobInfo.getId();
    }

    public static String createPlan(PlanInfo planInfo) {
        String id = UUID.randomUUID().toString();
        DB.execute(DBRoute.basedata, "INSERT INTO T_SCH_SCHEDULE (FID, FJOBID, FNUMBER, FCRONEXPRESSION) VALUES (?, ?, ?, ?)",
                new Object[]{id, planInfo.getJobId(), planInfo.getNumber(), planInfo.getCronExpression()});
        return id;
    }

    public static void deleteJob(String jobId) {
        JOBS.remove(jobId);
    }

    public static void deletePlan(String planId) {
        DB.execute(DBRoute.basedata, "DELETE FROM T_SCH_SCHEDULE WHERE FID = ?", new Object[]{planId});
    }

    /** Setup member for the host's part: the job of an id, or null. */
    public static JobInfo getJob(String jobId) {
        return JOBS.get(jobId);
    }
}
