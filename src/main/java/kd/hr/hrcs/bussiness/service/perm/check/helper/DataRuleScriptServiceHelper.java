/*
 * Builds permission scripts for a business entity, one per user-role relation. It covers three
 * kinds of script: data-rule scripts made from JSON rules, multi-dimension value scripts with
 * include and exclude groups, and BU scope scripts. Each public method returns a map keyed by the
 * relation id of every UserRoleInfo. For each relation it takes the role's settings, the user's
 * own settings, or both ANDed, according to isRoleAndUserIntersection and isOnlyUser. Dimension
 * filters are built through an IDimQFilterHandler, converted from QFilter to script text, ANDed
 * within a value group and ORed across groups, with null meaning no script at every level.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DimQFilterHandlerFactory;
import kd.hr.hrcs.bussiness.service.perm.check.handler.IDimQFilterHandler;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.utils.DataRuleScriptUtil;

/**
 * @Description 数据范围脚本服务
 */
public class DataRuleScriptServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(DataRuleScriptServiceHelper.class);

    /**
     * 组装用户实体数据规则
     *
     * @param appId       appId
     * @param entityNum   实体
     * @param permItemId  权限项
     * @param userRoleInfoList 用户角色关系
     * @return 返回用户角色关系ID和脚本的MAP
     */
    public static Map<Long, String> assembleUserEntryDataRuleScript(String appId, String entityNum, String permItemId, List<UserRoleInfo> userRoleInfoList) {
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, appId:{},entityNum:{},permItemId:{}",
                appId, entityNum, permItemId);
        // Role ids and relation ids are collected into sets, so each cached rule lookup fetches
        // every role or relation once even when several relations share a role.
        Set<String> roleIdList = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // 查询角色设置的数据规则
        Map<String, List<String>> roleDataRuleMap = DataRangeServiceHelperWithCache.queryRoleDataRuleWithCache(roleIdList, appId, entityNum, permItemId);
        Set<Long> userRoleRelatIdList = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        // 查询用户角色关系设置的数据规则
        Map<Long, List<String>> userDataRuleMap = DataRangeServiceHelperWithCache.queryUserDataRuleWithCache(userRoleRelatIdList, appId, entityNum, permItemId);

        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, role id:{}", roleIdList);

        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, userRoleInfoList id:{}", userRoleInfoList);

        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, roleDataRuleMap:{}", roleDataRuleMap);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, userDataRuleMap:{}", userDataRuleMap);

        // 获取业务实体
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        // Every relation gets an entry, even one with no rules, which then holds whatever
        // getSingleUserRoleDataRuleScript returns, possibly null. A relation id repeated in the
        // list keeps the script of its last occurrence.
        Map<Long, String> ruleScriptMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        // 单个角色信息处理
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String singleRoleScript = getSingleUserRoleDataRuleScript(dataEntityType, userRoleInfo, roleDataRuleMap, userDataRuleMap);
            ruleScriptMap.put(userRoleInfo.getRelatId(), singleRoleScript);
        }
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript resultQFilterMap:{}", ruleScriptMap);
        return ruleScriptMap;
    }

    /**
     * 组装单个角色信息
     *
     * @param entityType       实体
     * @param userRoleInfo     用户角色信息
     * @param roleDataRuleMap  角色的数据规则
     * @param userDataRuleMap  用户的数据规则
     */
    private static String getSingleUserRoleDataRuleScript(MainEntityType entityType, UserRoleInfo userRoleInfo, Map<String, List<String>> roleDataRuleMap, Map<Long, List<String>> userDataRuleMap) {

        // 取交集时，用户设置与角色设置的规则取与
        if (userRoleInfo.isRoleAndUserIntersection()) {
            // Intersection mode is tested first, so it applies even if isOnlyUser is also true. A
            // side with no rules passes a null script to scriptAnd.
            List<String> userRuleList = userDataRuleMap.get(userRoleInfo.getRelatId());
            String userRuleScript = getDataRuleScript(entityType, userRuleList);
            List<String> roleRuleList = roleDataRuleMap.get(userRoleInfo.getRoleId());
            String roleRuleScript = getDataRuleScript(entityType, roleRuleList);
            return DataRuleScriptUtil.scriptAnd(userRuleScript, roleRuleScript);
        }
        if (userRoleInfo.isOnlyUser()) {
            List<String> userRuleList = userDataRuleMap.get(userRoleInfo.getRelatId());
            return getDataRuleScript(entityType, userRuleList);
        } else {
            // When neither flag is set, the role's rules are used, looked up by role id rather
            // than by relation id.
            List<String> roleRuleList = roleDataRuleMap.get(userRoleInfo.getRoleId());
            return getDataRuleScript(entityType, roleRuleList);
        }
    }

    /**
     * 将数据规则转换为脚本，多条规则之间取或
     *
     * @param entityType       实体
     * @param roleDataRuleList 数据规则
     */
    private static String getDataRuleScript(MainEntityType entityType, List<String> roleDataRuleList) {
        // A null or empty rule list gives null, so callers can tell no rule from a script. Each
        // JSON rule is converted on its own and the results are ORed left to right: rules r1, r2,
        // r3 give scriptOr(scriptOr(s1, s2), s3).
        if (CollectionUtils.isEmpty(roleDataRuleList)) {
            return null;
        }
        String dataRuleScript = null;
        for (String dataRule : roleDataRuleList) {
            String curScript = DataRuleScriptUtil.convertJsonToScript(entityType, dataRule);
            if (null == dataRuleScript) {
                dataRuleScript = curScript;
            } else {
                dataRuleScript = DataRuleScriptUtil.scriptOr(dataRuleScript, curScript);
            }
        }
        return dataRuleScript;
    }

    /**
     * 组装多维度数据权限范围脚本
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param userRoleInfoList 用户角色关系
     * @return 多维度数据权限范围脚本
     */
    public static Map<Long, String> assembleUserDimValueScript(Long userId, String appId, String entityNum, List<UserRoleInfo> userRoleInfoList, Map<String, Object> customParam) {
        // 1.权限校验功能id
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        // 2.查询角色的维度属性关系
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // When no role has dimension-to-property relations, the result is an empty map rather than
        // per-relation nulls, so no relation gets an entry.
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNum, funcId, null);
        if (CollectionUtils.isEmpty(roleDimPropRelat)) {
            LOGGER.info("HRDataPermService assembleUserDimValueScript roleDimPropRelat is empty,return empty Map.");
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 过滤维度授权范围
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_LIST.getCode());
        // 设置组织结构和项目结构的字段属性
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(entityNum, roleDimPropRelat, customParam);
        // The return values of filterDimAuthRange and setStructProjectConfig are not used.
        // Anything they change reaches the script only through roleDimPropRelat and customParam,
        // so they must run before this call.
        return assembleUserDimValueScript(userId, appId, entityNum, userRoleInfoList, roleDimPropRelat, customParam);
    }

    /**
     * Loads include and exclude dimension value groups for roles, keyed by role id, and for
     * relations, keyed by relation id. The load is limited to the dimensions named in
     * roleDimPropRelat, and then one script is built per relation. The check function id is read
     * again from its cache with the same appId and entityNum.
     */
    private static Map<Long, String> assembleUserDimValueScript(Long userId, String appId, String entityNum, List<UserRoleInfo> userRoleInfoList, Map<String, List<RoleRuleInfo>> roleDimPropRelat, Map<String, Object> customParam) {
        // 4.查询角色设置的维度数据
        // funcId+appId+entityNum维度下的维度值信息
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> relationIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        // 角色涉及的维度id
        Set<Long> dimIds = HRPermDimServiceHelper.collectEntityDimIds(roleDimPropRelat);
        // 维度id关联属性类型
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(dimIds);
        Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds);
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, dimIds);
        // 对动态规则进行转换
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // Dynamic conditions are resolved for userId only in the include groups; the exclusion
        // groups loaded below do not pass through this conversion.
        DynaCondConverter.groupDynaCondConvert(userId, roleDimGroupMap, dimPropType, dynaCondMap);
        DynaCondConverter.groupDynaCondConvert(userId, userRoleDimGroupMap, dimPropType, dynaCondMap);

        // 5.排除维度数据
        Map<String, List<DimValueGroup>> roleExDimGroupMap = DataRangeServiceHelperWithCache.getRoleExDimValGroupWithCache(roleIds, funcId, dimIds);
        Map<Long, List<DimValueGroup>> userRoleExDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleExDimValGroupWithCache(relationIds, funcId, dimIds);

        // 6.分别组装各角色数据范围
        Map<Long, String> ruleScriptMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            Long relatId = userRoleInfo.getRelatId();
            String roleId = userRoleInfo.getRoleId();
            // Each map lookup yields null when the role or relation has no data of that kind, and
            // a null group list produces no script for that part.
            String singleRelateScript = assembleSingleRelatDimValueScript(userRoleInfo, roleDimPropRelat.get(roleId),
                    roleDimGroupMap.get(roleId), userRoleDimGroupMap.get(relatId),
                    roleExDimGroupMap.get(roleId), userRoleExDimGroupMap.get(relatId), dimPropType, customParam);
            ruleScriptMap.put(userRoleInfo.getRelatId(), singleRelateScript);
        }

        LOGGER.info("HRDataPermService assembleUserDimValueScript ruleScriptMap:{}", ruleScriptMap);
        return ruleScriptMap;
    }

    /**
     * 组装用户的BU范围, 此BU范围与权限项无关
     * 基础数据管控实体和虚拟字段实体不需要BU数据范围
     *
     * @param appId            appId
     * @param entityNum        实体
     * @param userRoleInfoList 用户角色表数据
     * @return 返回用户角色关系ID和脚本的MAP
     */
    public static Map<Long, String> assembleUserBuScript(String appId, String entityNum, List<UserRoleInfo> userRoleInfoList) {
        // The map is keyed by relation id. It stays empty when the entity is under base-data
        // control or is a virtual-field entity, so no BU script is produced for those.
        Map<Long, String> buScriptMap = Maps.newHashMapWithExpectedSize(8);
        IBaseDataService basedataServ = (IBaseDataService) ServiceFactory.getService(IBaseDataService.class);
        Boolean checkBaseDataCtrl = basedataServ.checkBaseDataCtrl(entityNum);
        // checkBaseDataCtrl returns a Boolean; comparing it with Boolean.TRUE treats a null result
        // as false instead of unboxing it.
        boolean isCheckBaseDataFlag = Boolean.TRUE.equals(checkBaseDataCtrl);
        // 基础数据管控实体和虚拟字段实体不需要BU数据范围
        if (!isCheckBaseDataFlag && !DynamicFormHelper.isVirFieldEntity(entityNum)) {
            Map<Long, QFilter> buQFilterMap = HRDataPermServiceHelper.assembleUserBuQFilter(appId, entityNum, userRoleInfoList);
            for (Map.Entry<Long, QFilter> entry : buQFilterMap.entrySet()) {
                // Each BU QFilter is converted with the property type long.
                String script = DataRuleScriptUtil.convertInQFilter2Script(entry.getValue(), "long", entityNum);
                buScriptMap.put(entry.getKey(), script);
            }
        }
        LOGGER.info("HRDataPermService assembleUserBuScript buScriptMap:{}", buScriptMap);
        return buScriptMap;
    }

    /**
     * 组装单个角色数据
     * @param propRelatInfoList 维度与实体属性关系
     * @param roleDimGroupList 角色设置的多维度数据
     * @return 单个角色的多维度权限范围脚本
     */
    private static String assembleSingleRelatDimValueScript(UserRoleInfo userRoleInfo, List<RoleRuleInfo> propRelatInfoList, List<DimValueGroup> roleDimGroupList, List<DimValueGroup> userRoleDimGroupList, List<DimValueGroup> roleExDimGroupList, List<DimValueGroup> userRoleExDimGroupList, Map<Long, String> dimPropType, Map<String, Object> customParam) {

        // Builds up to four scripts: include ("in") and exclude ("not in"), for the role and for
        // the user. Intersection mode ANDs all four, user-only mode ANDs the user's pair, and
        // otherwise the role's pair is used. Both sides use the role's property relations.
        if (userRoleInfo.isRoleAndUserIntersection()) {
            // 取交集，取角色的和用户设置的多维度取交集
            String roleScript = assembleSingleRelatRoleScript(propRelatInfoList, roleDimGroupList, dimPropType, customParam, "in");
            String userScript = assembleSingleRelatRoleScript(propRelatInfoList, userRoleDimGroupList, dimPropType, customParam, "in");
            // 排除
            String roleExScript = assembleSingleRelatRoleScript(propRelatInfoList, roleExDimGroupList, dimPropType, customParam, "not in");
            String userExScript = assembleSingleRelatRoleScript(propRelatInfoList, userRoleExDimGroupList, dimPropType, customParam, "not in");
            String busiScript = DataRuleScriptUtil.scriptAnd(roleScript, userScript);
            String busiExScript = DataRuleScriptUtil.scriptAnd(roleExScript, userExScript);
            return DataRuleScriptUtil.scriptAnd(busiScript, busiExScript);
        }
        if (userRoleInfo.isOnlyUser()) {
            // 取用户的
            String userScript = assembleSingleRelatRoleScript(propRelatInfoList, userRoleDimGroupList, dimPropType, customParam, "in");
            String userExScript = assembleSingleRelatRoleScript(propRelatInfoList, userRoleExDimGroupList, dimPropType, customParam, "not in");
            return DataRuleScriptUtil.scriptAnd(userScript, userExScript);

        } else {
            // 取角色的
            String roleScript = assembleSingleRelatRoleScript(propRelatInfoList, roleDimGroupList, dimPropType, customParam, "in");
            String roleExScript = assembleSingleRelatRoleScript(propRelatInfoList, roleExDimGroupList, dimPropType, customParam, "not in");
            return DataRuleScriptUtil.scriptAnd(roleScript, roleExScript);
        }
    }

    /**
     * Within one value group, the filters of every property relation are ANDed, and across groups
     * the results are ORed. Example: group 1 holds dept A and job X and group 2 holds dept B,
     * giving (A AND X) OR B. A cp of "in" calls buildDimValueQFilter, and any other value calls
     * buildExDimValueQFilter.
     */
    private static String assembleSingleRelatRoleScript(List<RoleRuleInfo> propRelatInfoList, List<DimValueGroup> roleDimGroupList, Map<Long, String> dimPropType, Map<String, Object> customParam, String cp) {
        String resultScript = null;
        // A null or empty group list means no script of this kind, returned as null.
        if (CollectionUtils.isEmpty(roleDimGroupList)) {
            LOGGER.info("HRDataPermService assembleSingleRelatRoleScript roleDimGroupList is empty.");
            return null;
        }

        String permItemId = (String) customParam.get("permItemId");
        // customParam is read here, so it must be non-null whenever the group list is non-empty.
        // For the one permission item compared here, relations on the boid and id properties are
        // skipped in the loop below.
        boolean isNew = "47156aff000000ac".equals(permItemId);

        for (DimValueGroup dimValueGroup : roleDimGroupList) {
            String groupScript = null;
            for (RoleRuleInfo propRelatInfo : propRelatInfoList) {
                // 维度与实体的属性关系
                String filterProp = propRelatInfo.getPropkey();
                // 该权限项下不应用boid、id的属性关系
                if (isNew && ("boid".equals(filterProp) || "id".equals(filterProp))) {
                    continue;
                }
                Long dimId = propRelatInfo.getDimensionId();
                // dimValues is null when the group holds no values for this dimension, and the
                // handler receives it as is.
                List<DimValue> dimValues = dimValueGroup.getDimValuesMap().get(dimId);
                String propType = dimPropType.get(dimId);
                IDimQFilterHandler dimQFilterHandler = DimQFilterHandlerFactory.getHandler(propRelatInfo.getDimensionType(), propRelatInfo.getDimensionShowType());
                String entityNum = propRelatInfo.getEntityNum();
                QFilter qFilter;
                if (HRStringUtils.equals(cp, "in")) {
                    qFilter = dimQFilterHandler.buildDimValueQFilter(entityNum, filterProp, propType, dimValues, propRelatInfo, customParam);
                } else {
                    qFilter = dimQFilterHandler.buildExDimValueQFilter(entityNum, filterProp, propType, dimValues, propRelatInfo, customParam);
                }
                // A handler that returns null adds nothing for this dimension, so the group is
                // limited only by its other dimensions.
                if (qFilter != null) {
                    LOGGER.info("HRDataPermService convertInQFilter2Script param entityNum={} qFilter={}", entityNum, LoggerStrUtil.qFilterToString(qFilter));
                    String dimScript = DataRuleScriptUtil.convertInQFilter2Script(qFilter, propType, entityNum);
                    LOGGER.info("HRDataPermService convertInQFilter2Script result={}", dimScript);
                    groupScript = DataRuleScriptUtil.scriptAnd(groupScript, dimScript);
                }
            }
            // 任一维度组为空，直接返回空
            if (HRStringUtils.isEmpty(groupScript)) {
                // One group that produces no script makes the whole result null, even when earlier
                // groups already produced scripts.
                LOGGER.info("HRDataPermService assembleSingleRelatRoleScript groupFilter is null,return null.");
                return null;
            }
            // 维度组之间取或
            if (HRStringUtils.isEmpty(resultScript)) {
                resultScript = groupScript;
            } else {
                resultScript = DataRuleScriptUtil.scriptOr(resultScript, groupScript);
            }
        }

        LOGGER.info("HRDataPermService assembleSingleRelatRoleScript resultScript:{}", resultScript);
        return resultScript;
    }
}
