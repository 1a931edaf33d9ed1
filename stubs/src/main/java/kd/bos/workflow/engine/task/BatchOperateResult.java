/* Stand-in for the workflow engine (a whole other program): the outcome of an operation on several tasks; failed when any failed. */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

public class BatchOperateResult {

    private final List<OperateResult> operateResults = new ArrayList<>();

    public boolean isSuccess() {
        return operateResults.isEmpty();
    }

    /** The failures, one per task that could not be handled. */
    public List<OperateResult> getOperateResults() {
        return operateResults;
    }
}
