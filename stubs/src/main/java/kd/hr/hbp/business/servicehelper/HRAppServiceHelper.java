/*
 * Stand-in for the HR base layer: the apps whose permissions the HR custom permission service
 * serves (host configuration, set by the host's part).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppServiceHelper {

    private static final Set<String> CUST_PERM_SERV_APP_IDS = ConcurrentHashMap.newKeySet();

    /** Setup member for the host's part: the app ids served by the HR custom permission service. */
    public static void setCustPermServAppIds(Set<String> appIds) {
        CUST_PERM_SERV_APP_IDS.clear();
        CUST_PERM_SERV_APP_IDS.addAll(appIds);
    }

    /** A new mutable set of those app ids. */
    public static Set<String> getCustPermServAppIds() {
        return new HashSet<>(CUST_PERM_SERV_APP_IDS);
    }
}
