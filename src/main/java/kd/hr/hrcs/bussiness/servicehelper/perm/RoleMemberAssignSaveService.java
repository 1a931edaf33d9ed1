/*
 * Saves, removes and rebuilds the links between permission files and roles, along with the data
 * scope attached to each link. Every save entry point turns its input into UserRoleAssignParam
 * objects and hands them to RoleAssignService. It inserts when there is no prior relation id and
 * updates otherwise, then clears the permission caches of the affected files. Deletion removes
 * perm_userrole rows first, then, inside a new transaction, hrcs_userrole rows, relations and
 * custom data. The read side assembles role-level or relation-level scope records into
 * RoleDataPermModel objects, one per business function, and checkSaveRoleMember validates such
 * models against values held in the form's page cache.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.RoleMemberService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberDetailModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static methods and shared helpers, so any caller can use it without creating an
 * instance; the helpers are bound to fixed entity names once, when the class loads.
 */
@ExcludeFromJacocoGeneratedReport
public class RoleMemberAssignSaveService {

    private static final Log LOGGER = LogFactory.getLog(RoleMemberAssignSaveService.class);

    /**
     * Relation rows; their ids are the keys of relationAndCustom, and doDeleteSame deletes them
     * inside its transaction.
     */
    private static final HRBaseServiceHelper RELATION_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    /**
     * hrcs_userrole rows found through the relations; doDeleteSame deletes them inside the same
     * transaction as the relations.
     */
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");

    /**
     * perm_userrole rows referenced by each user role's userrolepf.id; doDeleteSame deletes them
     * before it opens its transaction.
     */
    private static final HRBaseServiceHelper PERM_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");

    /**
     * Unlinks one role from several permission files. The relations actually deleted are the keys
     * of relationAndCustom; the permission-file ids decide which caches are cleared.
     */
    public static boolean deleteRoleMember(String roleId, Set<Long> permFileIds, Map<Long, String> relationAndCustom) {
        QFilter[] qFilters = {new QFilter("permfile", "in", permFileIds),
                new QFilter("role", "=", roleId)};

        return doDelete(relationAndCustom, qFilters, Lists.newArrayList(permFileIds));
    }

    /**
     * Unlinks several roles from one permission file by the same path as deleteRoleMember; only
     * that one file's cache is cleared afterwards.
     */
    public static boolean deleteMemberRole(String[] roleIds, long permFileId, Map<Long, String> relationAndCustom) {
        QFilter[] qFilters = {new QFilter("permfile", "=", permFileId), new QFilter("role", "in", roleIds)};
        return doDelete(relationAndCustom, qFilters, Lists.newArrayList(permFileId));
    }

