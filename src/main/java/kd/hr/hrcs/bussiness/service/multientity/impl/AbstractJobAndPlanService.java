/*
 * Base class that schedules a one-time background job through the platform scheduler. Subclasses
 * supply only the task class and a display-name prefix. The job and plan numbers come from the
 * caller's "name" parameter. Because of this, each release first removes any plan with the same
 * number before creating a new job, then a plan bound to it by a freshly generated job id. The
 * plan's cron pattern is built from the requested time. Deletion also works by plan number,
 * reading the schedule table directly to find the job and plan ids to remove.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hrcs.bussiness.service.multientity.IJobAndPlanService;

public abstract class AbstractJobAndPlanService implements IJobAndPlanService {

    /**
     * Schedule records are read through the basedata route.
     */
    private static final DBRoute Sch_Route = DBRoute.basedata;
    /**服务器任务编码前缀*/
    private static final String jobNumberPrifix = "hrcs_ej_";
    /**计划任务编码前缀*/
    private static final String planNumberPrifix = "hrcs_ep_";

    /**
     * Class the scheduler runs when the job fires, and which receives jobParam.
     */
    protected abstract String getTaskClassName();

    /**
     * Prepended to the job and plan display names, so subclasses can tell their tasks apart.
     */
    protected abstract String getNamePreFix();

    /**
     * 按指定时间创建一次性的定时任务和计划
     *
     * @param jobParam 定时服务器任务参数
     * @param fixedTime 执行时间
     */
    @Override
    public void fixedTimeRelease(Map<String, Object> jobParam, Date fixedTime) {

        String name = (String) jobParam.get("name");

        // The name is required because every job and plan number comes from it.
        if (StringUtils.isEmpty(name))
            throw new KDBizException(ResManager.loadKDString("调用定时任务参数错误，name不能为空！", "IJobAndPlanService_1",
                    "hrmp-hbp-business", new Object[0]));

        // For name "x" this gives job "hrcs_ej_x" and plan "hrcs_ep_x", so deleting by plan number
        // later finds the same plan.
        String jobNumber = jobNumberPrifix + name;
        String planNumber = planNumberPrifix + name;

        // 删除旧数据
        deleteJobAndPlan(planNumber);

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        // Generated here so the same id can be set on the job and then linked from the plan.
        String jobId = UUID.randomUUID().toString();

        // 设置定时服务器任务相关
        jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.BIZ);
        // 定义定时任务的任务实现类
        jobInfo.setTaskClassname(getTaskClassName());
        // The job runs as the user making this call.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(getNamePreFix() + "job_" + name);
        jobInfo.setId(jobId);
        jobInfo.setNumber(jobNumber);
        jobInfo.setEnable(true);
        // 定义定时任务分配的参数值。
        jobInfo.setParams(jobParam);

        // 调用 ScheduleServiceHelper 类创建定时任务。
        ScheduleServiceHelper.createJob(jobInfo);

        // 设置定时服务器计划参数（一次性）
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        planInfo.setNumber(planNumber);
        planInfo.setName(getNamePreFix() + "plan_" + name);
        // The plan's window runs from now to one day after the requested time.
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(new Date());
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(fixedTime);
        endTime.add(Calendar.DAY_OF_MONTH, 1);

        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);

        // For 5 March 09:15:30 this gives "30 15 09 05 03 ?". The pattern has no year field, so
        // the end time is what limits it to this occurrence.
        String cronExpression = changeDateToCronExpression(fixedTime);
        planInfo.setCronExpression(cronExpression);

        // 调用 ScheduleServiceHelper 类创建定时计划。
        ScheduleServiceHelper.createPlan(planInfo);
    }

    /**
     * 根据数据实体标识删除定时任务、计划任务
     *
     * @param name 数据实体标识
     */
    @Override
    public void deleteJobAndPlanByQueryEntityName(String name) {
        String planNumber = planNumberPrifix + name;
        deleteJobAndPlan(planNumber);
    }

    /**
     * 删除计划任务
     * @param planNumber 计划编码
     */
    public void deleteJobAndPlan(String planNumber) {
        // 根据计划编码planNumber查询任务和计划
        Map<String, List<String>> map = getJobAndPlanIds(planNumber);
        if (map == null)
            return;
        List<String> listJobId = map.get("jobId");
        List<String> listScheduleId = map.get("scheduleId");

        if (!CollectionUtils.isEmpty(listJobId)) {
            for (String jobId : listJobId) {
                ScheduleServiceHelper.deleteJob(jobId);
            }
        }
        if (!CollectionUtils.isEmpty(listScheduleId)) {
            for (String scheduleId : listScheduleId) {
                ScheduleServiceHelper.deletePlan(scheduleId);
            }
        }
    }

    /**
     * 根据计划编码planNumber查询任务和计划
     *
     * @param planNumber 计划编码
     */
    private Map<String, List<String>> getJobAndPlanIds(String planNumber) {

        String sql = "SELECT FID,FJOBID FROM T_SCH_SCHEDULE WHERE fnumber = ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fnumber", Types.VARCHAR, planNumber);

        Map<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> listJobId = new ArrayList<String>();
        List<String> listScheduleId = new ArrayList<String>();
        map.put("jobId", listJobId);
        map.put("scheduleId", listScheduleId);
        DB.query(Sch_Route, sql, params, new ResultSetHandler<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    listScheduleId.add(rs.getString("FID"));
                    listJobId.add(rs.getString("FJOBID"));
                }
                return map;
            }
        });
        return map;
    }

    /**
     * 将Date类型时间转换为定时任务表达式
     *
     * @param date 时间
     * @return String
     */
    private String changeDateToCronExpression(Date date) {
        // With no date there is no pattern, and null is passed on.
        if (date == null)
            return null;
        String dateFormat = "ss mm HH dd MM ?";
        return formatDateByPattern(date, dateFormat);
    }

    /**
     * 日期类型格式化
     *
     * @param date 时间
     * @param dateFormat 格式
     * @return String
     */
    private String formatDateByPattern(Date date, String dateFormat) {
        // Formats in the JVM's default time zone, so the cron fields follow server local time.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String formatTimeStr = null;
        if (date != null) {
            formatTimeStr = sdf.format(date);
        }
        return formatTimeStr;
    }
}
