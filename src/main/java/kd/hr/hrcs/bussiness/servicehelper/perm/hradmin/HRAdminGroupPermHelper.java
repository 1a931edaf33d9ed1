/*
 * Caches, per page, which HR business control functions govern each app. setAllAppFunc queries
 * them through HrbuCaControlHelper, turns function to apps into app to function ids and stores
 * that as JSON; getBuCaFunctionsInApp reads it back, giving empty sets until setAllAppFunc has
 * run.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.hradmin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;

/**
 * HR管理员组权限：应用下的人事业务单元+管控功能，按页面缓存
 */
public class HRAdminGroupPermHelper {

    /**
     * 页面缓存key：应用id -> 人事管控功能id集合
     */
    private static final String CACHE_APP_FUNC = "hrAdminGroupAppFuncHR";

    private final IPageCache pageCache;

    public HRAdminGroupPermHelper(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * 查询应用下的全部人事管控功能并缓存
     */
    public void setAllAppFunc(Set<String> appIds) {
        // Inverts the function-to-apps map: a function F controlling apps A and B yields A -> {F}
        // and B -> {F}.
        Map<String, Set<String>> appFuncMap = new HashMap<>(appIds.size());
        HrbuCaControlHelper.getHRBuCaFuncByAppId(appIds).forEach((funcId, func) -> {
            @SuppressWarnings("unchecked")
            Set<String> funcAppIds = (Set<String>) func.get("appId");
            for (String appId : funcAppIds) {
                appFuncMap.computeIfAbsent(appId, k -> new HashSet<>(16)).add(funcId);
            }
        });
        // Overwrites any earlier entry, so the cache holds only the result of the last call.
        pageCache.put(CACHE_APP_FUNC, SerializationUtils.toJsonString(appFuncMap));
    }

    /**
     * 应用下的人事业务单元+管控功能
     */
    public Set<String> getBuCaFunctionsInApp(String cloudId, String appId) {
        String cached = pageCache.get(CACHE_APP_FUNC);
        if (cached == null) {
            return new HashSet<>(0);
        }
        @SuppressWarnings("unchecked")
        Map<String, List<String>> appFuncMap = SerializationUtils.fromJsonString(cached, Map.class);
        List<String> funcIds = appFuncMap.get(appId);
        // An app with no functions gives a new empty set, just as a missing cache entry does.
        return funcIds == null ? new HashSet<>(0) : new HashSet<>(funcIds);
    }
}
