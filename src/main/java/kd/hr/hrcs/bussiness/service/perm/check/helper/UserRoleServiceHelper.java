/*
 * Finds which of a user's role assignments grant a given permission item, and looks up
 * role-permission details and role numbers from the permission tables. queryUserRoleSet reads the
 * user's assignment rows from hrcs_userrolerelat, narrowed by validity dates when that switch is
 * on. It then calls queryRoleIdSetByPermItem to keep only roles whose enabled role-permission
 * details carry the item, and copies each kept role's intersection flag from its HR role record.
 * queryRoleIdSetByPermItemSet does a batch lookup over sets of apps, entities and items and keeps
 * only rows for HR roles. All methods are static and share no state beyond the logger.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.RelatePermInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

public class UserRoleServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(UserRoleServiceHelper.class);

    /**
     * 根据用户及权限项查询用户角色
     */
    public static List<UserRoleInfo> queryUserRoleSet(Long userId, String appId, String entityNumber, String permItemId) {
        // An empty permission item returns an empty list before any query runs, so the caller gets
        // no roles rather than every role.
        if (HRStringUtils.isEmpty(permItemId)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // Validity-date filters are added only when the platform switch is on; otherwise
        // assignments are read whatever their start and end dates.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        addValidateTimeQFilter(qFilterList, enableValidateTime);
        qFilterList.add(new QFilter("user", "=", userId));
        // Only assignments whose permission file is enabled ("1") are read.
        qFilterList.add(new QFilter("permfile.permfileenable", "=", "1"));

        DynamicObject[] roleDynoArr = new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalArray("id,role.id,user.id,customenable", HRPermCommonUtil.listToQFilters(qFilterList));

        List<UserRoleInfo> userRoleList = Lists.newArrayListWithExpectedSize(roleDynoArr.length);

        if (ObjectUtils.isEmpty(roleDynoArr)) {
            LOGGER.info("HRDataPermService queryUserRoleSet roleDynoArr is empty.");
            return userRoleList;
        }

        // Role ids keep the order of the assignment rows, and several assignments of the same role
        // collapse to one id here, while userRoleList keeps each assignment.
        Set<String> userRoleIdSet = Sets.newLinkedHashSetWithExpectedSize(userRoleList.size());

        for (DynamicObject roleDyno : roleDynoArr) {
            userRoleList.add(new UserRoleInfo(roleDyno.getLong("id"), roleDyno.getString("role.id"), roleDyno.getLong("user.id"), roleDyno.getBoolean("customenable")));
            userRoleIdSet.add(roleDyno.getString("role.id"));
        }

        // 获取拥有该权限项的角色
        Set<String> funcRoleIdSet = queryRoleIdSetByPermItem(appId, entityNumber, permItemId, userRoleIdSet);

        LOGGER.info("HRDataPermService funcRoleIdSet:{}", funcRoleIdSet);

        // 查询HR角色以获取交集设置
        DynamicObjectCollection hrRoleDyns = RoleDBServiceHelper.queryHrRoleDyns(userRoleIdSet);

        // Maps each role id to its HR role row so every assignment can look up its intersection
        // flag directly.
        Map<String, DynamicObject> hrRoleMap = Maps.newHashMapWithExpectedSize(hrRoleDyns.size());

        for (DynamicObject dyno : hrRoleDyns) {
            hrRoleMap.put(dyno.getString("id"), dyno);
        }

        Set<String> nonContainsRoleIdSet = new HashSet<>(8);
        List<UserRoleInfo> resultRoleList = Lists.newArrayListWithExpectedSize(roleDynoArr.length);
        // An assignment is kept only if its role grants the item. For example, if the user holds
        // roles A and B and only A grants the item, A's assignment is returned with its
        // isintersection value and B is only recorded in nonContainsRoleIdSet for the log.
        for (UserRoleInfo userRoleInfo : userRoleList) {
            if (!funcRoleIdSet.contains(userRoleInfo.getRoleId())) {
                nonContainsRoleIdSet.add(userRoleInfo.getRoleId());
                continue;
            }
            DynamicObject hrRole = hrRoleMap.get(userRoleInfo.getRoleId());
            // A role with no HR role record keeps whatever intersection value UserRoleInfo was
            // built with.
            if (null != hrRole) {
                userRoleInfo.setIntersection(hrRole.getString("isintersection"));
            }
            resultRoleList.add(userRoleInfo);
        }
        LOGGER.info("HRDataPermService nonContainsRoleIdSet:{}", nonContainsRoleIdSet);
        LOGGER.info("HRDataPermService queryUserRoleSet result:{}", resultRoleList);

        return resultRoleList;
    }

    /**
     * Adds two filters that accept a row when today lies between validstart and validend, treating
     * a null bound as open. A row with a null start and an end of tomorrow passes; a row whose end
     * was yesterday fails.
     */
    private static void addValidateTimeQFilter(List<QFilter> qFilterList, boolean enableValidateTime) {
        if (enableValidateTime) {
            Date today = new Date();
            qFilterList.add(new QFilter("validstart", "<=", today)
                    .or(QFilter.of("validstart is null")));
            qFilterList.add(new QFilter("validend", ">=", today)
                    .or(QFilter.of("validend is null")));
        }
    }

    /**
     * 根据权限项查询角色id集合
     *
     * @param appId        应用id
     * @param entityId     实体id
     * @param permItemId   权限项id
     * @param userRoleIdSet 角色id集合
     */
    public static Set<String> queryRoleIdSetByPermItem(String appId, String entityId, String permItemId, Set<String> userRoleIdSet) {
        // An empty permission item returns an empty set without querying.
        if (HRStringUtils.isEmpty(permItemId)) {
            return Sets.newHashSetWithExpectedSize(0);
        }

        String sql;
        // Without candidate roles, the query covers every enabled role that has details for the
        // app and entity. With candidate roles, c.fid is restricted to the list built by
        // PermCheckUtil.splitId.
        if (CollectionUtils.isEmpty(userRoleIdSet)) {
            sql = "select b.froleid as roleid from t_perm_rolepermdetial a " +
                    "inner join t_perm_roleperm b on a.fid = b.fid " +
                    " inner join t_perm_role c on b.froleid = c.fid " +
                    " where a.fbizappid = ? and a.fentitytypeid = ? and c.fenable='1'";
        } else {
            sql = "select b.froleid as roleid from t_perm_rolepermdetial a " +
                    "inner join t_perm_roleperm b on a.fid = b.fid " +
                    " inner join t_perm_role c on b.froleid = c.fid " +
                    " where c.fid in " + PermCheckUtil.splitId(userRoleIdSet) + " and a.fbizappid = ? and a.fentitytypeid = ? and c.fenable='1'";
        }
        // The item condition is appended last, so its placeholder comes after all others; this
        // matches permItemId being written into the final slot of params.
        sql = sql + " and a.fpermitemid = ?";
        Object[] baseParams = PermCheckUtil.assembleParams(userRoleIdSet, appId, entityId);
        // Whatever assembleParams returns is copied into an array one slot longer, so the extra
        // slot can hold permItemId without changing the order of the earlier values.
        Object[] params = Arrays.copyOf(baseParams, baseParams.length + 1);
        params[baseParams.length] = permItemId;
        // try-with-resources closes the DataSet on every return path, including the early empty
        // return.
        try (DataSet roleDataSet = HRDBUtil.queryDataSet(
                "hr.queryRoleIdSetByPermItem",
                DBRoute.permission,
                sql,
                params
        )) {
            // A null or empty result gives an empty set.
            if (Objects.isNull(roleDataSet) || !roleDataSet.hasNext()) {
                return Sets.newHashSetWithExpectedSize(0);
            }
            Set<String> roleIdSet = Sets.newHashSetWithExpectedSize(16);
            // The set collapses repeated role ids that come from several matching detail rows.
            while (roleDataSet.hasNext()) {
                String roleId = roleDataSet.next().getString("roleid");
                roleIdSet.add(roleId);
            }
            return roleIdSet;
        }
    }

    /**
     * 根据应用、实体及权限项查询角色信息
     */

    public static List<RelatePermInfo> queryRoleIdSetByPermItemSet(Set<String> appIds, Set<String> entityIds, Set<String> permItemIds, List<RelatePermInfo> mainPermInfoList) {
        // This changes the caller's list in place: entries missing a permission id, entity number
        // or app id are removed, and the caller sees the pruned list.
        mainPermInfoList.removeIf(it -> (it.getPermId() == null) || (it.getmEntityNum() == null) || (it.getmAppId() == null));
        // Values are added in the same order as the three IN clauses appear in the SQL: app ids,
        // then entity ids, then item ids.
        List<String> params = Lists.newArrayListWithExpectedSize(appIds.size() + entityIds.size() + permItemIds.size());
        params.addAll(appIds);
        params.addAll(entityIds);
        params.addAll(permItemIds);
        long start = System.currentTimeMillis();
        String sql = "select froleid roleId,fpermitemid permitem,fentitytypeid entity,fbizappid app from t_perm_rolepermdetial  " +
                " where fbizappid in" + PermCheckUtil.splitId(appIds) + "and fentitytypeid  in" +
                PermCheckUtil.splitId(entityIds) + " and fpermitemid in" +
                PermCheckUtil.splitId(permItemIds);
        try (DataSet roleDataSet = HRDBUtil.queryDataSet(
                "hr.queryRoleIdSetByPermItemSet",
                DBRoute.permission,
                sql,
                params.toArray()
        )) {
            if (Objects.isNull(roleDataSet) || !roleDataSet.hasNext()) {
                return Lists.newArrayList();
            }
            // The HR role set is loaded only once at least one row exists. Rows are then dropped
            // if their role is not an HR role or if entity, item or app is empty.
            Set<String> roleSet = RoleDBServiceHelper.getAllHrRoles();
            // A list rather than a set, so identical rows are all kept.
            List<RelatePermInfo> roleIdSet = Lists.newArrayListWithExpectedSize(16);
            while (roleDataSet.hasNext()) {
                Row next = roleDataSet.next();
                String roleId = next.getString("roleId");
                String entity = next.getString("entity");
                String permItem = next.getString("permitem");
                String bizApp = next.getString("app");
                if (!HRStringUtils.isEmpty(entity)
                        && !HRStringUtils.isEmpty(permItem)
                        && !HRStringUtils.isEmpty(bizApp)
                        && roleSet.contains(roleId)) {
                    RelatePermInfo permInfo = new RelatePermInfo(entity, bizApp, permItem, roleId);
                    roleIdSet.add(permInfo);
                }
            }
            // Elapsed milliseconds from before the SQL is built to the end of filtering.
            LOGGER.info("queryRoleIdSetByPermItemSet filter queryResult cost time:{}", System.currentTimeMillis() - start);
            return roleIdSet;
        }
    }


    /**
     * 根据角色id查询角色编码
     */
    public static Map<String, String> getRoleNumbersByIds(Set<String> roleIds) {
        // Reads id and number from perm_role for the given ids into an id-to-number map; ids with
        // no row are simply absent from the map.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_role");
        DynamicObjectCollection roleColl = helper.queryOriginalCollection("id,number",
                new QFilter[]{new QFilter("id", "in", roleIds)});
        Map<String, String> result = Maps.newHashMapWithExpectedSize(roleColl.size());
        for (DynamicObject roleDyna : roleColl) {
            result.put(roleDyna.getString("id"), roleDyna.getString("number"));
        }
        return result;
    }

}
