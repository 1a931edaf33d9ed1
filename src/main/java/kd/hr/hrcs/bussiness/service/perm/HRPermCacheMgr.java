/*
 * Keeps HR permission data as strings in one distributed, session-independent cache region. Each
 * cache type name is a fixed prefix plus "_" plus the current account id, so entries from
 * different data centers never share a type. Callers get a type from a getType4* method and then
 * read or write values under their own keys. Writes expire after at most 8 hours, and the "Today"
 * variants also expire at the next local midnight. A sentinel value marks data already known to be
 * absent. Cache failures are logged and swallowed, and the clear methods can also clear the
 * platform permission cache and notify forms in the background.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 分布式缓存，与Session无关<br>
 */
public class HRPermCacheMgr {
    private static final Log LOGGER = LogFactory.getLog(HRPermCacheMgr.class);
    private static final String BS_HR_PERM_REGION = "HR_PERMISSION";
    private static final DistributeSessionlessCache CACHE =
        CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(BS_HR_PERM_REGION, new DistributeCacheHAPolicy(true, true));
    // 8小时过期
    public static final int defExpireTime = 28800;

    /**
     * Sentinel stored instead of a real value when the database has nothing, so a later read can
     * tell "known empty" (isNullTag is true) from "not cached" (null).
     */
    public static final String NULL_DATA_INDB_TAG = "NULL_DATA_INDB_TAG";
    // 前缀以下划线结束：_
    private static final String BS_HR_PERM = "BS_HR_PERM_";
    // 免于权限管控的实体编码
    private static final String IGNORE_PERM_ENTITY = BS_HR_PERM + "IGNORE_PERM_ENTITY";
    // 用户-角色对应关系
    private static final String USER_ROLE = BS_HR_PERM + "USER_ROLE";
    // 业务数据规则
    public static final String DATA_RULE = BS_HR_PERM + "DATA_RULE";
    // 实体功能
    private static final String ENTITY_FUNC = BS_HR_PERM + "ENTITY_FUNC";
    // 角色维度属性关系
    private static final String ROLE_DIM_PROP_RELAT = BS_HR_PERM + "ROLE_DIM_PROP_RELAT";
    // 维度值类型
    private static final String DIM_VALUE_TYPE = BS_HR_PERM + "DIM_VALUE_TYPE";
    // 角色维度值
    private static final String ROLE_DIM_VALUE = BS_HR_PERM + "ROLE_DIM_VALUE";
    // 用户维度值
    private static final String USER_DIM_VALUE = BS_HR_PERM + "USER_DIM_VALUE";
    // 基础资料数据规则
    public static final String BD_DATA_RULE = BS_HR_PERM + "BD_DATA_RULE";
    // 字段权限
    private static final String FIELD_PERM = BS_HR_PERM + "FIELD_PERM";
    // 免于组织范围权限管控的实体编码
    private static final String IGNORE_ORG_PERM_ENTITY = BS_HR_PERM + "IGNORE_ORG_PERM_ENTITY";

    // clearAllHrCache 清理的缓存类型前缀
    private static final String[] checkCacheTypePreArr =
        { IGNORE_PERM_ENTITY, USER_ROLE, DATA_RULE, ENTITY_FUNC, ROLE_DIM_PROP_RELAT,
            DIM_VALUE_TYPE, ROLE_DIM_VALUE, USER_DIM_VALUE,
            BD_DATA_RULE, FIELD_PERM, IGNORE_ORG_PERM_ENTITY };
    /**
     * This prefix is not in checkCacheTypePreArr, so clearAllHrCache leaves it alone; only
     * clearAllManageCache removes it.
     */
    private static final String NO_CTRL_PERM_ENTITYS = BS_HR_PERM + "NO_CTRL_PERM_ENTITYS";

