/* Stand-in for the host platform's scheduler: the base of a scheduled task, which the scheduler calls with its parameters. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private String taskId;
    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** The scheduler asks the task to stop; a long task polls isStop. */
    public void stop() throws KDException {
        this.stop = true;
    }

    public boolean isStop() {
        return stop;
    }

    /** Progress (0..100) with its text and optional custom data; the stand-in scheduler only logs it. */
    public void feedbackProgress(int progress, String desc, Object customData) {
        System.err.println("[schedule] task " + taskId + " progress " + progress + " " + desc
                + (customData == null ? "" : " " + customData));
    }

    /** Custom result data shown by the task's click handler; the stand-in scheduler only logs it. */
    public void feedbackCustomdata(Map<String, Object> customData) {
        System.err.println("[schedule] task " + taskId + " custom data " + customData);
    }

    /** Whether the scheduler may run the task again after a failure. */
    public boolean isSupportReSchedule() {
        return false;
    }
}
