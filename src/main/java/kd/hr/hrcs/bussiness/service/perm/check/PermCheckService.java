/*
 * Builds the data-permission QFilter that a user gets on an entity, or on a basedata property
 * picked through F7, and provides helpers that read the customParam map. For each user-role link,
 * data-rule, dimension and (for whole entities) management-scope filters are built by helper
 * services keyed by relatId. mergeRuleAndDimQFilter ANDs them per link and ORs the links together.
 * A null result means no restriction. customParam holds string flags and structure-project id
 * lists; convertCustomParamStructProjectType turns JSON strings into Long lists, which
 * getStructProjectIdsFromCustomParam then reads.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRDataPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 权限服务
 * 
 * **/
public class PermCheckService {
    private static final Log LOGGER = LogFactory.getLog(PermCheckService.class);

    /**
     * 获取用户的数据权限QFilter
     */
    public static QFilter assembleUserPermQFilter(Long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam) {
        // customParam must be non-null: it is read directly below once roles are found.
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        QFilter resultFilter = null;
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService assembleUserPermQFilter roleList is empty,return all.");
            // With no role, null is returned, which the log and mergeRuleAndDimQFilter treat as no
            // restriction.
            return resultFilter;
        }
        Map<Long, QFilter> ruleQFilterMap;
        String ignoreDataRulePerm = (String)customParam.get("hr_dataperm_ignoreDataRulePerm");
        // The string "true" skips data rules entirely; an empty map makes every rule filter null
        // in the merge.
        if (Objects.equals(ignoreDataRulePerm, "true")) {
            ruleQFilterMap = Maps.newHashMapWithExpectedSize(0);
        } else {
            // 获取实体的用户的数据规则权限QFilter
            ruleQFilterMap =
                HRDataPermServiceHelper.assembleUserEntryDataRuleQFilter(appId, entityNumber, permItemId, userRoleInfoList);
        }

        // 维度权限结果qfilter，每个userRole都有一个
        Map<Long, QFilter> dimQFilterMap = PermDimDataCheckService.assembleUserDimValueQFilter(userId, appId, entityNumber, userRoleInfoList, customParam);

        // 管理范围权限结果qfilter，每个userRole都有一个
        Map<Long, QFilter> buQFilterMap = null;
        /*
         * 如果实体有管控字段的话，就直接走管控字段的过滤条件，不需要走管理范围的过滤逻辑
         */
        IBaseDataService basedataServ = ServiceFactory.getService(IBaseDataService.class);
        Boolean checkBaseDataCtrl = basedataServ.checkBaseDataCtrl(entityNumber);
        // A null answer from the service counts as false, so management scope is then checked.
        boolean isCheckBaseDataFlag = Boolean.TRUE.equals(checkBaseDataCtrl);
        if (!isCheckBaseDataFlag) {//没有管控字段
            List<Long> needCheckDimIds = (List<Long>)customParam.get("hr_dataperm_needCheckDims");
            // Management scope applies only when the caller gave no dimension ids to check and the
            // entity is not a virtual-field entity; otherwise buQFilterMap stays null and adds
            // nothing to the merge.
            if (CollectionUtils.isEmpty(needCheckDimIds) && !DynamicFormHelper.isVirFieldEntity(entityNumber)) {//如果维度ID集合是空 并且不是动态表单类型的实体
                buQFilterMap = HRDataPermServiceHelper.assembleUserBuQFilter(appId, entityNumber, userRoleInfoList);
            }
        }

