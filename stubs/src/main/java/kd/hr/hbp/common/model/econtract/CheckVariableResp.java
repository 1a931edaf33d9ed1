/* Stand-in for the HR base layer: the result of checking a template's placeholders. */
package kd.hr.hbp.common.model.econtract;

import java.util.List;

public class CheckVariableResp {

    private boolean checkResult;
    private List<String> successWords;
    private List<String> errorWords;

    public boolean getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(boolean checkResult) {
        this.checkResult = checkResult;
    }

    public List<String> getSuccessWords() {
        return successWords;
    }

    public void setSuccessWords(List<String> successWords) {
        this.successWords = successWords;
    }

    public List<String> getErrorWords() {
        return errorWords;
    }

    public void setErrorWords(List<String> errorWords) {
        this.errorWords = errorWords;
    }
}
