/*
 * Serves the role member assignment screens with lookups over user-role relations, role business
 * units, dimension groups, data rules and apps, plus helpers that check, take and report form data
 * locks. The two member queries build one filter list the same way: the role filter first, then
 * any caller filters, then filters contributed by extension plugins through
 * beforeShowRoleMemberList, and finally an org restriction when the current user's group level is
 * -1 or above 2. Role-level assign locks on hrcs_role are keyed by the role's localized name, and
 * isRoleAssigning also treats numeric lock keys as relation ids of the role. Apart from the logger
 * no state is held; every helper is a static query, and an instance of the class is only handed to
 * the plugin proxy.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.RoleEditNewConst;
import kd.sdk.hr.hbp.business.extpoint.permission.role.IRoleMemCusListExtPlugin;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowRoleMemberListEventArgs;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements the role member list extension point with an empty hook, so a fresh instance can be
 * given to HRPluginProxy as the default plugin; all real work is in the static helpers.
 */
public class RoleMemberAssignServiceHelper implements IRoleMemCusListExtPlugin {
    private static final Log LOG = LogFactory.getLog(RoleMemberAssignServiceHelper.class);

    /**
     * 获取某个角色的成员数量
     *
     * @param roleId
     * @param qFilters
     * @return
     */
    public static int getUserCountByRole(String roleId, List<QFilter> qFilters) {
        // The capacity of 2 is only a starting size; the list grows as caller, plugin and org
        // filters are appended.
        List<QFilter> list = new ArrayList<>(2);
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        list.add(new QFilter("role.id", "=", roleId));

        // A null or empty caller filter list is skipped, leaving the role filter as the only
        // condition so far.
        if (null != qFilters && !qFilters.isEmpty()) {
            list.addAll(qFilters);
        }

        // 将查询过滤条件参数传给扩展插件
        HRPluginProxy<IRoleMemCusListExtPlugin> proxy = new HRPluginProxy<>(new RoleMemberAssignServiceHelper(), IRoleMemCusListExtPlugin.class, RoleMemberAssignServiceHelper.class.getName() + "#getUserInfoByRole", null);
        ShowRoleMemberListEventArgs eventArgs = new ShowRoleMemberListEventArgs();
        // callAfter returns one filter list per plugin call; the same eventArgs instance is passed
        // to every call, so each plugin sees what earlier ones set on it.
        List<List<QFilter>> filterList = proxy.callAfter(plugin -> {
            plugin.beforeShowRoleMemberList(eventArgs);
            return eventArgs.getqFilters();
        });
        // Null or empty plugin results are dropped before merging, so a plugin that sets no
        // filters leaves the query unchanged.
        filterList.stream().filter(CollectionUtils::isNotEmpty).forEach(list::addAll);

        // 获取当前用户所在用户组的最小级别
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // Only a level of -1 or greater than 2 adds the org restriction; levels 0 through 2 count
        // members from every org. Example: level 3 appends permfile.org.id in the user's permitted
        // orgs, level 1 appends nothing.
        if (-1 == level || level > 2) {
            // 限定在当前用户有权的权限用户组织范围内
            List<Long> userPermOrgIds = HRPermServiceHelper.getUserPermFile();
            QFilter qFilter = new QFilter("permfile.org.id", "in", userPermOrgIds);
            list.add(qFilter);
        }
        // Counts hrcs_userrolerelat rows matching every collected filter; this must follow the
        // same filter steps as getUserInfoByRole or a paged list and its total will disagree.
        return relateHelper.count("hrcs_userrolerelat", list.toArray(new QFilter[0]));
    }