    /**
     * Returns false for a null or empty map and then touches neither data nor caches. Otherwise it
     * returns doDeleteSame's result, and the caches are cleared even when that result is false.
     */
    private static boolean doDelete(Map<Long, String> relationAndCustom, QFilter[] qFilters, List<Long> permFileIds) {
        if (CollectionUtils.isEmpty(relationAndCustom)) {
            return false;
        }
        // Only the value "1" marks a custom relation. For example {101:"1", 102:"0"} gives {101},
        // so only relation 101 also loses its data rules, field permissions and dimension groups.
        Set<Long> customRelationIds = relationAndCustom.entrySet().stream()
                .filter(dy -> "1".equals(dy.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        LOGGER.info("deleteUserRoleData() customRelationIds:{}", customRelationIds);

        boolean result = doDeleteSame(relationAndCustom.keySet(), customRelationIds);

        // 清除缓存并通知三方应用
        HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileIds);

        return result;
    }

    /**
     * Removes the custom data of the given relations. It is called only inside the try block of
     * doDeleteSame, so an exception here marks that transaction for rollback and makes the delete
     * return false.
     */
    private static void doDeleteCustom(Set<Long> custom) {
        // 根据用户角色关联id，查询用户角色数据规则 hrcs_userdatarule
        DynamicObjectCollection userDataRuleCol = HRPermServiceHelper.queryMultiUserDataRule(custom);
        // 根据用户数据规则id，删除用户角色数据规则及分录
        List<Long> userDataRuleIds = userDataRuleCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The rule headers are queried first because deleting both the headers and their entries
        // needs the header ids.
        HRPermServiceHelper.deleteUserDataRuleAndEntry(userDataRuleIds);

        // 根据用户角色关联id，删除字段权限 hrcs_userfieldperm
        DynamicObjectCollection userFieldPermCol = HRPermServiceHelper.queryMultiUserFieldPerm(custom);
        List<Long> userFieldPermIds = userFieldPermCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Field permissions are removed by their own ids, which the query above collected through
        // the relation ids.
        HRPermServiceHelper.deleteUserFieldPerm(userFieldPermIds);

        // 根据用户角色关联id，删除维度组、交集和排除的维度组hrcs_userroleexdimgrp
        PermDBServiceHelper.userRoleDimGrpDBService.deleteByFilter(new QFilter[]{new QFilter("userrolerelat", "in", custom)});
        HRBaseServiceHelper reDimGrpHelper = new HRBaseServiceHelper("hrcs_userroleexdimgrp");
        reDimGrpHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerelat", "in", custom)});
    }

    /**
     * Deletes in a fixed order. perm_userrole rows go first, and a failure there returns false
     * before anything else changes. Then user roles, relations and custom data are deleted
     * together in one new transaction.
     */
    private static boolean doDeleteSame(Set<Long> relationIds, Set<Long> customRelationIds) {
        boolean result = true;

        // One pass collects both the hrcs_userrole ids and the perm_userrole ids they point to
        // through userrolepf.id.
        DynamicObject[] userRoles = RoleMemberAssignServiceHelper.getPermRoleByUserRole(relationIds);
        Set<String> permRoleIds = Sets.newHashSetWithExpectedSize(userRoles.length);
        Set<Long> userRoleIds = Sets.newHashSetWithExpectedSize(userRoles.length);
        Arrays.stream(userRoles).forEach(userRole -> {
            permRoleIds.add(userRole.getString("userrolepf.id"));
            userRoleIds.add(userRole.getLong("id"));
        });
        // Skipped when the relations have no hrcs_userrole rows; the transaction below still runs
        // and deletes the relations.
        if (!CollectionUtils.isEmpty(permRoleIds)) {
            QFilter[] permRoleFilter = {new QFilter("id", "in", permRoleIds)};
            int cnt = PERM_ROLE_HELPER.deleteByFilter(permRoleFilter);
            // A count below one alone does not fail the delete. The rows are queried again, and
            // the method stops only if some still exist, so rows that are already gone let the
            // delete continue.
            if (cnt < 1) {
                DynamicObject[] unDelete = PERM_ROLE_HELPER.queryOriginalArray("id", permRoleFilter);
                if (!ObjectUtils.isEmpty(unDelete)) {
                    LOGGER.error("doDeleteSame() delete permRole fail. ");
                    return false;
                }
            }
        }


        // requiresNew gives the remaining deletes their own transaction. An exception marks it for
        // rollback, so user roles, relations and custom data go together or not at all; the
        // perm_userrole delete above ran before this transaction was opened.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (!CollectionUtils.isEmpty(userRoleIds)) {
                    USER_ROLE_HELPER.delete(userRoleIds.toArray(new Long[0]));
                }
                // Relations are deleted even when no user-role rows were found.
                RELATION_HELPER.delete(relationIds.toArray(new Long[0]));
                if (!CollectionUtils.isEmpty(customRelationIds)) {
                    doDeleteCustom(customRelationIds);
                }
            } catch (Exception ex) {
                // Only the exception message is logged; the caller sees just the false result.
                LOGGER.error("doDeleteSame userRole or relation fail.{}", ex.getMessage());
                // 删除失败，回滚
                tx.markRollback();
                result = false;
            }
        }
        return result;
    }

    /**
     * Assigns one role to many permission files, all with the same validity dates. Each file
     * becomes one detail, and the single model goes through the list overload, so 3 files produce
     * 3 assignment params.
     */
    public static void saveRoleMember(Long[] permFileIds, String roleId, Date startDate, Date endDate,
                                      String operationType, Long relationIdBefore, String pageSource) {
        RoleMemberModel model = new RoleMemberModel();
        model.setRoleId(roleId);
        List<RoleMemberDetailModel> details = Lists.newArrayListWithExpectedSize(permFileIds.length);
        Arrays.stream(permFileIds).forEach(permFileId -> {
            RoleMemberDetailModel detail = new RoleMemberDetailModel(permFileId, startDate, endDate, "0", 0L);
            details.add(detail);
        });
        model.setDetails(details);

        saveRoleMember(Collections.singletonList(model), operationType, relationIdBefore, pageSource);
    }

    /**
     * Turns every role and detail pair into one UserRoleAssignParam. It records where the
     * assignment came from and, for modifications, the state before the change. It then saves the
     * whole batch in one call and clears caches for every file in it. A null or empty list does
     * nothing.
     */
    public static void saveRoleMember(List<RoleMemberModel> roleMembers, String operationType, Long relationIdBefore, String pageSource) {
        if (CollectionUtils.isEmpty(roleMembers)) {
            return;
        }
        // The capacity is only a hint; the list grows to one entry per role and detail pair.
        List<UserRoleAssignParam> userRoleAssignParams = Lists.newArrayListWithExpectedSize(16);
        for (RoleMemberModel roleMember : roleMembers) {
            for (RoleMemberDetailModel memberDetail : roleMember.getDetails()) {
                // The current request user is recorded as the operator of each assignment.
                UserRoleAssignParam param = new UserRoleAssignParam(memberDetail.getPermFileId(),
                        roleMember.getRoleId(), memberDetail.getValidStart(), memberDetail.getValidEnd(),
                        RequestContext.get().getCurrUserId());
                AssignSource assignSource = param.getAssignSource();
                assignSource.setSourceType("1");
                assignSource.setPageSource(pageSource);
                // Source type ends up "2" only for userRoleCopy and "1" for every other operation;
                // the value set two lines above is overwritten here.
                if (HRStringUtils.equals(operationType, "userRoleCopy")) {
                    assignSource.setSourceType("2");
                } else {
                    assignSource.setSourceType("1");
                }
                try {
                    // userRoleAdd, userRoleCopy and userRoleInit are logged under their own
                    // operation type. Any other value, null included, is treated as
                    // userRoleModify.
                    if (HRStringUtils.equals("userRoleAdd", operationType) || HRStringUtils.equals("userRoleCopy", operationType) || HRStringUtils.equals("userRoleInit", operationType)) {
                        assignSource.setObType(operationType);
                    } else {
                        assignSource.setObType("userRoleModify");
                        // A before-state is built only for a modification with a nonzero prior
                        // relation id. It is read from the stored relation with that id.
                        if (relationIdBefore != 0L) {
                            // 更新前的角色
                            HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
                            DynamicObject relateDyBefore = USER_ROLE_RE_HELPER.queryOne(relationIdBefore);
                            String customenable = relateDyBefore.getString("customenable");
                            // Relations whose customenable is "1" get their before-state from
                            // RoleAssignParamBuilder. Other relations copy the permission file,
                            // validity dates, source type, init record and scheme from the stored
                            // row.
                            if (HRStringUtils.equals("1", customenable)) {
                                UserRoleAssignParam userRoleAssignParam = RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(roleMember.getRoleId(), relationIdBefore);
                                param.setUserRoleAssignParamBefore(userRoleAssignParam);
                            } else {
                                long permFileId = relateDyBefore.getLong("permfile.id");
                                Date validStart = relateDyBefore.getDate("validstart");
                                Date validEnd = relateDyBefore.getDate("validend");
                                // The before param takes the role id from the current model, not
                                // from the stored relation.
                                UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, roleMember.getRoleId(),
                                        validStart, validEnd, RequestContext.get().getCurrUserId());
                                AssignSource beforeAssignSource = beforeParam.getAssignSource();
                                beforeAssignSource.setRelateId(relationIdBefore);
                                beforeAssignSource.setSourceType(relateDyBefore.getString("sourcetype"));
                                beforeAssignSource.setInitRecordId(relateDyBefore.getLong("initrecord.id"));
                                beforeAssignSource.setSchemeId(relateDyBefore.getLong("scheme.id"));
                                param.setUserRoleAssignParamBefore(beforeParam);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Failures while building log data are only logged. The param is still added
                    // below, so the assignment goes ahead without a before-state.
                    LOGGER.error("saveRoleMember permlog error", ex);
                }
                // 角色分配
                userRoleAssignParams.add(param);
            }
        }
        // Insert or update is chosen once for the whole batch. A null or 0 relationIdBefore
        // inserts every param; any other value updates them all, and no page cache is passed.
        if (Objects.isNull(relationIdBefore) || Objects.equals(relationIdBefore, 0L)) {
            RoleAssignService.roleAssignUserBatch(userRoleAssignParams);
        } else {
            RoleAssignService.roleAssignUserUpdateBatch(userRoleAssignParams, null);
        }
        // 清除缓存并通知三方应用
        HRPermCacheMgr.clearAllCacheAndNotifyAsync(userRoleAssignParams.stream().map(UserRoleAssignParam::getPermFileId).collect(Collectors.toList()));
    }

    /**
     * Assigns several roles to one permission file by making one model per role with a single
     * detail. A null or empty array is logged and ignored.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void saveUserRole(String[] roleIds, Long permFileId, Date startDate, Date endDate,
                                    String operationType, Long relationIdBefore, String pageSource) {
        if (ObjectUtils.isEmpty(roleIds)) {
            LOGGER.error("saveUserRole() roleIds is empty.");
            return;
        }
        List<RoleMemberModel> models = Lists.newArrayListWithExpectedSize(roleIds.length);
        // 把角色转成角色成员模型
        Arrays.stream(roleIds).forEach(roleId -> {
            RoleMemberModel model = new RoleMemberModel();
            model.setRoleId(roleId);
            // Every role shares the same file and dates; only the role id differs between models.
            model.setDetails(Collections.singletonList(new RoleMemberDetailModel(permFileId, startDate, endDate, "0", 0L)));
            models.add(model);
        });

        // 角色保存
        saveRoleMember(models, operationType, relationIdBefore, pageSource);
    }

    /**
     * Builds the cross product of roles and files. For example 2 roles and 3 files give 2 models
     * with 3 details each, so 6 assignments. It passes 0L, so it always inserts, and an empty role
     * list returns at once.
     */
    public static void saveUserPermRole(List<String> roleIds, List<Long> permFileIds, Date startDate, Date endDate,
                                        String operationType, String pageSource) {
        if (ObjectUtils.isEmpty(roleIds)) {
            return;
        }
        List<RoleMemberModel> models = Lists.newArrayListWithExpectedSize(roleIds.size());
        for (String roleId : roleIds) {
            RoleMemberModel model = new RoleMemberModel();
            model.setRoleId(roleId);
            // 把角色转成角色成员模型
            List<RoleMemberDetailModel> detailModels = Lists.newArrayListWithExpectedSize(permFileIds.size());
            for (Long permFileId : permFileIds) {
                detailModels.add(new RoleMemberDetailModel(permFileId, startDate, endDate, "0", 0L));
            }
            model.setDetails(detailModels);
            models.add(model);
        }
        // 角色保存
        saveRoleMember(models, operationType, 0L, pageSource);
    }

    /**
     * Copies custom permissions from existing relations onto permission files. For every file and
     * every (role id, relation id) pair it reads the source relation's field permissions and
     * custom scope. Pairs without custom scope are skipped; each remaining pair is inserted on its
     * own. Caches are cleared once, after all loops.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void saveUserPermRoleCustom(List<Pair<String, Long>> roleRelationIdPairs, List<Long> permFileIds, Date startDate,
                                              Date endDate, String operationType, String pageSource) {
        for (Long permFileId : permFileIds) {
            for (Pair<String, Long> roleRelationIdPair : roleRelationIdPairs) {
                String roleId = roleRelationIdPair.getLeft();
                // 获取原来的配置字段权限
                Long relationId = roleRelationIdPair.getRight();
                Map<String, UserRoleFieldPermInfo> userFieldPermInfo =
                        RoleMemberService.getUserFieldPermInfoFromDatabase(null, null, relationId);
                // Both lookups sit inside the file loop, so the same source relation is read again
                // for every permission file.
                List<RoleDataPermModel> roleMemberInfoCustom = getRoleMemberInfoCustom(relationId);
                if (CollectionUtils.isEmpty(roleMemberInfoCustom)) {
                    // 不存在自定义的权限
                    continue;
                }
                // Passes 0L as the before-relation id, which matches the insert call that follows.
                List<UserRoleAssignParam> params = RoleAssignParamBuilder.buildAssignParamCustomSingle(roleId, permFileId, startDate, endDate,
                        roleMemberInfoCustom, userFieldPermInfo, operationType, 0L, pageSource);
                RoleAssignService.roleAssignUserBatch(params);
            }
        }
        // 清除缓存并通知三方应用
        HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileIds);
    }

    /**
     * Saves one custom assignment edited on a form. Field permission settings come from the view's
     * page cache, not from the database. A null or empty model list returns before any cache is
     * touched.
     */
    public static void saveRoleMemCustom(IFormView view, String roleId, long permFileId, Date validStart, Date validEnd,
                                         List<RoleDataPermModel> models, String operationType, Long beforeRelateId, String pageSource) {

        if (CollectionUtils.isEmpty(models)) {
            return;
        }

        // The cache helper wraps the view's page cache; it supplies field permissions here and is
        // handed on to the update path below.
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        // 字段权限配置数据
        Map<String, UserRoleFieldPermInfo> fieldPermInfo = pageCacheUtil.getFieldPermData();

        List<UserRoleAssignParam> params = RoleAssignParamBuilder.buildAssignParamCustomSingle(roleId, permFileId,
                validStart, validEnd, models, fieldPermInfo, operationType, beforeRelateId, pageSource);
        // A null or 0 beforeRelateId inserts. Otherwise the params are updated, and the page cache
        // helper is passed along, unlike the update path in saveRoleMember, which passes null.
        if (Objects.isNull(beforeRelateId) || Objects.equals(beforeRelateId, 0L)) {
            RoleAssignService.roleAssignUserBatch(params);
        } else {
            RoleAssignService.roleAssignUserUpdateBatch(params, pageCacheUtil);
        }

        // 清除缓存并通知三方应用
        HRPermCacheMgr.clearAllCacheAndNotifyAsync(Long.valueOf(permFileId));
    }

    /**
     * Stamps the create and modify fields with the same date and the same current request user.
     * Calling it on an existing object therefore also overwrites its creator and creation time.
     */
    public static void setSysField(DynamicObject object, Date date) {
        object.set("createtime", date);
        object.set("creator", RequestContext.get().getCurrUserId());
        object.set("modifytime", date);
        object.set("modifier", RequestContext.get().getCurrUserId());
    }


    /**
     * Builds the role-level scope template for every business function of the role, keyed by the
     * function id as a string. With newflag true the template is blank: org and data rule maps are
     * empty, only one dimension group is kept per function, and its dimensions carry no values.
     */
    public static Map<String, RoleDataPermModel> assembleRoleDataPermModelList(String roleId, boolean newflag) {
        // <hrbucafunc, RoleDataPermModel>
        Map<String, RoleDataPermModel> roleDataPermModelMap = Maps.newHashMapWithExpectedSize(16);
        // <hrbucafunc, List<hrcs_rolebucafuncentry>>
        Map<Long, List<DynamicObject>> roleBuById = RoleMemberAssignServiceHelper.getRoleBuGroupByBu(roleId);
        // hrbucafunc ids
        Set<Long> buIdSet = roleBuById.keySet();
        //角色组织范围权限设置
        //<hrcs_roledimgrp>
        DynamicObject[] roleImgGrpDys = RoleMemberAssignServiceHelper.geRoledimgrp(roleId, buIdSet);

        // 业务操作交集、业务操作排除维度组
        DynamicObject[] reRoleImgGrpDys = RoleMemberAssignServiceHelper.geReRoledimgrp(roleId, buIdSet);
        // Grouping by business function lets each function pick only its own groups. A function
        // with no groups gets null here, which the Optional below handles.
        Map<Long, List<DynamicObject>> roleImgGrpDysGroupByBu = Arrays.stream(roleImgGrpDys)
                .collect(Collectors.groupingBy(roleImgGrpDy -> roleImgGrpDy.getLong("bucafunc.id")));
        Map<Long, List<DynamicObject>> reRoleImgGrpDysGroupByBu = Arrays.stream(reRoleImgGrpDys)
                .collect(Collectors.groupingBy(roleImgGrpDy -> roleImgGrpDy.getLong("bucafunc.id")));

        // 业务组织关联的应用
        Map<Long, List<String>> appByHrbucafunc = RoleMemberAssignServiceHelper.getAppByHrbucafunc(buIdSet);
        // 角色数据规则
        Map<Long, DynamicObject[]> roleDataRuleByHrbu = Maps.newHashMapWithExpectedSize(16);
        // Data rules are queried once per business function, using the apps linked to it. A
        // function missing from this map later falls back to an empty array through getOrDefault.
        appByHrbucafunc.forEach((appByBuKey, appByBuValue) -> {
            DynamicObject[] roleDataRuleDynamic = RoleMemberAssignServiceHelper.geDataRuleByApp(appByBuValue, roleId);
            roleDataRuleByHrbu.put(appByBuKey, roleDataRuleDynamic);
        });
        // 角色的业务分类/(业务操作和数据范围的组合)
        roleBuById.forEach((buKey, value) -> {
            // Fresh maps for each function keep one function's rules and groups out of another's
            // model.
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
            Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(16);
            RoleDataPermModel roleDataPermModel = new RoleDataPermModel();
            /**
             * 1、设置组织范围
             */
            setOrgList(buKey, value, roleDataPermModel, newflag);
            /*
             * 2、设置维度信息
             */
            List<DynamicObject> roleImgGrpList = roleImgGrpDysGroupByBu.get(buKey);
            // In newflag mode the grouped list is cut down in place to its first element, so
            // groups [g1, g2, g3] leave only g1 in the template.
            if (newflag && null != roleImgGrpList && roleImgGrpList.size() > 1) {
                DynamicObject roleImgGrp = roleImgGrpList.get(0);
                roleImgGrpList.clear();
                roleImgGrpList.add(roleImgGrp);
            }
            Optional.ofNullable(roleImgGrpList)
                    .ifPresent(roleImgGrps -> roleImgGrps.forEach(roleImgGrp -> {
                        // setDimGroupModel fills the new model and stores it in dimGroupMap under
                        // the group's id.
                        DimGrpModel dimGrpModel = new DimGrpModel();
                        setDimGroupModel(dimGroupMap, roleImgGrp, dimGrpModel, newflag, false);
                    }));
            roleDataPermModel.setDimGroupMap(dimGroupMap);
            /**
             * 3、业务操作交集、业务操作排除维度组
             */
            Map<String, DimGrpModel> reDimGroupMap = Maps.newHashMapWithExpectedSize(16);
            List<DynamicObject> reRoleImgGrpList = reRoleImgGrpDysGroupByBu.get(buKey);
            // Same trimming as for the business-scope groups, applied to the intersection and
            // exclusion groups.
            if (newflag && null != reRoleImgGrpList && reRoleImgGrpList.size() > 1) {
                DynamicObject roleImgGrp = reRoleImgGrpList.get(0);
                reRoleImgGrpList.clear();
                reRoleImgGrpList.add(roleImgGrp);
            }
            Optional.ofNullable(reRoleImgGrpList)
                    .ifPresent(roleImgGrps -> roleImgGrps.forEach(roleImgGrp -> {
                        DimGrpModel dimGrpModel = new DimGrpModel();
                        // isExBusiness true keeps limit, value type and dynamic condition off
                        // these dimensions.
                        setDimGroupModel(reDimGroupMap, roleImgGrp, dimGrpModel, newflag, true);
                    }));
            roleDataPermModel.setReDimGroupMap(reDimGroupMap);
            /*
             * 4、数据权限
             */
            setRoleDataRuleModel(appEntity2DataRules, roleDataRuleByHrbu.getOrDefault(buKey, new DynamicObject[0]), newflag);
            roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
            // Keyed by the function id as a string; function 1001 is stored under "1001".
            roleDataPermModelMap.put(buKey.toString(), roleDataPermModel);
        });
        return roleDataPermModelMap;
    }


    /**
     * 设置角色的数据权限对象
     *
     * @param appEntity2DataRules key:应用id#业务实体
     * @param newflag             重置多维组织标识
     */
    private static void setRoleDataRuleModel(Map<String, RoleDataRuleMainModel> appEntity2DataRules, DynamicObject[] roleDataRuleDynamic, boolean newflag) {
        // Each role data rule record becomes one RoleDataRuleMainModel keyed by app and entity
        // type. A later record with the same pair replaces the earlier one.
        Arrays.stream(roleDataRuleDynamic)
                .forEach(roleDataRuleObj -> {
                    String entitytype = roleDataRuleObj.getString("entitytype");
                    RoleDataRuleMainModel roleDataRuleMainModel = new RoleDataRuleMainModel();
                    DynamicObjectCollection roleDataruleEntry = roleDataRuleObj.getDynamicObjectCollection("roledataruleentry");
                    DynamicObjectCollection roleBdRuleEntry = roleDataRuleObj.getDynamicObjectCollection("hrcs_rolebdruleentry");
                    Map<String, RoleDataRuleEntryModel> dataRuleMap = Maps.newHashMapWithExpectedSize(roleDataruleEntry.size());
                    Map<String, RoleBdDataRuleEntryModel> bdDataRuleList = Maps.newHashMapWithExpectedSize(roleBdRuleEntry.size());
                    // Entries are grouped by rule id so that each rule lists every permission item
                    // it covers. For example (r1,p1), (r1,p2), (r2,p1) give r1 → [p1, p2] and r2 →
                    // [p1].
                    Map<Long, List<DynamicObject>> dataRule = roleDataruleEntry.stream()
                            .collect(Collectors.groupingBy(roleDataGroup -> roleDataGroup.getLong("datarule.id")));
                    dataRule.forEach((dataRuleKey, dataRuleValue) -> {
                        RoleDataRuleEntryModel roleDataRuleEntryModel = new RoleDataRuleEntryModel();
                        // 业务对象
                        roleDataRuleEntryModel.setBusinessObject(entitytype);
                        // 业务分类id
                        roleDataRuleEntryModel.setDataRuleId(String.valueOf(dataRuleKey));
                        // 操作id
                        roleDataRuleEntryModel.setPermItem(dataRuleValue.stream()
                                .map(roleDataRuleEntryDynamic -> roleDataRuleEntryDynamic.getString("permitem.id"))
                                .collect(Collectors.toList()));
                        dataRuleMap.put(String.valueOf(dataRuleKey), roleDataRuleEntryModel);
                    });
                    // Base-data rule entries are keyed by property key, so of two entries on the
                    // same property only the last is kept.
                    roleBdRuleEntry.forEach(roleBdRuleEntryDyn -> {
                        RoleBdDataRuleEntryModel roleBdDataRuleEntryModel = new RoleBdDataRuleEntryModel();
                        String proKey = roleBdRuleEntryDyn.getString("propkey");
                        roleBdDataRuleEntryModel.setBusinessObject(entitytype);
                        roleBdDataRuleEntryModel.setDataRuleId(roleBdRuleEntryDyn.getString("bddatarule.id"));
                        roleBdDataRuleEntryModel.setProperty(roleBdRuleEntryDyn.getString("propkey"));
                        roleBdDataRuleEntryModel.setPropertyNum(roleBdRuleEntryDyn.getString("propentnum"));
                        bdDataRuleList.put(proKey, roleBdDataRuleEntryModel);
                    });
                    // Both maps are built in either mode, but newflag throws them away. The entity
                    // key stays present with empty rule maps, so the template still lists the
                    // entity.
                    if (newflag) {
                        roleDataRuleMainModel.setDataRuleMap(new HashMap<>());
                        roleDataRuleMainModel.setBdDataRuleMap(new HashMap<>());
                    } else {
                        roleDataRuleMainModel.setDataRuleMap(dataRuleMap);
                        roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleList);
                    }
                    // The key joins the app value and the entity type with "#"; app "A1" and
                    // entity type "e1" give "A1#e1".
                    String concat = roleDataRuleObj.getString("app")
                            .concat("#")
                            .concat(entitytype);
                    appEntity2DataRules.put(concat, roleDataRuleMainModel);
                });
    }

    /**
     * 设置维度信息对象
     *
     * @param newflag       重置多维组织标识
     * @param isExBusiness  业务操作排除的维度
     */
    private static void setDimGroupModel(Map<String, DimGrpModel> dimGroupMap, DynamicObject roleImgGrp, DimGrpModel dimGrpModel, boolean newflag, boolean isExBusiness) {
        // TreeMap keeps the dimensions ordered by dimension number, so the model's order does not
        // depend on query order.
        TreeMap<String, DimModel> dimMap = Maps.newTreeMap();
        dimGrpModel.setDimGroup(String.valueOf(roleImgGrp.get("id")));
        dimGrpModel.setSeq(roleImgGrp.getInt("index"));
        DynamicObjectCollection entry = roleImgGrp.getDynamicObjectCollection("entry");
        // Entries are grouped by dimension id. The first entry of each group gives the dimension
        // number, and it is passed with all non-empty values so RoleDataPermHelper resolves
        // display names in one lookup.
        Map<Long, List<DynamicObject>> collect = entry.stream()
                .collect(Collectors.groupingBy(en -> en.getLong("dimension.id")));
        collect.forEach((dimId, dimensionValue) -> {
            String dimNumber = dimensionValue.get(0).getString("dimension.number");
            DimModel dimModel = new DimModel();
            dimModel.setDimId(dimId.toString());
            dimModel.setDimNumber(dimNumber);

            Map<String, Map<String, Object>> dimValues = Maps.newHashMapWithExpectedSize(dimensionValue.size());
            Set<String> valSet = dimensionValue.stream().map(valItem -> valItem.getString("dimval"))
                    .filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
            DynamicObject firstDimModelVal = dimensionValue.stream().findFirst().orElse(null);
            Map<String, String> dimensionValueMap = RoleDataPermHelper.getDimensionValName(firstDimModelVal, valSet);

            // In newflag mode each entry returns early, so the dimension is stored with an empty
            // value map and no limit.
            dimensionValue.forEach(dimModelVal -> {
                Map<String, Object> dimValMap = Maps.newHashMapWithExpectedSize(16);
                // 业务操作交集、业务操作排除的组织类型编码
                dimModel.setDimNumber(dimModelVal.getString("dimension.number"));
                // 角色维护，维度只会到操作级
                if (newflag) {
                    return;
                }
                DynamicObject structProject = dimModelVal.getDynamicObject("structproject");
                String dimVal = dimModelVal.getString("dimval");
                dimValMap.put("includeSub", dimModelVal.get("containssub"));
                dimValMap.put("dimval", dimVal);
                dimValMap.put("id", dimVal);
                // Falls back to the raw value when no name was resolved for it.
                dimValMap.put("name", dimensionValueMap.getOrDefault(dimVal, dimVal));
                // Limit, value type and dynamic condition apply only to business-scope groups.
                // Because limit is set for every entry, the last entry's isall decides it: "1"
                // when true, "0" otherwise.
                if (!isExBusiness) {
                    dimValMap.put("valueType", dimModelVal.getString("valtype"));
                    dimValMap.put("dynamicCondition", dimModelVal.getString("dynacond.id"));
                    dimModel.setLimit(dimModelVal.getBoolean("isall") ? "1" : "0");
                }
                boolean isOrgTeamDimension = HRStringUtils.equals("orgteam", dimModelVal.getDynamicObject("dimension")
                        .getString("datasource"));
                boolean isAll = dimModelVal.containsProperty("isall") && dimModelVal.getBoolean("isall");
                // An orgteam value with no structure project, with isall, or with an empty value
                // is not stored and forces the whole dimension to limit "0". For example, an
                // orgteam entry with isall true first sets "1", then is logged and dropped with
                // "0".
                if (isOrgTeamDimension && (null == structProject || isAll || HRStringUtils.isEmpty(dimVal))) {
                    LOGGER.info("Got illegal dimension value with isAll: {}, dimId: {}, dimVal: {}.", isAll, dimId, dimVal);
                    dimModel.setLimit("0");
                    return;
                }
                // With a structure project the key is value#projectPk, so the same value under two
                // projects stays as two entries. Without one, the raw value is the key and repeats
                // overwrite each other.
                if (null != structProject) {
                    dimValMap.put("structProject", structProject);
                    dimValues.put(dimVal + "#" + structProject.getPkValue(), dimValMap);
                } else {
                    dimValues.put(dimVal, dimValMap);
                }
            });
            dimModel.setDimValues(dimValues);
            dimMap.put(dimNumber, dimModel);
        });

        dimGrpModel.setDimMap(dimMap);
        dimGroupMap.put(roleImgGrp.getString("id"), dimGrpModel);
    }

    /**
     * 设置组织范围对象集合
     */
    private static void setOrgList(Long buKey, List<DynamicObject> value,
                                   RoleDataPermModel roleDataPermModel, boolean newflag) {
        // Builds the org scope of one business function keyed by org id. Rows without an org id
        // are skipped, and a repeated org keeps the last row's settings.
        Map<String, Map<String, Object>> orgMap = Maps.newHashMapWithExpectedSize(16);
        roleDataPermModel.setHrBuCaFunc(buKey);
        value.forEach(dynamicObject -> {
            if (HRStringUtils.isEmpty(dynamicObject.getString("org.id"))) {
                return;
            }
            Map<String, Object> orgInfoMap = Maps.newHashMapWithExpectedSize(16);
            orgInfoMap.put("id", dynamicObject.getString("org.id"));
            orgInfoMap.put("name", dynamicObject.getString("org.name"));
            orgInfoMap.put("includeSub", dynamicObject.getBoolean("containssub"));
            orgMap.put(dynamicObject.getString("org.id"), orgInfoMap);
        });
        // In newflag mode the map built above is thrown away, so the template carries an empty org
        // scope.
        if (newflag) {
            roleDataPermModel.setOrgMap(new HashMap<>());
        } else {
            roleDataPermModel.setOrgMap(orgMap);
        }
    }

    /**
     * 查询出用户角色关联下自定义的权限分配数据
     *
     * @param relationId 用户权限角色关联id
     */
    public static List<RoleDataPermModel> getRoleMemberInfoCustom(Long relationId) {
        // Returns one model per business function found on the relation's user-role rows; a
        // relation with no such rows gives an empty list.
        List<RoleDataPermModel> roleDataPermModels = Lists.newArrayListWithExpectedSize(16);

        DynamicObject[] userRoleByRelation = RoleMemberAssignServiceHelper.getUserRoleByRelation(relationId);
        // hrbucafunc ids
        Set<Long> bucafuncIds = Arrays.stream(userRoleByRelation).map(dy -> Long.valueOf(dy.getString("bucafunc"))).collect(Collectors.toSet());

        // 用户维度组
        DynamicObject[] userDimGrps = RoleMemberAssignServiceHelper.getUserDimGrps(relationId, bucafuncIds);

        // 业务操作交集、业务操作排除维度组
        DynamicObject[] reUserDimGrps = RoleMemberAssignServiceHelper.getReUserDimGrps(relationId, bucafuncIds);

        // 用户数据规则
        DynamicObject[] userDataRule = RoleMemberAssignServiceHelper.getUserDataRule(relationId);

        // 组装
        return assemblePermModel(bucafuncIds, userRoleByRelation, userDimGrps, reUserDimGrps, userDataRule, roleDataPermModels);
    }

    /**
     * Groups every input by business function id as a string and builds one model per function
     * found on the user-role rows. Functions that appear only in dimension groups or data rules
     * produce no model.
     */
    private static List<RoleDataPermModel> assemblePermModel(Set<Long> bucafuncIds, DynamicObject[] userRoleByRelation, DynamicObject[] userDimGrps, DynamicObject[]
            reUserDimGrps, DynamicObject[] userDataRule, List<RoleDataPermModel> roleDataPermModels) {
        Map<String, List<DynamicObject>> orgByBucafunc = Arrays.stream(userRoleByRelation).collect(Collectors.groupingBy(dy -> dy.getString("bucafunc")));
        // 业务操作范围
        Map<String, List<DynamicObject>> dimGroupByBucafunc = Arrays.stream(userDimGrps).collect(Collectors.groupingBy(dy -> dy.getString("bucafunc.id")));
        // 业务操作交集、业务操作排除维度组
        Map<String, List<DynamicObject>> reDimGroupByBucafunc = Arrays.stream(reUserDimGrps).collect(Collectors.groupingBy(dy -> dy.getString("bucafunc.id")));
        // 业务组织关联的应用
        Map<Long, Set<String>> appsByHrbucafunc = RoleMemberAssignServiceHelper.getAppsByHrbucafunc(bucafuncIds);
        // 获取特殊业务实体type与业务功能映射关系<业务实体编码,业务功能id>
        Map<String, Long> entitySpecFuncMap = HRRoleFunctionPermHelper.getAllEntitySpecFunc();
        // 数据范围
        orgByBucafunc.forEach((bucafunc, orgs) -> {
            // 角色的业务分类/(业务操作和数据范围的组合)
            RoleDataPermModel permModel = new RoleDataPermModel();
            permModel.setHrBuCaFunc(Long.parseLong(bucafunc));

            permModel.setDimGroupMap(genDimGrpModel(dimGroupByBucafunc.get(bucafunc), false));
            permModel.setReDimGroupMap(genDimGrpModel(reDimGroupByBucafunc.get(bucafunc), true));
            // orgByBucafunc.get(bucafunc) returns the same list as orgs, so each model's org map
            // holds only its own function's rows.
            permModel.setOrgMap(genOrgMaps(orgByBucafunc.get(bucafunc)));
            // 业务操作配置的数据是按照应用或者业务功能维度存储
            Set<String> appIds = appsByHrbucafunc.get(Long.parseLong(bucafunc));
            // When no app is linked to the function, the model is still added, only without data
            // rules.
            if (CollectionUtils.isEmpty(appIds)) {
                // 正常不会为空
                LOGGER.error("assemblePermModel() bucafunc:{} mapping appId is null", bucafunc);
            } else if (!ObjectUtils.isEmpty(userDataRule)) {
                LOGGER.info("assemblePermModel() bucafunc:{} mapping appId:{}", bucafunc, appIds);
                // A data rule belongs to this function when its app is linked to it, or when its
                // entity type is in the special mapping and maps to exactly this function id. For
                // example, entity type X mapped to 1001 matches only bucafunc "1001".
                List<DynamicObject> userDataRulesByAppId = Arrays.stream(userDataRule)
                        .filter(dy -> appIds.contains(dy.getString("app.id"))
                                // 特殊业务实体的业务功能与应用id不存在映射，此时按照业务实体type与业务功能匹配
                                || (entitySpecFuncMap.containsKey(dy.getString("entitytype.number"))
                                && HRStringUtils.equals(entitySpecFuncMap.get(dy.getString("entitytype.number")).toString(), bucafunc)))
                        .collect(Collectors.toList());
                permModel.setAppEntity2DataRules(genDataRuleModel(userDataRulesByAppId));
            }

            roleDataPermModels.add(permModel);
        });
        return roleDataPermModels;
    }

    private static Map<String, Map<String, Object>> genOrgMaps(List<DynamicObject> orgInfos) {
        // The org id is stored as a string under "id", as the map key and setOrgList hold it.
        // includeSub comes from includesuborg, not containssub as in setOrgList.
        Map<String, Map<String, Object>> orgMaps = Maps.newHashMapWithExpectedSize(orgInfos.size());
        orgInfos.forEach(orgInfo -> {
            Map<String, Object> orgMap = Maps.newHashMapWithExpectedSize(orgInfos.size());
            orgMap.put("id", orgInfo.getString("org.id"));
            orgMap.put("name", orgInfo.getString("org.name"));
            orgMap.put("includeSub", orgInfo.getBoolean("includesuborg"));
            orgMaps.put(orgInfo.getString("org.id"), orgMap);
        });
        return orgMaps;
    }

    private static Map<String, DimGrpModel> genDimGrpModel(List<DynamicObject> dimGroups, boolean isRe) {
        // Turns relation-level dimension groups into DimGrpModels keyed by group id; null or empty
        // input gives an empty map. isRe marks intersection and exclusion groups, which get no
        // limit, value type or dynamic condition.
        Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimGroups)) {
            return dimGroupMap;
        }
        // The show types of every dimension used are fetched in one query; when an id repeats, the
        // first value is kept.
        Set<Long> dimIdSet = dimGroups.stream()
                .flatMap(it -> it.getDynamicObjectCollection("entry").stream())
                .map(it -> it.getLong("dimension.id")).collect(Collectors.toSet());
        HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("hrcs_dimension");
        Map<String, String> showTypeMap = Arrays.stream(dimServiceHelper.query("id,showtype",
                        new QFilter[]{new QFilter("id", "in", dimIdSet)}))
                .collect(Collectors.toMap(it -> it.getString("id"),
                        it -> it.getString("showtype"), (oldValue, newValue) -> oldValue));
        dimGroups.forEach(dimGrp -> {
            DimGrpModel dimGrpModel = new DimGrpModel();
            dimGrpModel.setSeq(dimGrp.getInt("index"));
            dimGrpModel.setDimGroup(dimGrp.getString("id"));
            DynamicObjectCollection dimEntry = dimGrp.getDynamicObjectCollection("entry");
            // Entries are grouped by dimension id as a string, matching the string keys of
            // showTypeMap.
            Map<String, List<DynamicObject>> dimValuesById =
                    dimEntry.stream().collect(Collectors.groupingBy(dy -> dy.getString("dimension.id")));
            TreeMap<String, DimModel> dimModelMap = Maps.newTreeMap();
            dimValuesById.forEach((dimId, dimValues) -> {
                DimModel dimModel = new DimModel();
                dimModel.setDimId(dimId);
                dimModel.setDimNumber(dimValues.get(0).getString("dimension.number"));
                // 操作交集、排除的维度没有限定范围
                if (!isRe) {
                    // Limit is taken from the first entry of the dimension only, unlike
                    // setDimGroupModel, where the last entry decides it.
                    dimModel.setLimit(dimValues.get(0).getBoolean("isall") ? "1" : "0");
                }
                String showType = showTypeMap.get(dimId);
                Map<String, DynamicObject> structProjectMap = new HashMap<>(16);
                // Only teamblock dimensions look up their stored structure projects by value;
                // every other show type leaves the map empty.
                if (HRStringUtils.equals("teamblock", showType)) {
                    structProjectMap.putAll(RoleDataPermHelper.getStructProject(dimValues));
                }
                Map<String, Map<String, Object>> dimValuesMap = Maps.newHashMapWithExpectedSize(dimValues.size());

                Set<String> valSet = dimValues.stream().map(valItem -> valItem.getString("dimval"))
                        .filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
                DynamicObject firstDimModelVal = dimValues.stream().findFirst().orElse(null);
                Map<String, String> dimensionValueMap = RoleDataPermHelper.getDimensionValName(firstDimModelVal, valSet);

                dimValues.forEach(dimValue -> {
                    Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(4);
                    String dimVal = dimValue.getString("dimval");
                    DynamicObject structProject = dimValue.getDynamicObject("structproject");
                    DynamicObject originalStructProject = structProjectMap.get(dimVal);
                    valueMap.put("id", dimVal);
                    valueMap.put("name", dimensionValueMap.getOrDefault(dimVal, dimVal));
                    valueMap.put("includeSub", dimValue.getBoolean("containssub"));
                    if (!isRe) {
                        valueMap.put("valueType", dimValue.getString("valtype"));
                        valueMap.put("dynamicCondition", dimValue.getString("dynacond.id"));
                    }
                    boolean isOrgTeamDimension = HRStringUtils.equals("orgteam", dimValue.getDynamicObject("dimension")
                            .getString("datasource"));
                    boolean isAll = dimValue.containsProperty("isall") && dimValue.getBoolean("isall");
                    // Same orgteam rule as in setDimGroupModel, except that here it also sets
                    // limit "0" on intersection and exclusion dimensions, which otherwise get no
                    // limit.
                    if (isOrgTeamDimension && (null == structProject || isAll || HRStringUtils.isEmpty(dimVal))) {
                        LOGGER.info("Got illegal dimension value with isAll: {}, dimId: {}, dimVal: {}.", isAll, dimId,
                                dimVal);
                        dimModel.setLimit("0");
                        return;
                    }
                    if (null != structProject) {
                        valueMap.put("structProject", structProject);
                        // currentstructproject holds the project found for this value, or "0" when
                        // none was found or the dimension is not teamblock.
                        valueMap.put("currentstructproject", null == originalStructProject ? "0" : originalStructProject);
                        dimValuesMap.put(dimVal + "#" + structProject.getPkValue(), valueMap);
                    } else {
                        dimValuesMap.put(dimVal, valueMap);
                    }
                });
                dimModel.setDimValues(dimValuesMap);
                // Stored by dimension number in a TreeMap, so dimensions come out ordered by
                // number.
                dimModelMap.put(dimValues.get(0).getString("dimension.number"), dimModel);
            });

            dimGrpModel.setDimMap(dimModelMap);
            dimGroupMap.put(dimGrp.getString("id"), dimGrpModel);
        });
        return dimGroupMap;
    }


    /**
     * Turns user data rule records into models keyed by app id and entity type id. Records without
     * an entity type id are logged and skipped.
     */
    private static Map<String, RoleDataRuleMainModel> genDataRuleModel(List<DynamicObject> mainDataRules) {
        Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(mainDataRules)) {
            return appEntity2DataRules;
        }
        for (DynamicObject mainDataRule : mainDataRules) {
            // 用户数据规则 多条数据规则
            RoleDataRuleMainModel mainModel = new RoleDataRuleMainModel();
            String entityTypeId = mainDataRule.getString("entitytype.id");
            if (HRStringUtils.isEmpty(entityTypeId)) {
                LOGGER.error("genDataRuleModel() mainDataRule:{} entityTypeId is null.", mainDataRule.getString("id"));
                continue;
            }
            // 获取用户数据规则分录
            DynamicObjectCollection dataRuleEntry = mainDataRule.getDynamicObjectCollection("dataruleentry");
            // 用户的数据规则按照规则key分组，获取规则下的关联的操作项
            Map<String, List<String>> dataRuleById = dataRuleEntry.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getString("datarule.id"),
                            Collectors.mapping(dy -> dy.getString("permitem.id"), Collectors.toList())));
            // 生成数据规则模型分录
            Map<String, RoleDataRuleEntryModel> entryModels = Maps.newHashMapWithExpectedSize(dataRuleById.size());
            dataRuleById.forEach((ruleId, permItems) -> {
                RoleDataRuleEntryModel entryModel = new RoleDataRuleEntryModel();
                entryModel.setBusinessObject(entityTypeId);
                entryModel.setDataRuleId(ruleId);
                entryModel.setPermItem(permItems);
                entryModels.put(ruleId, entryModel);
            });
            mainModel.setDataRuleMap(entryModels);

            // 业务数据规则分录
            DynamicObjectCollection bdDataRuleEntry =
                    mainDataRule.getDynamicObjectCollection("bddataruleentry");
            // Base-data entries are keyed by property key, and the last entry per property wins.
            // The expected size reuses the rule count only as a hint.
            Map<String, RoleBdDataRuleEntryModel> bdEntryModels = Maps.newHashMapWithExpectedSize(dataRuleById.size());
            bdDataRuleEntry.forEach(rule -> {
                RoleBdDataRuleEntryModel entryModel = new RoleBdDataRuleEntryModel();
                entryModel.setBusinessObject(entityTypeId);
                entryModel.setDataRuleId(rule.getString("bddatarule.id"));
                entryModel.setProperty(rule.getString("propkey"));
                entryModel.setPropertyNum(rule.getString("propentnum"));
                bdEntryModels.put(rule.getString("propkey"), entryModel);
            });
            mainModel.setBdDataRuleMap(bdEntryModels);
            // Unlike setRoleDataRuleModel, the key joins the app id and the entity type id, not
            // the raw app and entity type values.
            appEntity2DataRules.put(mainDataRule.getString("app.id") + "#" + entityTypeId, mainModel);
        }
        return appEntity2DataRules;
    }

    /**
     * 保存角色成员自定义数据前的校验
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean checkSaveRoleMember(IFormView formView, StringBuilder processInfo, List<RoleDataPermModel>
            modelList) {
        // Returns true and appends the names of business functions with missing org or dimension
        // scope when any are found. Only when none are found does it run checkDataRule and pass on
        // that result and message.
        boolean result = false;
        String mainPageId = formView.getPageId();
        // The helper reads every value below from this form's page cache, so the check reflects
        // what the page holds, not the database.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView, false);
        Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        // The set of dimensions shown on the page is stored under a key that includes this form's
        // page id.
        Set<String> dimResultSet = permPageCacheUtil.getDimResultSet("dimResult_" + mainPageId);
        Set<String> buCaFuncTipsSet = Sets.newHashSetWithExpectedSize(16);
        //若不限制，必须勾选，若限制，必须设置至少一个组织才可保存
        LOGGER.info("Got allHrBuCaMap: {}, assignedHrBuCaDim: {}, assignedDim: {}, assignedDimInfo: {}, " +
                        "dimResultSet: {}, dataPermMap: {}.",
                allHrBuCaMap, assignedHrBuCaDim, permPageCacheUtil.getAssignedDim(), permPageCacheUtil.getAssignedDimInfo(),
                dimResultSet, permPageCacheUtil.getAllDataPerm());
        // The label lets a missing dimension value skip the rest of the current model at once.
        modelLoop:
        for (RoleDataPermModel roleDataPermModel : modelList) {
            Map<String, Map<String, Object>> orgMap = roleDataPermModel.getOrgMap();
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();

            // When the page assigns no dimensions to this function, an empty map makes the size
            // check pass and makes every dimension with an id count as stale below.
            Map<String, Map<String, Object>> assignDimMap = assignedHrBuCaDim.get(String.valueOf(roleDataPermModel.getHrBuCaFunc()));
            LOGGER.debug("CheckSaveRoleMember item. assignDimMap: {}, dimResultSet: {}.", assignDimMap, dimResultSet);
            if (null == assignDimMap || assignDimMap.isEmpty()) {
                LOGGER.debug("Ignore hrbu[{}] for mismatch between db and page.", roleDataPermModel.getHrBuCaFunc());
                assignDimMap = new HashMap<>(0);
            }
            //可能会出现前台组织范围可分配的无，但是后台保存的有的情况
            if (CollectionUtils.isEmpty(orgMap)) {
                buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
            }
            if (CollectionUtils.isEmpty(dimGroupMap)) {
                continue;
            }
            Collection<DimGrpModel> values = dimGroupMap.values();
            if (CollectionUtils.isEmpty(values)) {
                continue;
            }
            for (DimGrpModel dimGrpModel : values) {
                TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
                Collection<DimModel> dimValues = dimMap.values();

                // A group with fewer dimensions than the page assigns flags the function and stops
                // checking its other groups. For example, 2 assigned dimensions and a group
                // holding 1 is flagged.
                if (dimValues.size() < assignDimMap.size()) {
                    LOGGER.debug("dimValues.size()[{}] assignDimMap.size()[{}] dimValues[{}]", dimValues.size(),
                            assignDimMap.size(), dimValues);
                    buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
                    break;
                }
                for (DimModel dimModel : dimValues) {
                    String dimId = dimModel.getDimId();
                    // Dimensions not assigned to this function, or absent from the page's
                    // dimension set, are skipped as stale.
                    if (HRStringUtils.isNotEmpty(dimId) && ((null != assignDimMap && !assignDimMap.containsKey(dimId))
                            || (null != dimResultSet && !dimResultSet.contains(dimId)))) {
                        LOGGER.debug("Ignore dimension[{}] for mismatch between db and page.", dimId);
                        continue;
                    }
                    // Limit "1", which comes from isall, means the dimension needs no values.
                    if ("1".equals(dimModel.getLimit())) {
                        continue;
                    }
                    Map<String, Map<String, Object>> dimValue = dimModel.getDimValues();
                    // A dimension with limit other than "1" and no values, or with an empty value
                    // key, flags the function and moves on to the next model.
                    if (CollectionUtils.isEmpty(dimValue)) {
                        buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
                        continue modelLoop;
                    }
                    for (Map.Entry<String, Map<String, Object>> dimvalueEntry : dimValue.entrySet()) {
                        String key = dimvalueEntry.getKey();
                        if (HRStringUtils.isEmpty(key)) {
                            buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
                            continue modelLoop;
                        }
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(buCaFuncTipsSet)) {
            // Names are joined with a full-width comma, and null names are skipped; a set holds
            // each function name only once.
            String message = Joiner.on("，").skipNulls().join(buCaFuncTipsSet);
            processInfo.append(ResManager.loadKDString("以下组织范围或业务数据范围未配置，请检查：", "RoleMemberAssignSaveService_0",
                    "hrmp-hrcs-business", new Object[0])).append(message);
            result = true;
        } else {
            Tuple<Boolean, String> checkDataRuleResult = SaveRoleServiceHelper.checkDataRule(permPageCacheUtil.getAllDataPerm(),
                    permPageCacheUtil.getAllHrBuCaMap(), permPageCacheUtil.getFieldPermData());
            result = checkDataRuleResult.item1;
            processInfo.append(checkDataRuleResult.item2);
        }
        return result;
    }
}
