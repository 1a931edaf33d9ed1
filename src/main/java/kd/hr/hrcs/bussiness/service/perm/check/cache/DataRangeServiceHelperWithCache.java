/* The data rules and dimension value groups of roles and role assignments, through the HR permission cache. */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DataRangeServiceHelper;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * Each method looks its result up in the HR permission cache and, on a miss, runs the
 * DataRangeServiceHelper query with the same arguments. All arguments go into the key, so every
 * call with equal arguments shares one result, whatever the order of the id sets.
 */
public class DataRangeServiceHelperWithCache {

    /**
     * Jackson needs the full generic type to rebuild a cached map; without it the lists would come
     * back untyped rather than as lists of strings.
     */
    private static final TypeReference<Map<String, List<String>>> ROLE_RULES = new TypeReference<Map<String, List<String>>>() {
    };
    /**
     * JSON object keys are text, and this type turns them back into Long keys, so a cached user
     * map is read with Long ids just like a freshly loaded one.
     */
    private static final TypeReference<Map<Long, List<String>>> USER_RULES = new TypeReference<Map<Long, List<String>>>() {
    };
    /**
     * Rebuilds each list element as a DimValueGroup rather than as a plain map.
     */
    private static final TypeReference<Map<String, List<DimValueGroup>>> ROLE_GROUPS =
            new TypeReference<Map<String, List<DimValueGroup>>>() {
            };
    private static final TypeReference<Map<Long, List<DimValueGroup>>> USER_GROUPS =
            new TypeReference<Map<Long, List<DimValueGroup>>>() {
            };

    /**
     * The "role" tag keeps this entry apart from the user query, which uses the same data-rule
     * type getter; roles {"r2","r1"}, app "a", entity "e" and item "p" give the key "role|[r1,
     * r2]|a|e|p".
     */
    public static Map<String, List<String>> queryRoleDataRuleWithCache(Set<String> roleIds, String appId,
            String entityNum, String permItemId) {
        return PermCheckCache.get(HRPermCacheMgr.getType4DataRule(),
                PermCheckCache.key("role", roleIds, appId, entityNum, permItemId), ROLE_RULES,
                () -> DataRangeServiceHelper.queryRoleDataRule(roleIds, appId, entityNum, permItemId));
    }

    /**
     * Ids are sorted as text in the key, so {10, 9} is written "[10, 9]"; equal sets give one key
     * whatever their order.
     */
    public static Map<Long, List<String>> queryUserDataRuleWithCache(Set<Long> relatIds, String appId,
            String entityNum, String permItemId) {
        return PermCheckCache.get(HRPermCacheMgr.getType4DataRule(),
                PermCheckCache.key("user", relatIds, appId, entityNum, permItemId), USER_RULES,
                () -> DataRangeServiceHelper.queryUserDataRule(relatIds, appId, entityNum, permItemId));
    }

    /**
     * Stored under the base-data rule type getter rather than the data-rule one used above.
     */
    public static Map<String, List<String>> getRoleBDDataRuleJsonWithCache(Set<String> roleIds, String entityNum,
            String propKey, String appId) {
        return PermCheckCache.get(HRPermCacheMgr.getType4BdDataRule(),
                PermCheckCache.key("role", roleIds, entityNum, propKey, appId), ROLE_RULES,
                () -> DataRangeServiceHelper.getRoleBDDataRuleJson(roleIds, entityNum, propKey, appId));
    }

    public static Map<Long, List<String>> getUserDBDataRuleJsonWithCache(Set<Long> relatIds, String entityNum,
            String propKey, String appId) {
        return PermCheckCache.get(HRPermCacheMgr.getType4BdDataRule(),
                PermCheckCache.key("user", relatIds, entityNum, propKey, appId), USER_RULES,
                () -> DataRangeServiceHelper.getUserDBDataRuleJson(relatIds, entityNum, propKey, appId));
    }

    /**
     * The "in" and "ex" tags keep included and excluded groups apart under the shared role
     * dimension value type; a null funcId is written as "null" in the key.
     */
    public static Map<String, List<DimValueGroup>> getRoleDimValGroupWithCache(Set<String> roleIds, Long funcId,
            Set<Long> dimIds) {
        return PermCheckCache.get(HRPermCacheMgr.getType4RoleDimValue(), PermCheckCache.key("in", roleIds, funcId, dimIds),
                ROLE_GROUPS, () -> DataRangeServiceHelper.getRoleDimValGroup(roleIds, funcId, dimIds));
    }

    public static Map<Long, List<DimValueGroup>> getUserRoleDimValGroupWithCache(Set<Long> relatIds, Long funcId,
            Set<Long> dimIds) {
        return PermCheckCache.get(HRPermCacheMgr.getType4UserDimValue(), PermCheckCache.key("in", relatIds, funcId, dimIds),
                USER_GROUPS, () -> DataRangeServiceHelper.getUserRoleDimValGroup(relatIds, funcId, dimIds));
    }

    public static Map<String, List<DimValueGroup>> getRoleExDimValGroupWithCache(Set<String> roleIds, Long funcId,
            Set<Long> dimIds) {
        return PermCheckCache.get(HRPermCacheMgr.getType4RoleDimValue(), PermCheckCache.key("ex", roleIds, funcId, dimIds),
                ROLE_GROUPS, () -> DataRangeServiceHelper.getRoleExDimValGroup(roleIds, funcId, dimIds));
    }

    public static Map<Long, List<DimValueGroup>> getUserRoleExDimValGroupWithCache(Set<Long> relatIds, Long funcId,
            Set<Long> dimIds) {
        return PermCheckCache.get(HRPermCacheMgr.getType4UserDimValue(), PermCheckCache.key("ex", relatIds, funcId, dimIds),
                USER_GROUPS, () -> DataRangeServiceHelper.getUserRoleExDimValGroup(relatIds, funcId, dimIds));
    }
}
