/* Stand-in for the host platform: the outcome of an entity operation. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    private String message;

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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds.clear();
        this.successPkIds.addAll(successPkIds);
    }

    /** Takes in another result: success only if both succeeded; their ids and validation results are joined. */
    public void mergeOperateResult(OperationResult other) {
        this.success = this.success && other.success;
        this.successPkIds.addAll(other.successPkIds);
        this.validateResult.getValidateErrors().addAll(other.validateResult.getValidateErrors());
    }

    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    /** Records an error of the operation; the caller decides whether it fails the result. */
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
