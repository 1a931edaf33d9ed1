/* The role assignments of a user that grant a permission item, through the HR permission cache. */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.common.model.UserRoleInfo;

public class UserRoleServiceHelperWithCache {

    /**
     * Keyed by user, app, entity and item in that order, for example "5|a|e|p". On a hit each
     * element is rebuilt as a new UserRoleInfo, and JSON properties it lacks are skipped because
     * the mapper turns that check off.
     */
    public static List<UserRoleInfo> queryUserRoleSetWithCache(Long userId, String appId, String entityNumber,
            String permItemId) {
        return PermCheckCache.get(HRPermCacheMgr.getType4UserRole(),
                PermCheckCache.key(userId, appId, entityNumber, permItemId), new TypeReference<List<UserRoleInfo>>() {
                }, () -> UserRoleServiceHelper.queryUserRoleSet(userId, appId, entityNumber, permItemId));
    }
}
