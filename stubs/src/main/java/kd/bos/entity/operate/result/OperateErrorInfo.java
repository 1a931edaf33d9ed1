/* Stand-in for the host platform: one error of an operation, with its message. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private String message;
    private kd.bos.entity.validate.ErrorLevel level;
    private Object pkValue;
    private java.util.Map<String, String> errorCustInfos;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, kd.bos.entity.validate.ErrorLevel level, Object pkValue) {
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setErrorCustInfos(java.util.Map<String, String> errorCustInfos) {
        this.errorCustInfos = errorCustInfos;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
