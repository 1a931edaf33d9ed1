/* Stand-in for the host platform: a tip shown at a field (field key, text, success). */
package kd.bos.form;

import java.io.Serializable;

public class FieldTip implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String fieldKey;
    private String tip;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
