/*
 * Saves batches of user-role assignments into two stores: the platform's perm_userrole rows (one
 * per assignment and BU-function/org pair), and the HR-side tables. The HR-side tables are a
 * relation row plus its org rows, dimension groups, extended dimension groups, data rules and
 * field permissions, all pointing at one relation id per assignment. Both public entry points
 * normalise validity dates and source type, derive org ranges with calUserOrgs and pre-generate
 * perm_userrole ids with buildSysUserRoleIdMap. They then write the platform rows in one new
 * transaction and the HR rows in a second. Because the two transactions are separate, a failed HR
 * step is compensated by deleting the platform rows just written and, on update, re-saving copies
 * of the earlier ones. Every internal map is keyed by the parameter's position in the input list,
 * so the list must keep its order across all steps.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.perminit.OrgRangeBean;

import org.apache.commons.collections.CollectionUtils;

public class RoleAssignService {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignService.class);

    /**
     * Platform operation-permission entity; its rows are written first and are also the ones
     * deleted again when the HR-side save fails.
     */
    private static final HRBaseServiceHelper SYS_USER_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");

    /**
     * Relation rows; each row's id is the relateId that every other HR-side row for the same
     * assignment points back to.
     */
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    /**
     * One row per assignment and BU-function/org pair, linking the relation row (userrolerealt) to
     * the matching platform row (userrolepf).
     */
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");

    /**
     * Extended dimension-group rows, kept apart from the ordinary dimension groups saved through
     * PermDBServiceHelper.
     */
    private static final HRBaseServiceHelper USER_ROLE_RE_DIM_GRP_HELPER = new HRBaseServiceHelper("hrcs_userroleexdimgrp");

    /**
     * Data-rule header rows, one per assignment and app/entity pair, each holding entry rows.
     */
    private static final HRBaseServiceHelper USER_DATARULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");

    /**
     * Field-permission header rows, one per assignment and app/entity pair, each holding per-field
     * entry rows.
     */
    private static final HRBaseServiceHelper USER_FIELD_HELPER = new HRBaseServiceHelper("hrcs_userfield");

    /**
     * Mutates each parameter in place and runs before any row is built, so every table written
     * later sees the same normalised dates.
     */
    private static void resetValidDate(List<UserRoleAssignParam> userRoleAssignParams, boolean enableValidateTime) {
        for (UserRoleAssignParam param : userRoleAssignParams) {
            // When validity time is off, both dates are cleared first, so the formatting below is
            // skipped and no date reaches the relation or platform rows.
            if (!enableValidateTime) {
                param.setValidStart(null);
                param.setValidEnd(null);
            }
            // 调用生效日/无效日标准化
            if (param.getValidStart() != null) {
                // Start and end go through separate formatters, so a start date and an end date on
                // the same day are normalised differently.
                param.setValidStart(PermRoleUtil.formatStartDate(param.getValidStart()));
            }
            if (param.getValidEnd() != null) {
                param.setValidEnd(PermRoleUtil.formatEndDate(param.getValidEnd()));
            }
        }
    }

    /**
     * 初始信息修改时，sourceType保持为来源，不改为 保存。
     * 同时要把之前的方案 或者 初始化记录 id 赋值上去
     */
    private static void resetSourceType(List<UserRoleAssignParam> userRoleAssignParams){
        for (UserRoleAssignParam param : userRoleAssignParams) {
            AssignSource assignSource = param.getAssignSource();
            // Only parameters whose current source type is "1" are rewritten; any other incoming
            // type is kept as sent.
            if(!HRStringUtils.equals(assignSource.getSourceType(),"1")){
                continue;
            }

            // A brand-new assignment has no before snapshot, so its type stays "1".
            UserRoleAssignParam paramBefore = param.getUserRoleAssignParamBefore();
            if(Objects.isNull(paramBefore)){
                continue;
            }

            AssignSource assignSourceBefore = paramBefore.getAssignSource();
            // Type, init record id and scheme id are copied together so the relation row's source
            // columns stay consistent with the earlier record's.
            assignSource.setSourceType(assignSourceBefore.getSourceType());
            assignSource.setInitRecordId(assignSourceBefore.getInitRecordId());
            assignSource.setSchemeId(assignSourceBefore.getSchemeId());
        }
    }

    /**
     * 批量保存人员角色分配中配置的功能、声明、数据范围
     *
     * @param userRoleAssignParams 人员角色分配数据集合
     * @return 保存结果
     */
    public static Map<String, Object> roleAssignUserBatch(List<UserRoleAssignParam> userRoleAssignParams) {
        LOGGER.info("roleAssignUserBatch start,userRoleAssignParams:{}", userRoleAssignParams);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        try {
            // 设置生效日/无效日
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            resetValidDate(userRoleAssignParams, enableValidateTime);
            resetSourceType(userRoleAssignParams);
            // Perm file ids in input order; the resulting map turns each perm file into the user
            // id stored on platform rows, relation rows and license requests.
            List<Long> permFileIds = userRoleAssignParams.stream().map(UserRoleAssignParam::getPermFileId).collect(Collectors.toList());
            // A perm file with no entry here yields a null user on the rows built from it.
            Map<Long, Long> permFileUserMap = PermFilesServiceHelper.getPermFileUserMapByPermFile(permFileIds);
            /*用户+业务对象+主组织=perm_userrole*/
            Map<Integer, List<OrgRangeBean>> userOrgRangeMap = calUserOrgs(userRoleAssignParams);
            // 先插入系统权限
            Map<String, String> sysUserRoleIdMap = buildSysUserRoleIdMap(userRoleAssignParams, userOrgRangeMap);
            // First transaction: the platform rows commit on their own. On failure it rolls back
            // and returns at once, so no HR-side row is ever written for a failed platform save.
            try (TXHandle ignored = TX.requiresNew()) {
                try {
                    saveToSysUserRole(userRoleAssignParams, userOrgRangeMap, sysUserRoleIdMap, permFileUserMap, enableValidateTime);
                } catch (Exception e) {
                    LOGGER.error("roleAssignUserBatch save to sys error.", e);
                    // Rollback is only marked here; the try-with-resources closes the handle after
                    // the return statement has already built the result.
                    ignored.markRollback();
                    result.put("success", "false");
                    result.put("code", EnumResponseCode.FAIL.getCode());
                    result.put("message", e.getMessage());
                    return result;
                }
            }
            // 先将人员角色关联表数据插入，并返回其id（即uniqueId）
            boolean isSaveToHmpSuccess = true;
            // Second transaction: every HR-side table is written in it, so they commit or roll
            // back together.
            try (TXHandle ignored = TX.requiresNew()) {
                try {
                    // Relation ids are generated before anything is saved and are also written
                    // back onto each parameter's AssignSource, so child rows can reference them in
                    // the same batch.
                    Map<Integer, Long> userRoleRelatIdMap = buildUserRoleRelatIdMap(userRoleAssignParams);
                    // The relation rows are saved first, followed by the org rows, ordinary and
                    // extended dimension groups, data rules and field permissions. Each of these
                    // takes its relation id from userRoleRelatIdMap by list index.
                    saveToUserRoleRelat(userRoleAssignParams, userRoleRelatIdMap, permFileUserMap, enableValidateTime);
                    // 保存业务角色+BU+业务范围
                    saveToUserRole(userRoleAssignParams, userOrgRangeMap, sysUserRoleIdMap, userRoleRelatIdMap);
                    saveToUserDimGroup(userRoleAssignParams, userRoleRelatIdMap);
                    saveToReUserDimGroup(userRoleAssignParams, userRoleRelatIdMap);
                    saveToUserDataRule(userRoleAssignParams, userRoleRelatIdMap);
                    saveToUserField(userRoleAssignParams, userRoleRelatIdMap);
                    // 返回人员角色关联表的id
                    result.put("relatIdMap", userRoleRelatIdMap);
                } catch (Exception e) {
                    LOGGER.error("roleAssignUserBatch save to hmp error.", e);
                    // The flag carries the failure out of this transaction so the compensating
                    // delete can run in a fresh transaction afterwards.
                    ignored.markRollback();
                    isSaveToHmpSuccess = false;
                }
            }
            // 如果操作hmp的保存没有成功，需要把sys里面的人员角色数据也删除
            if (!isSaveToHmpSuccess) {
                // 人员角色分配-保存发生错误，进行sys数据回滚
                try (TXHandle ignored = TX.requiresNew()) {
                    // Compensation deletes by every pre-generated platform id; an error here is
                    // only logged, and the failure result below is returned either way.
                    try {
                        SYS_USER_ROLE_HELPER.delete(sysUserRoleIdMap.values().toArray(new String[]{}));
                    } catch (Exception e) {
                        LOGGER.error("roleAssignUserBatch sys rollback error.", e);
                    }
                }
                // The caller gets a fixed message; the underlying exception is only in the log.
                result.put("success", "false");
                result.put("code", EnumResponseCode.FAIL.getCode());
                result.put("message", "roleAssignUserBatch save to hmp error.");
                return result;
            }
            // Licenses are assigned only after both stores have committed; the update path never
            // calls this.
            userAssignLicense(userRoleAssignParams, permFileUserMap);
            result.put("success", "true");
            result.put("code", EnumResponseCode.SUCCESS.getCode());
            result.put("message", "ok");
            // Permission caches are cleared only after a successful save, so a failed batch leaves
            // them untouched.
            HRPermCacheMgr.clearAllCache();
            // The log is written last; if it throws, the outer catch replaces the success fields
            // already put into the result with failure values.
            saveRoleAssignPermLog(userRoleAssignParams);
        } catch (Exception e) {
            // Any exception not handled by the inner blocks ends here, including one from
            // resetValidDate or calUserOrgs before any transaction opened.
            LOGGER.error("roleAssignUserBatch error.", e);
            result.put("success", "false");
            result.put("code", EnumResponseCode.FAIL.getCode());
            result.put("message", e.getMessage());
        }
        LOGGER.info("roleAssignUserBatch end. ");
        return result;
    }

    /**
     * Replaces existing assignments while keeping their relation ids. Each parameter must carry a
     * before snapshot whose AssignSource relateId names the relation row being edited. Every row
     * hanging off that id is deleted and rebuilt from the new data. pageCacheUtil may be null, in
     * which case no dimension filtering happens.
     */
    public static Map<String, Object> roleAssignUserUpdateBatch(List<UserRoleAssignParam> userRoleAssignParams, PermPageCacheUtil pageCacheUtil) {
        LOGGER.info("roleAssignUserUpdateBatch start,userRoleAssignParams:{}", userRoleAssignParams);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        try {
            // A parameter without a before snapshot throws here, and the outer catch turns that
            // into a failure result before anything is deleted.
            List<Long> userRoleRelateIds = userRoleAssignParams.stream()
                    .map(param -> param.getUserRoleAssignParamBefore().getAssignSource().getRelateId())
                    .collect(Collectors.toList());
            // 之前 角色分配的关联表的id
            DynamicObjectCollection userRoleColl = USER_ROLE_HELPER.queryOriginalCollection("userrolepf.id",
                    new QFilter[]{new QFilter("userrolerealt.id", "in", userRoleRelateIds)});
            // 之前拿到的系统权限是 perm_userrole 的id
            List<String> sysUserRoleIds = userRoleColl.stream().map(dyna -> dyna.getString("userrolepf.id")).collect(Collectors.toList());
            // 之前的系统权限scope
            DynamicObject[] sysUserRoleArr = SYS_USER_ROLE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", sysUserRoleIds)});
            // 设置生效日/无效日
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            // The earlier platform rows have already been loaded at this point, before any change,
            // so they can be restored if the HR step fails.
            resetValidDate(userRoleAssignParams, enableValidateTime);
            resetSourceType(userRoleAssignParams);
            List<Long> permFileIds = userRoleAssignParams.stream().map(UserRoleAssignParam::getPermFileId).collect(Collectors.toList());
            Map<Long, Long> permFileUserMap = PermFilesServiceHelper.getPermFileUserMapByPermFile(permFileIds);
            /*用户+业务对象+主组织=perm_userrole*/
            Map<Integer, List<OrgRangeBean>> userOrgRangeMap = calUserOrgs(userRoleAssignParams);
            // Fresh platform ids are generated for the new org ranges; old platform rows are
            // removed rather than reused.
            Map<String, String> sysUserRoleIdMap = buildSysUserRoleIdMap(userRoleAssignParams, userOrgRangeMap);
            // Old platform rows are deleted and new ones inserted in the same transaction, so
            // either both take effect or neither does.
            try (TXHandle ignored = TX.requiresNew()) {
                try {
                    // The old ids come from the org rows of the edited relation rows, so platform
                    // rows that no org row points to are not touched.
                    SYS_USER_ROLE_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "in", sysUserRoleIds)});
                    saveToSysUserRole(userRoleAssignParams, userOrgRangeMap, sysUserRoleIdMap, permFileUserMap, enableValidateTime);
                } catch (Exception e) {
                    LOGGER.error("roleAssignUserUpdateBatch save to sys error.", e);
                    ignored.markRollback();
                    result.put("success", "false");
                    result.put("code", EnumResponseCode.FAIL.getCode());
                    result.put("message", e.getMessage());
                    return result;
                }
            }
            boolean isSaveToHmpSuccess = true;
            // Second transaction: clearing the old child rows and writing their replacements
            // commit together.
            try (TXHandle ignored = TX.requiresNew()) {
                try {
                    // 需要清理掉对应的关联表的id，这些关联表都是关联的之前 角色分配关联表 的id
                    USER_ROLE_HELPER.deleteByFilter(new QFilter[]{new QFilter("userrolerealt.id", "in", userRoleRelateIds)});
                    // Each child entity names its link to the relation row differently
                    // (userrolerealt, userrolerelat, userrolerelate), so each filter uses that
                    // entity's own field.
                    PermDBServiceHelper.userRoleDimGrpDBService.deleteByFilter(
                            new QFilter[]{new QFilter("userrolerelat.id", "in", userRoleRelateIds)});
                    USER_ROLE_RE_DIM_GRP_HELPER.deleteByFilter(
                            new QFilter[]{new QFilter("userrolerelat.id", "in", userRoleRelateIds)});
                    USER_DATARULE_HELPER.deleteByFilter(new QFilter[]{new QFilter("userrolerelate.id", "in", userRoleRelateIds)});
                    USER_FIELD_HELPER.deleteByFilter(new QFilter[]{new QFilter("userrolerealt.id", "in", userRoleRelateIds)});
                    // Relation ids are taken from the before snapshots rather than generated, and
                    // each parameter's AssignSource is updated to the kept id.
                    Map<Integer, Long> userRoleRelatIdMap = buildUserRoleRelatIdMapByBefore(userRoleAssignParams);
                    // The relation row is updated in place rather than recreated, so its creation
                    // time and creator are preserved.
                    updateToUserRoleRelat(userRoleAssignParams, enableValidateTime);
                    saveToUserRole(userRoleAssignParams, userOrgRangeMap, sysUserRoleIdMap, userRoleRelatIdMap);
                    // This mutates the parameters' dimension groups, so it has to run before the
                    // two dimension-group saves that read them.
                    filterNotExistDim(userRoleAssignParams,pageCacheUtil);
                    saveToUserDimGroup(userRoleAssignParams, userRoleRelatIdMap);
                    saveToReUserDimGroup(userRoleAssignParams, userRoleRelatIdMap);
                    saveToUserDataRule(userRoleAssignParams, userRoleRelatIdMap);
                    saveToUserField(userRoleAssignParams, userRoleRelatIdMap);
                    // 返回人员角色关联表的id
                    result.put("relatIdMap", userRoleRelatIdMap);
                } catch (Exception e) {
                    LOGGER.error("roleAssignUserUpdateBatch save to hmp error.", e);
                    // Rolling back here restores the deleted child rows, leaving only the platform
                    // store to be compensated below.
                    ignored.markRollback();
                    isSaveToHmpSuccess = false;
                }
            }
            // Only the platform store needs manual restore; the HR-side deletes were rolled back
            // with the failed transaction.
            if (!isSaveToHmpSuccess) {
                // 人员角色分配-保存发生错误，进行sys数据回滚
                try (TXHandle ignored = TX.requiresNew()) {
                    try {
                        // The newly written platform rows are removed first, then copies of the
                        // rows loaded earlier are saved under their original ids. This puts the
                        // platform state back to how it was before the update.
                        SYS_USER_ROLE_HELPER.delete(sysUserRoleIdMap.values().toArray(new String[]{}));
                        SYS_USER_ROLE_HELPER.save(cloneDynamicObjectArr(sysUserRoleArr, SYS_USER_ROLE_HELPER));
                    } catch (Exception e) {
                        LOGGER.error("roleAssignUserUpdateBatch sys rollback error.", e);
                    }
                }
                result.put("success", "false");
                result.put("code", EnumResponseCode.FAIL.getCode());
                result.put("message", "roleAssignUserBatch save to hmp error.");
                return result;
            }
            // No license assignment happens on this path.
            result.put("success", "true");
            result.put("code", EnumResponseCode.SUCCESS.getCode());
            result.put("message", "ok");

            // As on the create path, caches are cleared and the log written only after both stores
            // succeed.
            HRPermCacheMgr.clearAllCache();
            saveRoleAssignPermLog(userRoleAssignParams);
        } catch (Exception e) {
            LOGGER.error("roleAssignUserUpdateBatch error.", e);
            result.put("success", "false");
            result.put("code", EnumResponseCode.FAIL.getCode());
            result.put("message", e.getMessage());
        }
        LOGGER.info("roleAssignUserUpdateBatch end.");
        return result;
    }

    /**
     * 分配数据范围时，去掉实体控制中已不存在的维度
     */
    private static void filterNotExistDim(List<UserRoleAssignParam> userRoleAssignParams,PermPageCacheUtil pageCacheUtil){

        // Without a page cache there is no assigned app/entity list to check against, so every
        // dimension is kept.
        if(pageCacheUtil == null){
            // 没有页面缓存时不过滤
            return;
        }

        // Maps each app to the entity numbers assigned on the page; the overload below works from
        // this map alone.
        Map<String, List<String>> assignedAppEntity = pageCacheUtil.getAssignedAppEntity();
        filterNotExistDim(userRoleAssignParams,assignedAppEntity);
    }

    /**
     * Builds the set of controlled dimensions per entity from hrcs_entityctrl, then unions them
     * per BU function through HRBuCaServiceHelper. It then strips from every parameter's ordinary
     * and extended dimension groups each dimension its BU function does not control, and drops
     * groups that end up empty. Example: function 10 covers entity A with dimensions {1,2} and
     * entity B with {3}, so it allows {1,2,3}; a group {1:[...],4:[...]} keeps only 1, and a group
     * {4:[...]} is removed entirely.
     */
    private static void filterNotExistDim(List<UserRoleAssignParam> userRoleAssignParams,Map<String, List<String>> assignedAppEntity){

        // Entity numbers of all apps are flattened into one list for a single query.
        List<String> entityList = assignedAppEntity.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        QFilter[] filters = new QFilter[]{new QFilter("entitytype","in",entityList)};
        // Only the entity type and the dimension column of each control entry are loaded.
        DynamicObject[] entityCtrl = entityCtrlHelper.load("entitytype,entryentity.dimension", filters);
        Map<String, Set<Long>> entityDimMap = Maps.newHashMapWithExpectedSize(entityList.size());
        // 先获取具体的各个entity 的控制维度
        for (DynamicObject dynamicObject : entityCtrl) {
            // Keyed by entitytype.id, which is later looked up with the entity keys returned by
            // getBuCaFuncFromSpec.
            String entityType = dynamicObject.getString("entitytype.id");
            // computeIfAbsent merges the entries when several control records exist for one
            // entity.
            Set<Long> dimSet = entityDimMap.computeIfAbsent(entityType, k -> Sets.newHashSetWithExpectedSize(16));
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject dim : dynamicObjectCollection) {
                dimSet.add(dim.getLong("dimension.id"));
            }
        }

        // 获取bu下的功能对应的业务实体
        Map<String, Map<String, DynamicObject>> buCaFuncFromSpec = HRBuCaServiceHelper.getBuCaFuncFromSpec(assignedAppEntity);
        // 获取功能对应的所有控制维度
        Map<Long, Set<Long>> funcDimMap = Maps.newHashMapWithExpectedSize(entityCtrl.length);
        for (Map.Entry<String, Map<String, DynamicObject>> entry : buCaFuncFromSpec.entrySet()) {
            for (Map.Entry<String, DynamicObject> entityEntry : entry.getValue().entrySet()) {
                String entityNum = entityEntry.getKey();
                DynamicObject buFunc = entityEntry.getValue();
                // A function reached through several apps or entities accumulates the union of
                // their dimensions.
                Set<Long> dimSetAll = funcDimMap.computeIfAbsent(buFunc.getLong("id"), k -> Sets.newHashSetWithExpectedSize(16));
                Set<Long> dimSet = entityDimMap.get(entityNum);
                // An entity with no control record adds nothing, so a function whose entities all
                // lack records ends with an empty set and every dimension of its groups is
                // removed.
                if(dimSet!=null) {
                    dimSetAll.addAll(dimSet);
                }
            }
        }


        for (UserRoleAssignParam userRoleAssignParam : userRoleAssignParams) {
            // The keys of this map are BU function ids, matching the keys of funcDimMap.
            Map<Long, UserBucaPermDataParam> bucaPermData = userRoleAssignParam.getDataRangeParam().getBucaPermData();
            // 逐步检查
            for (Map.Entry<Long, UserBucaPermDataParam> entry : bucaPermData.entrySet()) {
                Long buFuncId = entry.getKey();
                Set<Long> dimSet = funcDimMap.get(buFuncId);
                List<DimGroupParam> userDimGroupData = entry.getValue().getUserDimGroupData();
                if(userDimGroupData!=null) {
                    Iterator<DimGroupParam> iterator = userDimGroupData.iterator();
                    while (iterator.hasNext()) {
                        DimGroupParam userDimGroupDatum = iterator.next();
                        // removeIf edits the map held by the parameter itself, so the narrowed
                        // groups are what the later saves write.
                        userDimGroupDatum.getDimValuesMap().entrySet().removeIf(entry1 -> !dimSet.contains(entry1.getKey()));
                        if (userDimGroupDatum.getDimValuesMap().isEmpty()) {
                            // The iterator's own remove is used so an emptied group can be dropped
                            // from the list while it is still being walked.
                            iterator.remove();
                        }
                    }
                }
                // 扩展维度组合
                List<DimGroupParam> userExDimGroupData = entry.getValue().getUserExDimGroupData();
                // Extended groups are filtered by the same allowed set as the ordinary groups.
                if(userExDimGroupData!=null) {
                    Iterator<DimGroupParam> iterator = userExDimGroupData.iterator();
                    while (iterator.hasNext()) {
                        DimGroupParam userDimGroupDatum = iterator.next();
                        userDimGroupDatum.getDimValuesMap().entrySet().removeIf(entry1 -> !dimSet.contains(entry1.getKey()));
                        if (userDimGroupDatum.getDimValuesMap().isEmpty()) {
                            iterator.remove();
                        }
                    }
                }

            }

        }

    }

    /**
     * Makes fresh objects of the helper's entity, copies every property across and sets the id
     * explicitly to the old row's id. Saving the result after a delete re-inserts the rows under
     * their former keys.
     */
    private static DynamicObject[] cloneDynamicObjectArr(DynamicObject[] sysUserRoleArr, HRBaseServiceHelper serviceHelper) {
        // With nothing loaded earlier there is nothing to restore, so the restore save receives an
        // empty array.
        if (sysUserRoleArr.length == 0) {
            return new DynamicObject[]{};
        }
        DynamicObject[] newDynaArr = new DynamicObject[sysUserRoleArr.length];
        for (int i = 0; i < sysUserRoleArr.length; i++) {
            DynamicObject oldDyna = sysUserRoleArr[i];
            DynamicObject newDyna = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(oldDyna, newDyna);
            newDyna.set("id", oldDyna.getString("id"));
            newDynaArr[i] = newDyna;
        }
        return newDynaArr;
    }

    /**
     * 角色分配保存日志
     */
    public static void saveRoleAssignPermLog(List<UserRoleAssignParam> userRoleAssignParams) {
        // All log rows go into one collection and are saved in a single call after the loop.
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (int i = 0; i < userRoleAssignParams.size(); i++) {
            UserRoleAssignParam userRoleAssignParam = userRoleAssignParams.get(i);
            AssignSource assignSource = userRoleAssignParam.getAssignSource();
            // The operation type comes from getObType on each parameter's own AssignSource.
            String opType = assignSource.getObType();
            // An empty UserRoleAssignParam is passed as the earlier state, together with the list
            // position.
            RoleAssignLogServiceHelper.roleAssignPermLog(opType, new UserRoleAssignParam(), userRoleAssignParam, i,
                    dynamicObjectCollection);
        }
        // When the input list is empty, no save is attempted.
        if (CollectionUtils.isNotEmpty(userRoleAssignParams)) {
            PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        }
    }

    /**
     * 保存到平台操作权限表 perm_userrole
     */
    private static void saveToSysUserRole(List<UserRoleAssignParam> userRoleAssignParams,
                                          Map<Integer, List<OrgRangeBean>> userOrgRangeMap,
                                          Map<String, String> sysUserRoleIdMap,
                                          Map<Long, Long> permFileUserMap, boolean enableValidateTime) {
        // Writes one platform row per pair of list index and org range bean. The id is looked up
        // under the same joinToKey(idx, bucaFuncId, orgId) key that buildSysUserRoleIdMap used;
        // for example index 0, function 100 and org 7 give "0_100_7". Two beans with the same
        // function and org under one index share one key and therefore one id.
        DynamicObjectCollection permUserRoleColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            // calUserOrgs puts a list under every index, and an index whose role has no BU rows
            // gets an empty list, producing no platform rows.
            List<OrgRangeBean> orgRangeBeans = userOrgRangeMap.get(idx);
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                DynamicObject permUserRole = SYS_USER_ROLE_HELPER.generateEmptyDynamicObject();
                String sysUserRoleIdKey = joinToKey(idx, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());
                permUserRole.set("id", sysUserRoleIdMap.get(sysUserRoleIdKey));
                // The user comes from the perm file map, not from the parameter.
                permUserRole.set("user", permFileUserMap.get(param.getPermFileId()));
                permUserRole.set("org", orgRangeBean.getOrgId());
                permUserRole.set("role", param.getRoleId());
                permUserRole.set("includesuborg", orgRangeBean.getIncludeSub());
                // Rows are marked with source "hr" and dimension type "bos_org"; nothing else in
                // this class reads these values.
                permUserRole.set("source", "hr");
                permUserRole.set("dimtype", "bos_org");
                // Validity dates are written only when the feature is on; otherwise the columns
                // keep their defaults.
                if (enableValidateTime) {
                    permUserRole.set("starttime", param.getValidStart());
                    permUserRole.set("endtime", param.getValidEnd());
                }
                permUserRoleColl.add(permUserRole);
            }
        }
        // All rows for the whole batch are saved in one call.
        SYS_USER_ROLE_HELPER.save(permUserRoleColl);
    }

    /**
     * 保存到业务角色-BU-业务范围表
     */
    private static void saveToUserRole(List<UserRoleAssignParam> userRoleAssignParams,
                                       Map<Integer, List<OrgRangeBean>> userOrgRangeMap, Map<String, String> sysUserRoleIdMap, Map<Integer, Long> userRoleRelatIdMap) {
        // Iterates in the same order and with the same keys as saveToSysUserRole, so each org row
        // points to exactly the platform row created for it. The row id is left for the save to
        // assign.
        DynamicObjectCollection userRoleColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            List<OrgRangeBean> orgRangeBeans = userOrgRangeMap.get(idx);
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                DynamicObject userRoleDyna = USER_ROLE_HELPER.generateEmptyDynamicObject();
                userRoleDyna.set("org", orgRangeBean.getOrgId());
                userRoleDyna.set("includesuborg", orgRangeBean.getIncludeSub());
                // All org rows of one assignment point to that assignment's single relation row.
                userRoleDyna.set("userrolerealt", userRoleRelatIdMap.get(idx));
                String sysUserRoleIdKey = joinToKey(idx, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());
                userRoleDyna.set("userrolepf", sysUserRoleIdMap.get(sysUserRoleIdKey));
                userRoleDyna.set("bucafunc", orgRangeBean.getBucaFuncId());
                userRoleColl.add(userRoleDyna);
            }
        }
        USER_ROLE_HELPER.save(userRoleColl);
    }

    /**
     * 计算每个用户拥有的BU功能-组织信息
     *
     * @return 结构：
     * key userRoleAssignParams的下标，
     * value bu功能-组织实体
     */
    private static Map<Integer, List<OrgRangeBean>> calUserOrgs(List<UserRoleAssignParam> userRoleAssignParams) {
        // 角色完全配置里面选“是”的业务角色
        Set<String> keepSameRoles = userRoleAssignParams.stream()
                .filter(param -> !param.isCustomData())
                .map(UserRoleAssignParam::getRoleId)
                .collect(Collectors.toSet());
        // Only roles of parameters without custom data are queried; custom parameters take their
        // orgs from their own data range.
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBuDynaArr = roleBuHelper.queryOriginalArray("hrbucafunc,role,org.id,containssub",
                new QFilter[]{new QFilter("role", "in", keepSameRoles)});
        // Every queried role gets an empty list up front, so a role with no hrcs_rolebu rows
        // yields an empty range rather than null.
        Map<String, List<OrgRangeBean>> roleOrgRangeMap = Maps.newHashMapWithExpectedSize(keepSameRoles.size());
        keepSameRoles.forEach(roleId -> roleOrgRangeMap.put(roleId, Lists.newArrayListWithExpectedSize(16)));
        for (DynamicObject roleBuDyna : roleBuDynaArr) {
            // The role is read as a string so it matches the string keys taken from getRoleId.
            String roleId = roleBuDyna.getString("role");
            OrgRangeBean orgRangeBean = new OrgRangeBean(roleBuDyna.getLong("hrbucafunc"), roleBuDyna.getLong("org.id"),
                    roleBuDyna.getBoolean("containssub"));
            // Each role-BU row becomes one function/org/include-sub bean for that role.
            roleOrgRangeMap.get(roleId).add(orgRangeBean);
        }

        Map<Integer, List<OrgRangeBean>> userOrgRangeMap = Maps.newHashMapWithExpectedSize(userRoleAssignParams.size());
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            List<OrgRangeBean> userOrgRanges = Lists.newArrayListWithExpectedSize(16);
            // Custom data yields one bean per BU function and org, the org map's value being the
            // include-sub flag. Example: bucaId 5 with orgInfos {7:true, 8:false} gives (5,7,true)
            // and (5,8,false).
            if (param.isCustomData()) {
                Map<Long, UserBucaPermDataParam> bucaPermData = param.getDataRangeParam().getBucaPermData();
                for (UserBucaPermDataParam bucaPermDataParam : bucaPermData.values()) {
                    // The function id is read from the value's getBucaId rather than from the map
                    // key.
                    Long bucaId = bucaPermDataParam.getBucaId();
                    for (Map.Entry<Long, Boolean> orgEntry : bucaPermDataParam.getOrgInfos().entrySet()) {
                        OrgRangeBean orgRangeBean = new OrgRangeBean(bucaId, orgEntry.getKey(), orgEntry.getValue());
                        userOrgRanges.add(orgRangeBean);
                    }
                }
            } else {
                // Parameters with the same role share this list instance; nothing later in the
                // class modifies it.
                userOrgRanges = roleOrgRangeMap.get(param.getRoleId());
            }
            userOrgRangeMap.put(idx, userOrgRanges);
        }
        return userOrgRangeMap;
    }

    /**
     * 保存到人员角色关联表
     */
    private static void saveToUserRoleRelat(List<UserRoleAssignParam> userRoleAssignParams, Map<Integer,
            Long> userRoleRelatIdMap, Map<Long, Long> permFileUserMap, boolean enableValidateTime) {
        // One relation row per parameter, with the id pre-generated by buildUserRoleRelatIdMap so
        // child rows can reference it in the same transaction.
        DynamicObjectCollection userRoleRelatColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long permFileId = param.getPermFileId();
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            DynamicObject userRoleRelatDyna = USER_ROLE_RELAT_HELPER.generateEmptyDynamicObject();
            userRoleRelatDyna.set("id", userRoleRelatId);
            userRoleRelatDyna.set("permfile", permFileId);
            // Same perm-file-to-user lookup as the platform rows, so both stores record the same
            // user.
            userRoleRelatDyna.set("user", permFileUserMap.get(permFileId));
            userRoleRelatDyna.set("role", param.getRoleId());
            // Stored as the strings "1" and "0" rather than a boolean.
            userRoleRelatDyna.set("customenable", param.isCustomData() ? "1" : "0");
            if (enableValidateTime) {
                userRoleRelatDyna.set("validstart", param.getValidStart());
                userRoleRelatDyna.set("validend", param.getValidEnd());
            }
            // Creation and modification share one timestamp per row, and the creator is recorded
            // as both creator and modifier.
            Date now = new Date();
            userRoleRelatDyna.set("createtime", now);
            userRoleRelatDyna.set("creator", param.getCreatorId());
            userRoleRelatDyna.set("modifytime", now);
            userRoleRelatDyna.set("modifier", param.getCreatorId());

            // 设置来源
            AssignSource assignSource = param.getAssignSource();
            // The local value defaults an empty type to "1" for choosing the branch below; the
            // stored column takes the AssignSource value as it is.
            String sourceType = assignSource.getSourceType();
            if(HRStringUtils.isEmpty(sourceType)){
                sourceType = "1";
            }
            userRoleRelatDyna.set("sourcetype", assignSource.getSourceType());
            // Type "3" records the init record and type "4" records the scheme; every other type
            // sets neither column.
            if(HRStringUtils.equals(sourceType,"3")){
                userRoleRelatDyna.set("initrecord", assignSource.getInitRecordId());
            }else if(HRStringUtils.equals(sourceType,"4")){
                userRoleRelatDyna.set("scheme", assignSource.getSchemeId());
            }

            userRoleRelatColl.add(userRoleRelatDyna);
        }
        USER_ROLE_RELAT_HELPER.save(userRoleRelatColl);
    }

    /**
     * 更新人员角色关联表
     */
    private static void updateToUserRoleRelat(List<UserRoleAssignParam> userRoleAssignParams, boolean enableValidateTime) {
        // Edits the existing relation rows in place. Rows are loaded by the before relate ids and
        // matched back to parameters by id; creation fields, user, role and perm file are left as
        // stored.
        List<Long> userRoleRelateIds = userRoleAssignParams.stream()
                .map(param -> param.getUserRoleAssignParamBefore().getAssignSource().getRelateId())
                .collect(Collectors.toList());
        DynamicObject[] dynamicObjectsInDb = USER_ROLE_RELAT_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", userRoleRelateIds)});
        // Keyed by the before relate id; if two parameters name the same id, the later one in the
        // list wins.
        Map<Long, UserRoleAssignParam> assignParamMap = Maps.newHashMapWithExpectedSize(16);
        for (UserRoleAssignParam assignParam : userRoleAssignParams) {
            assignParamMap.put(assignParam.getUserRoleAssignParamBefore().getAssignSource().getRelateId(), assignParam);
        }
        // Loops over rows actually found, so a relate id with no stored row is skipped without
        // error.
        for (DynamicObject userRoleRelatDyna : dynamicObjectsInDb) {
            Long relatId = userRoleRelatDyna.getLong("id");
            UserRoleAssignParam param = assignParamMap.get(relatId);
            userRoleRelatDyna.set("customenable", param.isCustomData() ? "1" : "0");
            if (enableValidateTime) {
                userRoleRelatDyna.set("validstart", param.getValidStart());
                userRoleRelatDyna.set("validend", param.getValidEnd());
            }
            Date now = new Date();
            userRoleRelatDyna.set("modifytime", now);
            // The current parameter's creator is recorded as the modifier.
            userRoleRelatDyna.set("modifier", param.getCreatorId());
            // 设置来源
            AssignSource assignSource = param.getAssignSource();
            String sourceType = assignSource.getSourceType();
            // As on insert, the default only steers the branch; the stored source type is the raw
            // AssignSource value.
            if(HRStringUtils.isEmpty(sourceType)){
                sourceType = "1";
            }
            userRoleRelatDyna.set("sourcetype", assignSource.getSourceType());
            if(HRStringUtils.equals(sourceType,"3")){
                userRoleRelatDyna.set("initrecord", assignSource.getInitRecordId());
            }else if(HRStringUtils.equals(sourceType,"4")){
                userRoleRelatDyna.set("scheme", assignSource.getSchemeId());
            }
        }

        // update rather than save, since these rows were loaded from the database.
        USER_ROLE_RELAT_HELPER.update(dynamicObjectsInDb);
    }

    /**
     * 保存到字段权限表
     */
    private static void saveToUserField(List<UserRoleAssignParam> userRoleAssignParams,
                                        Map<Integer, Long> userRoleRelatIdMap) {
        // For each parameter, field entries are grouped into one header row per app and entity.
        // The grouping map is rebuilt per parameter, so two assignments never share a header.
        // Example: fields a and b on app X, entity E give one header "X_E" with two entry rows.
        DynamicObjectCollection userFieldColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            List<EntityFieldPermParam> fieldPermParams = param.getDataRangeParam().getFieldPermParams();
            // A parameter with no field permissions produces no header row.
            if (CollectionUtils.isNotEmpty(fieldPermParams)) {
                Map<String, DynamicObject> entityFieldDynaMap = Maps.newHashMapWithExpectedSize(16);
                Date now = new Date();
                for (EntityFieldPermParam userFieldParam : fieldPermParams) {
                    // App and entity joined by joinToKey, e.g. "X_E".
                    String key = joinToKey(userFieldParam.getAppId(), userFieldParam.getEntityNumber());
                    DynamicObject entityFieldDyna = entityFieldDynaMap.get(key);
                    if (Objects.isNull(entityFieldDyna)) {
                        entityFieldDyna = USER_FIELD_HELPER.generateEmptyDynamicObject();
                        entityFieldDyna.set("userrolerealt", userRoleRelatId);
                        entityFieldDyna.set("app", userFieldParam.getAppId());
                        entityFieldDyna.set("entitytype", userFieldParam.getEntityNumber());
                        entityFieldDyna.set("createtime", now);
                        entityFieldDyna.set("creator", param.getCreatorId());
                        entityFieldDyna.set("modifytime", now);
                        entityFieldDyna.set("modifier", param.getCreatorId());
                        entityFieldDynaMap.put(key, entityFieldDyna);
                        userFieldColl.add(entityFieldDyna);
                    }
                    DynamicObjectCollection dataRuleEntryColl = entityFieldDyna.getDynamicObjectCollection("entryentity");
                    DynamicObject entryRow = dataRuleEntryColl.addNew();
                    entryRow.set("fieldname", userFieldParam.getPropKey());
                    // The parameter's read and write permissions are stored inverted, as ban
                    // flags.
                    entryRow.set("isbanread", !userFieldParam.isCanRead());
                    entryRow.set("isbanwrite", !userFieldParam.isCanWrite());
                }
            }
        }
        // One save for all headers of the batch, each carrying its entries.
        USER_FIELD_HELPER.save(userFieldColl);
    }

    /**
     * 保存到数据规则表
     */
    private static void saveToUserDataRule(List<UserRoleAssignParam> userRoleAssignParams,
                                           Map<Integer, Long> userRoleRelatIdMap) {
        // Ordinary and base-data rules of one parameter share one header per app and entity. The
        // map is created per parameter, so headers never mix assignments. Example: a data rule and
        // a base-data rule both on app X, entity E give one header with one dataruleentry row and
        // one bddataruleentry row.
        DynamicObjectCollection userDataRuleColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            List<EntityDataRuleParam> dataRuleParams = param.getDataRangeParam().getDataRuleParams();
            List<EntityBdDataRuleParam> bdDataRuleParams = param.getDataRangeParam().getBdDataRuleParams();
            Map<String, DynamicObject> entityDataRuleDynaMap = Maps.newHashMapWithExpectedSize(16);
            Date now = new Date();
            // The ordinary-rule loop runs first, so when both kinds exist for an entity, its
            // header is created from the ordinary rule's fields.
            if (CollectionUtils.isNotEmpty(dataRuleParams)) {
                for (EntityDataRuleParam dataRuleParam : dataRuleParams) {
                    String key = joinToKey(dataRuleParam.getAppId(), dataRuleParam.getEntityNumber());
                    DynamicObject entityDataRuleDyna = entityDataRuleDynaMap.get(key);
                    if (Objects.isNull(entityDataRuleDyna)) {
                        entityDataRuleDyna = USER_DATARULE_HELPER.generateEmptyDynamicObject();
                        entityDataRuleDyna.set("userrolerelate", userRoleRelatId);
                        entityDataRuleDyna.set("app", dataRuleParam.getAppId());
                        entityDataRuleDyna.set("entitytype", dataRuleParam.getEntityNumber());
                        entityDataRuleDyna.set("createdatefield", now);
                        entityDataRuleDyna.set("createrfield", param.getCreatorId());
                        entityDataRuleDyna.set("modifydatefield", now);
                        entityDataRuleDyna.set("modifierfield", param.getCreatorId());
                        entityDataRuleDynaMap.put(key, entityDataRuleDyna);
                        userDataRuleColl.add(entityDataRuleDyna);
                    }
                    DynamicObjectCollection dataRuleEntryColl = entityDataRuleDyna.getDynamicObjectCollection("dataruleentry");
                    DynamicObject entryRow = dataRuleEntryColl.addNew();
                    // Each ordinary rule entry pairs a permission item with a data rule id.
                    entryRow.set("permitem", dataRuleParam.getPermItemId());
                    entryRow.set("datarule", dataRuleParam.getDataRuleId());
                }
            }
            // Base-data rules reuse a header already created by the ordinary-rule loop for the
            // same key.
            if (CollectionUtils.isNotEmpty(bdDataRuleParams)) {
                for (EntityBdDataRuleParam bdDataRuleParam : bdDataRuleParams) {
                    String key = joinToKey(bdDataRuleParam.getAppId(), bdDataRuleParam.getEntityNumber());
                    DynamicObject entityDataRuleDyna = entityDataRuleDynaMap.get(key);
                    if (Objects.isNull(entityDataRuleDyna)) {
                        entityDataRuleDyna = USER_DATARULE_HELPER.generateEmptyDynamicObject();
                        entityDataRuleDyna.set("userrolerelate", userRoleRelatId);
                        entityDataRuleDyna.set("app", bdDataRuleParam.getAppId());
                        entityDataRuleDyna.set("entitytype", bdDataRuleParam.getEntityNumber());
                        entityDataRuleDyna.set("createdatefield", now);
                        entityDataRuleDyna.set("createrfield", param.getCreatorId());
                        entityDataRuleDyna.set("modifydatefield", now);
                        entityDataRuleDyna.set("modifierfield", param.getCreatorId());
                        entityDataRuleDynaMap.put(key, entityDataRuleDyna);
                        userDataRuleColl.add(entityDataRuleDyna);
                    }
                    DynamicObjectCollection dataRuleEntryColl = entityDataRuleDyna.getDynamicObjectCollection("bddataruleentry");
                    DynamicObject entryRow = dataRuleEntryColl.addNew();
                    // Base-data entries record which property and which property entity the rule
                    // applies to.
                    entryRow.set("propkey", bdDataRuleParam.getPropKey());
                    entryRow.set("propentnum", bdDataRuleParam.getPropEntityNumber());
                    entryRow.set("bddatarule", bdDataRuleParam.getDataRuleId());
                }
            }
        }
        // A single save covers every header built for the batch.
        USER_DATARULE_HELPER.save(userDataRuleColl);
    }

    /**
     * 保存普通业务维度组合数据
     */
    private static void saveToUserDimGroup(List<UserRoleAssignParam> userRoleAssignParams, Map<Integer, Long> userRoleRelatIdMap) {
        // One timestamp is used for every group row in the batch.
        Date now = new Date();
        DynamicObjectCollection userRoleDimGrpColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            Map<Long, UserBucaPermDataParam> bucaPermDataMap = param.getDataRangeParam().getBucaPermData();
            // A null or empty data range map skips the parameter without writing groups.
            if (bucaPermDataMap == null || bucaPermDataMap.size() <= 0) {
                continue;
            }
            for (Map.Entry<Long, UserBucaPermDataParam> permDataEntry : bucaPermDataMap.entrySet()) {
                Long bucaId = permDataEntry.getKey();
                UserBucaPermDataParam permDataParam = permDataEntry.getValue();
                List<DimGroupParam> userDimGroupData = permDataParam.getUserDimGroupData();
                // A BU function without ordinary groups writes nothing for that function.
                if (CollectionUtils.isEmpty(userDimGroupData)) {
                    continue;
                }
                // One group row per DimGroupParam, with one entry row per dimension value and the
                // dimension id repeated across its values. Example: {1:[v1,v2], 2:[v3]} yields
                // three entry rows.
                for (DimGroupParam userDimGroupDatum : userDimGroupData) {
                    // A new empty object from PermDBServiceHelper's service, the same service the
                    // update path uses to delete these rows.
                    DynamicObject userRoleDimGrp = PermDBServiceHelper.userRoleDimGrpDBService.generateEmptyDynamicObject();
                    userRoleDimGrp.set("userrolerelat", userRoleRelatId);
                    userRoleDimGrp.set("bucafunc", bucaId);
                    userRoleDimGrp.set("createtime", now);
                    userRoleDimGrp.set("creator", param.getCreatorId());
                    userRoleDimGrp.set("modifytime", now);
                    userRoleDimGrp.set("modifier", param.getCreatorId());
                    DynamicObjectCollection dimValueCollection = userRoleDimGrp.getDynamicObjectCollection("entry");
                    Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
                    for (Map.Entry<Long, List<DimValueParam>> dimValueEntry : dimValuesMap.entrySet()) {
                        Long dimId = dimValueEntry.getKey();
                        for (DimValueParam dimValueParam : dimValueEntry.getValue()) {
                            DynamicObject row = dimValueCollection.addNew();
                            row.set("dimension", dimId);
                            row.set("isall", dimValueParam.isAll());
                            row.set("structproject", dimValueParam.getStructProject());
                            row.set("containssub", dimValueParam.isContainsSub());
                            row.set("dimval", dimValueParam.getDimVal());
                            row.set("valtype", dimValueParam.getValType());
                            row.set("dynacond", dimValueParam.getDynaCondId());
                        }
                    }
                    userRoleDimGrpColl.add(userRoleDimGrp);
                }
            }
        }
        // Saved through the same service used above to create the objects.
        PermDBServiceHelper.userRoleDimGrpDBService.save(userRoleDimGrpColl);
    }

    /**
     * 保存扩展业务维度组合数据
     */
    private static void saveToReUserDimGroup(List<UserRoleAssignParam> userRoleAssignParams, Map<Integer, Long> userRoleRelatIdMap) {
        // Same shape as saveToUserDimGroup but reads the extended groups and writes a different
        // entity.
        Date now = new Date();
        DynamicObjectCollection userRoleDimGrpColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            Map<Long, UserBucaPermDataParam> bucaPermDataMap = param.getDataRangeParam().getBucaPermData();
            if (bucaPermDataMap == null || bucaPermDataMap.size() <= 0) {
                continue;
            }
            for (Map.Entry<Long, UserBucaPermDataParam> permDataEntry : bucaPermDataMap.entrySet()) {
                Long bucaId = permDataEntry.getKey();
                UserBucaPermDataParam permDataParam = permDataEntry.getValue();
                List<DimGroupParam> dimGroupParamList = permDataParam.getUserExDimGroupData();
                if (CollectionUtils.isEmpty(dimGroupParamList)) {
                    continue;
                }
                for (DimGroupParam userDimGroupDatum : dimGroupParamList) {
                    DynamicObject userRoleDimGrp = USER_ROLE_RE_DIM_GRP_HELPER.generateEmptyDynamicObject();
                    userRoleDimGrp.set("userrolerelat", userRoleRelatId);
                    userRoleDimGrp.set("bucafunc", bucaId);
                    userRoleDimGrp.set("createtime", now);
                    userRoleDimGrp.set("creator", param.getCreatorId());
                    userRoleDimGrp.set("modifytime", now);
                    userRoleDimGrp.set("modifier", param.getCreatorId());
                    DynamicObjectCollection dimValueCollection = userRoleDimGrp.getDynamicObjectCollection("entry");
                    Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
                    for (Map.Entry<Long, List<DimValueParam>> dimValueEntry : dimValuesMap.entrySet()) {
                        Long dimId = dimValueEntry.getKey();
                        for (DimValueParam dimValueParam : dimValueEntry.getValue()) {
                            DynamicObject row = dimValueCollection.addNew();
                            row.set("dimension", dimId);
                            // Extended entries carry only dimension, structure project,
                            // include-sub flag and value; isall, valtype and dynacond are not
                            // written.
                            row.set("structproject", dimValueParam.getStructProject());
                            row.set("containssub", dimValueParam.isContainsSub());
                            row.set("dimval", dimValueParam.getDimVal());
                        }
                    }
                    userRoleDimGrpColl.add(userRoleDimGrp);
                }
            }
        }
        // All extended group rows of the batch are saved in one call.
        USER_ROLE_RE_DIM_GRP_HELPER.save(userRoleDimGrpColl);
    }


    /**
     * 构建人员角色关联表的id
     */
    private static Map<Integer, Long> buildUserRoleRelatIdMap(List<UserRoleAssignParam> userRoleAssignParams) {
        // Used only on the create path; the update path keeps the earlier ids instead.
        Map<Integer, Long> userRoleRelatIdMap = Maps.newHashMapWithExpectedSize(userRoleAssignParams.size());
        // Requests exactly one id per parameter in a single call, then assigns them by list
        // position.
        long[] relatIds = ORM.create().genLongIds("hrcs_userrolerelat", userRoleAssignParams.size());
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            // Storing the id on the parameter lets later readers of the parameter, such as the
            // permission log, see the relation id.
            param.getAssignSource().setRelateId(relatIds[idx]);
            userRoleRelatIdMap.put(idx, relatIds[idx]);
        }
        return userRoleRelatIdMap;
    }

    private static Map<Integer, Long> buildUserRoleRelatIdMapByBefore(List<UserRoleAssignParam> userRoleAssignParams) {
        // Copies each before snapshot's relate id onto the current parameter's AssignSource as
        // well as into the returned map.
        Map<Integer, Long> userRoleRelatIdMap = Maps.newHashMapWithExpectedSize(userRoleAssignParams.size());
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long beforeRelatId = param.getUserRoleAssignParamBefore().getAssignSource().getRelateId();
            param.getAssignSource().setRelateId(beforeRelatId);
            userRoleRelatIdMap.put(idx, beforeRelatId);
        }
        return userRoleRelatIdMap;
    }

    /**
     * 为每个 下标-BU功能-组织 生成 perm_userrole 的id
     *
     * @return key 为 下标_BU功能_组织，value 为 perm_userrole 的id
     */
    private static Map<String, String> buildSysUserRoleIdMap(List<UserRoleAssignParam> userRoleAssignParams,
                                                             Map<Integer, List<OrgRangeBean>> userOrgRangeMap) {
        // Keys are collected in the same index and bean order the save methods iterate, so each
        // key is paired with one generated id. Example: two parameters with two beans and one bean
        // give three keys and three ids.
        List<String> sysUserRoleIdMapKeys = Lists.newArrayListWithExpectedSize(16);
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            List<OrgRangeBean> orgRangeBeans = userOrgRangeMap.get(idx);
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                String key = joinToKey(idx, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());
                sysUserRoleIdMapKeys.add(key);
            }
        }
        Map<String, String> sysUserRoleIdMap = Maps.newHashMapWithExpectedSize(sysUserRoleIdMapKeys.size());
        // Ids are generated as strings to match perm_userrole's string id.
        String[] ids = ORM.create().genStringIds("perm_userrole", sysUserRoleIdMapKeys.size());
        for (int idx = 0; idx < sysUserRoleIdMapKeys.size(); idx++) {
            // A repeated key overwrites the earlier entry, leaving one of the generated ids
            // unused.
            sysUserRoleIdMap.put(sysUserRoleIdMapKeys.get(idx), ids[idx]);
        }
        return sysUserRoleIdMap;
    }

    /**
     * 将对象数组按顺序连接成字符串
     *
     * @return 各对象按顺序用下划线（_）隔开连接成字符串的形式
     * 例：joinToKey(1,"nihao",2.222,"abc")结果如下
     * <pre>
     *     String result = "1_nihao_2.222_abc";
     * </pre>
     */
    private static String joinToKey(Object... objects) {
        // With no arguments the result is an empty string.
        StringBuilder sb = new StringBuilder();
        if (objects.length < 1) {
            return sb.toString();
        }
        // The first element is converted with toString, so a null first element throws; later
        // nulls are appended as the text "null".
        sb.append(objects[0].toString());
        for (int idx = 1; idx < objects.length; idx++) {
            // Example from this class: joinToKey(0, 100L, 7L) gives "0_100_7".
            sb.append("_").append(objects[idx]);
        }
        return sb.toString();
    }

    /**
     * 系统参数配置了启用人员角色分配自动分配许可
     * 需要对分配的人员分配业务实体的许可
     */
    private static void userAssignLicense(List<UserRoleAssignParam> userRoleAssignParams, Map<Long, Long> permFileUserMap) {
        LOGGER.debug("roleAssignUserBatch user_assign_license start. userRoleAssignParams:{}", userRoleAssignParams);
        // The whole step is skipped when the system parameter read by getSysParamAutoAssignLicense
        // is off.
        if (!PermCheckUtil.getSysParamAutoAssignLicense()) {
            LOGGER.info("roleAssignUserBatch user_assign_license end. system parameter [enablepermtolic] is false. Not need to assign license.");
            return;
        }
        // 按照角色，把需要分配到同一个角色的人集合到一起
        Map<String, List<Long>> roleUserMap = Maps.newHashMapWithExpectedSize(16);

        for (UserRoleAssignParam userRoleAssignParam : userRoleAssignParams) {
            // getOrDefault followed by put stores a new list on a role's first occurrence and
            // reuses it afterwards. A user assigned the same role twice in one batch appears twice
            // in that list.
            List<Long> userIds = roleUserMap.getOrDefault(userRoleAssignParam.getRoleId(), Lists.newArrayListWithExpectedSize(16));
            // A perm file missing from the map adds a null user id.
            userIds.add(permFileUserMap.get(userRoleAssignParam.getPermFileId()));
            roleUserMap.put(userRoleAssignParam.getRoleId(), userIds);
        }

        // 分配许可
        for (Map.Entry<String, List<Long>> entry : roleUserMap.entrySet()) {
            String roleId = entry.getKey();
            List<Long> userIds = entry.getValue();
            // The role's app/entity map is fetched one role at a time, then the license service is
            // asked to add license groups for that role's users.
            Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(Sets.newHashSet(roleId));
            Map<String, Object> assignLicenseResult = LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIds, appEntityMap);
            // The license call's result is only logged; it does not change the result reported to
            // the caller.
            LOGGER.debug("roleAssignUserBatch user_assign_license. role:{},userIds:{},result:{}", roleId, userIds, assignLicenseResult);
        }
        LOGGER.info("roleAssignUserBatch user_assign_license end.");
    }
}
