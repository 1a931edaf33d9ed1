/*
 * Computes which values of one dimension a user may see for an entity and permission item by
 * combining the include and exclude values of each role and each user-role assignment.
 * getEntityDimValueWithSub loads the user's roles and returns the full range when there are none
 * or when some role lacks a rule for the dimension. Otherwise it fetches the four value maps
 * through HRBaseOrgServiceHelper and resolves dynamic values in the include maps. It then chooses
 * a tree path (hrbu, or basedata shown as a tree) or a flat path checked against all values of the
 * dimension. Both paths evaluate each user role in one of three modes and stop at the first role
 * that grants everything; otherwise they union the per-role results. getEntityDimValue turns the
 * tree result into a flat set of ID strings.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.model.perm.TreeNodeInfo;

/**
 * @Description 根据当前人员、角色数据维度规则、查询实体、功能点，获取当前人员基于当前角色维度规则可管辖的数据范围；按单个维度处理
 **/
public class HRBizPermServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRBizPermServiceHelper.class);

    /**
     * @param dimId        维度ID
     * @param userId       用户ID
     * @param permItemId   功能点
     * @param entityNumber 业务实体
     * @param appId        应用
     * @return 维度值集合，需要判断是否维度全量
     */
    public static DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId,
                                                   Long dimId) {
        // When the combined result is full range, the returned set is empty, so callers must test
        // isAll before reading the values.
        DimValueResultWithSub withSubResult = getEntityDimValueWithSub(userId, appId, entityNumber, permItemId, dimId);
        if (withSubResult.isAll()) {
            return new DimValueResult(true, Sets.newHashSet());
        }
        Map<String, Object> dimInfoMap = DimService.getDimInfoById(dimId);
        //树形结构维度需展开包含下级的维度值
        if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "hrbu")) {
            // For an hrbu dimension the stored values carry include-subordinate flags; they are
            // expanded through getAllSubordinateOrgs using the dimension's bucafuncid, and the
            // Long IDs are turned into strings.
            List<Long> authorizedOrgIds =
                    PermTreeDimServiceHelper.getAllSubordinateOrgs(((Long) dimInfoMap.get("bucafuncid")), withSubResult.getDimValues());
            Set<String> dimValueIds = authorizedOrgIds.stream().map(Object::toString).collect(Collectors.toSet());
            return new DimValueResult(false, dimValueIds);
        }
        if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "basedata")
                && HRStringUtils.equals((String) dimInfoMap.get("showtype"), "tree")) {
            // Tree-shown basedata is expanded the same way, but by the dimension's entity type
            // instead of a function ID.
            List<Long> authorizedOrgIds =
                    PermTreeDimServiceHelper.getAllSubordinateBds((String) dimInfoMap.get("entitytype"), withSubResult.getDimValues());
            Set<String> dimValueIds = authorizedOrgIds.stream().map(Object::toString).collect(Collectors.toSet());
            return new DimValueResult(false, dimValueIds);
        }
        // Flat dimensions need no expansion: each value is taken as is and its contains-sub flag
        // is dropped.
        Set<String> dimValueIds =
                withSubResult.getDimValues().stream().map(DimValueSubInfo::getValue).collect(Collectors.toSet());
        return new DimValueResult(false, dimValueIds);
    }

    /**
     * @param userRoleInfoList 用户身份集合,包含用户自定义关联维度值
     * @param appId            应用
     * @param entityNumber       业务实体
     * @param dimId            维度ID
     *
     * @return true规则中所有角色都存在维度值规则
     */
    private static boolean haveRoleDimPropRelat(List<UserRoleInfo> userRoleInfoList, String appId, String entityNumber,
                                                Long dimId) {
        //1、角色信息&功能点获取实体级规则
        Set<String> roles = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // Uses the same app-and-entity function ID as HRBaseOrgServiceHelper, so the rule check
        // and the later value fetch refer to the same function.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Map<String, List<RoleRuleInfo>> roleDimPropRelat =
                DimServiceWithCache.getRoleDimPropRelatWithCache(roles, appId, entityNumber, funcId, null);
        // No rules at all counts as unrestricted, and the caller then grants the full range.
        if (CollectionUtils.isEmpty(roleDimPropRelat)) {
            return false;
        }

        // Only roles that appear as keys are checked. The loop fails on the first role whose list
        // is empty or has no rule for dimId, so one unrestricted role widens the whole result to
        // everything. Example: role A has a rule on dimension 5 and role B only on 7; for dimId 5,
        // B fails and the method returns false.
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                return false;
            }
            List<RoleRuleInfo> dimRelatList =
                    entry.getValue().stream().filter(info -> dimId.equals(info.getDimensionId())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(dimRelatList)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据当前人员、角色数据维度规则、查询实体、功能点，获取当前人员基于当前角色维度规则可管辖的数据范围；按单个维度处理
     *
     * @param userId       用户ID
     * @param appId        应用
     * @param permItemId   功能点
     * @param entityNumber 业务实体
     * @param dimId        维度ID
     * @return 命中结果，以及维度值集合
     */
    public static DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber,
                                                                 String permItemId, Long dimId) {
        //获取当前用户所关联的角色列表
        List<UserRoleInfo> userRoleInfoList =
                UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        // A user with no matching roles gets the full-range result rather than an empty one.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            //没有对应的权限，直接返回all权限
            LOGGER.info("HRDataPermService getEntityDimValueWithSub roleList is empty,return all.");
            return new DimValueResultWithSub(true);
        }
        //如果存在角色未配置该维度的规则，则直接按照全量返回
        if (!haveRoleDimPropRelat(userRoleInfoList, appId, entityNumber, dimId)) {
            // Reached when haveRoleDimPropRelat found a role with no rule for this dimension.
            LOGGER.info("HRDataPermService getEntityDimValue getEntityDimValueWithSub is empty,return all.");
            return new DimValueResultWithSub(true);
        }
        //根据当前角色集合，获取各个角色对应的维度值;key为角色ID，value为角色维度List<DimValue>,包含动态维度
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList, appId, entityNumber, dimId);
        //根据当前角色关联用户集合，获取各个用户关联角色对应的维度值;key为角色关联ID，value为角色维度List<DimValue>，包含动态维度
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList, appId, entityNumber, dimId);
        // The dynamic-condition map is read once and shared by both conversions. Only the two
        // include maps pass through dimDynaCondConvert with the user ID; the exclusion maps
        // fetched after it do not.
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        DynaCondConverter.dimDynaCondConvert(userId, roleDimValueMap, "long", dynaCondMap);
        DynaCondConverter.dimDynaCondConvert(userId, userRoleDimValueMap, "long", dynaCondMap);
        //根据当前角色集合，获取各个角色对应的排除维度值;key为角色ID，value为角色维度List<DimValue>,包含动态维度
        Map<String, List<DimValue>> roleExDimValueMap = HRBaseOrgServiceHelper.getRoleExDimValue(userRoleInfoList, appId, entityNumber, dimId);
        //根据当前角色关联用户集合，获取各个用户关联角色对应的排除维度值;key为角色关联ID，value为角色维度List<DimValue>，包含动态维度
        Map<Long, List<DimValue>> userRoleExDimValueMap = HRBaseOrgServiceHelper.getUserRoleExDimValue(userRoleInfoList, appId, entityNumber, dimId);
        // The dimension's attributes (datasource, showtype, entitytype, bucafuncid, id) decide the
        // branch below.
        Map<String, Object> dimInfoMap = DimService.getDimInfoById(dimId);
        //获得当前树形维度的Map,Key为节点id，value为节点信息对象TreeNodeInfo
        Map<Long, TreeNodeInfo> treeNodeInfoMap = Maps.newHashMap();
        boolean isTreeType = false;
        if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "hrbu")) {
            // An hrbu dimension uses the org tree of its bucafuncid, keyed by node ID, so the tree
            // path can resolve parents and subordinates.
            treeNodeInfoMap = PermTreeDimServiceHelper.getOrgLongNumberMap(((Long) dimInfoMap.get("bucafuncid")));
            isTreeType = true;
        } else if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "basedata")
                && HRStringUtils.equals((String) dimInfoMap.get("showtype"), "tree")) {
            treeNodeInfoMap = PermTreeDimServiceHelper.getTreeBdLongNumberMap(((String) dimInfoMap.get("entitytype")));
            isTreeType = true;
        }
        //非树形结构维度，取该维度的全部维度值参与计算
        if (!isTreeType) {
            List<String> allDimValues;
            // Enum dimensions list their values by the dimension ID; every other flat dimension
            // lists basedata values of its entity type.
            if (HRStringUtils.equals((String) dimInfoMap.get("datasource"), "enum")) {
                allDimValues = PermTreeDimServiceHelper.getAllDimEnumValues(((Long) dimInfoMap.get("id")));
            } else {
                allDimValues = PermTreeDimServiceHelper.getAllDimBdValues((String) dimInfoMap.get("entitytype"));
            }
            // The flat path needs the full list of values to turn "all" into concrete values
            // before it subtracts exclusions.
            return getEntityDimValueNoTree(userRoleInfoList, allDimValues, roleDimValueMap, userRoleDimValueMap, roleExDimValueMap,
                    userRoleExDimValueMap);
        }
        return getEntityDimValueTree(userRoleInfoList, treeNodeInfoMap, roleDimValueMap, userRoleDimValueMap, roleExDimValueMap,
                userRoleExDimValueMap);
    }

    /**
     * 按每个用户角色计算树形维度值，并合并所有用户角色的结果
     */
    private static DimValueResultWithSub getEntityDimValueTree(List<UserRoleInfo> userRoleInfoList,
                                                               Map<Long, TreeNodeInfo> treeNodeInfoMap,
                                                               Map<String, List<DimValue>> roleDimValueMap,
                                                               Map<Long, List<DimValue>> userRoleDimValueMap,
                                                               Map<String, List<DimValue>> roleExDimValueMap,
                                                               Map<Long, List<DimValue>> userRoleExDimValueMap) {
        // Collects every user role's tree nodes before duplicates are trimmed once at the end.
        List<OrgSubInfo> resultWithSub = Lists.newArrayListWithExpectedSize(16);
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String roleId = userRoleInfo.getRoleId();
            Long relatId = userRoleInfo.getRelatId();
            // Any of these four lookups can be null when the role or relation had no value groups
            // for this dimension.
            List<DimValue> roleDimValues = roleDimValueMap.get(roleId);
            List<DimValue> roleExDimValues = roleExDimValueMap.get(roleId);
            List<DimValue> userRoleDimValues = userRoleDimValueMap.get(relatId);
            List<DimValue> userExRoleDimValues = userRoleExDimValueMap.get(relatId);
            // One user role that grants the whole tree makes the whole user unrestricted, so the
            // loop stops here.
            if (isSingleRoleContainAll(userRoleInfo, roleDimValues, roleExDimValues, userRoleDimValues, userExRoleDimValues)) {
                return new DimValueResultWithSub(true);
            }
            // The role side is unrestricted only when it contains "all" and has no exclusions.
            boolean isRoleAll = PermTreeDimServiceHelper.isContainAll(roleDimValues) && CollectionUtils.isEmpty(roleExDimValues);
            //如果角色和人员取交集，则返回两者的交集
            if (userRoleInfo.isRoleAndUserIntersection()) {
                //1、需要排除的排除
                List<OrgSubInfo> roleOrgs = PermExTreeServiceHelper.trimExTreeBd(roleDimValues, roleExDimValues, treeNodeInfoMap);
                // Each side has its own exclusions applied against the tree before the two sides
                // are intersected.
                List<OrgSubInfo> userOrgs = PermExTreeServiceHelper.trimExTreeBd(userRoleDimValues, userExRoleDimValues, treeNodeInfoMap);
                //2、根据布尔值来求交集
                if (isRoleAll) {
                    // An unrestricted role adds nothing to intersect with, so the user's trimmed
                    // nodes stand alone.
                    resultWithSub.addAll(userOrgs);
                    continue;
                }
                // If either side is empty, this user role adds nothing, since an intersection with
                // an empty side is empty.
                if (!CollectionUtils.isEmpty(roleOrgs) && !CollectionUtils.isEmpty(userOrgs)) {
                    //角色与人员维度值取交集
                    resultWithSub.addAll(PermTreeDimServiceHelper.subInfosIntersect(roleOrgs, userOrgs));
                }
            } else if (userRoleInfo.isOnlyUser()) {
                // User-only mode ignores the role's values entirely.
                List<OrgSubInfo> userOrgs = PermExTreeServiceHelper.trimExTreeBd(userRoleDimValues, userExRoleDimValues, treeNodeInfoMap);
                resultWithSub.addAll(userOrgs);
            } else {
                // The default mode uses only the role's values; the assignment's own values are
                // ignored.
                List<OrgSubInfo> roleOrgs = PermExTreeServiceHelper.trimExTreeBd(roleDimValues, roleExDimValues, treeNodeInfoMap);
                resultWithSub.addAll(roleOrgs);
            }
        }
        //去除重复的下级节点
        resultWithSub = PermTreeDimServiceHelper.trimRepeatedSubOrgSingleStruct(resultWithSub);
        Set<DimValueSubInfo> dimValuesResult = Sets.newHashSetWithExpectedSize(16);
        for (OrgSubInfo subInfo : resultWithSub) {
            // Each node becomes its ID as a string plus its contains-sub flag, the form
            // getEntityDimValue expands later.
            dimValuesResult.add(new DimValueSubInfo(subInfo.getOrgId().toString(), subInfo.isContainsSub()));
        }
        return new DimValueResultWithSub(false, dimValuesResult);
    }

    /**
     * Flat counterpart of getEntityDimValueTree: the same three modes, but with set arithmetic on
     * DimValueSubInfo lists instead of tree trimming.
     */
    private static DimValueResultWithSub getEntityDimValueNoTree(List<UserRoleInfo> userRoleInfoList,
                                                                 List<String> allDimValues, Map<String, List<DimValue>> roleDimValueMap,
                                                                 Map<Long, List<DimValue>> userRoleDimValueMap,
                                                                 Map<String, List<DimValue>> roleExDimValueMap,
                                                                 Map<Long, List<DimValue>> userRoleExDimValueMap) {
        // A set, so a value granted by several user roles appears once in the union.
        Set<DimValueSubInfo> dimValuesResult = Sets.newHashSetWithExpectedSize(16);
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String roleId = userRoleInfo.getRoleId();
            Long relatId = userRoleInfo.getRelatId();
            List<DimValue> roleDimValues = roleDimValueMap.get(roleId);
            List<DimValue> roleExDimValues = roleExDimValueMap.get(roleId);
            List<DimValue> userRoleDimValues = userRoleDimValueMap.get(relatId);
            List<DimValue> userExRoleDimValues = userRoleExDimValueMap.get(relatId);
            if (isSingleRoleContainAll(userRoleInfo, roleDimValues, roleExDimValues, userRoleDimValues, userExRoleDimValues)) {
                return new DimValueResultWithSub(true);
            }
            boolean isRoleAll = PermTreeDimServiceHelper.isContainAll(roleDimValues) && CollectionUtils.isEmpty(roleExDimValues);
            //将包含与排除的维度值转换为DimValueSubInfo
            List<DimValueSubInfo> roleValues = PermExNoTreeServiceHelper.inDimValue2SubInfo(roleDimValues, allDimValues);
            List<DimValueSubInfo> roleExValues = PermExNoTreeServiceHelper.exDimValue2SubInfo(roleExDimValues);
            List<DimValueSubInfo> userValues = PermExNoTreeServiceHelper.inDimValue2SubInfo(userRoleDimValues, allDimValues);
            List<DimValueSubInfo> userExValues = PermExNoTreeServiceHelper.exDimValue2SubInfo(userExRoleDimValues);
            //如果角色和人员取交集，则返回两者的交集
            if (userRoleInfo.isRoleAndUserIntersection()) {
                // With an unrestricted role, the user's values minus the user's exclusions are the
                // result for this user role.
                if (isRoleAll) {
                    //1、需要排除的排除
                    userValues.removeAll(userExValues);
                    //2、根据布尔值来求交集
                    dimValuesResult.addAll(userValues);
                    continue;
                }
                // Example: role {a,b,c} minus exclusions {c} gives {a,b}; user {b,c,d} with no
                // exclusions stays {b,c,d}; retainAll then leaves {b}.
                roleValues.removeAll(roleExValues);
                userValues.removeAll(userExValues);
                //角色与人员维度值取交集
                roleValues.retainAll(userValues);
                dimValuesResult.addAll(roleValues);
            } else if (userRoleInfo.isOnlyUser()) {
                // User-only mode: the assignment's values minus its exclusions.
                userValues.removeAll(userExValues);
                dimValuesResult.addAll(userValues);
            } else {
                // Role-only mode: the role's values minus its exclusions.
                roleValues.removeAll(roleExValues);
                dimValuesResult.addAll(roleValues);
            }
        }
        // The union over all user roles; it is reached only when no single user role granted
        // everything.
        return new DimValueResultWithSub(false, dimValuesResult);
    }

    /**
     * Decides whether one user role alone grants the full range, using the same mode precedence as
     * the loops: intersection first, then user only, then role only.
     */
    private static boolean isSingleRoleContainAll(UserRoleInfo userRoleInfo, List<DimValue> roleDimValues,
                                                  List<DimValue> roleExDimValues, List<DimValue> userRoleDimValues,
                                                  List<DimValue> userExRoleDimValues) {
        //如果角色和人员取交集，则需要在判断全量逻辑的时候取交集
        if (userRoleInfo.isRoleAndUserIntersection()) {
            // In intersection mode both sides must be "all" with no exclusions, since any limit on
            // either side narrows the result.
            return PermTreeDimServiceHelper.isContainAll(roleDimValues) && CollectionUtils.isEmpty(roleExDimValues) &&
                    PermTreeDimServiceHelper.isContainAll(userRoleDimValues) && CollectionUtils.isEmpty(userExRoleDimValues);
        } else if (userRoleInfo.isOnlyUser()) {
            // User-only mode looks at the assignment's values and exclusions only.
            return PermTreeDimServiceHelper.isContainAll(userRoleDimValues) && CollectionUtils.isEmpty(userExRoleDimValues);
        }
        // Role-only mode, the default, looks at the role's values and exclusions only.
        return PermTreeDimServiceHelper.isContainAll(roleDimValues) && CollectionUtils.isEmpty(roleExDimValues);
    }

}
