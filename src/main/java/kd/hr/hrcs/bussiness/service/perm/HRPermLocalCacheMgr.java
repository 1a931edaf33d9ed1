/*
 * Gives each JVM its own local in-memory string cache for each account id and type, created on
 * first use. Every get, put and remove first resolves the account id, which throws when it is
 * blank, and then fetches or creates the local cache named by that id and type. All of these
 * caches share one config object.
 */
package kd.hr.hrcs.bussiness.service.perm;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@Deprecated
public class HRPermLocalCacheMgr {
    private static final Log logger = LogFactory.getLog(HRPermLocalCacheMgr.class);
    /**
     * One config is shared by every local cache created here, and each cache holds at most 1000
     * items.
     */
    private static CacheConfigInfo cacheConfig = new CacheConfigInfo() {
        {
            setTimeout(300);
            setMaxMemSize(500);
            setMaxItemSize(1_000);
            setTimeToLive(true);
        }
    };

    private static CacheFactory cacheFactory = CacheFactory.getCommonCacheFactory();

    /**
     * Unlike the distributed types, this type has no account suffix; the account id is passed
     * separately when the cache is created.
     */
    private static final String ORGTEAM_HANDLER = "ORGTEAM_HANDLER";

    public static String getType4OrgTeamHandler() {
        return ORGTEAM_HANDLER;
    }

    public static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        if (acctId == null || acctId.length() == 0) {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。", "HRPermLocalCacheMgr_0", "hrmp-hrcs-business",
                    new Object[0]));
        }
        return acctId;
    }

    public static String getCache(final String type, final String key) {
        LocalMemoryCache cache = cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), type, cacheConfig);
        return (String)cache.get(key);
    }

    public static void putCache(final String type, final String key, final String value) {
        LocalMemoryCache cache = cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), type, cacheConfig);
        cache.put(key, value);
    }

    public static void removeCache(final String type, final String key) {
        LocalMemoryCache cache = cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), type, cacheConfig);
        // Removes only this one key from the cache; other keys of the same type stay.
        cache.remove(new String[]{key});
    }

}