    /**
     * 根据某个角色ID获取下属用户相关信息
     *
     * @param roleId
     * @return DynamicObject[]
     */
    @SuppressWarnings("unused")
    public static DynamicObject[] getUserInfoByRole(String roleId, List<QFilter> qFilters, String orderBy, int pageIndex, int pageSize) {
        // Builds exactly the same filter list as getUserCountByRole, step for step; a change to
        // either method must be mirrored in the other.
        List<QFilter> list = new ArrayList<>(2);
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        list.add(new QFilter("role.id", "=", roleId));

        if (null != qFilters && !qFilters.isEmpty()) {
            list.addAll(qFilters);
        }

        // 将查询过滤条件参数传给扩展插件
        HRPluginProxy<IRoleMemCusListExtPlugin> proxy = new HRPluginProxy<>(new RoleMemberAssignServiceHelper(), IRoleMemCusListExtPlugin.class, RoleMemberAssignServiceHelper.class.getName() + "#getUserInfoByRole", null);
        ShowRoleMemberListEventArgs eventArgs = new ShowRoleMemberListEventArgs();
        List<List<QFilter>> filterList = proxy.callAfter(plugin -> {
            plugin.beforeShowRoleMemberList(eventArgs);
            return eventArgs.getqFilters();
        });
        filterList.stream().filter(CollectionUtils::isNotEmpty).forEach(list::addAll);

        // 获取当前用户所在用户组的最小级别
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // Same level rule as the count: -1 or above 2 restricts to the orgs returned by
        // getUserPermFile, anything from 0 to 2 does not.
        if (-1 == level || level > 2) {
            // 限定在当前用户有权的权限用户组织范围内
            List<Long> userPermOrgIds = HRPermServiceHelper.getUserPermFile();
            QFilter qFilter = new QFilter("permfile.org.id", "in", userPermOrgIds);
            list.add(qFilter);
        }
        LOG.info("start query relate dataset.");
        // Loads one page of relations with user, org, validity, creator and source fields;
        // orderBy, pageIndex and pageSize are passed straight through, so the caller chooses the
        // sort and the page.
        return BusinessDataServiceHelper.load("hrcs_userrolerelat",
                "id,permfile.id,permfile.org.id,permfile.org.name,user.id,user.number,user.name,user" +
                        ".picturefield,user.headsculpture,user.isforbidden,role.id,customenable,validstart,validend,createtime,creator.id,creator.name,sourcetype,scheme,initrecord", list.toArray(new QFilter[0]), orderBy, pageIndex, pageSize);
    }

