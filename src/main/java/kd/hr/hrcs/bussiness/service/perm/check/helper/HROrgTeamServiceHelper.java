/*
 * Works out which org teams a user may access on one entity property, as a set of org team ids for
 * each structure project. It first loads the user's role assignments and each role's org team
 * dimension rule. It returns an unrestricted result early if there are no roles, no dimension
 * rules, or a role without an org team dimension. Otherwise it loads the included and excluded
 * dimension values for roles and for user-role relations, and resolves dynamic conditions in the
 * included values. For each assignment it expands those values into org ids per structure project
 * and subtracts the excluded ids. It intersects the role and user-role sides where both apply,
 * then merges everything into one accumulator keyed by the structure projects from
 * queryStructIdsFromHaos.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dim.OrgTeamDimService;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

import org.apache.commons.lang3.tuple.Pair;

public class HROrgTeamServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(HROrgTeamServiceHelper.class);

    /**
     * The empty-role exit builds the result with true, while the dimension exits use allOrg(). No
     * exit skips part of the work: each one returns before any dimension values are loaded.
     */
    public static AuthorizedOrgTeamResult calAuthorizedOrgTeamsResult(Long userId, String appId, String entityNum, String permItemId, String propKey, String methodSource, Date bsedTime, Date bsledTime) {
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResultWithSubInfo userRoleInfoList:{}", userRoleInfoList);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResultWithSubInfo roleList is empty,return all.");
            return new AuthorizedOrgTeamResult(true);
        }
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNum, funcId, propKey);
        // Called only for its effect on roleDimPropRelat. It must run before getRoleOrgTeamDim so
        // that the per-role dimension choice sees only the rules kept for this methodSource.
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);
        Map<String, RoleRuleInfo> roleDimIdRelat = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);
        if (CollectionUtils.isEmpty(roleDimIdRelat)) {
            LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResult roleDimIdRelat is null,return all.");
            return AuthorizedOrgTeamResult.allOrg();
        }
        RoleRuleInfo roleRuleInfo;
        Long targetDimId = null;
        boolean needHisVer = false;
        // These ids, looked up with an empty custom parameter map, become the only keys of the
        // result map. Org ids grouped under any other structure project are never returned.
        List<Long> structProjectsFromHaos = OrgTeamStructProjectServiceHelper.queryStructIdsFromHaos(entityNum, propKey, Maps.newHashMap());
        // Every role must map to an org team dimension, otherwise the whole result is
        // unrestricted. targetDimId and needHisVer are overwritten on each pass, so the values
        // from the last role visited in the set are used for all roles.
        for (String roleId : roleIds) {
            roleRuleInfo = roleDimIdRelat.get(roleId);
            if (roleRuleInfo == null) {
                LOGGER.debug("HRDataPermService calAuthorizedOrgTeamsResult roleId:{}  don't relate dimension,return all.", roleId);
                return AuthorizedOrgTeamResult.allOrg();
            }
            targetDimId = roleRuleInfo.getDimensionId();
            needHisVer = roleRuleInfo.getNeedHisVer();
        }
        // Role-level values are keyed by role id, while user-role values are keyed by the relation
        // id of the assignment. The two lookups below depend on that difference.
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // Both included-value maps are converted in place with the same dynaCondMap before
        // expansion. The exclusion maps loaded next are not passed through this conversion.
        DynaCondConverter.dimDynaCondConvert(userId, roleDimValueMap, "long", dynaCondMap);
        DynaCondConverter.dimDynaCondConvert(userId, userRoleDimValueMap, "long", dynaCondMap);
        Map<String, List<DimValue>> roleExDimValueMap = HRBaseOrgServiceHelper.getRoleExDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        Map<Long, List<DimValue>> userRoleExDimValueMap = HRBaseOrgServiceHelper.getUserRoleExDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        // Pre-seeding an empty list per structure project matters because mergeToResult only
        // appends to keys that already exist. The lists are not sets, so an org id granted by two
        // assignments appears twice.
        Map<Long, List<Long>> hasPermOrgTeamMap = Maps.newHashMapWithExpectedSize(16);
        for (Long structProjectId : structProjectsFromHaos) {
            hasPermOrgTeamMap.put(structProjectId, Lists.newArrayListWithExpectedSize(16));
        }
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            // Each assignment gets its own copy of the structure ids, which is used as the key set
            // for doSubtract.
            Set<Long> structIds = new HashSet<>(structProjectsFromHaos);
            Pair<List<DimValue>, Map<Long, Set<Long>>> calUserRoleDimValueMap;
            Pair<List<DimValue>, Map<Long, Set<Long>>> calRoleDimValueMap;
            // Both sides are computed, and then the included dim values (the pair key) decide how
            // to combine them. If the role assigns no values, the user-role side alone counts, and
            // the reverse also holds. Otherwise the sides are intersected per structure project:
            // role {1,2,3} and user-role {2,4} under project 10 give {2}.
            if (userRoleInfo.isRoleAndUserIntersection()) {
                calUserRoleDimValueMap = calUserRoleDimValueMap(bsedTime, bsledTime, needHisVer, structProjectsFromHaos, userRoleDimValueMap, userRoleExDimValueMap, userRoleInfo, structIds);
                calRoleDimValueMap = calRoleDimValueMap(bsedTime, bsledTime, needHisVer, structProjectsFromHaos, roleDimValueMap, roleExDimValueMap, userRoleInfo, structIds);
                if (CollectionUtils.isEmpty((Collection) calRoleDimValueMap.getKey())) {
                    mergeToResult(hasPermOrgTeamMap, (Map) calUserRoleDimValueMap.getValue());
                } else if (CollectionUtils.isEmpty((Collection) calUserRoleDimValueMap.getKey())) {
                    mergeToResult(hasPermOrgTeamMap, (Map) calRoleDimValueMap.getValue());
                } else {
                    Map<Long, Set<Long>> intersectionResult = doIntersection(structProjectsFromHaos, (Map) calRoleDimValueMap.getValue(), (Map) calUserRoleDimValueMap.getValue());
                    mergeToResult(hasPermOrgTeamMap, intersectionResult);
                }
            } else if (userRoleInfo.isOnlyUser()) {
                calUserRoleDimValueMap = calUserRoleDimValueMap(bsedTime, bsledTime, needHisVer, structProjectsFromHaos, userRoleDimValueMap, userRoleExDimValueMap, userRoleInfo, structIds);
                mergeToResult(hasPermOrgTeamMap, (Map) calUserRoleDimValueMap.getValue());
            } else {
                calRoleDimValueMap = calRoleDimValueMap(bsedTime, bsledTime, needHisVer, structProjectsFromHaos, roleDimValueMap, roleExDimValueMap, userRoleInfo, structIds);
                mergeToResult(hasPermOrgTeamMap, (Map) calRoleDimValueMap.getValue());
            }
        }
        // Reaching here always yields a restricted result with the per-project lists, which may be
        // empty.
        return new AuthorizedOrgTeamResult(false, hasPermOrgTeamMap);
    }

    /**
     * Expands the role's included values into org ids per structure project, honouring needHisVer
     * and the time window, and does the same for its excluded values. It then subtracts the
     * exclusions. The raw included values are returned as the pair key so the caller can tell
     * whether the role assigns any values at all.
     */
    private static Pair<List<DimValue>, Map<Long, Set<Long>>> calRoleDimValueMap(Date bsedTime, Date bsledTime, boolean needHisVer, List<Long> structProjectsFromHaos, Map<String, List<DimValue>> roleDimValueMap, Map<String, List<DimValue>> roleExDimValueMap, UserRoleInfo userRoleInfo, Set<Long> structIds) {
        List<DimValue> dimValues = roleDimValueMap.get(userRoleInfo.getRoleId());
        Map<Long, Set<Long>> structValueMap = OrgTeamDimService.calAuthAdminOrgIdsGroup(structProjectsFromHaos, dimValues, needHisVer, bsedTime, bsledTime);
        Map<Long, Set<Long>> exStructValueMap = OrgTeamDimService.calAuthAdminOrgIdsGroup(structProjectsFromHaos, roleExDimValueMap.get(userRoleInfo.getRoleId()), needHisVer, bsedTime, bsledTime);
        return Pair.of(dimValues, doSubtract(structIds, structValueMap, exStructValueMap));
    }

    /**
     * Same as calRoleDimValueMap, but looks up both value lists by the assignment's relation id
     * instead of its role id.
     */
    private static Pair<List<DimValue>, Map<Long, Set<Long>>> calUserRoleDimValueMap(Date bsedTime, Date bsledTime, boolean needHisVer, List<Long> structProjectsFromHaos, Map<Long, List<DimValue>> userRoleDimValueMap, Map<Long, List<DimValue>> userRoleExDimValueMap, UserRoleInfo userRoleInfo, Set<Long> structIds) {
        List<DimValue> dimValues = userRoleDimValueMap.get(userRoleInfo.getRelatId());
        Map<Long, Set<Long>> structValueMap = OrgTeamDimService.calAuthAdminOrgIdsGroup(structProjectsFromHaos, dimValues, needHisVer, bsedTime, bsledTime);
        Map<Long, Set<Long>> exStructValueMap = OrgTeamDimService.calAuthAdminOrgIdsGroup(structProjectsFromHaos, userRoleExDimValueMap.get(userRoleInfo.getRelatId()), needHisVer, bsedTime, bsledTime);
        return Pair.of(dimValues, doSubtract(structIds, structValueMap, exStructValueMap));
    }

    // Per structure project: ids of the first map minus ids of the second map
    private static Map<Long, Set<Long>> doSubtract(Set<Long> structIds, Map<Long, Set<Long>> structValueMap1, Map<Long, Set<Long>> structValueMap2) {
        Map<Long, Set<Long>> subtractResult = Maps.newHashMapWithExpectedSize(structIds.size());
        for (Long structId : structIds) {
            Set<Long> idLists1 = structValueMap1.get(structId);
            // A structure project with no included ids still gets an empty set, so every id in
            // structIds is a key of the result.
            if (CollectionUtils.isEmpty(idLists1)) {
                subtractResult.put(structId, Sets.newHashSetWithExpectedSize(0));
                continue;
            }
            // The set taken from the first map is modified in place and put into the result
            // without copying. For example, {1,2,3} minus {2} leaves {1}.
            idLists1.removeAll(structValueMap2.getOrDefault(structId, Sets.newHashSet()));
            subtractResult.put(structId, idLists1);
        }
        return subtractResult;
    }

    // Per structure project: ids present in both maps
    private static Map<Long, Set<Long>> doIntersection(List<Long> structIds, Map<Long, Set<Long>> structValueMap1, Map<Long, Set<Long>> structValueMap2) {
        Map<Long, Set<Long>> intersectionResult = Maps.newHashMapWithExpectedSize(structIds.size());
        for (Long structId : structIds) {
            // Only ids in structIds are examined, and a project with no ids in the first map maps
            // to an empty set.
            Set<Long> idLists1 = structValueMap1.get(structId);
            if (CollectionUtils.isEmpty(idLists1)) {
                intersectionResult.put(structId, Sets.newHashSetWithExpectedSize(0));
                continue;
            }
            // retainAll changes the first map's set in place. A project absent from the second map
            // intersects with an empty set and ends up empty: {1,2} and nothing give {}.
            idLists1.retainAll(structValueMap2.getOrDefault(structId, Sets.newHashSet()));
            intersectionResult.put(structId, idLists1);
        }
        return intersectionResult;
    }

    /**
     * Appends each project's ids to the matching accumulator list. Keys not already in the
     * accumulator are ignored, and a null or empty map changes nothing.
     */
    private static void mergeToResult(Map<Long, List<Long>> hasPermOrgTeamMap, Map<Long, Set<Long>> structValueMap) {
        if (HRMapUtils.isEmpty(structValueMap)) {
            return;
        }
        for (Map.Entry<Long, List<Long>> entry : hasPermOrgTeamMap.entrySet()) {
            Set<Long> set = structValueMap.get(entry.getKey());
            if (!CollectionUtils.isEmpty(set)) {
                entry.getValue().addAll(set);
            }
        }
    }
}
