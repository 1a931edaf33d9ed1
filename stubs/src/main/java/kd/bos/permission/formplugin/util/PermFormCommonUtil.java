/* Stand-in for the host platform's permission forms: the standard product's app and cloud blacklists (none on this host). */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;

public class PermFormCommonUtil {

    public static List<String> getAppIdsFromStdBlackList() {
        return new ArrayList<>();
    }

    public static List<String> getCloudIdsFromStdBlackList() {
        return new ArrayList<>();
    }
}
