/* Stand-in for the workflow engine (a whole other program): what to delete in the message center. */
package kd.bos.workflow.engine.task.operation;

import java.util.List;

public class DeleteOperationParam {

    private List<Long> taskIds;
    private Long operaterId;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public void setOperaterId(Long operaterId) {
        this.operaterId = operaterId;
    }
}
