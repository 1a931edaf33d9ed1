/*
 * Clears cached form-open and form-data permissions for the users affected by a permission change.
 * Each public entry point turns its input (one role id, a set of role ids, a user id, or one or
 * more permission-file ids) into a list of user ids. Every path then ends in
 * clearShowFormCacheByUserList. That method reads the authority-change-notice system parameter and
 * passes the list to FormConfigFactory only when the switch is on. The class holds no state apart
 * from its logger.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;

public class RoleModifyNotifyService {

    private static final Log LOGGER = LogFactory.getLog(RoleModifyNotifyService.class);

    /**
     * Asks the permission service for every user holding the role and clears their caches. A null
     * or empty role id returns before any lookup is made.
     */
    public static void clearShowFormCacheByRoleId(String roleId) {
        LOGGER.info("RoleModifyNotifyService clearShowFormCacheByRoleId roleId:{}", roleId);
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }
        List<Long> influencedUser = PermissionServiceHelper.getUsersByRoleID(roleId);
        clearShowFormCacheByUserList(influencedUser);
    }

    public static void clearShowFormCacheByRoleId(Set<String> roleIds) {
        LOGGER.info("RoleModifyNotifyService clearShowFormCacheByRoleId roleIds:{}", roleIds);
        if (Objects.isNull(roleIds) || roleIds.isEmpty()) {
            return;
        }
        // The user lists for each role are joined without removing duplicates, so a user who holds
        // several of the roles appears once per role.
        List<Long> influencedUser = roleIds.stream().map(PermissionServiceHelper::getUsersByRoleID).flatMap(Collection::stream).collect(Collectors.toList());
        clearShowFormCacheByUserList(influencedUser);
    }

    public static void clearShowFormCacheByUserId(Long userId) {
        LOGGER.info("RoleModifyNotifyService clearShowFormCacheByUserId userId:{}", userId);
        // Both null and 0 count as "no user". A permission file that resolves to either value
        // therefore clears nothing.
        if (userId == null || userId == 0L) {
            return;
        }
        List<Long> influencedUser = Lists.newArrayListWithExpectedSize(1);
        influencedUser.add(userId);
        clearShowFormCacheByUserList(influencedUser);
    }

    /**
     * The permission file is resolved to its owner, and the null and zero checks in
     * clearShowFormCacheByUserId then apply to that user id.
     */
    public static void clearShowFormCacheByPermFileId(Long permFileId) {
        LOGGER.info("RoleModifyNotifyService clearShowFormCacheByPermFileId permFileId:{}", permFileId);
        Long userId = PermFilesServiceHelper.getUserIdByPermFile(permFileId);
        clearShowFormCacheByUserId(userId);
    }

    /**
     * Unlike the single-value entry points, this one has no empty check. Whatever list the helper
     * returns is handed on unchanged.
     */
    public static void clearShowFormCacheByPermFileIdList(List<Long> permFileIds) {
        LOGGER.info("RoleModifyNotifyService clearShowFormCacheByPermFileIdList permFileIds:{}", permFileIds);
        List<Long> userIds = PermFilesServiceHelper.getUserIdListByPermFile(permFileIds);
        clearShowFormCacheByUserList(userIds);
    }

    public static void clearShowFormCacheByUserList(List<Long> influencedUser) {
        LOGGER.info("RoleModifyNotifyService clearShowFormCacheByUserList influencedUser:{}", influencedUser);
        // The switch is read again on every call, so turning it on or off takes effect with the
        // next change.
        boolean notify = PermCheckUtil.getSysParamAuthorityChangeNotice();
        notify(influencedUser, notify);
    }

    /**
     * Both caches are cleared for the same user list. When the switch is off, nothing is cleared
     * and only a log line is written.
     */
    private static void notify(List<Long> influencedUser, boolean notify) {
        if (notify) {
            FormConfigFactory.cancelShowFormRights(influencedUser);
            FormConfigFactory.cancelShowFormDataRights(influencedUser);
        } else {
            LOGGER.info("The authority change notice switch has been disabled.");
        }
    }

}
