/* Stand-in for the workflow engine (a whole other program): an approval comment on a task. */
package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public class Comment {

    private String type;
    private Long userId;
    private Date time;
    private ILocaleString activityName;
    private ILocaleString resultName;
    private ILocaleString assignee;
    private Long taskId;
    private String decisionType;

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setActivityName(ILocaleString activityName) {
        this.activityName = activityName;
    }

    public ILocaleString getResultName() {
        return resultName;
    }

    public void setResultName(ILocaleString resultName) {
        this.resultName = resultName;
    }

    public void setAssignee(ILocaleString assignee) {
        this.assignee = assignee;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }
}
