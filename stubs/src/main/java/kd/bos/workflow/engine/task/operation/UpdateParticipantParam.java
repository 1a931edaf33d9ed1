/* Stand-in for the workflow engine (a whole other program): new participants of message-center tasks. */
package kd.bos.workflow.engine.task.operation;

import java.util.List;

public class UpdateParticipantParam {

    private List<Long> taskIds;
    private List<Long> participantIds;
    private Long operaterId;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public List<Long> getParticipantIds() {
        return participantIds;
    }

    public void setParticipantIds(List<Long> participantIds) {
        this.participantIds = participantIds;
    }

    public void setOperaterId(Long operaterId) {
        this.operaterId = operaterId;
    }
}
