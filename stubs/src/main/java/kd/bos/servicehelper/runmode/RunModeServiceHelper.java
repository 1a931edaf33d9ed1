/*
 * Stand-in for the host platform's run-mode service: the apps and entities that the tenant's run
 * mode hides are added to a query as "not in" filters. The host's part may name them; by default
 * nothing is hidden and the filters come back as given.
 */
package kd.bos.servicehelper.runmode;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {

    private static final Set<String> APP_BLACKLIST = ConcurrentHashMap.newKeySet();
    private static final Set<String> ENTITY_BLACKLIST = ConcurrentHashMap.newKeySet();

    /** Setup member for the host's part: the app ids and entity ids the run mode hides. */
    public static void setBlacklist(Set<String> appIds, Set<String> entityIds) {
        APP_BLACKLIST.clear();
        APP_BLACKLIST.addAll(appIds);
        ENTITY_BLACKLIST.clear();
        ENTITY_BLACKLIST.addAll(entityIds);
    }

    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String field) {
        return withBlacklist(filters, field, APP_BLACKLIST);
    }

    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String field) {
        return withBlacklist(filters, field, ENTITY_BLACKLIST);
    }

    private static QFilter[] withBlacklist(QFilter[] filters, String field, Set<String> blacklist) {
        if (blacklist.isEmpty()) {
            return filters;
        }
        QFilter[] result = Arrays.copyOf(filters, filters.length + 1);
        result[filters.length] = new QFilter(field, "not in", blacklist.toArray());
        return result;
    }

    /** The hidden app ids as a quoted SQL list ('a','b'), empty when none. */
    public static String getAppIdFromBlacklist() {
        return APP_BLACKLIST.isEmpty() ? "" : "'" + String.join("','", APP_BLACKLIST) + "'";
    }

    /** The hidden cloud ids as a quoted SQL list; this host hides no cloud. */
    public static String getCloudIdsFromBlackList() {
        return "";
    }
}
