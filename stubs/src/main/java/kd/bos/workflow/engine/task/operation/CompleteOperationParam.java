/* Stand-in for the workflow engine (a whole other program): what to complete in the message center. */
package kd.bos.workflow.engine.task.operation;

import java.util.List;
import java.util.Map;

public class CompleteOperationParam {

    private List<Long> taskIds;
    private Long operaterId;
    private String decOptionNumber;
    private String auditMessage;
    private Map<String, Object> variables;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public void setOperaterId(Long operaterId) {
        this.operaterId = operaterId;
    }

    public void setDecOptionNumber(String decOptionNumber) {
        this.decOptionNumber = decOptionNumber;
    }

    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
}
