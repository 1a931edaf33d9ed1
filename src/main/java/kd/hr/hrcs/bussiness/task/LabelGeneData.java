/*
 * Runs label generation for the label policy tasks that LabelPolicyServiceHelper.listPolicyTask
 * returns: the plain entry point for all of them, the broadcast entry point for those whose policy
 * id falls into its node's share. Both share one loop shape: for each task, they read its policy id
 * and number, build a LabelTaskService and call execute. A failure in one policy is logged and does
 * not stop the rest.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hrcs.bussiness.service.label.ILabelTaskService;
import kd.hr.hrcs.bussiness.service.label.LabelTaskService;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;

/**
 * 标签数据生成调度任务
 */
public class LabelGeneData extends AbstractTask implements BroadcastTask {
    private static final Log LOGGER = LogFactory.getLog(LabelGeneData.class);
    /**
     * One helper instance is created with the task object and is used by both execute methods.
     */
    private final LabelPolicyServiceHelper labelPolicyServiceHelper = new LabelPolicyServiceHelper();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 数据库查询标签策略定时任务
        DynamicObject[] policyTaskList = labelPolicyServiceHelper.listPolicyTask();
        // With no policy tasks there is nothing to generate, and the run ends quietly.
        if (policyTaskList == null || policyTaskList.length == 0) {
            return;
        }
        for (DynamicObject policyTask : policyTaskList) {
            long policyId = policyTask.getLong("labelpolicy.id");
            String taskNumber = policyTask.getString("number");
            // Each policy runs inside its own try, so one failure does not stop the rest. Only the
            // exception message is logged here, without the stack trace.
            try {
                // 处理标签生成逻辑
                ILabelTaskService iLabelTaskService = new LabelTaskService(policyId, taskNumber);
                LOGGER.debug("start generate label --> policy:{},taskNumber:{}", policyId, taskNumber);
                iLabelTaskService.execute();
            } catch (Exception e) {
                LOGGER.error("start generate label error  --> policy:{},taskNumber:{},error:{}", policyId, taskNumber, e.getMessage());
            }
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map, ShardingUtil.BroadcastVO broadcastVO) throws KDException {
        // The broadcast entry point refuses to run without a broadcastVO and throws a KDException.
        if (broadcastVO == null) {
            throw new KDException(BosErrorCode.bOS, "labelGeneData_broadcast task parameter broadcastVO is null.");
        }
        // Total and index label the log lines and pick this node's share of the policies; the loop
        // below only runs the policies whose id falls into this node's shard.
        String broadcastVOStr = String.format("total:%d,index:%d", broadcastVO.getTotal(), broadcastVO.getIndex());
        long shardTotal = broadcastVO.getTotal();
        long shardIndex = broadcastVO.getIndex();
        LOGGER.info("labelGeneData_broadcast task start.broadcastVO:{}", broadcastVOStr);
        // 数据库查询标签策略定时任务
        DynamicObject[] policyTaskList = labelPolicyServiceHelper.listPolicyTask();
        LOGGER.info("labelGeneData_broadcast task number is {}. broadcastVO:{}", policyTaskList != null ? policyTaskList.length : 0, broadcastVOStr);
        if (policyTaskList == null || policyTaskList.length == 0) {
            return;
        }
        for (DynamicObject policyTask : policyTaskList) {
            long policyId = policyTask.getLong("labelpolicy.id");
            String taskNumber = policyTask.getString("number");
            if (shardTotal > 0 && Math.floorMod(policyId, shardTotal) != Math.floorMod(shardIndex, shardTotal)) {
                continue;
            }
            try {
                // 处理标签生成逻辑
                ILabelTaskService iLabelTaskService = new LabelTaskService(policyId, taskNumber);
                LOGGER.debug("labelGeneData_broadcast task start --> broadcastVO:{},policy:{},taskNumber:{},", broadcastVOStr, policyId, taskNumber);
                iLabelTaskService.execute();
            } catch (Exception ex) {
                // Unlike the plain execute, this passes the exception itself, so the stack trace
                // is logged.
                LOGGER.error(String.format("labelGeneData_broadcast task error --> broadcastVO:%s,policy:%d,taskNumber:%s.", broadcastVOStr, policyId, taskNumber), ex);
            }
        }
        LOGGER.info("labelGeneData_broadcast task end.broadcastVO:{}", broadcastVOStr);
    }
}
