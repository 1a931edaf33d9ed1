package kd.hr.hrcs.common.constants.activity;

/**
 * 活动常量
 */
public interface ActivityConstants {

    /**
     * 流程参数：流程处理（活动实例随流程节点处理，驱动外部任务）
     */
    Integer FLOW_BY_HANDLE = 1;

    /**
     * 流程参数：流程激活（活动实例只被流程激活，不驱动外部任务）
     */
    Integer FLOW_BY_ACTIVATE = 2;
}
