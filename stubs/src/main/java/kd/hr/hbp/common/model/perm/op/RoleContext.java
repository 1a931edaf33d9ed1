/* Stand-in for the HR base layer: named string options of a role save (copy, needValidateUseScope, ...). */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RoleContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
