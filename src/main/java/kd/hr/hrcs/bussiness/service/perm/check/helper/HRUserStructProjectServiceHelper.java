/*
 * Works out which structure projects a user may access on one entity property. It looks up the
 * candidate projects through the property's cascade key, then narrows them using the user's roles
 * and their org team dimension. The candidates are returned unchanged when there are no roles, no
 * dimension rules, or a role without an org team dimension. Otherwise each assignment contributes
 * the non-zero structure project ids of its role-level or user-role values, intersected where both
 * apply. The candidate list is then cut down to the ids collected. Every result carries the flag
 * false.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

@ExcludeFromJacocoGeneratedReport
public class HRUserStructProjectServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(HRUserStructProjectServiceHelper.class);

    public static AuthorizedStructResult calUserStructProjects(Long userId, String appId, String entityNumber, String permItemId, String propKey, String methodSource, Map<String, Object> customParam) {
        // The cascade full property key, not the raw propKey, selects the candidate projects. The
        // caller's customParam is passed through unchanged.
        String cascadeFullPropKey = OrgTeamStructProjectServiceHelper.queryCascadeFullPropKey(entityNumber, propKey, methodSource);
        List<Long> structProjectsFromHaos = OrgTeamStructProjectServiceHelper.queryStructIdsFromHaos(entityNumber, cascadeFullPropKey, customParam);
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        // Without roles the user keeps every candidate project, not none.
        if (!CollectionUtils.isEmpty(userRoleInfoList)) {
            return calAuthorizedStructResult(appId, entityNumber, propKey, methodSource, structProjectsFromHaos, userRoleInfoList);
        }
        LOGGER.info("HRDataPermService calUserStructProjects have not role.return structProjectsFromHaos.");
        return new AuthorizedStructResult(false, structProjectsFromHaos);
    }

    private static AuthorizedStructResult calAuthorizedStructResult(String appId, String entityNumber, String propKey, String methodSource, List<Long> structProjectsFromHaos, List<UserRoleInfo> userRoleInfoList) {
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNumber, funcId, propKey);
        // Called only for its effect on roleDimPropRelat, filtering the rules by methodSource
        // before the org team dimension is chosen.
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);
        Map<String, RoleRuleInfo> roleDimIdRelat = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);
        if (!CollectionUtils.isEmpty(roleDimIdRelat)) {
            return dealAuthorizedStructResult(appId, entityNumber, structProjectsFromHaos, userRoleInfoList, roleIds, roleDimIdRelat);
        }
        LOGGER.info("HRDataPermService calUserStructProjects roleDimIdRelat is empty.return structProjectsFromHaos.");
        return new AuthorizedStructResult(false, structProjectsFromHaos);
    }

    private static AuthorizedStructResult dealAuthorizedStructResult(String appId, String entityNumber, List<Long> structProjectsFromHaos, List<UserRoleInfo> userRoleInfoList, Set<String> roleIds, Map<String, RoleRuleInfo> roleDimIdRelat) {
        Long targetDimId = null;
        // A single role without an org team dimension makes the result all candidates. targetDimId
        // ends up as the dimension of the last role visited and is used for all roles.
        for (String roleId : roleIds) {
            if (roleDimIdRelat.get(roleId) == null) {
                LOGGER.debug("HRDataPermService calUserStructProjects roleId:{} don't relate dimension,return all.", roleId);
                return new AuthorizedStructResult(false, structProjectsFromHaos);
            }
            targetDimId = roleDimIdRelat.get(roleId).getDimensionId();
        }
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList, appId, entityNumber, targetDimId);
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList, appId, entityNumber, targetDimId);
        return getAuthorizedStructResult(structProjectsFromHaos, userRoleInfoList, roleDimValueMap, userRoleDimValueMap);
    }

    /**
     * A missing value list is treated as empty, and a structure project id of 0 is dropped from
     * both sides. In the intersection case, a role with no values counts as unrestricted, so the
     * user-role ids are taken as they are. Otherwise only user-role ids also present on the role
     * side are kept: user [10,20] and role [20,30] give [20].
     */
    private static AuthorizedStructResult getAuthorizedStructResult(List<Long> structProjectsFromHaos, List<UserRoleInfo> userRoleInfoList, Map<String, List<DimValue>> roleDimValueMap, Map<Long, List<DimValue>> userRoleDimValueMap) {
        List<Long> userStructProjectResult = Lists.newArrayListWithExpectedSize(16);
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String roleId = userRoleInfo.getRoleId();
            Long relatId = userRoleInfo.getRelatId();
            List<DimValue> roleDimVals = roleDimValueMap.get(roleId);
            List<DimValue> userDimVals = userRoleDimValueMap.get(relatId);
            roleDimVals = roleDimVals == null ? Lists.newArrayList() : roleDimVals;
            userDimVals = userDimVals == null ? Lists.newArrayList() : userDimVals;
            List<Long> roleStructProjectIds = roleDimVals.stream().map(DimValue::getStructProjectId)
                    .filter(structProjectId -> !Objects.equals(structProjectId, Long.valueOf(0L)))
                    .collect(Collectors.toList());
            List<Long> userStructProjectIds = userDimVals.stream().map(DimValue::getStructProjectId)
                    .filter(structProjectId -> !Objects.equals(structProjectId, Long.valueOf(0L)))
                    .collect(Collectors.toList());
            if (userRoleInfo.isRoleAndUserIntersection()) {
                boolean isRoleAll = CollectionUtils.isEmpty(roleDimVals);
                if (isRoleAll) {
                    userStructProjectResult.addAll(userStructProjectIds);
                } else {
                    userStructProjectIds.retainAll(roleStructProjectIds);
                    userStructProjectResult.addAll(userStructProjectIds);
                }
            } else if (userRoleInfo.isOnlyUser()) {
                userStructProjectResult.addAll(userStructProjectIds);
            } else {
                userStructProjectResult.addAll(roleStructProjectIds);
            }
        }
        // retainAll changes the candidate list from queryStructIdsFromHaos in place and keeps its
        // order. Duplicates in the collected ids do nothing: candidates [10,20,30] with collected
        // [20,20,40] give [20].
        structProjectsFromHaos.retainAll(userStructProjectResult);
        return new AuthorizedStructResult(false, structProjectsFromHaos);
    }
}
