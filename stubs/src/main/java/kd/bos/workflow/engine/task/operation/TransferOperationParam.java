/* Stand-in for the workflow engine (a whole other program): a transfer of message-center tasks to another user. */
package kd.bos.workflow.engine.task.operation;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class TransferOperationParam {

    private List<Long> taskIds;
    private Long operaterId;
    private Long transfererId;
    private ILocaleString transferOpinion;
    private Boolean transferSubscribe;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public void setOperaterId(Long operaterId) {
        this.operaterId = operaterId;
    }

    public Long getTransfererId() {
        return transfererId;
    }

    public void setTransfererId(Long transfererId) {
        this.transfererId = transfererId;
    }

    public void setTransferOpinion(ILocaleString transferOpinion) {
        this.transferOpinion = transferOpinion;
    }

    public void setTransferSubscribe(Boolean transferSubscribe) {
        this.transferSubscribe = transferSubscribe;
    }
}
