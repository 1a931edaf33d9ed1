/*
 * Stand-in for the host platform's scheduler: the base of a task's click handler. The scheduler's
 * form hands it the task, the job and the views (setters), then calls click.
 */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private TaskInfo taskInfo;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private IFormView parentView;
    private String progressPageId;

    public abstract void click(ClickEventArgs evt);

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public String getTaskId() {
        return taskInfo == null ? null : taskInfo.getId();
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** Whether a progress form of this task is open. */
    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
