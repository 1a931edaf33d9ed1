/* Stand-in for the HR SDK: extension filters of the rule-item base-data F7s, by rule item number. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class ShowRuleBDF7EventArgs {

    private final Map<String, QFilter> result = new HashMap<>();

    public Map<String, QFilter> getResult() {
        return result;
    }
}
