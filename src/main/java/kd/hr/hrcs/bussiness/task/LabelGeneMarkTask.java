/*
 * Scheduled job that turns active label policies into pending label tasks. execute loads every
 * policy that is audited, enabled and inside its start and end dates, then
 * geneTaskAndUpdateNextTime walks them in order. A policy yields a new unsaved task only when its
 * next task time is unset or reached and it has no unprocessed task. Every policy also gets its
 * next task time recomputed from its frequency code. Policies are written back first, then all new
 * tasks are saved in one batch.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;

public class LabelGeneMarkTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(LabelGeneMarkTask.class);

    /**
     * Captured once, when the instance is built, from the thread's current RequestContext rather
     * than from the context passed to execute; it becomes creator and modifier of every task this
     * instance generates.
     */
    private final long currUserId = RequestContext.get().getCurrUserId();
    private final LabelPolicyServiceHelper labelPolicyServiceHelper = new LabelPolicyServiceHelper();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 所有已审核，已启用，当前有效的打标策略
        DynamicObject[] allPolicy = getAllPolicy();

        // 没有打标策略，不处理
        if (allPolicy == null || allPolicy.length == 0) {
            return;
        }

        // 打标策略如果可以生成打标任务，则生成打标任务
        geneTaskAndUpdateNextTime(allPolicy);
    }


    /**
     * 生成打标任务，并更新下次处理时间
     * @param allPolicy 当前有效的打标策略
     */
    private void geneTaskAndUpdateNextTime(DynamicObject[] allPolicy) {
        // 需要生成的打标任务
        DynamicObjectCollection taskCollection = new DynamicObjectCollection();

        // 获取可以生成打标任务的打标策略，并生成打标任务，并更新下一次生成时间
        for (DynamicObject policy : allPolicy) {
            // The time check runs first, so the task query in checkHaveUndoTask is skipped for
            // policies that are not due; an existing unprocessed task for the policy blocks a
            // duplicate.
            if (checkNextTaskTime(policy)
                    && !checkHaveUndoTask(policy.getLong("id"))) {
                taskCollection.add(geneTask(policy));
            }
            // Runs for every policy, whether or not a task was made, so the next time is
            // recomputed on each run; a policy whose frequency gives null keeps its stored time.
            updateNextTime(policy);
        }

        // 更新打标策略下次生成时间
        labelPolicyServiceHelper.updatePolicy(allPolicy);

        // 保存打标任务
        if (!taskCollection.isEmpty()) {
            labelPolicyServiceHelper.savePolicyTask(taskCollection);
        }
    }

    /**
     * 获取可以生成打标任务的打标策略
     * @param policy 打标策略
     * @return true:可以生成打标任务 false:不能生成打标任务
     */
    private boolean checkNextTaskTime(DynamicObject policy) {
        // 未设置下次任务处理时间，或已到下次任务处理时间，则需生成打标任务
        if (policy.getDate("nexttasktime") == null) {
            // A policy that has never been scheduled is due at once.
            return true;
        }
        return HRDateTimeUtils.dayAfter(new Date(), policy.getDate("nexttasktime"));
    }

    /**
     * 检查是否有未处理任务
     * @param policyId 打标策略id
     * @return true:有未处理任务 false:无未处理任务
     */
    private boolean checkHaveUndoTask(long policyId) {
        // 检查是否有未处理的任务
        DynamicObject[] dynamicObjects = labelPolicyServiceHelper.listUndoPolicyTaskByPolicyId(policyId);
        // A null result counts the same as an empty array: no unprocessed task.
        return dynamicObjects != null && dynamicObjects.length != 0;
    }


    /**
     * 生成打标任务
     * @param policy 打标策略
     * @return 打标任务，未保存
     */
    private DynamicObject geneTask(DynamicObject policy) {
        // Starts from an empty task object from the helper and numbers it with
        // LabelPolicyServiceHelper.geneTaskNumber; nothing is persisted until savePolicyTask runs
        // on the whole batch.
        DynamicObject dynamicObject = labelPolicyServiceHelper.geneEmptyPolicyTaskDy();
        dynamicObject.set("number", LabelPolicyServiceHelper.geneTaskNumber());
        dynamicObject.set("labelpolicy", policy.getLong("id"));
        dynamicObject.set("creator", currUserId);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", currUserId);
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("taskstatus", "0");

        return dynamicObject;
    }

    /**
     * 更新下次处理时间
     * @param policy 打标策略
     */
    private void updateNextTime(DynamicObject policy) {
        Date nextTime = transFrequencyToNextTaskTime(policy);
        // Null means an empty or unknown frequency; the existing nexttasktime is then left
        // untouched, so the policy keeps whatever due state it had.
        if (nextTime != null) {
            policy.set("nexttasktime", nextTime);
        }
    }



    /**
     * 根据任务频率计算下次生成任务时间，支持单次、每天、每周、每月
     * @param policy 打标策略
     * @return 下次生成任务时间，频率为空或无法识别时返回null
     */
    private Date transFrequencyToNextTaskTime(DynamicObject policy) {
        String frequency = policy.getString("frequency");
        if (HRStringUtils.isEmpty(frequency)) {
            return null;
        }
        // 单次,时间设置为2999年
        if ("0".equals(frequency)) {
            // Keeps the month, day and time of the current next task time, or of now when none is
            // set, and moves only the year, so a single-run policy is not due again.
            Date nextTaskTime = policy.getDate("nexttasktime");
            Calendar calendar = Calendar.getInstance();
            if (nextTaskTime != null) {
                calendar.setTime(nextTaskTime);
            }
            calendar.set(Calendar.YEAR, 2999);
            return calendar.getTime();
        }

        if ("1".equals(frequency)) {
            // 每天,获取明天的有效开始时间
            Date nowDate = new Date();
            Date date = HRDateTimeUtils.addDay(nowDate, 1);
            // Formats tomorrow as a date-only string and parses it back with 00:00:00 appended,
            // which drops the time of day.
            return DateUtils.stringToDate(DateUtils.dateToString(date, DatePattern.YYYY_MM_DD) + " " + "00:00:00", DatePattern.YYYY_MM_DD_HH_MM_SS);
        }

        // Weekly codes are exactly three characters, '2_' plus one digit; a longer '2_' code fails
        // this test and the monthly test, and ends in null.
        if (frequency.length() == 3 && "2_".equals(frequency.substring(0, 2))) {
            // 每周,0~5对应周一至周六，6对应周日
            int week = Integer.parseInt(frequency.substring(2, 3));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            // Calendar numbers Sunday 1 and Monday 2, so week 0 maps to 2 and week 6 to 1; for
            // example '2_2' gives Wednesday (4) in the week containing tomorrow, at 00:00:01.
            calendar.set(Calendar.DAY_OF_WEEK, week == 6 ? 1 : week + 2);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 1);

            Date nextTime = calendar.getTime();
            // 计算出的时间已过，则延后一周
            if (HRDateTimeUtils.dayAfter(new Date(), nextTime)) {
                Calendar calendarMonth = Calendar.getInstance();
                calendarMonth.add(Calendar.WEEK_OF_MONTH, 1);
                calendarMonth.set(Calendar.DAY_OF_WEEK, week == 6 ? 1 : week + 2);
                calendarMonth.set(Calendar.HOUR_OF_DAY, 0);
                calendarMonth.set(Calendar.MINUTE, 0);
                calendarMonth.set(Calendar.SECOND, 1);

                return calendarMonth.getTime();
            }

            return nextTime;
        }

        // Monthly codes are '3_' followed by a day number of any length; a tail that is not a
        // number makes parseInt throw.
        if (frequency.length() >= 3 && "3_".equals(frequency.substring(0, 2))) {
            // 每月,设置的日期未到则取本月该日，否则取下月该日，超出当月天数则取当月最后一天
            int day = Integer.parseInt(frequency.substring(2));
            Calendar calendar = Calendar.getInstance();
            Date nowDate = new Date();
            calendar.setTime(nowDate);

            int monthDay = calendar.get(Calendar.DAY_OF_MONTH);

            // 本月内，先取这一天，如果比月份的最大天数还多，就是本月天数
            if (day > monthDay) {
                calendar.set(Calendar.DATE, Math.min(getMoneyDay(), day));
            } else {
                // 本月外，获取下个月，如果设置的是31，则为下个月的最后一天
                calendar.add(Calendar.MONTH, 1);
                // Adding the month first means getActualMaximum measures next month: on the 20th
                // with day 31, the result is next month's last day, 28 or 29 when that is
                // February.
                calendar.set(Calendar.DATE, Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), day));
            }

            // Both monthly branches end at 00:00:01 on the chosen day; milliseconds keep the value
            // from the current time.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 1);

            return calendar.getTime();
        }

        return null;
    }

    /**
     * 获取本月的最后一天
     * @return 本月的天数
     */
    public static int getMoneyDay() {
        //获取一个月的最大天
        Calendar calendar=Calendar.getInstance();
        // Setting day 1 and rolling back one day wraps within the same month to its last day
        // without changing the month, so the result is 28 to 31.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.roll(Calendar.DAY_OF_MONTH, -1);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }



    /**
     * 获取所有的打标策略参数
     *
     * @return DynamicObject[] 所有的打标策略
     */
    private DynamicObject[] getAllPolicy() {
        // 审核状态=已审核
        QFilter statusFilter =  new QFilter("status", "=", "C");
        // 启用状态=启用
        QFilter enableFilter =  new QFilter("enable", "=", "1");
        // 生效日期<=当前时间
        QFilter startTimeFilter = new QFilter("startdate", "<=", new Date());
        // 当前时间<=失效日期
        QFilter endTimeFilter =new QFilter("enddate", ">=", new Date());

        // Both date bounds include now; each date filter takes its own new Date().
        QFilter[] qFilters = new QFilter[]{statusFilter, enableFilter, endTimeFilter, startTimeFilter};
        return labelPolicyServiceHelper.listPolicy(qFilters);
    }



}
