/* The check function, the roles' dimension rules and the dimensions' value types, through the HR permission cache. */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimFuncService;
import kd.hr.hrcs.bussiness.service.perm.check.RoleDimRelatService;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Unlike the data-range wrappers, the keys here carry no tag, because each method takes its cache
 * type from a different HRPermCacheMgr getter.
 */
public class DimServiceWithCache {

    /**
     * The key is only the app and the entity, for example "a|e"; the id is kept as a JSON number
     * and read back as a Long.
     */
    public static Long getCheckFuncIdWithCache(String appId, String entityNum) {
        return PermCheckCache.get(HRPermCacheMgr.getType4EntityFunc(), PermCheckCache.key(appId, entityNum),
                new TypeReference<Long>() {
                }, () -> PermDimFuncService.getCheckFuncId(appId, entityNum));
    }

    /**
     * The sorted roles lead the key, for example "[r1, r2]|a|e|7|p"; each list element is rebuilt
     * as a RoleRuleInfo.
     */
    public static Map<String, List<RoleRuleInfo>> getRoleDimPropRelatWithCache(Set<String> roleIds, String appId,
            String entityNum, Long funcId, String propKey) {
        return PermCheckCache.get(HRPermCacheMgr.getType4RoleDimPropRelat(),
                PermCheckCache.key(roleIds, appId, entityNum, funcId, propKey),
                new TypeReference<Map<String, List<RoleRuleInfo>>>() {
                }, () -> RoleDimRelatService.getRoleDimPropRelatMap(roleIds, appId, entityNum, funcId, propKey));
    }

    /**
     * The key is the dimension ids sorted as text, so {3, 12} gives "[12, 3]"; map keys come back
     * as Long through the type reference.
     */
    public static Map<Long, String> calCheckPropTypeWithCache(Set<Long> dimIds) {
        return PermCheckCache.get(HRPermCacheMgr.getType4RoleDimValueType(), PermCheckCache.key(dimIds),
                new TypeReference<Map<Long, String>>() {
                }, () -> DimService.calCheckPropType(dimIds));
    }
}