    /**
     * Every type name depends on this, so building any type, and so every clear, throws when no
     * account id is set.
     */
    private static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        if (HRStringUtils.isBlank(acctId)) {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。", "HRPermCacheMgr_0", "hrmp-hrcs-business",
                new Object[0]));
        }
        return acctId;
    }

    public static String getType4IgnorePermEntity() {
        return getTypeByPrefix(IGNORE_PERM_ENTITY);
    }

    public static String getType4UserRole() {
        return getTypeByPrefix(USER_ROLE);
    }

    public static String getType4DataRule() {
        return getTypeByPrefix(DATA_RULE);
    }

    public static String getType4EntityFunc() {
        return getTypeByPrefix(ENTITY_FUNC);
    }

    public static String getType4RoleDimPropRelat() {
        return getTypeByPrefix(ROLE_DIM_PROP_RELAT);
    }

    public static String getType4RoleDimValueType() {
        return getTypeByPrefix(DIM_VALUE_TYPE);
    }

    public static String getType4RoleDimValue() {
        return getTypeByPrefix(ROLE_DIM_VALUE);
    }

    public static String getType4UserDimValue() {
        return getTypeByPrefix(USER_DIM_VALUE);
    }

    public static String getType4BdDataRule() {
        return getTypeByPrefix(BD_DATA_RULE);
    }

    public static String getType4FieldPerm() {
        return getTypeByPrefix(FIELD_PERM);
    }

    public static String getType4OrgPermIgnore() {
        return getTypeByPrefix(IGNORE_ORG_PERM_ENTITY);
    }

    /**
     * For example, prefix "BS_HR_PERM_USER_ROLE" with account "A1" gives the type
     * "BS_HR_PERM_USER_ROLE_A1".
     */
    public static String getTypeByPrefix(final String typePre) {
        return typePre + "_" + getAcctId();
    }

    public static String getType4NoCtrlPermEntitys() {
        return getTypeByPrefix(NO_CTRL_PERM_ENTITYS);
    }

    public static void clearAllManageCache() {
        clearCache(getType4NoCtrlPermEntitys());
    }

    public static void clearCache(final String type) {
        try {
            CACHE.removeType(type);
        } catch (Exception ex) {
            LOGGER.error("clearCache error.", ex);
        }
    }

    public static String getCache(final String type, final String key) {
        try {
            // A stored value that is not a String raises ClassCastException, which is caught
            // below, so the caller gets null.
            return (String) CACHE.get(type, key);
        } catch (Exception ex) {
            LOGGER.error("getCache error.", ex);
            // null therefore means either a cache miss or a cache error; callers cannot tell the
            // two apart.
            return null;
        }
    }

    public static void putCache(final String type, final String key, final String value) {
        try {
            CACHE.put(type, key, value, defExpireTime);
        } catch (Exception ex) {
            LOGGER.error("putCache error.", ex);
        }
    }

    public static void putCacheToday(final String cacheType, final String cacheKey, final String cacheValue) {
        try {
            // For example, at 20:00 this is 14400, which is below 28800 and kept, while at 09:00
            // it is 54000, which the next line caps to 28800.
            int expireTime = secsToTomorrow();
            // 过期时间不超过默认过期时间
            expireTime = expireTime > defExpireTime ? defExpireTime : expireTime;
            CACHE.put(cacheType, cacheKey, cacheValue, expireTime);
        } catch (Exception ex) {
            LOGGER.error("putCache error.", ex);
        }
    }

    public static void putCacheNullTagToday(final String type, final String key) {
        try {
            int expireTime = secsToTomorrow();
            // 过期时间不超过默认过期时间
            expireTime = expireTime > defExpireTime ? defExpireTime : expireTime;
            CACHE.put(type, key, NULL_DATA_INDB_TAG, expireTime);
        } catch (Exception ex) {
            LOGGER.error("putCacheNullTag error.", ex);
        }
    }

    public static boolean isNullTag(final String value) {
        // A null or empty value is never treated as the sentinel.
        if (value == null || value.length() == 0) {
            return false;
        }
        return value.equals(NULL_DATA_INDB_TAG);
    }

    public static void clearCache(final String[] arrKeys) {
        try {
            CACHE.remove(arrKeys);
        } catch (Exception ex) {
            LOGGER.error("clearCache error.", ex);
        }
    }

    public static void clearAllCache() {
        // HR types are cleared first; clearAllHrCache catches its own errors, so the platform
        // clear below still runs if it fails.
        clearAllHrCache();
        PermissionServiceHelper.clearAllCache();
    }

    public static void clearAllCacheAsync() {
        // Runs clearAllCache on a pool thread, so the caller returns without waiting and sees no
        // errors from it.
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr#clearAllCacheAsync",
            HRPermCacheMgr::clearAllCache);
    }

    public static void clearAllCacheAndNotifyAsync(List<Long> permFileIds) {
        ThreadPools.executeOnce(
            "kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr#clearAllCacheAndNotifyAsync#byPermFileIds", () -> {
            // The caches are cleared before the form caches for these perm files are notified, in
            // the same task, so the notification only follows a finished clear.
            clearAllCache();
            RoleModifyNotifyService.clearShowFormCacheByPermFileIdList(permFileIds);
        });
    }

    public static void clearAllCacheAndNotifyAsync(Long permFileId) {
        ThreadPools.executeOnce(
            "kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr#clearAllCacheAndNotifyAsync#byPermFileId", () -> {
                clearAllCache();
                RoleModifyNotifyService.clearShowFormCacheByPermFileId(permFileId);
            });
    }

    public static void clearAllCacheAndNotifyAsync(String roleId) {
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr#clearAllCacheAndNotifyAsync#byRoleId",
            () -> {
                clearAllCache();
                RoleModifyNotifyService.clearShowFormCacheByRoleId(roleId);
            });
    }

    public static void clearAllCacheAndNotifyAsync(Set<String> roleIds) {
        ThreadPools.executeOnce(
            "kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr#clearAllCacheAndNotifyAsync#byRoleIds", () -> {
                clearAllCache();
                RoleModifyNotifyService.clearShowFormCacheByRoleId(roleIds);
            });
    }

    /**
     * Removes every type listed in checkCacheTypePreArr for the current account in a single call
     * and logs the full type names it built.
     */
    public static void clearAllHrCache() {
        StringBuilder info = new StringBuilder();
        try {
            info.append("[clearAllHrCache]").append("has cleaned redis type = ");
            List<String> delKey = Lists.newArrayListWithExpectedSize(16);
            String cleanType;
            for (int idx = 0; idx < checkCacheTypePreArr.length; idx++) {
                // If getAcctId throws here, nothing is removed and the catch logs the error.
                cleanType = getTypeByPrefix(checkCacheTypePreArr[idx]);
                delKey.add(cleanType);
                info.append(idx + 1).append(".[").append(cleanType).append("] \r\n");
            }
            clearCache(delKey.toArray(new String[0]));
        } catch (Exception ex) {
            LOGGER.error("[clearAllCache] error：{} ", ex.getMessage(), ex);
        } finally {
            LOGGER.info(info.toString());
        }
    }

    public static int secsToTomorrow() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);

        Calendar now = Calendar.getInstance();

        // The gap is at most one day, 86,400,000 ms, so the int cast cannot overflow, and both
        // calendars keep the same millisecond field, so the division by 1000 is exact; at 23:00:00
        // the result is 3600.
        return (int)(tomorrow.getTime().getTime() - now.getTime().getTime()) / 1000;
    }

}
