/*
 * Declares two job operations: releasing a job from its parameters at a fixed time, and deleting
 * the jobs and plans tied to a query entity name.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import java.util.Date;
import java.util.Map;

/**
 * 定时任务与计划服务
 */
public interface IJobAndPlanService {

    void fixedTimeRelease(Map<String, Object> jobParam, Date fixedTime);

    void deleteJobAndPlanByQueryEntityName(String name);
}
