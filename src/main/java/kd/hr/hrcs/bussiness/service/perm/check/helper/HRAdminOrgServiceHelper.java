/*
 * Works out which administrative organizations a user may access for one app, entity, permission
 * item and property, through the organization-team dimension of the user's roles.
 * getAuthorizedAdminOrgs calls getAuthorizedAdminOrgsWithSubInfoTrimRepeated, which calls
 * getAuthorizedAdminOrgArraysWithSubInfo. That innermost method loads the roles, keeps only
 * dimension values in the structure projects named in customParam, and builds OrgSubInfo entries
 * along one of two paths, depending on whether any ex values exist. customParam is shared, mutable
 * state: the inner method writes "needHisVer" into it, and the outer method reads that key later.
 * Two public utilities follow: a long-number lookup keyed "structId#orgId" and a builder for an
 * empty org with id 0.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dim.OrgTeamDimService;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.model.perm.TreeNodeInfo;

/**
 * 管理人员范围
 *
 */
@ExcludeFromJacocoGeneratedReport
public class HRAdminOrgServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRAdminOrgServiceHelper.class);

    /**
     * 管理人员业务组织范围(不带子级)
     *
     * @param userId     待判断的用户Id
     * @param appId      应用标识
     * @param entityNum  实体标识
     * @param permItemId 权限项标识
     * @param propKey    属性key
     * @return AuthorizedOrgResult
     */
    public static AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNum,
                                                             String permItemId, String propKey, String methodSource,
                                                             Map<String, Object> customParam) {
        // The result already has repeated sub-orgs trimmed. This call also stores "needHisVer" in
        // customParam, which the org-id calculation below reads, so it must run first.
        AuthorizedOrgResultWithSub resultWithSub = getAuthorizedAdminOrgsWithSubInfoTrimRepeated(userId, appId,
                entityNum, permItemId, propKey, methodSource, customParam);
        if (resultWithSub.isHasAllOrgPerm()) {
            //拥有全部权限，返回全部权限标识
            return AuthorizedOrgResult.allOrg();
        }
        // These are the structure projects the caller asked about. The root check and the org-id
        // calculation below use the same list.
        List<Long> structFromParam = PermCheckService.getStructProjectIdsFromCustomParam(customParam, propKey);
        //拥有结构所有根组织权限
        List<OrgSubInfo> hasPermOrgsWithSub = resultWithSub.getHasPermOrgsWithSub();
        // Every requested structure has an entry for its root org with containsSub set, so the
        // user can see all of each structure. The method then answers all orgs instead of
        // returning an explicit id list.
        if (isContainRootAndSub(structFromParam, hasPermOrgsWithSub)) {
            //只包含根组织且都有下级，则当做拥有全部权限，不下推
            return AuthorizedOrgResult.allOrg();
        }

        // Both dates come from customParam and are cast directly. A missing key gives null, and
        // any non-Date value throws ClassCastException here.
        Date bsedTime = (Date) customParam.get("hr_dataperm_bsedtime");
        Date bsledTime = (Date) customParam.get("hr_dataperm_bsledtime");
        // The DimValue conversion keeps each org's structure id and containsSub flag, so the
        // calculation can expand sub-orgs per structure. "needHisVer" is the Boolean stored by the
        // inner call.
        Set<Long> hasPermOrgIds = OrgTeamDimService.calAuthAdminOrgIds(structFromParam,
                convertOrgToDimVal(resultWithSub.getHasPermOrgsWithSub()),
                (Boolean) customParam.get("needHisVer"), bsedTime, bsledTime);
        // A null set means no permission. It becomes an empty, non-all result, unlike the allOrg
        // answers above.
        if (hasPermOrgIds == null) {
            //没权限
            return new AuthorizedOrgResult(false, Lists.newArrayListWithExpectedSize(0));
        }
        return new AuthorizedOrgResult(false, Lists.newArrayList(hasPermOrgIds));
    }

    /**
     * Turns each OrgSubInfo into a DimValue whose value is the org id as text, copying containsSub
     * and the structure project id. The other two constructor flags are always false. A null or
     * empty input gives an empty list.
     */
    private static List<DimValue> convertOrgToDimVal(List<OrgSubInfo> orgInfos) {
        if(CollectionUtils.isEmpty(orgInfos)){
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<DimValue> dimValues = Lists.newArrayListWithExpectedSize(orgInfos.size());
        for (OrgSubInfo orgSubInfo : orgInfos) {
            DimValue dimValue = new DimValue(false, orgSubInfo.getOrgId().toString(),
                    orgSubInfo.isContainsSub(), false);
            dimValue.setStructProjectId(orgSubInfo.getStructProjectId());
            dimValues.add(dimValue);
        }
        return dimValues;
    }

    /**
     * 管理人事业务范围(返回是否在结构中和下级标识)
     *
     * @param userId     待判断的用户Id
     * @param appId      应用标识
     * @param entityNum  实体标识
     * @param permItemId 权限项标识
     * @param propKey    属性key
     * @return AuthorizedOrgResultWithSub
     */
    // CHECKSTYLE:OFF
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgArraysWithSubInfo(
            Long userId, String appId,
            String entityNum,
            String permItemId, String propKey, String methodSource, Map<String, Object> customParam) {
        // Roles are scoped to this user, app, entity and permission item, and read through a
        // cache.
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.
                queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        LOGGER.info("HRDataPermService getAuthorizedAdminOrgs userRoleInfoList:{}", userRoleInfoList);
        //未分配角色的不需要权限校验，返回全部
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService getAuthorizedAdminOrgs roleList is empty,return all.");
            // A user with no roles gets every org, not none.
            return AuthorizedOrgResultWithSub.allOrg();
        }
        //角色id列表
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        //该实体下校验功能号
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        // 从缓存里拿维度属性关联关系
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds,
                appId, entityNum, funcId, propKey);
        // The return value is not used, so any narrowing by methodSource has to happen on
        // roleDimPropRelat itself before the org-team rules are taken from it.
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);
        // 从角色里过滤出管理人员维度
        Map<String, RoleRuleInfo> roldDimIdRelat = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);

        if (CollectionUtils.isEmpty(roldDimIdRelat)) {
            LOGGER.info("HRDataPermService getAuthorizedAdminOrgs roldDimIdRelat is null,return all.");
            // None of the roles carries the org-team dimension, so nothing restricts the result.
            return AuthorizedOrgResultWithSub.allOrg();
        }

        // One role without the dimension makes the whole answer unrestricted. For example, role A
        // limited to some orgs plus role B with no org-team rule gives allOrg.
        for (String roleId : roleIds) {
            RoleRuleInfo roleRuleInfo = roldDimIdRelat.get(roleId);
            if (roleRuleInfo == null) {
                LOGGER.debug("HRDataPermService getAuthorizedAdminOrgs roleId:{} don't relate dimension,return all.", roleId);
                return AuthorizedOrgResultWithSub.allOrg();
            }
        }
        // 取第一个角色的维度规则
        RoleRuleInfo roleRuleInfo = roldDimIdRelat.get(new ArrayList<>(roleIds).get(0));

        // The dimension id and needHisVer come from one role's rule, applied to all roles. roleIds
        // is a hash set, so which role is "first" follows its iteration order.
        Long targetDimId = roleRuleInfo.getDimensionId();
        boolean needHisVer = roleRuleInfo.getNeedHisVer();
        // Writes into the caller's map, which therefore must be non-null and mutable.
        // getAuthorizedAdminOrgs reads this key after the call returns.
        customParam.put("needHisVer", needHisVer);

        List<Long> adminStructProjectIds = PermCheckService.getStructProjectIdsFromCustomParam(customParam, propKey);

        // 先取出单类型的数据
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList,
                appId, entityNum, targetDimId);
        // Role values are keyed by role id (String). Per-user values are keyed by the relation id
        // (Long) of each user-role entry, matching UserRoleInfo.getRelatId().
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList,
                appId, entityNum, targetDimId);

        // 除去跟参数內结构无关的数据
        pickRoleAdminOrgData(roleDimValueMap, adminStructProjectIds);
        // Both pick methods replace each map value in place with only the values whose structure
        // project is in adminStructProjectIds.
        pickUserAdminOrgData(userRoleDimValueMap, adminStructProjectIds);

        // The same prop and the same dynaCondMap, fetched once, are passed to both conversions
        // below. Their return values are unused, so they work on the maps passed in.
        String prop = "long";
        // 单类型的数据先走动态特征条件转换,原始值直接转成org
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        DynaCondConverter.dimDynaCondConvert(userId, roleDimValueMap, prop, dynaCondMap);
        DynaCondConverter.dimDynaCondConvert(userId, userRoleDimValueMap, prop, dynaCondMap);

        //再取exData函数算分
        //角色维度数据
        Map<String, List<DimValue>> roleExDimValueMap = HRBaseOrgServiceHelper.getRoleExDimValue(userRoleInfoList,
                appId, entityNum, targetDimId);
        // The ex values are fetched and filtered by structure like the plain ones, but they are
        // not passed through the dynamic-condition conversion.
        Map<Long, List<DimValue>> userRoleExDimValueMap = HRBaseOrgServiceHelper.
                getUserRoleExDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        // 除去跟参数內结构无关的数据
        pickRoleAdminOrgData(roleExDimValueMap, adminStructProjectIds);
        pickUserAdminOrgData(userRoleExDimValueMap, adminStructProjectIds);

        // A single non-empty ex list in either map sends the whole calculation down the ex path.
        boolean isExistExData = isExistExData(roleExDimValueMap, userRoleExDimValueMap);

        List<OrgSubInfo> resultWithSub;
        // Without ex values, orgs are resolved by a structure long-number lookup. With them,
        // PermExTreeServiceHelper trims each structure's tree.
        if (!isExistExData) {
            //无分数
            resultWithSub = calOrgSubInfoNoEx(userRoleInfoList, roleDimValueMap, userRoleDimValueMap,
                    adminStructProjectIds);
        } else {
            //有分数
            resultWithSub = calOrgSubInfoWithEx(userRoleInfoList, roleDimValueMap,
                    userRoleDimValueMap, roleExDimValueMap, userRoleExDimValueMap, adminStructProjectIds);
        }
        LOGGER.info("HRDataPermService getAuthorizedAdminOrgArraysWithSubInfo exist extData :{},result:{}",
                isExistExData, LoggerStrUtil.collectionToStr(resultWithSub));
        // A role-based result is never all-org here, even when it is empty.
        return new AuthorizedOrgResultWithSub(false, resultWithSub);
    }

    /**
     * 有分数的情况
     *
     * @param userRoleInfoList
     * @param roleDimValueMap
     * @param userRoleDimValueMap
     * @param roleExDimValueMap
     * @param userRoleExDimValueMap
     * @return
     */
    private static List<OrgSubInfo> calOrgSubInfoWithEx(List<UserRoleInfo> userRoleInfoList,
                                                        Map<String, List<DimValue>> roleDimValueMap,
                                                        Map<Long, List<DimValue>> userRoleDimValueMap,
                                                        Map<String, List<DimValue>> roleExDimValueMap,
                                                        Map<Long, List<DimValue>> userRoleExDimValueMap,
                                                        List<Long> adminStructProjectIds
    ) {
        // One result list collects entries from every user-role relation and every structure.
        // Duplicates are left for trimRepeatedSubOrg in the caller.
        List<OrgSubInfo> resultWithSub;
        resultWithSub = Lists.newArrayListWithExpectedSize(16);
        // Holds the org tree nodes of each structure, loaded once and reused for every relation
        // and structure in the loops.
        Map<Long, Map<Long, TreeNodeInfo>> allLongNumberMap =
                PermTreeDimServiceHelper.getAdminOrgLongNumberMap(adminStructProjectIds);

        // 直接对剩余的分数进行处理
        Map<Long, Long> structRootMap = OrgTeamStructProjectServiceHelper.queryStructRootOrg(adminStructProjectIds);
        // Each relation is one of three kinds: role-and-user intersection, user only, or role only
        // (the fallback).
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String roleId = userRoleInfo.getRoleId();
            Long relatId = userRoleInfo.getRelatId();
            // Computed once per relation across all structures. The role counts as unrestricted
            // only if it has neither plain nor ex values after structure filtering.
            boolean isRoleAll = CollectionUtils.isEmpty(roleDimValueMap.get(roleId))
                    && CollectionUtils.isEmpty(roleExDimValueMap.get(roleId));
            // Each structure is handled separately, so org trees of different structures are never
            // mixed in one trim or intersection.
            for (Long structId : adminStructProjectIds) {
                List<DimValue> roleDimValues = pickDimValuesByStructId(roleDimValueMap.get(roleId), structId);
                List<DimValue> roleExDimValues = pickDimValuesByStructId(roleExDimValueMap.get(roleId), structId);
                List<DimValue> userRoleDimValues = pickDimValuesByStructId(userRoleDimValueMap.get(relatId), structId);
                List<DimValue> userExRoleDimValues = pickDimValuesByStructId(userRoleExDimValueMap.get(relatId), structId);
                // For an intersection relation, both sides are trimmed first. When both are
                // non-empty they are intersected by subInfosIntersect. If either side is empty,
                // nothing is added for this structure.
                if (userRoleInfo.isRoleAndUserIntersection()) {
                    List<OrgSubInfo> roleOrgs = PermExTreeServiceHelper.trimExAdminOrg(roleDimValues,
                            roleExDimValues, allLongNumberMap.get(structId), structId, structRootMap);
                    List<OrgSubInfo> userOrgs = PermExTreeServiceHelper.trimExAdminOrg(userRoleDimValues,
                            userExRoleDimValues, allLongNumberMap.get(structId), structId, structRootMap);
                    // An unrestricted role leaves the user's own orgs as the full answer for this
                    // structure.
                    if (isRoleAll) {
                        // 角色无权限，人则为人的权限，直接返回
                        resultWithSub.addAll(userOrgs);
                        // Moves on to the next structure only. The role orgs computed above are
                        // not used in this case.
                        continue;
                    }
                    // 人和角色交集，需要有两方
                    if (!CollectionUtils.isEmpty(roleOrgs) && !CollectionUtils.isEmpty(userOrgs)) {
                        // 人和角色有权，才累加
                        resultWithSub.addAll(PermTreeDimServiceHelper.subInfosIntersect(roleOrgs, userOrgs));
                    }
                } else if (userRoleInfo.isOnlyUser()) {
                    // The user's orgs are taken without any role restriction.
                    List<OrgSubInfo> userOrgs = PermExTreeServiceHelper.trimExAdminOrg(userRoleDimValues,
                            userExRoleDimValues, allLongNumberMap.get(structId), structId, structRootMap);
                    // 只存在人的权限
                    resultWithSub.addAll(userOrgs);
                } else {
                    // 只存在角色的权限
                    List<OrgSubInfo> roleOrgs = PermExTreeServiceHelper.trimExAdminOrg(roleDimValues,
                            roleExDimValues, allLongNumberMap.get(structId), structId, structRootMap);
                    // Any relation that is neither an intersection nor user-only is treated as
                    // role-only.
                    resultWithSub.addAll(roleOrgs);
                }
            }
        }
        return resultWithSub;
    }

    /**
     * 获取某个组织架构属下对应的数据
     *
     * @param dimValues
     * @param structId
     * @return
     */
    private static List<DimValue> pickDimValuesByStructId(List<DimValue> dimValues, Long structId) {
        // Returns a new, mutable empty list for a null input, so callers can pass it on without
        // null checks.
        if (Objects.isNull(dimValues)) {
            return Lists.newArrayList();
        }
        // Uses Objects.equals, so a value with a null structure id matches only a null structId.
        return dimValues.stream().filter(dimValue -> Objects.equals(dimValue.getStructProjectId(), structId))
                .collect(Collectors.toList());
    }

    /**
     * 计算无分数的管理组织情况
     *
     * @param userRoleInfoList
     * @param roleDimValueMap
     * @param userRoleDimValueMap
     * @param adminStructProjectIds
     * @return
     */
    private static List<OrgSubInfo> calOrgSubInfoNoEx(List<UserRoleInfo> userRoleInfoList,
                                                      Map<String, List<DimValue>> roleDimValueMap,
                                                      Map<Long, List<DimValue>> userRoleDimValueMap,
                                                      List<Long> adminStructProjectIds
    ) {
        List<OrgSubInfo> resultWithSub;
        // Plain values of all roles and users are merged, so structure long numbers are looked up
        // in one query.
        List<DimValue> allDimValLists = Lists.newArrayListWithExpectedSize(16);
        for (List<DimValue> value : roleDimValueMap.values()) {
            allDimValLists.addAll(value);
        }
        for (List<DimValue> value : userRoleDimValueMap.values()) {
            allDimValLists.addAll(value);
        }
        Map<Long, Long> structRootMap = OrgTeamStructProjectServiceHelper.queryStructRootOrg(adminStructProjectIds);
        // 如果管理人员无数据，按无权限处理
        Map<String, DynamicObject> structLongNumberMap = OrgTeamDimService.queryStructLongNumberByStructAndIds(
                adminStructProjectIds, allDimValLists, structRootMap);
        // If none of the values resolves in the requested structures, the result is no permission,
        // not all orgs.
        if (HRMapUtils.isEmpty(structLongNumberMap)) {
            LOGGER.info("structProjects:{} match dimVals is null, return no permission", adminStructProjectIds);
            return new ArrayList<>(0);
        }
        resultWithSub = Lists.newArrayListWithExpectedSize(16);
        // 1.角色跟人员都有的情况下，类型为行政组织的角色维度与类型为行政组织的个人维度数据进行取交集。(角色维度为空的案例：共享批量数据给个人~)
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            // Only plain values are checked here, because this path runs only when no ex values
            // exist at all.
            boolean isRoleAll = CollectionUtils.isEmpty(roleDimValueMap.get(userRoleInfo.getRoleId()));
            for (Long structId : adminStructProjectIds) {
                // Same three relation kinds as the ex path, but orgs come from dim2OrgSubInfos
                // instead of tree trimming.
                if (userRoleInfo.isRoleAndUserIntersection()) {
                    List<OrgSubInfo> userOrgs = dim2OrgSubInfos(userRoleDimValueMap.get(userRoleInfo.getRelatId()),
                            structLongNumberMap, structId, structRootMap);
                    // The role side is empty, so the user's orgs stand alone. continue skips only
                    // this structure.
                    if (isRoleAll) {
                        // 角色无权限，人则为人的权限，直接返回
                        resultWithSub.addAll(userOrgs);
                        continue;
                    }
                    // The role side is resolved only when it can matter. The intersection below is
                    // added only when both sides are non-empty.
                    List<OrgSubInfo> roleOrgs = dim2OrgSubInfos(roleDimValueMap.get(userRoleInfo.getRoleId()),
                            structLongNumberMap, structId, structRootMap);
                    // 人和角色交集，需要有两方
                    // 3.任意一方为空，取不到交集，直接返回无权限
                    if (!CollectionUtils.isEmpty(roleOrgs) && !CollectionUtils.isEmpty(userOrgs)) {
                        // 人和角色有权，才累加
                        resultWithSub.addAll(PermTreeDimServiceHelper.subInfosIntersect(roleOrgs, userOrgs));
                    }
                } else if (userRoleInfo.isOnlyUser()) {
                    // 只存在人的权限
                    resultWithSub.addAll(dim2OrgSubInfos(userRoleDimValueMap.get(userRoleInfo.getRelatId()),
                            structLongNumberMap, structId, structRootMap));
                } else {
                    // 只存在角色的权限
                    resultWithSub.addAll(dim2OrgSubInfos(roleDimValueMap.get(userRoleInfo.getRoleId()),
                            structLongNumberMap, structId, structRootMap));
                }
            }
        }
        return resultWithSub;
    }

    /**
     * 是否存在扩展属性的分数
     *
     * @param roleExDimValueMap
     * @param userRoleExDimValueMap
     * @return
     */
    private static boolean isExistExData(Map<String, List<DimValue>> roleExDimValueMap,
                                         Map<Long, List<DimValue>> userRoleExDimValueMap) {
        for (Map.Entry<String, List<DimValue>> entry : roleExDimValueMap.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                return true;
            }
        }
        for (Map.Entry<Long, List<DimValue>> entry : userRoleExDimValueMap.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 管理员业务范围(返回是否在结构中和下级标识),并去除掉重复上包含下级后的子组织
     *
     * @param userId     待判断的用户Id
     * @param appId      应用标识
     * @param entityNum  实体标识
     * @param permItemId 权限项标识
     * @param propKey    属性key
     * @return AuthorizedOrgResultWithSub
     */
    // CHECKSTYLE:OFF
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfoTrimRepeated(Long userId, String appId,
                                                                                           String entityNum,
                                                                                           String permItemId, String propKey, String methodSource, Map<String, Object> customParam) {
        AuthorizedOrgResultWithSub resultWithSub = getAuthorizedAdminOrgArraysWithSubInfo(
                userId, appId, entityNum, permItemId, propKey, methodSource, customParam);
        if (resultWithSub.isHasAllOrgPerm()) {
            return resultWithSub;
        }
        List<OrgSubInfo> resultWithSubNoRepeated = PermTreeDimServiceHelper.
                trimRepeatedSubOrg(resultWithSub.getHasPermOrgsWithSub());
        return new AuthorizedOrgResultWithSub(false, resultWithSubNoRepeated);
    }

    /**
     * 先取出剩余的角色数据
     *
     * @param roleDimValueMap
     * @param targetStructProjectIds
     */
    private static void pickRoleAdminOrgData(Map<String, List<DimValue>> roleDimValueMap,
                                             List<Long> targetStructProjectIds) {
        for (Map.Entry<String, List<DimValue>> entry : roleDimValueMap.entrySet()) {
            List<DimValue> adminDimValues = entry.getValue().stream()
                    .filter(dimValue -> targetStructProjectIds.contains(dimValue.getStructProjectId()))
                    .collect(Collectors.toList());
            //只需要指定的组织tree
            roleDimValueMap.put(entry.getKey(), adminDimValues);
        }
    }

    /**
     * 先取出剩余的用户数据
     *
     * @param roleDimValueMap
     * @param targetStructProjectIds
     */
    private static void pickUserAdminOrgData(Map<Long, List<DimValue>> roleDimValueMap,
                                             List<Long> targetStructProjectIds) {
        for (Map.Entry<Long, List<DimValue>> entry : roleDimValueMap.entrySet()) {
            List<DimValue> adminDimValues = entry.getValue().stream()
                    .filter(dimValue -> targetStructProjectIds.contains(dimValue.getStructProjectId()))
                    .collect(Collectors.toList());
            //只需要指定的组织tree
            roleDimValueMap.put(entry.getKey(), adminDimValues);
        }
    }

    /**
     * 维度值转成带结构的组织冗余子信息
     *
     * @param dimValues
     * @param structLongNumberMap
     * @param structId
     * @param structRootMap
     * @return
     */
    private static List<OrgSubInfo> dim2OrgSubInfos(List<DimValue> dimValues,
                                                    Map<String, DynamicObject> structLongNumberMap,
                                                    Long structId,
                                                    Map<Long, Long> structRootMap) {
        // Lookup keys have the form structId + "_" + orgId. For example, structure 10 and org 200
        // give "10_200".
        List<OrgSubInfo> resultWithSub = Lists.newArrayListWithExpectedSize(16);
        // A null or empty list gives an empty result, so relations with no values add nothing.
        if (CollectionUtils.isEmpty(dimValues)) {
            // 空数据的情况直接返回
            return resultWithSub;
        }
        for (DimValue dimValue : dimValues) {
            // 在结构内的维度
            if (!Objects.equals(dimValue.getStructProjectId(), structId)) {
                //其它结构的不管
                continue;
            }
            // This tag stands for "any value". It becomes the structure's root org with
            // containsSub true, so the whole structure is granted.
            if (HRStringUtils.equals(dimValue.getDimVal(), "DYNACOND_DIMVAL_NOTNULL_TAG")) {
                // 非空标识，取结构根组织及其下级
                Long rootOrgId = structRootMap.get(structId);
                DynamicObject dyno = structLongNumberMap.get(structId + "_" + rootOrgId);
                // If the root has no lookup entry, the tag adds nothing for this structure.
                if (dyno == null) {
                    // 如果本组织架构没有数据，就不管了，否则会有脏数据
                    continue;
                }
                OrgSubInfo orgSubInfo = new OrgSubInfo(rootOrgId, true);
                // 能拿到组织架构说明就在本组织架构
                orgSubInfo.setLongStructNumber(dyno.getString("structlongnumber"));
                orgSubInfo.setStructNumber(dyno.getString("structnumber"));
                orgSubInfo.setStructProjectId(structId);
                resultWithSub.add(orgSubInfo);
                continue;
            }
            // Any value other than the tag must parse as a long. Other text throws
            // NumberFormatException.
            Long orgId = Long.parseLong(dimValue.getDimVal());
            // Org id 0 is kept without a lookup, with empty struct numbers and the value's own
            // containsSub. buildZeroOrg builds the same shape but with containsSub false.
            if (Objects.equals(orgId, 0L)) {
                // 如果是0的话，返回一个空的
                OrgSubInfo orgSubInfo = new OrgSubInfo(orgId, dimValue.isContainsSub());
                orgSubInfo.setLongStructNumber("");
                orgSubInfo.setStructNumber("");
                orgSubInfo.setStructProjectId(structId);
                resultWithSub.add(orgSubInfo);
                continue;
            }
            DynamicObject dyno = structLongNumberMap.get(structId + "_" + orgId);
            // Orgs without a lookup entry, or with an empty long number, are dropped instead of
            // producing an entry without numbers.
            if (Objects.isNull(dyno) || HRStringUtils.isEmpty(dyno.getString("structlongnumber"))) {
                // 如果无法从当前版本组织找到对象，就结束
                continue;
            }
            OrgSubInfo orgSubInfo = new OrgSubInfo(orgId, dimValue.isContainsSub());
            // 能拿到组织架构说明就在本组织架构
            orgSubInfo.setLongStructNumber(dyno.getString("structlongnumber"));
            orgSubInfo.setStructNumber(dyno.getString("structnumber"));
            orgSubInfo.setStructProjectId(structId);
            resultWithSub.add(orgSubInfo);
        }
        return resultWithSub;
    }

    /**
     * 是否包含管理项目全部下级权限
     *
     * @param structFromParam
     * @param hasPermOrgsWithSub
     * @return
     */
    private static boolean isContainRootAndSub(List<Long> structFromParam, List<OrgSubInfo> hasPermOrgsWithSub) {
        // An empty permission list can never cover a structure, so it is never treated as all
        // orgs.
        if (CollectionUtils.isEmpty(hasPermOrgsWithSub)) {
            return false;
        }
        Map<Long, Long> structRootMap = OrgTeamStructProjectServiceHelper.queryStructRootOrg(structFromParam);
        // Every requested structure must be fully covered. With no requested structures but a
        // non-empty list, the loop never runs and the result is true.
        for (Long structProjectId : structFromParam) {
            if (!isSingleStructAll(structProjectId, structRootMap.get(structProjectId), hasPermOrgsWithSub)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks that some entry of this structure is its root org with containsSub set. A root org
     * that is only listed, without sub-orgs, does not count. A null rootOrgId matches only an
     * entry whose org id is null.
     */
    private static boolean isSingleStructAll(Long structProjectId, Long rootOrgId, List<OrgSubInfo> hasPermOrgsWithSub) {
        for (OrgSubInfo orgSubInfo : hasPermOrgsWithSub) {
            if (Objects.equals(structProjectId, orgSubInfo.getStructProjectId()) &&
                    orgSubInfo.isContainsSub() && Objects.equals(orgSubInfo.getOrgId(), rootOrgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 管理人员组织Id与描述性长编码对应关系
     * <p>
     * key结构为：structProjectId#adminorgId
     */
    public static Map<String, String> queryCurStructLongNumberByStructAndOrgIds(Map<Long, List<Long>> structOrgIdsGroup) {
        // Builds one OR-ed filter with one branch per structure, each requiring that structure id
        // and an org id from its list. For example, {10:[1,2], 20:[3]} becomes (struct 10 and org
        // in 1,2) or (struct 20 and org 3).
        QFilter structQFilter = null;
        for (Map.Entry<Long, List<Long>> entry : structOrgIdsGroup.entrySet()) {
            QFilter singleStructQFilter = new QFilter("structproject.id", "=", entry.getKey())
                    .and(new QFilter("adminorg.id", "in", entry.getValue()));
            if (structQFilter == null) {
                structQFilter = singleStructQFilter;
            } else {
                structQFilter = structQFilter.or(singleStructQFilter);
            }
        }
        // Limits the query to current records, so the long numbers returned are the present ones.
        QFilter currentFilter = HRPermCommonUtil.buildCurDataQFilter();
        DynamicObjectCollection dynaCollection =
                PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection("structproject.id,adminorg.id,structlongnumber",
                        new QFilter[]{structQFilter, currentFilter});
        // Keys use "#", e.g. "10#200", unlike the "_" keys read by dim2OrgSubInfos. If several
        // rows share a key, the last one read wins.
        Map<String, String> result = Maps.newHashMapWithExpectedSize(dynaCollection.size());
        for (DynamicObject dyna : dynaCollection) {
            result.put(dyna.getLong("structproject.id") + "#" +
                    dyna.getLong("adminorg.id"), dyna.getString("structlongnumber"));
        }
        return result;
    }


    /**
     * 构建某个组织架构下id为0的空组织
     *
     * @param structId
     * @return
     */
    public static OrgSubInfo buildZeroOrg(Long structId) {
        // An org with id 0, no sub-orgs and empty struct numbers, tied to the given structure.
        OrgSubInfo orgSubInfoZ = new OrgSubInfo(0L, false);
        orgSubInfoZ.setLongStructNumber("");
        orgSubInfoZ.setStructNumber("");
        orgSubInfoZ.setStructProjectId(structId);
        return orgSubInfoZ;
    }

}
