/*
 * Stand-in for the host platform's licence service (a whole other program). It grants nothing: every
 * request to add users to licence groups is refused.
 */
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {

    public static Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntityMap) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", false);
        result.put("errorMsg", "licence refused by the stand-in licence service");
        return result;
    }
}
