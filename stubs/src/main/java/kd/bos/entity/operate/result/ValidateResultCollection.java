/* Stand-in for the host platform: the validation messages of an operation. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** Files a validation result; the key names what it is about (an operation, a row). */
    public void addValidateError(String key, ValidateResult validateResult) {
        validateErrors.add(validateResult);
    }
}
