/*
 * Static helpers for permission checks. They resolve a filter field's full path, read boolean app
 * parameters for the HR root org, build SQL parameter arrays and "?" placeholder lists from sets,
 * and normalize or fill custom parameter maps. Within those maps, only "isLookUp" and keys
 * starting with "hr_dataperm_" are treated as valid.
 */
package kd.hr.hrcs.bussiness.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 权限校验工具类
 */
public class PermCheckUtil {

    private static final Log LOGGER = LogFactory.getLog(PermCheckUtil.class);

    /**
     * 基于实体编号和字段属性获取字段全路径
     */
    public static String convertFilterFieldProp(String entityNumber, String propKey) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterField filterField = FilterField.create(mainEntityType, propKey);
        // If no filter field can be built for the property, the key is returned unchanged.
        if (Objects.isNull(filterField)) {
            return propKey;
        }
        return filterField.getFullFieldName();
    }

    /**
     * 获取系统参数-有权限变更时通知
     */
    public static boolean getSysParamAuthorityChangeNotice() {
        // The first two flags are read under one appId and the last two under another.
        return getSysParamCommon("83bfebc8000037ac", "authoritychangenotice");
    }

    /**
     * 获取系统参数-启动时自动按权限分配许可
     */
    public static boolean getSysParamAutoAssignLicense() {
        return getSysParamCommon("83bfebc8000037ac", "enablepermtolic");
    }

    /**
     * 获取系统参数-授权维度范围数据权控
     */
    public static boolean getSysParamLimitAssignDimRange() {
        return getSysParamCommon("15NPDX/GJFOO", "limitassigndimrange");
    }

    /**
     * 获取系统参数-限定实体数据权限的个性化区间
     */
    public static boolean getSysParamCustomEntityDim() {
        return getSysParamCommon("15NPDX/GJFOO", "customentitydim");
    }

    private static boolean getSysParamCommon(String appId, String paramKey) {
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        // Parameters are always read at the HR root org, never at the caller's org.
        apm.setOrgId(OrgServiceUtil.getHRRootOrgId());
        Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
        LOGGER.info("getSysParamCommon appId:{},paramKey:{},paramValue: {}, class:{}.", appId, paramKey, paramValue,
                paramValue == null ? null : paramValue.getClass());
        // Null or empty values count as false; otherwise only a value whose text is "true" returns
        // true. Boolean.TRUE gives true, while "1" gives false.
        if (ObjectUtils.isEmpty(paramValue)) {
            return false;
        }
        return HRStringUtils.equals("true", paramValue.toString());
    }

    /**
     * 组装入参
     */
    public static Object[] assembleParams(Set set, Object... otherParams) {
        // Set elements come first in iteration order, followed by otherParams in order. For
        // example, set {5,7} with ("a") gives [5,7,"a"], which matches the placeholders from
        // splitId followed by the extra parameters.
        ArrayList sqlParams = Lists.newArrayList(set);
        // The stream is collected only so that the map step runs; the add side effect is what
        // fills sqlParams.
        Arrays.stream(otherParams).map(sqlParams::add).collect(Collectors.toSet());
        return sqlParams.toArray();
    }

    /**
     * 按集合大小生成SQL占位符
     */
    public static String splitId(Set idSet) {
        // One "?" per element: a set of three gives "(?,?,?)" and an empty set gives "()".
        return "(" + idSet.stream().map(obj -> "?").collect(Collectors.joining(",")) + ")";
    }

    /**
     * 空指针处理
     */
    public static Map<String, Object> nullGuard(Map<String, Object> customParam) {
        // An empty input is replaced by a new map rather than returned, so writes to the result do
        // not reach the caller's original empty map.
        if (Objects.isNull(customParam) || customParam.size() == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return customParam;
    }

    /**
     * 过滤无效参数
     */
    public static Map<String, Object> trimInvalidParam(Map<String, Object> customParam) {
        if (Objects.isNull(customParam) || customParam.size() == 0) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(customParam.size());
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            String key = entry.getKey();
            // Null and empty keys are dropped. For example, {isLookUp, hr_dataperm_user_id, foo}
            // keeps the first two and drops foo.
            if (HRStringUtils.isEmpty(key) || (!HRStringUtils.equals(key, "isLookUp") && !key.startsWith("hr_dataperm_"))) {
                continue;
            }
            result.put(key, entry.getValue());
        }
        return result;
    }

    public static void putParamToCustomMap(Map<String, Object> customParam,
                                                           Long userId,
                                                           String appId,
                                                           String entityNumber,
                                                           String permItemId) {
        // A null propKey is still written, so the hr_dataperm_prop_key key is present with a null
        // value.
        putParamToCustomMap(customParam, userId, appId, entityNumber, permItemId, null);
    }

    public static void putParamToCustomMap(Map<String, Object> customParam,
                                                           Long userId,
                                                           String appId,
                                                           String entityNumber,
                                                           String permItemId,
                                                           String propKey) {
        // All five keys use the hr_dataperm_ prefix, so trimInvalidParam keeps them; existing
        // values under these keys are overwritten.
        customParam.put("hr_dataperm_user_id", userId);
        customParam.put("hr_dataperm_app_id", appId);
        customParam.put("hr_dataperm_entity_number", entityNumber);
        customParam.put("hr_dataperm_perm_item_id", permItemId);
        customParam.put("hr_dataperm_prop_key", propKey);
    }
}
