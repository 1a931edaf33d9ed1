/*
 * Plain stand-in for the message center of the workflow engine (a whole other program): it works
 * on the same open tasks as WorkflowServiceHelper; a task id that is not open fails with a message.
 */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;

public class MessageCenterServiceHelper {

    private static BatchOperateResult each(List<Long> taskIds, Consumer<TaskInfo> action) {
        BatchOperateResult result = new BatchOperateResult();
        for (Long taskId : taskIds) {
            TaskInfo task = WorkflowServiceHelper.findTaskById(taskId);
            if (task == null) {
                result.getOperateResults().add(new OperateResult("Task " + taskId + " is not open."));
            } else {
                action.accept(task);
            }
        }
        return result;
    }

    public static BatchOperateResult completeBizTask(CompleteOperationParam param) {
        return each(param.getTaskIds(), task -> WorkflowServiceHelper.TASKS.remove(task.getId()));
    }

    public static BatchOperateResult deleteBizTask(DeleteOperationParam param) {
        return each(param.getTaskIds(), task -> WorkflowServiceHelper.TASKS.remove(task.getId()));
    }

    public static BatchOperateResult transferBizTask(TransferOperationParam param) {
        return each(param.getTaskIds(), task -> {
            task.getParticipants().clear();
            task.getParticipants().add(param.getTransfererId());
        });
    }

    public static BatchOperateResult updateParticipant(UpdateParticipantParam param) {
        return each(param.getTaskIds(), task -> {
            task.getParticipants().clear();
            task.getParticipants().addAll(param.getParticipantIds());
        });
    }
}
