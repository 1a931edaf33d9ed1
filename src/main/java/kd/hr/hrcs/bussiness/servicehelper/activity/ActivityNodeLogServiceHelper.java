/*
 * Writes node logs that record an activity instance moving between statuses. fill sets the shared
 * fields, and save stores one log at once. constructNodeLog only adds an unsaved log, linked to
 * its activity, to the caller's list, and batchSave then stores that list in one call.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;

/**
 * 活动节点日志（hrcs_activitynodelog）：记录活动实例在流程节点上的状态变化
 */
public class ActivityNodeLogServiceHelper {

    private static final String ENTITYNAME_NODELOG = "hrcs_activitynodelog";

    private ActivityNodeLogServiceHelper() {
    }

    /**
     * 立即保存一条节点日志
     */
    public static void save(String fromStatus, String toStatus, String eventName, Long userId, Long wfProcessInsId,
            String wfNodeId) {
        HRBaseServiceHelper nodeLogHelper = new HRBaseServiceHelper(ENTITYNAME_NODELOG);
        DynamicObject nodeLog = nodeLogHelper.generateEmptyDynamicObject();
        fill(nodeLog, fromStatus, toStatus, eventName, userId, wfProcessInsId, wfNodeId);
        nodeLogHelper.saveOne(nodeLog);
    }

    /**
     * 构造一条未保存的节点日志，原状态取活动实例当前状态
     */
    public static void constructNodeLog(List<DynamicObject> nodeLogs, HRBaseServiceHelper nodeLogHelper,
            DynamicObject actIns, String toStatus, WorkflowEventEnum event, Long userId, Long wfProcessInsId,
            String wfNodeId) {
        DynamicObject nodeLog = nodeLogHelper.generateEmptyDynamicObject();
        // The from-status is read from actIns now, so this must run before the caller sets the new
        // status; the event is stored as the constant name, for example "CONSENT".
        fill(nodeLog, actIns.getString("taskstatus"), toStatus, event.name(), userId, wfProcessInsId, wfNodeId);
        // Only this path links the log to an activity; save leaves activityins unset.
        nodeLog.set("activityins", actIns.getLong("id"));
        nodeLogs.add(nodeLog);
    }

    public static void batchSave(DynamicObject[] nodeLogs) {
        // An empty array skips the save call.
        if (nodeLogs.length > 0) {
            new HRBaseServiceHelper(ENTITYNAME_NODELOG).save(nodeLogs);
        }
    }

    private static void fill(DynamicObject nodeLog, String fromStatus, String toStatus, String eventName, Long userId,
            Long wfProcessInsId, String wfNodeId) {
        nodeLog.set("fromstatus", fromStatus);
        nodeLog.set("tostatus", toStatus);
        nodeLog.set("event", eventName);
        // A null userId falls back to the current request's user.
        nodeLog.set("operator", userId == null ? RequestContext.get().getCurrUserId() : userId);
        // The time is taken when the log is filled, not when it is saved.
        nodeLog.set("operatetime", TimeServiceHelper.now());
        nodeLog.set("wfprocessinsid", wfProcessInsId);
        nodeLog.set("wfnodeid", wfNodeId);
    }
}
