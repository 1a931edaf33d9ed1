/* Stand-in for the host platform: one validation message of an operation. */
package kd.bos.entity.validate;

public class ValidateResult {

    private String message;
    private boolean success = true;
    private final java.util.List<kd.bos.entity.operate.result.OperateErrorInfo> allErrorInfo = new java.util.ArrayList<>();

    public ValidateResult() {
    }

    public ValidateResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addErrorInfo(kd.bos.entity.operate.result.OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public java.util.List<kd.bos.entity.operate.result.OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
