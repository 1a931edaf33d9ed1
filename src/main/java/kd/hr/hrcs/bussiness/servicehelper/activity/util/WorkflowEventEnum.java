/*
 * Activity workflow events; constructNodeLog stores a constant's name as the log's event.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

/**
 * 活动实例流程事件
 */
public enum WorkflowEventEnum {
    REJECT,
    TERMINATE,
    CONSENT,
    ASSIGN,
    REVOKE
}