        // 合并qfilter
        resultFilter = mergeRuleAndDimQFilter(userRoleInfoList, ruleQFilterMap, dimQFilterMap, buQFilterMap);
        return resultFilter;
    }

    /**
     * Each map is keyed by relatId, and a missing map or key gives null for that part.
     */
    private static QFilter mergeRuleAndDimQFilter(List<UserRoleInfo> userRoleInfoList, Map<Long, QFilter> ruleQFilterMap,
        Map<Long, QFilter> dimQFilterMap, Map<Long, QFilter> buQFilterMap) {
        QFilter resultFilter = null;
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            // 规则、维度、管理范围qfilter相与，再在各用户角色之间取或
            Long relatId = userRoleInfo.getRelatId();
            QFilter ruleQFilter = CollectionUtils.isEmpty(ruleQFilterMap) ? null : ruleQFilterMap.get(relatId);
            QFilter dimQFilter = CollectionUtils.isEmpty(dimQFilterMap) ? null : dimQFilterMap.get(relatId);
            QFilter buQFilter = CollectionUtils.isEmpty(buQFilterMap) ? null : buQFilterMap.get(relatId);
            // 规则、维度、管理范围之间做 与 操作
            QFilter singleRelateFilter = HRPermCommonUtil.qFilterAnd(ruleQFilter, dimQFilter);
            // For one link the rule, dimension and scope filters are ANDed together.
            singleRelateFilter = HRPermCommonUtil.qFilterAnd(buQFilter, singleRelateFilter);
            // One link with no restriction lets the user see all data, so the other links are not
            // checked. For example, links giving F1, F2 and null return null, while F1 and F2
            // alone give F1 OR F2.
            if (singleRelateFilter == null) {// 该用户角色无限制，结果即为全部
                return null;
            }
            // or
            resultFilter = HRPermCommonUtil.qFilterOr(resultFilter, singleRelateFilter);
        }
        // An empty role list leaves resultFilter null and logs it as such.
        LOGGER.info("HRDataPermService mergeRuleAndDimQFilter resultFilter:{}", LoggerStrUtil.qFilterToString(resultFilter));
        return resultFilter;
    }

    /**
     * 获取用户基础资料属性的数据权限QFilter，不包含管理范围
     */
    public static QFilter assembleUserPermFilter4BdProp(Long userId, String appId, String parentEntityNumber,
        String propEntityNumber, String propKey, String propFullKey, String permItemId, Map<String, Object> customParam) {

        // 查询角色集合
        List<UserRoleInfo> userRoleInfoList =
            UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, parentEntityNumber, permItemId);
        // Roles are looked up on the parent entity, since the property is reached through it.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            // 无角色
            LOGGER.info("HRDataPermService assembleUserPermFilter4BdProp roleList is empty,return null.");
            return null;
        }

        // 数据规则结果qfilter，每个userRole都有一个
        Map<Long, QFilter> dataRuleFilterMap = HRDataPermServiceHelper.assembleUserBaseDataDataRuleQFilter(userId, appId, parentEntityNumber, propEntityNumber, propKey, permItemId);

        // 维度权限结果qfilter，每个userRole都有一个
        Map<Long, QFilter> dimValueFilter = PermDimDataCheckService.assembleUserF7DimValueQFilter(userId, appId, parentEntityNumber, propKey, propFullKey, userRoleInfoList, customParam);

        // 合并qfilter，不包含管理范围
        QFilter resultFilter = mergeRuleAndDimQFilter(userRoleInfoList, dataRuleFilterMap, dimValueFilter, null);

        // Unlike assembleUserPermQFilter, management scope is never merged here because null is
        // passed for it.
        LOGGER.info("HRDataPermService assembleUserPermFilter4BdProp resultFilter {}", LoggerStrUtil.qFilterToString(resultFilter));
        return resultFilter;
    }

    /**
     * 检查自定义参数是否标记为拥有全部权限
     */
    public static boolean isCustomParamHasAll(Map<String, Object> customParam) {
        // A missing flag means no blanket access.
        if (customParam.get("hr_dataperm_hasall") == null) {
            return false;
        }
        String hasAllStr = (String)customParam.get("hr_dataperm_hasall");
        // Only the exact string "true" grants it; the value is cast, so it must be a String when
        // present.
        return HRStringUtils.equals(hasAllStr, "true");
    }

    /**
     * 将自定义参数中的结构项目类型Object转换为List<Long>类型
     */
    public static void convertCustomParamStructProjectType(Map<String, Object> customParam) {
        // Null or empty maps are left untouched.
        if (CollectionUtils.isEmpty(customParam)) {
            return;
        }
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            String key = entry.getKey();
            // The prefix match covers both the general key and the per-property keys that
            // getStructProjectIdsFromCustomParam reads.
            if (!key.startsWith("hr_dataperm_structprojectid")) {
                continue;
            }
            Object dataPermStructProjectIdObj = entry.getValue();
            // Values that are already lists or other non-String objects are kept as they are, so
            // the method can be called more than once.
            if (dataPermStructProjectIdObj instanceof String) {
                String dataPermStructProjectIdStr = (String)dataPermStructProjectIdObj;
                List<Long> dataPermStructProjectIds =
                    (List<Long>)SerializationUtils.fromJsonString(dataPermStructProjectIdStr, List.class);
                List<Long> longList = Lists.newArrayListWithExpectedSize(dataPermStructProjectIds.size());
                for (Object structId : dataPermStructProjectIds) {
                    // Elements are parsed through toString, so both numbers and numeric strings
                    // work, e.g. "[1,\"2\"]" becomes [1L, 2L].
                    longList.add(Long.parseLong(structId.toString()));
                }
                // Replacing a value during iteration is allowed because the map's keys do not
                // change.
                entry.setValue(longList);
            }
        }
    }

    /**
     * 获取自定义参数中的结构项目类型List<Long>类型
     */
    public static List<Long> getStructProjectIdsFromCustomParam(Map<String, Object> customParam, String propkey) {
        // For propkey "org" the key is "hr_dataperm_structprojectid_prop_org".
        String structProjectIdKey = "hr_dataperm_structprojectid_prop_" + propkey;
        // A per-property list takes precedence over the general one.
        if (customParam.containsKey(structProjectIdKey)) {
            return  (List<Long>)customParam.get(structProjectIdKey);
        }
        if (customParam.containsKey("hr_dataperm_structprojectid")) {
            return  (List<Long>)customParam.get("hr_dataperm_structprojectid");
        }
        // Null means neither key is present; values are cast, so
        // convertCustomParamStructProjectType should run first.
        return null;
    }
    /**
     * 检查是否包含动态条件 动态条件不为空
     */
    public static boolean containDynaCondNotNull(List<DimValue> dimValues) {
        if (CollectionUtils.isEmpty(dimValues)) {
            return false;
        }
        for (DimValue dimValue : dimValues) {
            // True as soon as one value equals the marker tag; order does not matter.
            if (HRStringUtils.equals(dimValue.getDimVal(), "DYNACOND_DIMVAL_NOTNULL_TAG")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否包含动态条件 动态条件为空
     */
    public static boolean containDynaCondNull(List<DimValue> dimValues, String propType) {
        if (CollectionUtils.isEmpty(dimValues)) {
            return false;
        }
        // What counts as empty depends on the property type passed in.
        if (HRStringUtils.equals(propType, "string")) {
            for (DimValue dimValue : dimValues) {
                // For string properties an empty value or a single space counts as empty.
                if (HRStringUtils.isEmpty(dimValue.getDimVal()) || HRStringUtils.equals(dimValue.getDimVal(), " ")) {
                    return true;
                }
            }
        } else {
            for (DimValue dimValue : dimValues) {
                // For other types only the value "0" counts as empty.
                if (HRStringUtils.equals(dimValue.getDimVal(), "0")) {
                    return true;
                }
            }
        }
        return false;
    }
}
