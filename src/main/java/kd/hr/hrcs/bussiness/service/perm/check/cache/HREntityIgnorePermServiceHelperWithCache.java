/* Whether an entity skips data rules, through the HR permission cache. */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HREntityIgnorePermServiceHelper;

public class HREntityIgnorePermServiceHelperWithCache {

    /**
     * The flag is cached as JSON true or false, keyed by the entity number alone, and read back as
     * a Boolean that is unboxed into the result.
     */
    public static boolean isIgnoreEntityDataRuleWithCache(String entityNumber) {
        return PermCheckCache.get(HRPermCacheMgr.getType4IgnorePermEntity(), PermCheckCache.key(entityNumber),
                new TypeReference<Boolean>() {
                }, () -> HREntityIgnorePermServiceHelper.isIgnoreEntityDataRule(entityNumber));
    }
}