    /**
     * 根据记录ID获取权限用户角色关系
     *
     * @param relationId
     * @return DynamicObject
     */
    public static DynamicObject getRelationInfoById(Long relationId) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return relateHelper.queryOne("id,permfile,user,role.id,customenable,validstart,validend", relationId);
    }

    /**
     * 是否启用权限时效
     *
     * @return
     */
    public static boolean enablePermValidateTime() {
        // Takes no role or user argument, so the answer is one setting applied to every relation
        // rather than a per-role flag.
        return PermCommonUtil.isEnableValidateTime();
    }


    /**
     * 根据角色id获取角色bu，按角色归组
     *
     * @param roleIds
     * @return Map
     */
    public static Map<String, List<DynamicObject>> getRoleBuById(List<String> roleIds) {
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        // Only the role business unit fields needed by callers are read; role is read as a raw
        // value and later keyed by its string form.
        DynamicObject[] roleBu = roleBuHelper.queryOriginalArray("id,role,org.id,containssub,hrbucafunc",
                new QFilter[]{new QFilter("role", "in", roleIds)});

        // Groups rows by role id string, so keys line up with the given roleIds; a role with no
        // business unit rows is absent from the map rather than mapped to an empty list.
        return Arrays.stream(roleBu).collect(Collectors.groupingBy(dy -> dy.getString("role")));
    }

    /**
     * 批量获取ID
     *
     * @param entityName
     * @param size
     * @return long[]
     */
    public static long[] genLongIds(String entityName, int size) {
        // Generates size ids for the entity in one call, for building several rows at once;
        // genLongId below is the single-id form.
        return ORM.create().genLongIds(entityName, size);
    }

    /**
     * 获取ID
     *
     * @param entityName
     * @return long
     */
    public static long genLongId(String entityName) {
        return ORM.create().genLongId(entityName);
    }

    /**
     * 批量获取String类型ID
     *
     * @param entityName
     * @param size
     * @return String[]
     */
    public static String[] genStringIds(String entityName, int size) {
        return ORM.create().genStringIds(entityName, size);
    }

    /**
     * 判断角色是否设置过任何数据范围
     *
     * @param roleId:
     * @return boolean
     */
    public static boolean roleExistDataRange(String roleId) {
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        // Only id is selected because the method needs existence alone, not any business unit
        // data.
        DynamicObject[] roleBu = roleBuHelper.queryOriginalArray("id",
                new QFilter[]{new QFilter("role", "=", roleId)});

        // 角色存在任意角色bu记录即判定为已设置数据范围
        return !ObjectUtils.isEmpty(roleBu);
    }

    /**
     * 获取已设置数据范围的角色id
     *
     * @param roleIds:
     * @return java.util.List<java.lang.String>
     */
    public static List<String> existDataRangeRoles(List<String> roleIds) {
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBu = roleBuHelper.queryOriginalArray("role",
                new QFilter[]{new QFilter("role", "in", roleIds)});

        // Returns one entry per rolebu row, so a role with several business units appears several
        // times; wrap in a set when distinct role ids are needed.
        return Arrays.stream(roleBu).map(it -> it.getString("role")).collect(Collectors.toList());
    }

    /**
     * 根据角色id获取角色的业务类别
     *
     * @param roleId:
     * @return java.util.Set<java.lang.String>
     */
    public static Set<String> getStrBuCaFuncByRoleId(String roleId) {
        DynamicObject[] roleBu = PermDBServiceHelper.roleBucafuncDBService.queryOriginalArray("hrbucafunc",
                new QFilter[]{new QFilter("role", "=", roleId)});

        // Collected into a set, so a business category repeated across rows appears once.
        return Arrays.stream(roleBu).map(dy -> dy.getString("hrbucafunc")).collect(Collectors.toSet());
    }

    /**
     * 根据权限用户ID获取权限用户
     *
     * @param permFileId:
     * @return DynamicObject
     */
    public static DynamicObject getPermFileById(Long permFileId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        return helper.queryOne("user,org.id,department.id,permfileenable", permFileId);
    }

    /**
     * 获取用户被分配到的权限组
     *
     * @param permFileId
     * @return DynamicObject
     */
    public static DynamicObject getGrpByPermFile(Long permFileId) {
        HRBaseServiceHelper permfileGrpHelper = new HRBaseServiceHelper("hrcs_permfilegrpmember");
        return permfileGrpHelper.queryOne("permfilegrp", new QFilter[]{
                new QFilter("permfile", "=", permFileId)});
    }

    /**
     * 根据权限用户获取角色分配关系，按创建时间倒序
     *
     * @param permFileId:
     * @return List
     */
    public static List<Map<String, Object>> getRelationGroupByPermFile(Long permFileId) {
        HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        QFilter[] hrRoleFilters = {new QFilter("permfile", "=", permFileId)};
        // The DataSet is opened in try-with-resources, so it is closed on the early empty return
        // as well as after the loop; rows come newest first by createtime.
        try (DataSet hrRoleDataSet = hrUserRoleHelper.queryDataSet("hr_hrcs_RoleMemberAssignServiceHelper_loadRoleList",
                "id,role,customenable, validstart, validend,createtime,creator,sourcetype,scheme"
                        + ".id,initrecord.id", hrRoleFilters, "createtime desc");) {

            List<Map<String, Object>> userRoles = Lists.newArrayListWithExpectedSize(16);
            // With no relations the result is an empty, still mutable list, never null.
            if (!hrRoleDataSet.hasNext()) {
                return userRoles;
            }
            for (Row row : hrRoleDataSet) {
                // Each relation becomes one map keyed by userrolerelateid, role, validity, creator
                // and source fields; the expected size of 2 is only an initial capacity.
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                String roleId = row.getString("role");
                Object id = row.get("id");
                tempMap.put("userrolerelateid", id);
                tempMap.put("role", roleId);
                // customenable and the validity dates are read as strings, while createtime and
                // creator keep whatever raw values the row holds.
                tempMap.put("customenable", row.getString("customenable"));
                tempMap.put("validstart", row.getString("validstart"));
                tempMap.put("validend", row.getString("validend"));
                tempMap.put("createtime", row.get("createtime"));
                tempMap.put("creator", row.get("creator"));

                // Source type 3 sets sourcebdtype to hrcs_perminitrecord with the init record id,
                // 4 sets hrcs_dynascheme with the scheme id; any other source type gets no
                // sourcebdtype or sourcebd keys at all.
                String sourceType = row.getString("sourcetype");
                tempMap.put("sourcetype", sourceType);
                // 权限初始化
                if (HRStringUtils.equals(sourceType, "3")) {
                    tempMap.put("sourcebdtype", "hrcs_perminitrecord");
                    tempMap.put("sourcebd", row.get("initrecord.id"));
                } else if (HRStringUtils.equals(sourceType, "4")) {
                    tempMap.put("sourcebdtype", "hrcs_dynascheme");
                    tempMap.put("sourcebd", row.get("scheme.id"));
                }
                userRoles.add(tempMap);
            }
            return userRoles;
        }
    }

    /**
     * 获取用户主任职的部门ID
     *
     * @param userId 用户ID
     * @return 主任职部门ID
     */
    public static long getMainDepIdByUser(Long userId) {
        // Reads the user's position entries with their part-time flag and department, one entry
        // per position.
        HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper("bos_user");

        //获取用户所有任职信息
        DynamicObject user = hrUserRoleHelper.queryOne("entryentity,entryentity.ispartjob,entryentity.dpt", userId);

        // 没有任职记录，返回0L
        DynamicObjectCollection userPosition = user.getDynamicObjectCollection("entryentity");
        // An empty position list logs an error and returns 0, the same value returned when every
        // position is part-time, so callers cannot tell the two cases apart from the result.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(userPosition)) {
            LOG.error("getMainDepIdByUser() getUserPosition is empty.");

            return 0L;
        }

        // 返回第一条非兼职任职的部门
        for (DynamicObject position : userPosition) {
            // Entry order decides: the first entry whose ispartjob is false wins, even if later
            // entries are also not part-time.
            if (!position.getBoolean("ispartjob")) {
                return position.getLong("dpt.id");
            }
        }

        // 没有主任职，返回0L
        return 0L;
    }

    /**
     * 根据角色id获取编码、名称等信息
     *
     * @param roleId
     * @return DynamicObject
     */
    public static DynamicObject getPermRoleById(String roleId) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("perm_role");
        return relateHelper.queryOriginalOne("id,number,name", roleId);
    }

    /**
     * 根据角色id获取角色组信息
     *
     * @param roleId
     * @return DynamicObject
     */
    public static DynamicObject getHRRoleById(String roleId) {
        return PermDBServiceHelper.roleDBService.queryOriginalOne("id,rolegrp,rolegrp.name,property", roleId);
    }

    /**
     * 根据角色分配记录ID获取员工角色
     *
     * @param relationIds
     * @return DynamicObject[]
     */
    public static DynamicObject[] getPermRoleByUserRole(Set<Long> relationIds) {
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        // The filter field is spelled userrolerealt and must match the hrcs_userrole entity
        // exactly; relations with no user-role rows add nothing to the result.
        QFilter relationFilter = new QFilter("userrolerealt", "in", relationIds);
        return userRoleHelper.queryOriginalArray("id,userrolepf.id", new QFilter[]{relationFilter});
    }

    /**
     * 获取角色维度组
     *
     * @param roleId
     * @param bucafuncid
     * @return DynamicObject[]
     */
    public static DynamicObject[] geRoledimgrp(String roleId, Set<Long> bucafuncid) {
        // load returns full dimension-group objects with their entry rows, so entry fields such as
        // the dimension datasource, value type and dynamic condition are read per row; only groups
        // of the role in the given business categories come back.
        DynamicObject[] roleBu = PermDBServiceHelper.roleDimGrpDBService.load("id,index,bucafunc,entry,entry" +
                        ".dimension,entry.dimension.datasource,entry.isall,entry.dimval,entry.containssub,entry.structproject,entry" +
                        ".valtype,entry.dynacond",
                new QFilter[]{new QFilter("role", "=", roleId), new QFilter("bucafunc", "in", bucafuncid)});
        return roleBu;
    }

    /**
     * 获取角色被管理维度组
     *
     * @param roleId
     * @param bucafuncid
     * @return DynamicObject[]
     */
    public static DynamicObject[] geReRoledimgrp(String roleId, Set<Long> bucafuncid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roleexdimgrp");
        // Same shape as geRoledimgrp but on hrcs_roleexdimgrp, selecting entry fields without
        // isall, valtype or dynacond.
        DynamicObject[] roleBu = helper.load("id,index,bucafunc,entry,entry" +
                        ".dimension,entry.dimension.datasource,entry.dimval,entry.containssub,entry.structproject",
                new QFilter[]{new QFilter("role", "=", roleId), new QFilter("bucafunc", "in", bucafuncid)});
        return roleBu;
    }

    /**
     * 获取角色bu，按hrbucafunc归组
     *
     * @param roleId
     * @return Map
     */
    public static Map<Long, List<DynamicObject>> getRoleBuGroupByBu(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBu = helper.queryOriginalArray("id,org.id,org.name,containssub,hrbucafunc",
                new QFilter[]{new QFilter("role", "=", roleId)});

        // Keys groups by the numeric business category id via getLong, so rows sharing a category
        // share one list.
        return Arrays.stream(roleBu).collect(Collectors.groupingBy(dy -> dy.getLong("hrbucafunc")));
    }

    /**
     * 根据应用，角色获取单据行列规则或业务字段权限规则
     *
     * @param appIds
     * @param roleId
     * @return
     */
    public static DynamicObject[] geDataRuleByApp(List<String> appIds, String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledatarule");
        // Selects both the row/column rule entries and the base data rule entries so one query
        // serves both rule kinds for the given apps and role.
        DynamicObject[] roleBu = helper.query("id,app,entitytype,roledataruleentry,hrcs_rolebdruleentry,roledataruleentry" +
                ".datarule,hrcs_rolebdruleentry.bddatarule,roledataruleentry.permitem,hrcs_rolebdruleentry" +
                ".propkey,hrcs_rolebdruleentry.propentnum", new QFilter[]{new QFilter("app", "in", appIds),
                new QFilter("role", "=", roleId)});
        return roleBu;
    }

    /**
     * 获取业务类别对应应用内的应用ids
     *
     * @param controlfuntype
     * @return
     */
    public static Map<Long, List<String>> getAppByHrbucafunc(Set<Long> controlfuntype) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_appbusinesstype");
        // Apps are grouped into lists by business category id, so an app linked twice to one
        // category appears twice; getAppsByHrbucafunc collects sets instead.
        DynamicObject[] roleBu = helper.queryOriginalArray("id,app,businesstype.controlfuntype",
                new QFilter[]{new QFilter("businesstype.controlfuntype", "in", controlfuntype)});

        // 按业务类别归组应用id
        return Arrays.stream(roleBu).collect(Collectors.groupingBy(roleBuGroup -> roleBuGroup.getLong("businesstype" +
                        ".controlfuntype"),
                Collectors.mapping(roleBuGroup -> roleBuGroup.getString("app"), Collectors.toList())));
    }

    /**
     * 根据角色id、用户id获取权限用户角色关系
     *
     * @param roleId
     * @param userId
     * @return DynamicObject[]
     */
    public static DynamicObject[] getUserInfoByRoleAndUserId(String roleId, Long userId) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        QFilter roleFilter = new QFilter("role.id", "=", roleId);
        QFilter userFilter = new QFilter("user.id", "=", userId);
        // Both the role and the user must match; several relations of the same user to the role
        // can come back, hence an array.
        DynamicObject[] el = relateHelper.query("id,permfile,user,role.id,customenable,validstart,validend",
                new QFilter[]{roleFilter, userFilter});
        return el;
    }

    /**
     * 根据角色分配id获取员工角色
     *
     * @param relationId
     * @return DynamicObject[]
     */
    public static DynamicObject[] getUserRoleByRelation(Long relationId) {
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        // The relation field here is userrolerealt.id, unlike userrolerelat.id in the
        // dimension-group queries and userrolerelate.id in the data rule query; each must match
        // its own entity.
        QFilter relationFilter = new QFilter("userrolerealt.id", "=", relationId);
        return userRoleHelper.queryOriginalArray("id,org.id,org.name,includesuborg,index,userrolerealt" +
                ".id,bucafunc", new QFilter[]{relationFilter});
    }

    /**
     * 根据角色分配id获取员工维度组
     *
     * @param relationId
     * @return DynamicObject[]
     */
    public static DynamicObject[] getUserDimGrps(Long relationId, Set<Long> bucafuncIds) {
        QFilter relationFilter = new QFilter("userrolerelat.id", "=", relationId);
        QFilter bucafuncFilter = new QFilter("bucafunc.id", "in", bucafuncIds);
        // Loads dimension groups of one relation limited to the given business categories,
        // selecting isall, valtype and dynacond in addition to the fields read by
        // getReUserDimGrps.
        return PermDBServiceHelper.userRoleDimGrpDBService.load("id,userrolerelat.id,bucafunc.id,index,entry," +
                "entry.dimension,entry.dimension.datasource,entry.dimension.entitytype,entry.isall," +
                "entry.containssub,entry.dimval,entry.structproject,entry.valtype,entry.dynacond", new QFilter[]{relationFilter, bucafuncFilter});
    }

    /**
     * 根据角色分配id获取被管理员工组
     *
     * @param relationId
     * @return DynamicObject[]
     */
    public static DynamicObject[] getReUserDimGrps(Long relationId, Set<Long> bucafuncIds) {
        HRBaseServiceHelper dimGrpFilter = new HRBaseServiceHelper("hrcs_userroleexdimgrp");
        QFilter relationFilter = new QFilter("userrolerelat.id", "=", relationId);
        QFilter bucafuncFilter = new QFilter("bucafunc.id", "in", bucafuncIds);
        // Same relation and category filters as getUserDimGrps, but on hrcs_userroleexdimgrp with
        // the narrower entry field set.
        return dimGrpFilter.load("id,userrolerelat.id,bucafunc.id,index,entry," +
                        "entry.dimension,entry.dimension.datasource,entry.dimension.entitytype," +
                        "entry.containssub,entry.dimval,entry.structproject",
                new QFilter[]{relationFilter, bucafuncFilter});
    }

    /**
     * 根据角色分配id获取员工数据规则
     *
     * @param relationId
     * @return DynamicObject[]
     */
    public static DynamicObject[] getUserDataRule(Long relationId) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        // This entity links back through userrolerelate.id, a third spelling of the relation field
        // among these queries.
        QFilter relationFilter = new QFilter("userrolerelate.id", "=", relationId);
        return dataRuleHelper.query("id,app.id,entitytype.id,userrolerelate,dataruleentry,dataruleentry" +
                ".permitem,dataruleentry.datarule,bddataruleentry,bddataruleentry.propkey,bddataruleentry" +
                ".propentnum,bddataruleentry.bddatarule", new QFilter[]{relationFilter});
    }

    /**
     * 根据业务类别获取相关的应用
     *
     * @param funcIds
     * @return
     */
    public static Map<Long, Set<String>> getAppsByHrbucafunc(Set<Long> funcIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_appbusinesstype");
        DynamicObject[] appIds = helper.queryOriginalArray("id,app.id," +
                "businesstype.controlfuntype.id", new QFilter[]{new QFilter("businesstype.controlfuntype", "in", funcIds)});

        // Builds a map from business category id to a set of app ids; categories with no linked
        // app do not appear as keys.
        Map<Long, Set<String>> appsByHrbucafunc = Arrays.stream(appIds).collect(Collectors.groupingBy(dy -> dy.getLong(
                "businesstype.controlfuntype.id"), Collectors.mapping(dy -> dy.getString("app.id"), Collectors.toSet())));
        // When category 11 is requested it also receives every app with deploystatus 2 that is not
        // linked to any requested category. Example: funcIds {11, 12}, app A linked to 12 and app
        // B unlinked, gives 11 -> {B} and 12 -> {A}.
        if (funcIds.contains(RoleEditNewConst.HR_VIEW_LONG_ID)) {
            Set<String> hasHrBucaAppIds = Sets.newHashSetWithExpectedSize(16);
            appsByHrbucafunc.values().forEach(hasHrBucaAppIds::addAll);
            HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
            Set<String> noHrBucaAppIds = appHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("id",
                    "not in", hasHrBucaAppIds).and("deploystatus", "=", "2")}).stream().map(it -> it.getString("id")).collect(Collectors.toSet());
            // 未关联任何业务类别的已部署应用归入业务类别11
            appsByHrbucafunc.computeIfAbsent(RoleEditNewConst.HR_VIEW_LONG_ID, k -> Sets.newHashSet()).addAll(noHrBucaAppIds);
        }
        return appsByHrbucafunc;
    }

    /**
     * 根据应用id获取应用
     *
     * @return 应用集合
     */
    public static DynamicObjectCollection getAppById(Set<String> appId) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        QFilter appFilter = new QFilter("id", "in", appId);
        return dataRuleHelper.queryOriginalCollection("id,name", new QFilter[]{appFilter});
    }

    /**
     * 根据角色id获取角色
     *
     * @return 角色
     */
    public static DynamicObject getRoleName(String roleId) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("perm_role");
        QFilter appFilter = new QFilter("id", "=", roleId);
        // The name field is localized; roleAssignMembHandleLock reads it through getLocaleString
        // to build its lock key.
        return dataRuleHelper.queryOne("id,name", new QFilter[]{appFilter});
    }

    /**
     * 查询表单锁
     *
     * @param objectId
     * @param entitykey
     * @param operationkey
     * @return
     */
    public static boolean isMutexDataLock(String objectId, String entitykey, String operationkey) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("bos_datalock");
        QFilter relationFilter = new QFilter("objectid", "=", objectId);
        QFilter relationFilter2 = new QFilter("operationkey", "=", operationkey);
        QFilter relationFilter3 = new QFilter("entitykey", "=", entitykey);
        // True when one lock row matches all three of object id, operation key and entity key
        // together.
        return dataRuleHelper.isExists(new QFilter[]{relationFilter, relationFilter2, relationFilter3});
    }

    /**
     * 判断角色是否正在被分配
     *
     * @param roleId 角色id
     * @param roleName 角色名称
     * @return boolean
     */
    public static boolean isRoleAssigning(String roleId, String roleName) {
        HRBaseServiceHelper dataLockHelper = new HRBaseServiceHelper("bos_datalock");
        QFilter operationkeyFilter = new QFilter("operationkey", "=", "assign");
        QFilter entitykeyFilter = new QFilter("entitykey", "=", "hrcs_role");
        // Loads every assign lock on hrcs_role, not only this role's, because relation-level locks
        // are keyed by relation id and can only be matched to the role afterwards.
        DynamicObjectCollection dataLockColl = dataLockHelper.queryOriginalCollection("objectid",
                new QFilter[]{operationkeyFilter, entitykeyFilter});

        // No assign locks at all means nothing can be assigning this role.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(dataLockColl)) {
            return false;
        }

        Set<String> objectIds = dataLockColl.stream().map(dyna -> dyna.getString("objectid")).collect(Collectors.toSet());
        // Role-level assign locks use the role name as object id, as roleAssignMembHandleLock sets
        // them, so a name match means the member list itself is locked.
        if (objectIds.contains(roleName)) {
            return true;
        }

        // 若成员分配列表未锁定该角色，判断该角色的任意成员分配数据是否正被编辑
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // Only numeric object ids can be relation ids; role names and other keys are dropped
        // before parseLong, so they never raise a NumberFormatException. Example: keys {Sales,
        // 1001} keep just 1001.
        Set<Long> relatIds = objectIds.stream().filter(objectId -> StringUtils.isNumeric(objectId)).map(objectId ->
                Long.parseLong(objectId)).collect(Collectors.toSet());
        // True only if one of those locked relations belongs to this role; locks on other roles'
        // relations are ignored.
        return userRoleRelateHelper.isExists(new QFilter[]{new QFilter("id", "in", relatIds), new QFilter("role" +
                ".id", "=", roleId)});
    }

    /**
     * 角色分配成员加锁操作
     *
     * @param formView:
     * @return void
     */
    public static void roleAssignMembHandleLock(IFormView formView) {
        // Resolves the role for the form's role id so its localized name can serve as the lock
        // key.
        DynamicObject roleName = getRoleName(RoleServiceHelper.getRoleId(formView));
        ILocaleString nameLocal = roleName.getLocaleString("name");
        String name = nameLocal.getLocaleValue();
        // The lock is checked first so that an existing assign lock on this role is not taken
        // again; the lock key is the localized name, which isRoleAssigning compares against.
        boolean roleAssignDataLock = isMutexDataLock(name, "hrcs_role", "assign");
        if (!roleAssignDataLock) {
            // 没有被锁则加锁
            RoleServiceHelper.handleLock(roleName.getString("name"), "hrcs_role", formView,
                    "assign", ResManager.loadKDString("当前角色正在修改中，不允许分" + "配成员。",
                            "RoleMemberAssignDetailPlugin_2", "hrmp-hrcs-formplugin"));
        }
    }

    /**
     * 角色分配成员加锁操作
     *
     * @param formView:
     * @param key:
     * @return void
     */
    public static void assignMembHandleLock(IFormView formView, String key) {
        // key is used as the lock object id as given, so callers must pass the same value used
        // elsewhere for this lock, such as the role name or a relation id, for isRoleAssigning to
        // see it.
        boolean roleAssignDataLock = isMutexDataLock(key, "hrcs_role", "assign");
        if (!roleAssignDataLock) {
            // 没有被锁则加锁
            RoleServiceHelper.handleLock(key, "hrcs_role", formView,
                    "assign", ResManager.loadKDString("当前角色正在修改中，不允许分" + "配成员。",
                            "RoleMemberAssignDetailPlugin_2", "hrmp-hrcs-formplugin"));
        }
    }

    /**
     * 表单锁
     *
     * @param objectId
     * @param entitykey
     * @param operationkey
     * @return
     */
    public static DynamicObject[] mutexDataLockUser(String objectId, String entitykey, String operationkey) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("bos_datalock");
        QFilter relationFilter = new QFilter("objectid", "=", objectId);
        QFilter relationFilter2 = new QFilter("operationkey", "=", operationkey);
        QFilter relationFilter3 = new QFilter("entitykey", "=", entitykey);
        // Returns the user of each matching lock so callers can show who holds it.
        return dataRuleHelper.query("user", new QFilter[]{relationFilter, relationFilter2, relationFilter3});
    }

    /**
     * 显示角色是被编辑中
     *
     * @param view:
     * @return void
     */
    public static void showRoleEditTips(IFormView view) {
        // Looks up modify locks on perm_role keyed by role id, unlike the assign locks on
        // hrcs_role keyed by name.
        DynamicObject[] dynamicObjects = mutexDataLockUser(RoleServiceHelper.getRoleId(view), "perm_role", "modify");
        String name = "";
        // Uses the first lock holder's name when one exists; the tip is shown in either case.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            name = dynamicObjects[0].getString("user.name");
        }
        view.showTipNotification(ResManager.loadKDString("%s正在编辑该记录，以查看方式打开。", "AdminGroupPermEdit_6", "hrmp-hrcs-formplugin", name));
    }

    /**
     * 显示角色分配员工的角色正在编辑中
     *
     * @param view:
     * @param key:
     * @return void
     */
    public static void showRoleAssignEditTips(IFormView view, String key) {
        DynamicObject[] dynamicObjects = mutexDataLockUser(key, "hrcs_role", "assign");
        String name = "";
        // Here the tip is shown only when a lock holder is found, unlike showRoleEditTips.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            name = dynamicObjects[0].getString("user.name");
            view.showTipNotification(ResManager.loadKDString("%s正在编辑该记录，以查看方式打开。", "AdminGroupPermEdit_6", "hrmp-hrcs-formplugin", name));
        }
    }

    /**
     * Leaves eventArgs untouched, so this instance adds no filters of its own; the isNotEmpty
     * check in the member queries drops its result when nothing was set.
     */
    @Override
    public void beforeShowRoleMemberList(ShowRoleMemberListEventArgs eventArgs) {
    }
}
