/* Stand-in for the host platform's system management: the apps and clouds switched off (none on this host). */
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

public class ManageServiceHelper {

    public static Set<String> getDisabledAppIds() {
        return new HashSet<>();
    }

    public static Set<String> getDisabledCloudIds() {
        return new HashSet<>();
    }
}
