/*
 * Collects, for a single dimension, the included and the excluded values set on roles and on
 * user-role relations, and separately picks the orgteam rule of each role. The four value getters
 * share one path. Each resolves the check function ID from the app and entity, gathers the
 * distinct role or relation IDs from the user roles, and fetches value groups through
 * DataRangeServiceHelperWithCache limited to that one dimension. It then flattens every group's
 * values for the dimension into one list per key. A role or relation with no fetched groups gets
 * no key in the result, so callers must expect null on lookup.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * @Description 从角色中取出基于组织团队的角色，并获取角色及用户角色的维度值
 **/
public class HRBaseOrgServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRBaseOrgServiceHelper.class);

    /**
     * Returns at most one rule per role: the rule whose dimension type is exactly orgteam; roles
     * without one are left out, and an empty input gives an empty map.
     */
    public static Map<String, RoleRuleInfo> getRoleOrgTeamDim(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        Map<String, RoleRuleInfo> result = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(roleDimPropRelat)) {
            return result;
        }
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            List<RoleRuleInfo> roleRuleInfoList = entry.getValue();
            for (RoleRuleInfo roleRuleInfo : roleRuleInfoList) {
                if (HRStringUtils.equals("orgteam", roleRuleInfo.getDimensionType())) {
                    // put replaces any earlier match for the same role, so the last orgteam rule
                    // in list order wins; for role r with rules [orgteam A, orgteam B] the result
                    // is r -> B.
                    result.put(entry.getKey(), roleRuleInfo);
                }
            }
        }
        return result;
    }

    /**
     * Included values per role ID, flattened over all of the role's value groups for dimId;
     * HRBizPermServiceHelper looks these up by UserRoleInfo.getRoleId.
     */
    public static Map<String, List<DimValue>> getRoleDimValue(List<UserRoleInfo> userRoleInfoList, String appId,
                                                              String entityNumber, Long dimId) {
        // The function ID depends only on app and entity, so all four getters query under the same
        // function and their results line up.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        // A set, so several user roles that share one role ID cause a single lookup and a single
        // result key.
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);
        userRoleInfoList.forEach(userRole -> roleIds.add(userRole.getRoleId()));
        // Passing a singleton set asks only for dimId, which is why every group below is read with
        // get(dimId).
        Map<String, List<DimValueGroup>> roleDimGroupMap =
                DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, Collections.singleton(dimId));
        /**
         * key：角色Id；
         * value：角色对应的维度值，包含动态维度值
         */
        LOGGER.info("HRDataPermService getRoleDimValue dimId:{},roleDimGroupMap:{}", dimId, roleDimGroupMap);
        Map<String, List<DimValue>> result = Maps.newHashMapWithExpectedSize(roleDimGroupMap.size());
        for (Map.Entry<String, List<DimValueGroup>> entry : roleDimGroupMap.entrySet()) {
            //一个角色可能有多个维度值组
            List<DimValue> dimValues = Lists.newArrayListWithExpectedSize(16);
            for (DimValueGroup group : entry.getValue()) {
                // The raw Collection cast lets the group map's values be added to a List<DimValue>
                // without a compile-time element check.
                dimValues.addAll((Collection) group.getDimValuesMap().get(dimId));
            }
            result.put(entry.getKey(), dimValues);
        }
        return result;
    }

    /**
     * Same flow as getRoleDimValue but keyed by user-role relation ID, so each individual
     * assignment keeps its own values apart from the role's.
     */
    public static Map<Long, List<DimValue>> getUserRoleDimValue(List<UserRoleInfo> userRoleInfoList, String appId,
                                                                String entityNumber, Long dimId) {
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        // Sized to the input list because relation IDs are expected to be distinct per user role,
        // unlike role IDs.
        Set<Long> relationIds = Sets.newHashSetWithExpectedSize(userRoleInfoList.size());
        userRoleInfoList.forEach(userRole -> relationIds.add(userRole.getRelatId()));
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap =
                DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, Collections.singleton(dimId));
        /**
         * key：用户角色关联ID；
         * value：用户角色对应的维度值，包含动态维度值
         */
        LOGGER.info("HRDataPermService getUserRoleDimValue dimId:{},userRoleDimGroupMap:{}", dimId, userRoleDimGroupMap);
        Map<Long, List<DimValue>> result = Maps.newHashMapWithExpectedSize(userRoleDimGroupMap.size());
        for (Map.Entry<Long, List<DimValueGroup>> entry : userRoleDimGroupMap.entrySet()) {
            List<DimValue> dimValues = Lists.newArrayListWithExpectedSize(16);
            for (DimValueGroup group : entry.getValue()) {
                dimValues.addAll((Collection) group.getDimValuesMap().get(dimId));
            }
            result.put(entry.getKey(), dimValues);
        }
        return result;
    }

    /**
     * Excluded values per role ID, built the same way as getRoleDimValue but from the exclusion
     * groups; the caller subtracts these from the included values.
     */
    public static Map<String, List<DimValue>> getRoleExDimValue(List<UserRoleInfo> userRoleInfoList, String appId,
                                                               String entityNumber, Long dimId) {
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);
        userRoleInfoList.forEach(userRole -> roleIds.add(userRole.getRoleId()));
        Map<String, List<DimValueGroup>> roleDimGroupMap =
                DataRangeServiceHelperWithCache.getRoleExDimValGroupWithCache(roleIds, funcId, Collections.singleton(dimId));
        /**
         * key：角色Id；
         * value：角色对应的排除维度值，包含动态维度值
         */
        LOGGER.info("HRDataPermService getRoleExDimValue dimId:{},roleDimGroupMap:{}", dimId, roleDimGroupMap);
        Map<String, List<DimValue>> result = Maps.newHashMapWithExpectedSize(roleDimGroupMap.size());
        for (Map.Entry<String, List<DimValueGroup>> entry : roleDimGroupMap.entrySet()) {
            //一个角色可能有多个排除维度值组
            List<DimValue> dimValues = Lists.newArrayListWithExpectedSize(16);
            for (DimValueGroup group : entry.getValue()) {
                dimValues.addAll((Collection) group.getDimValuesMap().get(dimId));
            }
            result.put(entry.getKey(), dimValues);
        }
        return result;
    }

    /**
     * Excluded values per user-role relation ID, paired with getUserRoleDimValue by the caller
     * under the same relation key.
     */
    public static Map<Long, List<DimValue>> getUserRoleExDimValue(List<UserRoleInfo> userRoleInfoList, String appId,
                                                                  String entityNumber, Long dimId) {
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<Long> relationIds = Sets.newHashSetWithExpectedSize(userRoleInfoList.size());
        userRoleInfoList.forEach(userRole -> relationIds.add(userRole.getRelatId()));
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap =
                DataRangeServiceHelperWithCache.getUserRoleExDimValGroupWithCache(relationIds, funcId, Collections.singleton(dimId));
        /**
         * key：用户角色关联ID；
         * value：用户角色对应的排除维度值，包含动态维度值
         */
        LOGGER.info("HRDataPermService getUserRoleExDimValue dimId:{},userRoleDimGroupMap:{}", dimId, userRoleDimGroupMap);
        Map<Long, List<DimValue>> result = Maps.newHashMapWithExpectedSize(userRoleDimGroupMap.size());
        for (Map.Entry<Long, List<DimValueGroup>> entry : userRoleDimGroupMap.entrySet()) {
            List<DimValue> dimValues = Lists.newArrayListWithExpectedSize(16);
            for (DimValueGroup group : entry.getValue()) {
                dimValues.addAll((Collection) group.getDimValuesMap().get(dimId));
            }
            result.put(entry.getKey(), dimValues);
        }
        return result;
    }

}
