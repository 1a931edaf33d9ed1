/*
 * Builds one row filter (QFilter) for each user-role relation from that relation's permission
 * dimension values. The public entry points first load each role's dimension rules through the
 * cache. They then prune those rules by authorization range (list or F7) and by the optional
 * property and dimension lists in customParam. For F7 they also rewrite property keys so they are
 * relative to the F7 field. The six-argument assembly then loads inclusion and exclusion value
 * groups for roles and relations, converts dynamic conditions, and combines everything per
 * relation. Within a group, dimensions are ANDed; groups are ORed; inclusion and exclusion are
 * ANDed. Rule lists and customParam are modified in place, so callers holding them see the
 * changes.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dimhandler.IDimExtraHandler;
import kd.hr.hbp.business.service.perm.dimhandler.PositionDimFilterHandler;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DimQFilterHandlerFactory;
import kd.hr.hrcs.bussiness.service.perm.check.handler.IDimQFilterHandler;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRPermDimServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.constants.DimRange;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

public class PermDimDataCheckService {
    private static final Log LOG = LogFactory.getLog(PermDimDataCheckService.class);

    /**
     * List entry point, returning relation id to filter. It returns an empty map, not null, when
     * no role has rules. customParam must be non-null because it is read directly. The function id
     * is resolved again inside the overload it delegates to.
     */
    public static Map<Long, QFilter> assembleUserDimValueQFilter(Long userId, String appId, String entityNum,
                                                                  List<UserRoleInfo> userRoleInfoList,
                                                                  Map<String, Object> customParam){
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        //获取角色相关的维度规则列表
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        //角色--规则列表索引，返回结果需要先按权限范围过滤一遍
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNum, funcId,null);
        if (CollectionUtils.isEmpty(roleDimPropRelat)) {
            LOG.info("HRDataPermService assembleUserDimValueQFilter roleDimPropRelat is empty,return empty Map.");
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 按权限范围，先过滤一遍
        filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_LIST.getCode());
        // 传入了hr_dataperm_needDimCheckProps时，只保留这些属性的规则
        List<String> needDimCheckProps = (List<String>)customParam.get("hr_dataperm_needDimCheckProps");
        if (needDimCheckProps != null) {
            filterNeedDimCheckProps(roleDimPropRelat, needDimCheckProps);
        }
        // 如果传入了授权维度id，则根据这些id来鉴权,即只处理params里包含的这些维度
        List<Long> needCheckDimIds = (List<Long>)customParam.get("hr_dataperm_needCheckDims");
        if (needCheckDimIds != null) {
            filterNeedCheckDims(roleDimPropRelat, needCheckDimIds);
        }
        // 设置组织团队结构方案配置
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(entityNum,roleDimPropRelat,customParam);
        return assembleUserDimValueQFilter(userId,appId,entityNum,userRoleInfoList,roleDimPropRelat,customParam);
    }

    /**
     * Drops, in place, every rule whose property key is not requested; see isNeedDimProp for the
     * matching rule.
     */
    private static void filterNeedDimCheckProps(Map<String, List<RoleRuleInfo>> roleDimPropRelat, List<String> needDimCheckProps) {
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            entry.getValue().removeIf(ruleInfo-> ! isNeedDimProp(ruleInfo, needDimCheckProps));
        }
    }

    /**
     * Keeps only rules whose dimension id appears in needCheckDimIds.
     */
    private static void filterNeedCheckDims(Map<String, List<RoleRuleInfo>> roleDimPropRelat, List<Long> needCheckDimIds) {
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            entry.getValue().removeIf(ruleInfo-> ! isNeedCheckDim(ruleInfo, needCheckDimIds));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private static boolean isNeedDimProp(RoleRuleInfo ruleInfo, List<String> needDimCheckProps) {
        // A rule matches on its full key or on its first path segment. Example: propkey
        // "org.parent" matches needProp "org" or "org.parent" but not "parent". The propkey must
        // be non-null, because contains is called on it.
        String permPropKey = ruleInfo.getPropkey();
        for (String needProp : needDimCheckProps) {
            if(HRStringUtils.equals(needProp, permPropKey)){
                return true;
            }
            // The split applies only to dotted keys, and only segment 0 is compared: for "a.b.c"
            // the comparison is against "a".
            if(permPropKey.contains(".")){
               String[] permPropKeyArr = permPropKey.split("\\.");
               if(HRStringUtils.equals(needProp, permPropKeyArr[0])){
                   return true;
               }
            }
        }
        return false;
    }

    @ExcludeFromJacocoGeneratedReport
    private static boolean isNeedCheckDim(RoleRuleInfo ruleInfo, List<Long> needCheckDimIds) {
        // Objects.equals is used, so a null dimension id matches a null entry in the list.
        Long dimensionId = ruleInfo.getDimensionId();
        for (Long needDimId : needCheckDimIds) {
            if(Objects.equals(dimensionId, needDimId)){
                return true;
            }
        }
        return false;
    }

    /**
     * For every role, sets propFullKey from the current propkey before removing rules outside the
     * range. This has to run before initDimProp4F7 rewrites propkey, so that propFullKey keeps the
     * original path.
     */
    public static void filterDimAuthRange(Map<String, List<RoleRuleInfo>> roleDimPropRelat, String methodSource){
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            initPropFullKey(entry.getValue());
            entry.getValue().removeIf(next-> !hasAuthRang(next, methodSource));
        }
    }

    private static void initPropFullKey(List<RoleRuleInfo> userRoleInfoList){
        for (RoleRuleInfo roleRuleInfo : userRoleInfoList) {
            roleRuleInfo.setPropFullKey(roleRuleInfo.getPropkey());
        }
    }

    /**
     * Keeps rules whose range is RANGE_ALL or equals methodSource. For the F7 source, list-only
     * rules are dropped. A null authRange never matches.
     */
    private static boolean hasAuthRang(RoleRuleInfo ruleInfo, String methodSource) {
        return (DimRange.RANGE_ALL.getCode().equals(ruleInfo.getAuthRange())
                || methodSource.equals(ruleInfo.getAuthRange()));
    }

    /**
     * Lookup keys are role id for rules and role value groups, and relation id for relation value
     * groups. Every relation gets an entry, whose value can be null when nothing could be built.
     */
    public static Map<Long, QFilter> assembleUserDimValueQFilter(Long userId, String appId, String entityNum,
                                                                  List<UserRoleInfo> userRoleInfoList,
                                                                  Map<String, List<RoleRuleInfo>> roleDimPropRelat,
                                                                  Map<String, Object> customParam) {
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> relationIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        // Dimension ids come from the already filtered rules, so value groups are loaded only for
        // dimensions still in use.
        Set<Long> dimIds = HRPermDimServiceHelper.collectEntityDimIds(roleDimPropRelat);
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(dimIds);

        Map<String,List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds);
        Map<Long,List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, dimIds);
        // 动态维度条件转换
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // Dynamic conditions are converted in place for inclusion groups only; exclusion groups
        // are used as loaded.
        DynaCondConverter.groupDynaCondConvert(userId,roleDimGroupMap,dimPropType,dynaCondMap);
        DynaCondConverter.groupDynaCondConvert(userId,userRoleDimGroupMap,dimPropType,dynaCondMap);

        //排除维度范围
        Map<String,List<DimValueGroup>> roleExDimGroupMap = DataRangeServiceHelperWithCache.getRoleExDimValGroupWithCache(roleIds, funcId, dimIds);
        Map<Long,List<DimValueGroup>> userRoleExDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleExDimValGroupWithCache(relationIds, funcId, dimIds);
        // Relation ids are the keys, so a repeated relation id keeps the filter of the last
        // occurrence.
        Map<Long, QFilter> ruleQFilterMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        // 单用户关联记录的qfilter组装
        for (UserRoleInfo userRoleInfo: userRoleInfoList
             ) {
            Long relatId = userRoleInfo.getRelatId();
            String roleId = userRoleInfo.getRoleId();
            // Any of these lookups may return null when a role or relation has no rules or groups.
            // The assemble methods then return null for that part.
            QFilter singleRelateFilter = assembleSingleRelatDimValueQFilter(userRoleInfo, roleDimPropRelat.get(roleId),
                    roleDimGroupMap.get(roleId), userRoleDimGroupMap.get(relatId),
                    roleExDimGroupMap.get(roleId), userRoleExDimGroupMap.get(relatId), dimPropType, customParam);
            ruleQFilterMap.put(userRoleInfo.getRelatId(), singleRelateFilter);
        }
        LOG.info("HRDataPermService assembleUserDimValueQFilter resultQFilterMap:{}", LoggerStrUtil.mapToString(ruleQFilterMap));
        return ruleQFilterMap;
    }

    /**
     * F7 entry point. It returns null, not an empty map, for an empty relation list. propKey
     * narrows the rule lookup to the F7 property, and propFullKey is the prefix that the rule keys
     * are made relative to.
     */
    public static Map<Long, QFilter> assembleUserF7DimValueQFilter(Long userId, String appId, String parentEntityNumber,
                                                                   String propKey, String propFullKey,
                                                                   List<UserRoleInfo> userRoleInfoList,
                                                                   Map<String, Object> customParam) {
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            return null;
        }
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, parentEntityNumber);
        //获取角色相关的维度规则列表
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        //角色--规则列表索引，返回结果需要先按权限范围过滤一遍
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, parentEntityNumber, funcId,propKey);
        // 按权限范围，先过滤一遍
        filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_F7.getCode());
        // 设置组织团队结构方案配置
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(parentEntityNumber,roleDimPropRelat,customParam);

        // 构造所有维度属性信息
        initDimProp4F7(roleDimPropRelat, propFullKey);
        // 构建过滤条件
        return assembleUserDimValueQFilter(userId,appId,parentEntityNumber,userRoleInfoList,roleDimPropRelat,customParam);
    }

    /**
     * 构建qfilter时，需要区分列表和下拉的字段
     * 列表：entity.account.actpadmin 这样
     * f7：actpadmin 这样
     * @param roleDimPropRelat
     */
    private static void initDimProp4F7(Map<String, List<RoleRuleInfo>> roleDimPropRelat,String fullPropKey){
        // Rewrites every retained rule of every role in place.
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            for (RoleRuleInfo roleRuleInfo : entry.getValue()) {
                setPropRuleKey(roleRuleInfo, fullPropKey);
            }
        }
    }

    /**
     * Example with fullPropKey "entity.account": "entity.account" becomes "id" and
     * "entity.account.actpadmin" becomes "actpadmin". "entity.accountx" stays unchanged because
     * the prefix check includes the trailing dot. Keys outside the prefix also stay unchanged.
     */
    private static void setPropRuleKey(RoleRuleInfo roleRuleInfo, String fullPropKey) {
       String dimPropKey = roleRuleInfo.getPropkey();
       // 维度属性与f7属性全路径相同时，按id过滤
        if (HRStringUtils.equals(dimPropKey, fullPropKey)) {
            roleRuleInfo.setPropkey("id");
            return;
        }
        // 维度属性以f7属性全路径为前缀时，去除前缀
        if (dimPropKey.startsWith(fullPropKey + ".")) {
            String f7QFilterProp = dimPropKey.substring(fullPropKey.length()+1);
            roleRuleInfo.setPropkey(f7QFilterProp);
        }
    }

    /**
     * The relation type decides the sources. An intersection relation ANDs role inclusion,
     * relation inclusion and both exclusions. A user-only relation uses only the relation's
     * groups. Otherwise only the role's groups are used.
     */
    private static QFilter assembleSingleRelatDimValueQFilter(UserRoleInfo userRoleInfo, List<RoleRuleInfo> propRelatInfoList,
                                           List<DimValueGroup> roleDimGroupList, List<DimValueGroup> userRoleDimGroupList,
                                           List<DimValueGroup> roleExDimGroupList, List<DimValueGroup> userRoleExDimGroupList,
                                           Map<Long,String> dimPropType, Map<String, Object> customParam) {
        QFilter resultQFilter;
        // 如果用户组的权限关系为且，需要将角色和用户组的权限组的qfilter最后对维度单独整合
        if (userRoleInfo.isRoleAndUserIntersection()) {
            QFilter roleQFilter = assembleSingleRelatRoleQFilter(propRelatInfoList, roleDimGroupList, dimPropType, customParam);
            QFilter userQFilter = assembleSingleRelatRoleQFilter(propRelatInfoList, userRoleDimGroupList, dimPropType, customParam);
            QFilter roleExQFilter = assembleExSingleRelatRoleQFilter(propRelatInfoList, roleExDimGroupList, dimPropType, customParam);
            QFilter userExQFilter = assembleExSingleRelatRoleQFilter(propRelatInfoList, userRoleExDimGroupList, dimPropType, customParam);
            QFilter exQFilter = HRPermCommonUtil.qFilterAnd(roleExQFilter, userExQFilter);
            QFilter inQFilter = HRPermCommonUtil.qFilterAnd(roleQFilter, userQFilter);
            resultQFilter = HRPermCommonUtil.qFilterAnd(inQFilter, exQFilter);
        } else if (userRoleInfo.isOnlyUser()) {
            QFilter userQFilter = assembleSingleRelatRoleQFilter(propRelatInfoList, userRoleDimGroupList, dimPropType, customParam);
            QFilter userExQFilter = assembleExSingleRelatRoleQFilter(propRelatInfoList, userRoleExDimGroupList, dimPropType, customParam);
            resultQFilter = HRPermCommonUtil.qFilterAnd(userQFilter,userExQFilter);
        } else {
            QFilter roleQFilter = assembleSingleRelatRoleQFilter(propRelatInfoList, roleDimGroupList, dimPropType, customParam);
            QFilter roleExQFilter = assembleExSingleRelatRoleQFilter(propRelatInfoList, roleExDimGroupList, dimPropType, customParam);
            resultQFilter = HRPermCommonUtil.qFilterAnd(roleQFilter,roleExQFilter);
        }

        // 岗位维度特殊处理
        boolean needPositionSpecDeal = needPositionSpecDeal(propRelatInfoList,customParam);
        if(needPositionSpecDeal){
            IDimExtraHandler dimExtraHandler = new PositionDimFilterHandler();
            resultQFilter = dimExtraHandler.handleQFilter(resultQFilter, customParam);
        }
        return resultQFilter;
    }

    /**
     * ORs the groups and ANDs the dimensions within each group. Example: groups {dept=A} and
     * {dept=B, level=3} give (dept=A) OR (dept=B AND level=3). It returns null when there are no
     * groups or no rules. It also returns null as soon as any group yields no condition,
     * discarding groups already built.
     */
    private static QFilter assembleSingleRelatRoleQFilter(List<RoleRuleInfo> propRelatInfoList, List<DimValueGroup> roleDimGroupList,
                                           Map<Long,String> dimPropType, Map<String, Object> customParam){
        QFilter resultQFilter = null;
        if(CollectionUtils.isEmpty(roleDimGroupList)){
            LOG.info("HRDataPermService assembleSingleRelatRoleQFilter() roleDimGroupList is empty.");
            return null;
        }
        if(CollectionUtils.isEmpty(propRelatInfoList)){
            LOG.info("HRDataPermService assembleSingleRelatRoleQFilter() propRelatInfoList is empty. return null");
            return null;
        }
        //判断是否虚字段实体，取第一个判断即可
        boolean isDynaForm = DynamicFormHelper.isVirFieldEntity(propRelatInfoList.get(0).getEntityNum());
        // 多个组之间是or的关系
        for (DimValueGroup dimValueGroup: roleDimGroupList
             ) {
            QFilter groupFilter = null;
            // 一组内，多个维度是and的关系
            for (RoleRuleInfo propRelatInfo : propRelatInfoList) {
                Long dimId = propRelatInfo.getDimensionId();
                // The group's values for this dimension may be absent; the handler receives
                // whatever the map holds, null included.
                List<DimValue> dimValues = dimValueGroup.getDimValuesMap().get(dimId);
                String propType = dimPropType.get(dimId);
                IDimQFilterHandler dimQFilterHandler = DimQFilterHandlerFactory
                        .getHandler(propRelatInfo.getDimensionType(), propRelatInfo.getDimensionShowType());
                String filterProp = propRelatInfo.getPropkey();
                String targetEntityNumber = propRelatInfo.getEntityNum();

                //f7场景，目标实体取属性实体
                String permMserviceSource = (String) customParam.get("permMserviceSourceKey");
                if (HRStringUtils.equals(permMserviceSource,"f7")) {
                    targetEntityNumber = (String) customParam.get("propEntityNumberKey");
                }
                if (HRStringUtils.isEmpty(targetEntityNumber)) {
                    targetEntityNumber = propRelatInfo.getEntityNum();
                }
                LOG.info("HRDataPermService assembleSingleRelatRoleQFilter() isDynaForm:{},prop key convert from :{} to :{}",
                        isDynaForm, propRelatInfo.getPropkey() ,filterProp);
                QFilter qFilter = dimQFilterHandler.buildDimValueQFilter(propRelatInfo.getEntityNum(), filterProp,
                        propType, dimValues, propRelatInfo, customParam);
                // A null condition means this dimension does not restrict the group, so it is
                // skipped rather than ANDed.
                if (qFilter != null) {
                    groupFilter = HRPermCommonUtil.qFilterAnd(groupFilter,qFilter);
                }
            }
            // Every dimension of this group produced nothing, so the whole method ends with null
            // instead of skipping the group.
            if(groupFilter == null){
                LOG.info("assembleSingleRelatRoleQFilter() groupFilter is null,return null.");
                return null;
            }
            resultQFilter = HRPermCommonUtil.qFilterOr(resultQFilter,groupFilter);
        }

        LOG.info("assembleSingleRelatRoleQFilter() resultQFilter:{}", LoggerStrUtil.qFilterToString(resultQFilter));
        return resultQFilter;
    }

    /**
     *  排除维度范围qfilter，只取第一组来处理
     */
    private static QFilter assembleExSingleRelatRoleQFilter(List<RoleRuleInfo> propRelatInfoList, List<DimValueGroup> roleDimGroupList,
                                                          Map<Long,String> dimPropType, Map<String, Object> customParam){
        QFilter resultQFilter = null;
        if(CollectionUtils.isEmpty(roleDimGroupList)){
            LOG.info("HRDataPermService assembleExSingleRelatRoleQFilter() roleDimGroupList is empty.");
            return null;
        }
        if(CollectionUtils.isEmpty(propRelatInfoList)){
            LOG.info("HRDataPermService assembleExSingleRelatRoleQFilter() propRelatInfoList is empty. return null");
            return null;
        }
        //只用了第一组来处理
        DimValueGroup dimValueGroup = roleDimGroupList.get(0);
            QFilter groupFilter = null;
            // 一组内，多个维度是and的关系
            for (RoleRuleInfo propRelatInfo : propRelatInfoList) {
                Long dimId = propRelatInfo.getDimensionId();
                List<DimValue> dimValues = dimValueGroup.getDimValuesMap().get(dimId);
                String propType = dimPropType.get(dimId);
                IDimQFilterHandler dimQFilterHandler = DimQFilterHandlerFactory
                        .getHandler(propRelatInfo.getDimensionType(), propRelatInfo.getDimensionShowType());
                String filterProp = propRelatInfo.getPropkey();
                LOG.debug("HRDataPermService assembleExSingleRelatRoleQFilter() ,prop key convert from :{} to :{}",
                        propRelatInfo.getPropkey() ,filterProp);
                // Same flow as inclusion, but through buildExDimValueQFilter; the per-dimension
                // conditions are ANDed within the group.
                QFilter qFilter = dimQFilterHandler.buildExDimValueQFilter(propRelatInfo.getEntityNum(), filterProp,
                        propType, dimValues, propRelatInfo, customParam);
                if (qFilter != null) {
                    groupFilter = HRPermCommonUtil.qFilterAnd(groupFilter,qFilter);
                }
            }
            // When no dimension yields an exclusion condition, no exclusion applies and null is
            // returned.
            if(groupFilter == null){
                LOG.info("assembleExSingleRelatRoleQFilter() groupFilter is null,return null.");
                return null;
            }
            resultQFilter = HRPermCommonUtil.qFilterOr(resultQFilter,groupFilter);

        LOG.info("assembleExSingleRelatRoleQFilter() resultQFilter:{}", LoggerStrUtil.qFilterToString(resultQFilter));
        return resultQFilter;
    }

    /**
     * 是否需要岗位部门特殊处理
     */
    private static boolean needPositionSpecDeal(List<RoleRuleInfo> propRelatInfoList,
                                                Map<String, Object> customParam) {
        // Stops at the first rule that qualifies. Every two-segment adminorg rule checked before
        // that point writes the shared key, so the stored value comes from the last such rule
        // checked.
        for (RoleRuleInfo propRelatInfo : propRelatInfoList) {
            boolean need = needPositionSpecDealSingle(propRelatInfo.getEntityNum(), propRelatInfo.getPropFullKey(), customParam);
            if (need) {
                return true;
            }
        }
        return false;
    }

    private static boolean needPositionSpecDealSingle(String entityNum, String propFullKey, Map<String, Object> customParam) {
        // 只处理 xxx.adminorg 形式的维度属性，且属性实体为岗位f7
        String[] propKeyArr = propFullKey.split("\\.");
        if(propKeyArr.length == 2 && HRStringUtils.equals(propKeyArr[1], "adminorg")) {
            customParam.put("hr_dataperm_dimmap_key", propFullKey);

            // For the list source, the property entity is resolved from the rule's entity and the
            // first key segment. For the F7 source, it is taken from customParam. Any other source
            // never qualifies, although the key has already been written.
            String mserviceSource = (String) customParam.get("permMserviceSourceKey");
            if (HRStringUtils.equals(mserviceSource, "list")) {
                String propEntityNumber = EntityPropParser.getBaseEntityId(entityNum,propKeyArr[0]);
                return isEntityPositionType(propEntityNumber);
            } else if (HRStringUtils.equals(mserviceSource,"f7")) {
                String propEntityNumber = (String) customParam.get("propEntityNumberKey");
                return isEntityPositionType(propEntityNumber);
            } else {
                return  false;
            }
        }
        return false;
    }

    private static boolean isEntityPositionType(String propEntityNumber) {
        // Only the exact entity number "hbpm_positionhrf7" counts as a position F7.
        return HRStringUtils.equals(propEntityNumber, "hbpm_positionhrf7");
    }
}
