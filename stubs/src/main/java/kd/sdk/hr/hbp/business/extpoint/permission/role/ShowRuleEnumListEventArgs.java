/* Stand-in for the HR SDK: extension choice of the enum options kept, by rule item number. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowRuleEnumListEventArgs {

    private final Map<String, List<String>> result = new HashMap<>();

    public Map<String, List<String>> getResult() {
        return result;
    }
}
