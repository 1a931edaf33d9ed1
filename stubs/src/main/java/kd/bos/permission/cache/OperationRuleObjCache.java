/* Stand-in for the host platform's permission caches: the stand-in reads the store directly and keeps no such cache. */
package kd.bos.permission.cache;

public class OperationRuleObjCache {

    public static void removeAllCache() {
    }
}
