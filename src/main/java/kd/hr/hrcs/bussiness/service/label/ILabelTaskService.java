/*
 * Runs one label-policy task; LabelTaskService implements this for one policy and task number.
 */
package kd.hr.hrcs.bussiness.service.label;

/**
 * 标签策略任务执行服务
 */
public interface ILabelTaskService {

    void execute();
}
