/* Stand-in for the workflow engine (a whole other program): the outcome of an operation on one task. */
package kd.bos.workflow.engine.task;

public class OperateResult {

    private final String operateMsg;

    public OperateResult(String operateMsg) {
        this.operateMsg = operateMsg;
    }

    public String getOperateMsg() {
        return operateMsg;
    }
}
