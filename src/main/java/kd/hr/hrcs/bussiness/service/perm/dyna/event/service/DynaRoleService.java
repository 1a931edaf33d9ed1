/*
 * Manages the user-role relations that dynamic permission schemes create: it deletes relations
 * together with their dependent range records, plans per scheme which relations to renew and which
 * to add, and writes those plans to the database. assignSchemeRole must run before
 * doSaveRelatsToDb, because it stores each scheme's pending updates and additions on the
 * DynaScheme and doSaveRelatsToDb only collects them. Roles whose customEnable is "0" are matched
 * to stored relations by role and perm file alone. For custom-range roles, getRoleDataRange
 * rebuilds each stored range from five tables into SceneRoleInfo objects grouped by perm file, and
 * a stored relation counts as the same assignment only when all five parts of its range compare
 * equal. Every planned update or addition is also appended to the ApplyRecord through
 * DynaApplyRecordService.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.PermDataRangeParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.BdRule;
import kd.hr.hrcs.common.model.perm.dyna.DynDim;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.Field;
import kd.hr.hrcs.common.model.perm.dyna.PermFile;
import kd.hr.hrcs.common.model.perm.dyna.Rule;
import kd.hr.hrcs.common.model.perm.dyna.SchemeDim;
import kd.hr.hrcs.common.model.perm.dyna.SchemeField;
import kd.hr.hrcs.common.model.perm.dyna.SchemeOrg;
import kd.hr.hrcs.common.model.perm.dyna.SchemeRule;

/**
 * @className: DynaRoleService
 * @description: 动态权限方案用户角色处理服务类
 */
public class DynaRoleService {

    private static final Log LOGGER = LogFactory.getLog(DynaRoleService.class);

    /**
     * Shared helper for the relation entity, used only for the batch update in doSaveRelatsToDb;
     * the other methods build their own helpers per call.
     */
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    /**
     * 取消用户的角色
     *
     * @param context
     * @param relatIdSet
     */
    public static void cancelUserRole(DynaPermConsumeContext context, Set<Long> relatIdSet, HashMap<Long, DynaScheme> relateIdSchemeMap) {
        LOGGER.info("DynaPermEventPlugin:cancelUserRole ,relatIdSet:{}，relateIdSchemeMap:{}", relatIdSet, relateIdSchemeMap);
        // A null or empty id set deletes nothing and records the early return on the context, so
        // the caller can see why nothing changed.
        if (CollectionUtils.isEmpty(relatIdSet)) {
            LOGGER.info("DynaPermEventPlugin:cancelUserRole relatIdSet is empty,code return ");
            context.addDealResult("DynaPermEventPlugin:cancelUserRole relatIdSet is empty,code return ");
            return;
        }
        // Every helper below filters on a relation id; the child entities name that field
        // userrolerealt, userrolerelate or userrolerelat, and each filter must keep the spelling
        // its entity uses.
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        HRBaseServiceHelper userRoleRelHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        HRBaseServiceHelper sysUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper exDimHelper = new HRBaseServiceHelper("hrcs_userroleexdimgrp");
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // The hrcs_userrole rows link each relation, through userrolepf, to a perm_userrole row.
        // Those ids must be collected here, before the hrcs_userrole rows are deleted at the
        // userrolerealt filter below, because afterwards nothing would lead to the perm_userrole
        // rows.
        DynamicObject[] userRoleRelDys = userRoleHelper.queryOriginalArray("id,userrolepf.id,userrolerealt", new QFilter[]{new QFilter("userrolerealt", "in", relatIdSet)});
        Set<String> sysRelIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dy : userRoleRelDys) {
            sysRelIdSet.add(dy.getString("userrolepf.id"));
        }
        //事务：系统服务删除失败则回滚
        //删除的时候添加日志
        ArrayList<UserRoleAssignParam> permLogParams = RoleAssignLogBussinessHelper.getUserRoleAssignParamsBySchem(relatIdSet, relateIdSchemeMap);
        // Removes the relations first, then every record keyed by them: org rows, data rules,
        // dimension groups, extra dimension groups and field permissions.
        userRoleRelHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", relatIdSet)});
        userRoleHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerealt", "in", relatIdSet)});
        ruleHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerelate", "in", relatIdSet)});
        PermDBServiceHelper.userRoleDimGrpDBService.deleteByFilter(new QFilter[]{new QFilter("userrolerelat", "in", relatIdSet)});
        exDimHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerelat", "in", relatIdSet)});
        fieldHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerealt", "in", relatIdSet)});
        // The perm_userrole delete runs in its own new transaction. A failure there is logged and
        // that transaction is marked for rollback instead of being rethrown, so the method still
        // goes on to save the logs.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                sysUserRoleHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", sysRelIdSet)});
            } catch (Exception ex) {
                LOGGER.error("DynaPermEventPlugin:cancelUserRole sysUserRole rollback");
                txHandle.markRollback();
            }
        }

        //保存日志
        RoleAssignLogBussinessHelper.savePermLogs(permLogParams, "dynaPerm");
    }

    /**
     * 给员工分配角色，某个日期区间内，待分配的角色不存在，则新增，存在，按不同情况进行处理
     *
     * @param context         上下文
     * @param schemeList      动态权限方案+匹配到的员工列表
     * @param applyRecordInfo 异步任务主记录，需要往里追加角色操作子记录
     */
    public static void assignSchemeRole(DynaPermConsumeContext context, List<DynaScheme> schemeList, ApplyRecord applyRecordInfo) {
        // A null or empty scheme list returns at once and records the reason on the context.
        if (CollectionUtils.isEmpty(schemeList)) {
            LOGGER.info("DynaPermEventPlugin:assignSchemeRole,matchSchemeList size:0, code return");
            context.addDealResult("DynaPermEventPlugin:assignSchemeRole,matchSchemeList size:0, code return");
            return;
        }
        // One start date, derived from the current time, is shared by every scheme and relation
        // handled in this call.
        Date startDate = PermRoleUtil.formatStartDate(new Date());
        for (DynaScheme schemeInfo : schemeList) {
            // Schemes with no roles or no perm files to assign are skipped, and their pending
            // lists are left unset.
            if (CollectionUtils.isEmpty(schemeInfo.getRoleList())) {
                LOGGER.debug("DynaPermEventPlugin:assignSchemeRole,get roles is null ,schemeInfo:{}", schemeInfo.getName());
                continue;
            }
            if (CollectionUtils.isEmpty(schemeInfo.getNeedAssignPermFiles())) {
                LOGGER.debug("DynaPermEventPlugin:assignSchemeRole,getAssignPermFiles is null ,schemeInfo:{}", schemeInfo.getName());
                continue;
            }
            //（待更新的入库的数据，带更新&入库id）
            List<DynamicObject> needUpdateRelatDyns = Lists.newArrayListWithExpectedSize(16);
            //（待最终入库的数据）
            List<UserRoleAssignParam> needAddRelatParams = Lists.newArrayListWithExpectedSize(16);

            //待分类处理角色（使用大段角色规则&使用自定义角色数据规则）
            List<SceneRoleInfo> sameRangeRoles = Lists.newArrayListWithExpectedSize(16);
            List<SceneRoleInfo> customRangeRoles = Lists.newArrayListWithExpectedSize(16);
            // Splits the roles into two groups: customEnable "0" means the role's own range is
            // used, and any other value sends the role to the custom-range branch, which copies a
            // full range onto each new assignment.
            for (SceneRoleInfo roleInfo : schemeInfo.getRoleList()) {
                if (HRStringUtils.equals(roleInfo.getCustomEnable(), "0")) {//使用大段角色规则
                    sameRangeRoles.add(roleInfo);
                    continue;
                }
                customRangeRoles.add(roleInfo);
            }

            //计算过期日期
            int assignDays = schemeInfo.getAssignDays();
            // The assign days include the start day, so 7 becomes 6 and the end day is start plus
            // 6 days. A value of 0 is left unchanged, which gives the same end day as 1.
            if (assignDays >= 1) {//有效天数包含当天，故减一天
                assignDays--;
            }
            // formatEndDate is applied after the day shift, so the end date belongs to the last
            // valid day.
            Date endDate = PermRoleUtil.formatEndDate(PermRoleUtil.dateIncreaseByDay(startDate, assignDays));

            List<PermFile> permFiles = schemeInfo.getNeedAssignPermFiles();
            // The ids of the perm files to assign bound both lookups of existing relations below.
            Set<Long> permFileIds = permFiles.stream().map(PermFile::getId).collect(Collectors.toSet());
            //大段方案角色处理
            Map<String, List<DynamicObject>> existSameRangeRelats = getSameRangeRelat(permFileIds, schemeInfo.getRoleList());
            // existSameRangeRelats is keyed by the role id string taken from role.id, and holds
            // only stored relations with source type "4" and customenable "0".
            for (SceneRoleInfo roleInfo : sameRangeRoles) {
                // A role with no stored relation gets an empty list, so every perm file for it
                // falls into the add branch.
                List<DynamicObject> relatDyns = existSameRangeRelats.getOrDefault(roleInfo.getRoleId(), Lists.newArrayList());
                //待更新
                Set<Long> existsFileIds = relatDyns.stream().map(dyna -> dyna.getLong("permfile.id")).collect(Collectors.toSet());
                // For each perm file, a stored relation for the same role is renewed even if
                // another scheme created it; otherwise a new assignment is planned. For example,
                // role R with files A and B where only A has a relation: A is updated and B is
                // added.
                for (PermFile permFile : permFiles) {
                    if (existsFileIds.contains(permFile.getId())) {
                        // One role and file can have several stored relations, and all of them are
                        // renewed together.
                        List<DynamicObject> toUpdateRelatDyns = relatDyns.stream().filter(dyna -> Objects.equals(dyna.getLong("permfile.id"), permFile.getId())).collect(Collectors.toList());
                        List<DynamicObject> updatedRelatDyns = resetUpdateValidDate(context, toUpdateRelatDyns, startDate, endDate, schemeInfo.getId());
                        DynaApplyRecordService.addUpdatedRelatRoleToApplyRecord(applyRecordInfo, updatedRelatDyns, schemeInfo.getId(), roleInfo, permFile);
                        needUpdateRelatDyns.addAll(updatedRelatDyns);

                    } else {
                        //新增
                        UserRoleAssignParam assignParam = new UserRoleAssignParam(permFile.getId(), roleInfo.getRoleId(), startDate, endDate, 0L);
                        // Source type "4" and the scheme id mark the assignment as scheme-created.
                        // The lookups filter on these same marks, so a later run finds this
                        // assignment and renews it instead of adding a duplicate.
                        AssignSource assignSource = assignParam.getAssignSource();
                        assignSource.setSourceType("4");
                        assignSource.setSchemeId(schemeInfo.getId());
                        DynaApplyRecordService.addAddedRelatRoleToApplyRecord(applyRecordInfo, assignParam, permFile);
                        needAddRelatParams.add(assignParam);
                    }
                }
            }

            //自定义范围角色处理
            Map<Long, DynamicObject> relatDynaMap = Maps.newHashMapWithExpectedSize(16);
            // Fills relatDynaMap with the loaded relation objects keyed by relation id, and
            // returns their stored ranges grouped by perm file id. getRelatDynsFromMap resolves
            // matched ids through that map.
            Map<Long, List<SceneRoleInfo>> existCustomRangeRoles = getCustomRangeRelat(permFileIds, schemeInfo.getRoleList(), relatDynaMap);
            for (SceneRoleInfo roleInfo : customRangeRoles) {
                for (PermFile permFile : permFiles) {
                    // Returns the ids of the relations on this perm file whose whole range equals
                    // this role's range. A non-empty result means those relations are renewed; an
                    // empty one means a new assignment carrying the role's range is planned.
                    Set<Long> userRoleRelatIdSet = compareRoleCusDataRange(existCustomRangeRoles, permFile.getId(), roleInfo);
                    if (userRoleRelatIdSet.size() > 0) {
                        //待更新
                        List<DynamicObject> toUpdateRelatDyns = getRelatDynsFromMap(userRoleRelatIdSet, relatDynaMap);
                        List<DynamicObject> updatedRelatDyns = resetUpdateValidDate(context, toUpdateRelatDyns, startDate, endDate, schemeInfo.getId());
                        DynaApplyRecordService.addUpdatedRelatRoleToApplyRecord(applyRecordInfo, updatedRelatDyns, schemeInfo.getId(), roleInfo, permFile);
                        needUpdateRelatDyns.addAll(updatedRelatDyns);

                    } else {
                        //新增
                        UserRoleAssignParam assignParam = new UserRoleAssignParam(permFile.getId(), roleInfo.getRoleId(), startDate, endDate, 0L);
                        AssignSource assignSource = assignParam.getAssignSource();
                        assignSource.setSourceType("4");
                        assignSource.setSchemeId(schemeInfo.getId());

                        // Marks the assignment as custom and attaches an empty range param; the
                        // loops below fill its buca map, dimension groups, rules and field
                        // permissions.
                        assignParam.setCustomData(true);
                        PermDataRangeParam rangeParam = new PermDataRangeParam();
                        assignParam.setDataRangeParam(rangeParam);
                        Map<Long, UserBucaPermDataParam> bucaPermData = rangeParam.getBucaPermData();
                        // Org entries are grouped by their bucafunc. getOrDefault followed by put
                        // creates the holder for a bucafunc once and reuses it, so the later
                        // dimension loops add to the same holder. Within a holder, orgs are keyed
                        // by org id, so a repeated org keeps the last includeSubOrg flag.
                        for (SchemeOrg schemeOrg : roleInfo.getRoleBuLst()) {
                            UserBucaPermDataParam userBucaPermDataParam = bucaPermData.getOrDefault(schemeOrg.getBuCaFunc(), new UserBucaPermDataParam(schemeOrg.getBuCaFunc()));
                            bucaPermData.put(schemeOrg.getBuCaFunc(), userBucaPermDataParam);
                            Map<Long, Boolean> orgInfoMap = userBucaPermDataParam.getOrgInfos();
                            orgInfoMap.put(schemeOrg.getOrgId(), schemeOrg.isIncludeSubOrg());
                        }


                        //数据范围组合处理
                        for (SchemeDim schemeDimGroup : roleInfo.getRoleDimLst()) {
                            // Each scheme dimension group becomes one DimGroupParam in its
                            // bucafunc holder; two groups with the same bucafunc give two entries
                            // in the same list.
                            UserBucaPermDataParam userBucaPermDataParam = bucaPermData.getOrDefault(schemeDimGroup.getBuCaFunc(), new UserBucaPermDataParam(schemeDimGroup.getBuCaFunc()));
                            bucaPermData.put(schemeDimGroup.getBuCaFunc(), userBucaPermDataParam);

                            List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();

                            DimGroupParam groupParam = new DimGroupParam();
                            groupParam.setDimValuesMap(dimGroupConvert(schemeDimGroup));
                            userDimGroupData.add(groupParam);
                        }

                        //额外数据范围
                        for (SchemeDim schemeExDimGroup : roleInfo.getRoleExDimLst()) {
                            // Extra ranges use the same conversion but go to the holder's separate
                            // extra-group list, so they stay apart from the ordinary groups.
                            UserBucaPermDataParam userBucaPermDataParam = bucaPermData.getOrDefault(schemeExDimGroup.getBuCaFunc(), new UserBucaPermDataParam(schemeExDimGroup.getBuCaFunc()));
                            bucaPermData.put(schemeExDimGroup.getBuCaFunc(), userBucaPermDataParam);
                            List<DimGroupParam> userExDimGroupData = userBucaPermDataParam.getUserExDimGroupData();

                            DimGroupParam groupParam = new DimGroupParam();
                            groupParam.setDimValuesMap(dimGroupConvert(schemeExDimGroup));
                            userExDimGroupData.add(groupParam);
                        }

                        //行规则
                        for (SchemeRule schemeRule : roleInfo.getRoleRuleLst()) {
                            // Each rule of a scheme rule becomes its own EntityDataRuleParam
                            // carrying the scheme rule's app and entity number; base-data rules
                            // are handled the same way below.
                            List<EntityDataRuleParam> dataRuleParams = rangeParam.getDataRuleParams();
                            for (Rule rule : schemeRule.getRuleList()) {
                                EntityDataRuleParam dataRuleParam = new EntityDataRuleParam(schemeRule.getAppId(), schemeRule.getEntityNumber(), rule.getPermItemId(), rule.getDataRule());
                                dataRuleParams.add(dataRuleParam);
                            }

                            //基础资料规则
                            List<EntityBdDataRuleParam> bdDataRuleParams = rangeParam.getBdDataRuleParams();
                            // Each base-data rule keeps its property key, property number and
                            // rule, and is scoped by the scheme rule's app and entity number.
                            for (BdRule bdRule : schemeRule.getBdRuleList()) {
                                EntityBdDataRuleParam bdDataRuleParam = new EntityBdDataRuleParam(schemeRule.getAppId(), schemeRule.getEntityNumber(), bdRule.getPropKey(), bdRule.getPropNum(), bdRule.getDataRule());
                                bdDataRuleParams.add(bdDataRuleParam);
                            }
                        }

                        //字段权限处理
                        for (SchemeField schemeField : roleInfo.getRoleFieldLst()) {
                            // The stored flags are negations: banRead true gives read false and
                            // banWrite true gives write false, so a field with neither flag is
                            // both readable and writable.
                            List<EntityFieldPermParam> fieldPermParams = rangeParam.getFieldPermParams();
                            List<Field> fieldList = schemeField.getFieldList();
                            for (Field field : fieldList) {
                                EntityFieldPermParam entityFieldPermParam = new EntityFieldPermParam(schemeField.getApp(), schemeField.getEntityType(), field.getFieldProp(), !field.isBanRead(), !field.isBanWrite());
                                fieldPermParams.add(entityFieldPermParam);
                            }
                        }
                        //新增
                        DynaApplyRecordService.addAddedRelatRoleToApplyRecord(applyRecordInfo, assignParam, permFile);
                        // The assignment is queued only after its whole range is built, because
                        // doSaveRelatsToDb hands it on without further changes to the range.
                        needAddRelatParams.add(assignParam);
                    }
                }
            }
            // Pending lists are set only when non-empty, so a scheme with nothing pending keeps
            // whatever it held before; doSaveRelatsToDb checks both lists for emptiness.
            if (needUpdateRelatDyns.size() > 0) {
                schemeInfo.setNeedUpdateRelatDyns(needUpdateRelatDyns);
            }
            if (needAddRelatParams.size() > 0) {
                schemeInfo.setNeedAddRelatParams(needAddRelatParams);
            }
        }
    }

    /**
     * 分配回写至数据库处理
     *
     * @param schemeList
     */
    public static void doSaveRelatsToDb(List<DynaScheme> schemeList) {

        // Merges the pending work of all schemes so that the database sees one update call and one
        // batch assignment in total.
        List<DynamicObject> allNeedUpdateRelatDyns = Lists.newArrayListWithExpectedSize(16);
        List<UserRoleAssignParam> allNeedAddRelatParams = Lists.newArrayListWithExpectedSize(16);

        for (DynaScheme scheme : schemeList) {
            List<DynamicObject> needUpdateRelatDyns = scheme.getNeedUpdateRelatDyns();
            if (CollectionUtils.isNotEmpty(needUpdateRelatDyns)) {
                allNeedUpdateRelatDyns.addAll(needUpdateRelatDyns);
            }

            List<UserRoleAssignParam> needAddRelatParams = scheme.getNeedAddRelatParams();
            if (CollectionUtils.isNotEmpty(needAddRelatParams)) {
                allNeedAddRelatParams.addAll(needAddRelatParams);
            }
        }

        if (CollectionUtils.isNotEmpty(allNeedUpdateRelatDyns)) {
            // Renewed relations were already changed in place by resetUpdateValidDate, so they
            // only need to be saved.
            USER_ROLE_RELAT_HELPER.update(allNeedUpdateRelatDyns.toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(allNeedAddRelatParams)) {
            // The operation type and page source are set here, just before the batch call, on
            // every new assignment from every scheme.
            for (UserRoleAssignParam allNeedAddRelatParam : allNeedAddRelatParams) {
                AssignSource assignSource = allNeedAddRelatParam.getAssignSource();
                assignSource.setObType("userRoleAdd");// 新增
                assignSource.setPageSource("dynaPerm");// 动态权限
            }
            // New assignments, including the custom range params built in assignSchemeRole, are
            // written by RoleAssignService in one batch.
            RoleAssignService.roleAssignUserBatch(allNeedAddRelatParams);
        }

        LOGGER.info("DynaPermEventPlugin:doSaveRelatsToDb,update size:{},add size:{}", allNeedUpdateRelatDyns.size(), allNeedAddRelatParams.size());

    }


    /**
     * 数据范围组合转换
     *
     * @param schemeDimGroup
     */
    private static Map<Long, List<DimValueParam>> dimGroupConvert(SchemeDim schemeDimGroup) {
        // Converts a scheme dimension group into a map from dimension id to its value list. A null
        // or empty dimension list gives an empty map. Two entries for dimension 5 give one key 5
        // with two values, in input order.
        Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);
        List<DynDim> dynDims = schemeDimGroup.getDimList();
        if (CollectionUtils.isEmpty(dynDims)) {
            return dimValuesMap;
        }
        for (DynDim dynDim : dynDims) {
            List<DimValueParam> dimValueParams = dimValuesMap.getOrDefault(dynDim.getDimId(), Lists.newArrayListWithExpectedSize(16));
            dimValuesMap.put(dynDim.getDimId(), dimValueParams);
            // Each value carries the all flag, value, contains-sub flag and structure project;
            // value type and dynamic condition are set afterwards through setters.
            DimValueParam dimValueParam = new DimValueParam(dynDim.isAll(), dynDim.getDimVal(), dynDim.isContainsSub(), dynDim.getStructProjectId());
            dimValueParam.setValType(dynDim.getValType());
            dimValueParam.setDynaCondId(dynDim.getDynaCondId());
            dimValueParams.add(dimValueParam);
        }
        return dimValuesMap;
    }

    /**
     * Resolves matched relation ids to the relation objects loaded by getCustomRangeRelat. The ids
     * come from those same relations through getRoleDataRange, so each one is a key of the map.
     */
    private static List<DynamicObject> getRelatDynsFromMap(Set<Long> userRoleRltIdSet, Map<Long, DynamicObject> userRoleRltMap) {
        List<DynamicObject> dys = Lists.newArrayListWithExpectedSize(16);
        for (Long id : userRoleRltIdSet) {
            dys.add(userRoleRltMap.get(id));
        }
        return dys;
    }

    /**
     * 自定义范围角色处理
     *
     * @param cusAssignedRoles
     * @param fileId
     * @param role
     * @return
     */
    private static Set<Long> compareRoleCusDataRange(Map<Long, List<SceneRoleInfo>> cusAssignedRoles, Long fileId, SceneRoleInfo role) {
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
        // With no stored custom relations, or none on this perm file, an empty set is returned and
        // the caller plans a new assignment.
        if (cusAssignedRoles == null || cusAssignedRoles.size() == 0) {
            return Sets.newHashSet();
        }
        boolean hasPf = cusAssignedRoles.containsKey(fileId);
        if (!hasPf) {
            return Sets.newHashSet();
        }
        // Each stored relation on the file is compared with the role. matchOneRoleDataRg returns 0
        // on a mismatch, so only positive ids are kept.
        for (SceneRoleInfo sc : cusAssignedRoles.get(fileId)) {
            if (!HRStringUtils.equals(sc.getRoleId(), role.getRoleId())) {
                continue;
            }
            Long result = matchOneRoleDataRg(sc, role);
            if (result > 0) {
                idSet.add(result);
            }
        }
        return idSet;
    }

    /**
     * 比较一个已分配的自定义角色与待处理的自定义角色数据范围是否一致
     *
     * @param dbRole
     * @param dyRole
     * @return
     */
    private static Long matchOneRoleDataRg(SceneRoleInfo dbRole, SceneRoleInfo dyRole) {

        // Compares the pending role's range, part by part, with one stored relation's range
        // rebuilt by getRoleDataRange.
        List<SchemeOrg> roleBuLst = dyRole.getRoleBuLst();
        List<SchemeDim> roleDimLst = dyRole.getRoleDimLst();
        List<SchemeDim> roleExDimLst = dyRole.getRoleExDimLst();
        List<SchemeRule> roleRuleLst = dyRole.getRoleRuleLst();
        List<SchemeField> roleFieldLst = dyRole.getRoleFieldLst();

        List<SchemeOrg> dbRoleBuLst = dbRole.getRoleBuLst();
        List<SchemeDim> dbRoleDimLst = dbRole.getRoleDimLst();
        List<SchemeDim> dbRoleExDimLst = dbRole.getRoleExDimLst();
        List<SchemeRule> dbRoleRuleLst = dbRole.getRoleRuleLst();
        List<SchemeField> dbRoleFieldLst = dbRole.getRoleFieldLst();

        // All five parts are compared with no short-circuit, and the relation id is returned only
        // if every part matches; otherwise 0L.
        boolean roleBuResult = compareRoleBu(roleBuLst, dbRoleBuLst);
        boolean roleDimResult = compareRoleDim(roleDimLst, dbRoleDimLst);
        boolean roleExDimResult = compareRoleExDim(roleExDimLst, dbRoleExDimLst);
        boolean roleRuleResult = compareRoleRule(roleRuleLst, dbRoleRuleLst);
        boolean roleFieldResult = compareRoleField(roleFieldLst, dbRoleFieldLst);

        if (roleBuResult && roleDimResult && roleExDimResult && roleRuleResult && roleFieldResult) {
            return dbRole.getUserrolerealtId();
        }
        return 0L;
    }

    /**
     * 字段权限比较
     *
     * @param roleFieldLst
     * @param targetRoleFieldLst
     * @return
     */
    private static boolean compareRoleField(List<SchemeField> roleFieldLst, List<SchemeField> targetRoleFieldLst) {

        // Lists match when their sizes agree and each field entry of the first has a hasEquals
        // partner in the second. Partners are not paired off, so the check runs one way over
        // equal-sized lists.
        if (roleFieldLst.size() != targetRoleFieldLst.size()) {
            return false;
        }
        for (SchemeField schemeField : roleFieldLst) {
            if (targetRoleFieldLst.stream().noneMatch(schemeField::hasEquals)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 行规则比较
     *
     * @param roleRuleLst
     * @param targetRoleRuleLst
     * @return
     */
    private static boolean compareRoleRule(List<SchemeRule> roleRuleLst, List<SchemeRule> targetRoleRuleLst) {
        // Same size check and per-element search as the other compare methods, here using
        // SchemeRule.hasEquals.
        if (roleRuleLst.size() != targetRoleRuleLst.size()) {
            return false;
        }
        for (SchemeRule schemeRule : roleRuleLst) {
            if (targetRoleRuleLst.stream().noneMatch(schemeRule::hasEquals)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 数据范围组合比较
     *
     * @param roleDimLst
     * @param targetRoleDimLst
     * @return
     */
    private static boolean compareRoleDim(List<SchemeDim> roleDimLst, List<SchemeDim> targetRoleDimLst) {
        // Ordinary dimension groups are compared with hasEquals, while compareRoleExDim uses
        // hasExEquals for the extra groups.
        if (roleDimLst.size() != targetRoleDimLst.size()) {
            return false;
        }
        for (SchemeDim schemeDim : roleDimLst) {
            if (targetRoleDimLst.stream().noneMatch(schemeDim::hasEquals)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 额外数据范围比较
     *
     * @param roleDimLst
     * @param targetRoleDimLst
     * @return
     */
    private static boolean compareRoleExDim(List<SchemeDim> roleDimLst, List<SchemeDim> targetRoleDimLst) {
        // Extra groups go through hasExEquals, the extra-range comparison on SchemeDim that is
        // kept apart from the hasEquals used for ordinary groups.
        if (roleDimLst.size() != targetRoleDimLst.size()) {
            return false;
        }
        for (SchemeDim schemeDim : roleDimLst) {
            if (targetRoleDimLst.stream().noneMatch(schemeDim::hasExEquals)) {
                return false;
            }
        }
        return true;
    }

    /**
     * buca规则比较
     *
     * @param roleBuLst
     * @param targetRoleBuLst
     * @return
     */
    private static boolean compareRoleBu(List<SchemeOrg> roleBuLst, List<SchemeOrg> targetRoleBuLst) {
        // Org entries match by SchemeOrg.hasEquals, with the same size check and one-way search.
        if (roleBuLst.size() != targetRoleBuLst.size()) {
            return false;
        }
        for (SchemeOrg schemeOrg : roleBuLst) {
            if (targetRoleBuLst.stream().noneMatch(schemeOrg::hasEquals)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 重置有效期及来源信息
     *
     * @param context
     * @param dys
     * @param startDate
     * @param endDate
     * @param schemeId
     * @return
     */
    private static List<DynamicObject> resetUpdateValidDate(DynaPermConsumeContext context, List<DynamicObject> dys, Date startDate, Date endDate, Long schemeId) {
        // Changes the given relation objects in place and returns them in a new list. The scheme's
        // dates are written only when the context enables validity time; otherwise both dates are
        // cleared. Source type "4", the scheme id and the current time are always written, so the
        // relation now belongs to this scheme.
        Date now = new Date();
        List<DynamicObject> needUpdateRelatDyns = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dy : dys) {
            if (context.isEnableValidateTime()) {
                dy.set("validstart", startDate);
                dy.set("validend", endDate);
            } else {
                dy.set("validstart", null);
                dy.set("validend", null);
            }

            dy.set("sourcetype", "4");
            dy.set("scheme", schemeId);
            dy.set("createtime", now);
            needUpdateRelatDyns.add(dy);
        }
        return needUpdateRelatDyns;
    }

    /**
     * 获取所有大段规则的角色
     *
     * @param userPermfileIdSet
     * @param sceneRoleInfoIdList
     * @return
     */
    private static Map<String, List<DynamicObject>> getSameRangeRelat(Set<Long> userPermfileIdSet, List<SceneRoleInfo> sceneRoleInfoIdList) {
        // Loads the stored relations for the listed roles on the given perm files that carry
        // source type "4" and customenable "0", and groups them by the role id string.
        Map<String, List<DynamicObject>> permfileMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] dys = relHelper.load(
                "id,role.id,user.id,permfile.id,validstart,validend,scheme,createtime,customenable,sourcetype",
                new QFilter[]{new QFilter("role", "in", sceneRoleInfoIdList.stream().map(SceneRoleInfo::getRoleId).collect(Collectors.toSet())),
                        new QFilter("permfile", "in", userPermfileIdSet),
                        new QFilter("sourcetype", "=", "4"),
                        new QFilter("customenable", "=", "0")});
        // A null or empty result gives an empty map, so every role and file pair is treated as
        // new.
        if (dys == null || dys.length == 0) {
            return Maps.newHashMap();
        }
        for (DynamicObject dy : dys) {
            // Several relations can share a role (one per perm file, or more), so each role keeps
            // a list.
            permfileMap.computeIfAbsent(dy.getString("role.id"), key -> new ArrayList<>(16)).add(dy);
        }
        return permfileMap;
    }


    /**
     * 获取所有自定义规则的角色
     *
     * @param userPermfileIdSet
     * @param roleList
     * @return
     */
    private static Map<Long, List<SceneRoleInfo>> getCustomRangeRelat(Set<Long> userPermfileIdSet, List<SceneRoleInfo> roleList, Map<Long, DynamicObject> userRoleRelatMap) {
        // Loads the custom relations (customenable "1") for these roles and perm files that point
        // to any scheme, selected by a scheme id other than 0 rather than by source type.
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] dys = relHelper.load("id,role.id,user.id,validstart,validend,scheme,createtime,customenable,permfile,sourcetype",
                new QFilter[]{
                        new QFilter("role", "in", roleList.stream().map(SceneRoleInfo::getRoleId).collect(Collectors.toSet())),
                        new QFilter("permfile", "in", userPermfileIdSet),
                        new QFilter("scheme", "!=", 0L),
                        new QFilter("customenable", "=", "1")
                });
        if (dys == null || dys.length == 0) {
            return Maps.newHashMap();
        }
        for (DynamicObject dy : dys) {
            // The caller's map is filled before the range lookup, because assignSchemeRole needs
            // the relation objects later to renew matched ids.
            userRoleRelatMap.put(dy.getLong("id"), dy);
        }

        // Rebuilds the stored range of each loaded relation and groups the results by perm file.
        return getRoleDataRange(Lists.newArrayList(dys));
    }

    /**
     * 批量获取角色数据权限范围
     *
     * @return
     */
    public static Map<Long, List<SceneRoleInfo>> getRoleDataRange(List<DynamicObject> cusRoles) {
        // Collects the relation ids and loads, in one query per entity, the org rows, data rules,
        // dimension groups, extra dimension groups and field permissions of all those relations
        // together.
        Set<Long> userrolerealtSet = Sets.newHashSetWithExpectedSize(cusRoles.size());
        for (DynamicObject dy : cusRoles) {
            userrolerealtSet.add(dy.getLong("id"));
        }
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hrcs_userrole");
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper exDimHelper = new HRBaseServiceHelper("hrcs_userroleexdimgrp");
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_userfield");

        // Each child entity names the relation field in its own way (userrolerealt,
        // userrolerelate, userrolerelat), and its query must use that name.
        DynamicObject[] buDys = buHelper.load("userrolerealt,bucafunc,org,includesuborg,role", new QFilter[]{new QFilter("userrolerealt", "in", userrolerealtSet)});
        DynamicObject[] ruleDys = ruleHelper.load("userrolerelate,app,entitytype,bucafunc,dataruleentry.permitem,dataruleentry.datarule,bddataruleentry.propkey,bddataruleentry.propentnum,bddataruleentry.bddatarule", new QFilter[]{new QFilter("userrolerelate", "in", userrolerealtSet)});
        DynamicObject[] dimDys = PermDBServiceHelper.userRoleDimGrpDBService.load("userrolerelat,bucafunc,entry.dimension,entry.isall,entry.structproject,entry.containssub,entry.dimval,entry.valtype,entry.dynacond", new QFilter[]{new QFilter("userrolerelat", "in", userrolerealtSet)});
        DynamicObject[] exDimDys = exDimHelper.load("userrolerelat,bucafunc,entry.dimension,entry.structproject,entry.containssub,entry.dimval", new QFilter[]{new QFilter("userrolerelat", "in", userrolerealtSet)});
        DynamicObject[] fieldDys = fieldHelper.load("userrolerealt,app,entitytype,entryentity.fieldname,entryentity.isbanread,entryentity.isbanwrite", new QFilter[]{new QFilter("userrolerealt", "in", userrolerealtSet)});

        // A part with no rows stays null; each setter then returns early, so no list of that kind
        // is set on any relation.
        List<SchemeOrg> roleBuLst = null;
        if (buDys != null && buDys.length > 0) {
            roleBuLst = getDbRoleBu(buDys);
        }
        List<SchemeRule> roleRuleLst = null;
        if (ruleDys != null && ruleDys.length > 0) {
            roleRuleLst = getDbRoleDataRule(ruleDys);
        }

        List<SchemeDim> roleDimLst = null;
        if (dimDys != null && dimDys.length > 0) {
            roleDimLst = getDbRoleDim(dimDys);
        }
        List<SchemeDim> roleExDimLst = null;
        if (exDimDys != null && exDimDys.length > 0) {
            roleExDimLst = getDbRoleExDim(exDimDys);
        }

        List<SchemeField> roleFieldLst = null;
        if (fieldDys != null && fieldDys.length > 0) {
            roleFieldLst = getDbRoleField(fieldDys);
        }
        // Maps relation id to its rebuilt SceneRoleInfo. The entry is made by the first setter
        // whose list is non-empty overall, even when the filtered sublist for that relation is
        // empty, and later setters fill in the remaining parts.
        Map<Long, SceneRoleInfo> userrolerealtMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject urt : cusRoles) {
            setDbRoleBu(urt, roleBuLst, userrolerealtMap);
            setDbRoleDr(urt, roleRuleLst, userrolerealtMap);
            setDbRoleDim(urt, roleDimLst, userrolerealtMap);
            setDbRoleExDim(urt, roleExDimLst, userrolerealtMap);
            setDbRoleField(urt, roleFieldLst, userrolerealtMap);
        }

        Map<Long, List<SceneRoleInfo>> pfMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<Long, SceneRoleInfo> entry : userrolerealtMap.entrySet()) {
            // Looks up the relation object by id to find its perm file, then groups the rebuilt
            // roles by perm file id for compareRoleCusDataRange.
            Optional<DynamicObject> pfRet = cusRoles.stream().filter(it -> entry.getKey().equals(it.getLong("id"))).findFirst();
            if (pfRet.isPresent()) {
                Long pf = pfRet.get().getLong("permfile.id");
                pfMap.computeIfAbsent(pf, key -> new ArrayList<>(16)).add(entry.getValue());
            }
        }
        return pfMap;
    }


    /**
     * Builds one SchemeOrg per org row and keeps its relation id, so that setDbRoleBu can later
     * pick the rows of each relation.
     */
    private static List<SchemeOrg> getDbRoleBu(DynamicObject[] buDys) {
        List<SchemeOrg> roleBuLst = Lists.newArrayListWithExpectedSize(buDys.length);
        for (DynamicObject dy : buDys) {
            SchemeOrg schemeOrg = new SchemeOrg();
            Long buCaFunc = dy.getLong("bucafunc");
            Long org = dy.getLong("org.id");
            boolean includeSubOrg = dy.getBoolean("includesuborg");
            Long userrolerealtId = dy.getLong("userrolerealt.id");
            schemeOrg.setBuCaFunc(buCaFunc);
            schemeOrg.setIncludeSubOrg(includeSubOrg);
            schemeOrg.setOrgId(org);
            schemeOrg.setUserrolerealtId(userrolerealtId);
            roleBuLst.add(schemeOrg);
        }
        return roleBuLst;
    }

    /**
     * One SchemeRule per rule row, holding its row rules and base-data rules. A sub-list is set
     * only when its entry collection is non-empty.
     */
    private static List<SchemeRule> getDbRoleDataRule(DynamicObject[] ruleDys) {
        List<SchemeRule> roleRuleLst = Lists.newArrayListWithExpectedSize(ruleDys.length);
        for (DynamicObject dy : ruleDys) {
            SchemeRule schemeRule = new SchemeRule();
            String app = dy.getString("app.id");
            String entityType = dy.getString("entitytype.id");
            Long userrolerealtId = dy.getLong("userrolerelate.id");
            schemeRule.setEntityNumber(entityType);
            schemeRule.setAppId(app);
            schemeRule.setUserrolerealtId(userrolerealtId);

            DynamicObjectCollection bdRuleEntry = dy.getDynamicObjectCollection("bddataruleentry");
            DynamicObjectCollection ruleEntry = dy.getDynamicObjectCollection("dataruleentry");

            if (!bdRuleEntry.isEmpty()) {
                List<BdRule> bdRuleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for (DynamicObject bdDy : bdRuleEntry) {
                    BdRule bdRule = new BdRule();
                    String propKey = bdDy.getString("propkey");
                    String propEntNum = bdDy.getString("propentnum");
                    Long bdDataRule = bdDy.getLong("bddatarule.id");
                    bdRule.setDataRule(bdDataRule);
                    bdRule.setPropKey(propKey);
                    bdRule.setPropNum(propEntNum);
                    bdRuleList.add(bdRule);
                }
                schemeRule.setBdRuleList(bdRuleList);
            }
            if (!ruleEntry.isEmpty()) {
                List<Rule> ruleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for (DynamicObject ruleDy : ruleEntry) {
                    Rule rule = new Rule();
                    String permItem = ruleDy.getString("permitem.id");
                    Long dataRule = ruleDy.getLong("datarule.id");
                    rule.setDataRule(dataRule);
                    rule.setPermItemId(permItem);
                    ruleList.add(rule);
                }
                schemeRule.setRuleList(ruleList);
            }
            roleRuleLst.add(schemeRule);
        }
        return roleRuleLst;
    }

    /**
     * Ordinary dimension groups also keep the all flag, value type and dynamic condition for each
     * entry; dimGroupConvert and the comparisons use them.
     */
    private static List<SchemeDim> getDbRoleDim(DynamicObject[] dimDys) {
        List<SchemeDim> roleDimLst = Lists.newArrayListWithExpectedSize(dimDys.length);
        for (DynamicObject dy : dimDys) {
            SchemeDim schemeDim = new SchemeDim();
            Long buCaFunc = dy.getLong("bucafunc.id");
            Long userrolerealtId = dy.getLong("userrolerelat.id");
            schemeDim.setBuCaFunc(buCaFunc);
            schemeDim.setUserrolerealtId(userrolerealtId);

            DynamicObjectCollection dimEntry = dy.getDynamicObjectCollection("entry");

            if (!dimEntry.isEmpty()) {
                List<DynDim> dimList = Lists.newArrayListWithExpectedSize(dimEntry.size());
                for (DynamicObject dimDy : dimEntry) {
                    DynDim dim = new DynDim();
                    Long dimension = dimDy.getLong("dimension.id");
                    boolean isAll = dimDy.getBoolean("isall");
                    Long structProject = dimDy.getLong("structproject.id");
                    boolean containsSub = dimDy.getBoolean("containssub");
                    String dimVal = dimDy.getString("dimval");

                    String valType = dimDy.getString("valtype");
                    Long dynaCond = dimDy.getLong("dynacond.id");

                    dim.setDimId(dimension);
                    dim.setAll(isAll);
                    dim.setStructProjectId(structProject);
                    dim.setContainsSub(containsSub);
                    dim.setDimVal(dimVal);
                    dim.setValType(valType);
                    dim.setDynaCondId(dynaCond);

                    dimList.add(dim);
                }
                schemeDim.setDimList(dimList);
            }
            roleDimLst.add(schemeDim);
        }
        return roleDimLst;
    }

    /**
     * Extra groups keep only dimension, structure project, contains-sub and value, the same entry
     * fields the extra-group query loads.
     */
    private static List<SchemeDim> getDbRoleExDim(DynamicObject[] exDimDys) {
        List<SchemeDim> roleDimLst = Lists.newArrayListWithExpectedSize(exDimDys.length);
        for (DynamicObject dy : exDimDys) {
            SchemeDim schemeDim = new SchemeDim();
            Long buCaFunc = dy.getLong("bucafunc.id");
            Long userrolerealtId = dy.getLong("userrolerelat.id");
            schemeDim.setBuCaFunc(buCaFunc);
            schemeDim.setUserrolerealtId(userrolerealtId);

            DynamicObjectCollection dimEntry = dy.getDynamicObjectCollection("entry");

            if (!dimEntry.isEmpty()) {
                List<DynDim> dimList = Lists.newArrayListWithExpectedSize(dimEntry.size());
                for (DynamicObject dimDy : dimEntry) {
                    DynDim dim = new DynDim();
                    Long dimension = dimDy.getLong("dimension.id");
                    Long structProject = dimDy.getLong("structproject.id");
                    boolean containsSub = dimDy.getBoolean("containssub");
                    String dimVal = dimDy.getString("dimval");
                    dim.setDimId(dimension);
                    dim.setStructProjectId(structProject);
                    dim.setContainsSub(containsSub);
                    dim.setDimVal(dimVal);
                    dimList.add(dim);
                }
                schemeDim.setDimList(dimList);
            }
            roleDimLst.add(schemeDim);
        }
        return roleDimLst;
    }

    /**
     * One SchemeField per field-permission row, with its entries turned into Field objects that
     * carry the ban-read and ban-write flags.
     */
    private static List<SchemeField> getDbRoleField(DynamicObject[] fieldDys) {
        List<SchemeField> roleFieldLst = Lists.newArrayListWithExpectedSize(fieldDys.length);
        for (DynamicObject dy : fieldDys) {
            SchemeField schemeField = new SchemeField();
            String app = dy.getString("app.id");
            String entityType = dy.getString("entitytype.id");
            Long userrolerealtId = dy.getLong("userrolerealt.id");
            schemeField.setUserrolerealtId(userrolerealtId);
            schemeField.setApp(app);
            schemeField.setEntityType(entityType);
            DynamicObjectCollection fieldEntry = dy.getDynamicObjectCollection("entryentity");
            if (!fieldEntry.isEmpty()) {
                List<Field> fieldList = Lists.newArrayListWithExpectedSize(fieldEntry.size());
                for (DynamicObject fieldDy : fieldEntry) {
                    Field field = new Field();
                    String fieldName = fieldDy.getString("fieldname");
                    boolean isBanRead = fieldDy.getBoolean("isbanread");
                    boolean isBanWrite = fieldDy.getBoolean("isbanwrite");
                    field.setBanRead(isBanRead);
                    field.setBanWrite(isBanWrite);
                    field.setFieldProp(fieldName);
                    fieldList.add(field);
                }
                schemeField.setFieldList(fieldList);
            }
            roleFieldLst.add(schemeField);
        }
        return roleFieldLst;
    }

    /**
     * All five setters follow one pattern: get or create the SceneRoleInfo for this relation, then
     * set the part of the rebuilt list whose relation id matches it.
     */
    private static void setDbRoleBu(DynamicObject urt, List<SchemeOrg> roleBuLst, Map<Long, SceneRoleInfo> userrolerealtMap) {
        if (CollectionUtils.isEmpty(roleBuLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleBuLst(roleBuLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleBuLst(roleBuLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
        }
    }

    /**
     * Sets the data rules of this relation, creating its SceneRoleInfo if no earlier setter has
     * made one.
     */
    private static void setDbRoleDr(DynamicObject urt, List<SchemeRule> roleRuleLst, Map<Long, SceneRoleInfo> userrolerealtMap) {
        if (CollectionUtils.isEmpty(roleRuleLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleRuleLst(roleRuleLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleRuleLst(roleRuleLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
        }

    }

    /**
     * Sets the ordinary dimension groups of this relation, filtered by relation id.
     */
    private static void setDbRoleDim(DynamicObject urt, List<SchemeDim> roleDimLst, Map<Long, SceneRoleInfo> userrolerealtMap) {
        if (CollectionUtils.isEmpty(roleDimLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleDimLst(roleDimLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleDimLst(roleDimLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
        }
    }

    /**
     * Sets the extra dimension groups of this relation, kept apart from the ordinary groups for
     * hasExEquals.
     */
    private static void setDbRoleExDim(DynamicObject urt, List<SchemeDim> roleExDimLst, Map<Long, SceneRoleInfo> userrolerealtMap) {
        if (CollectionUtils.isEmpty(roleExDimLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleExDimLst(roleExDimLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleExDimLst(roleExDimLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
        }
    }

    /**
     * Sets the field permissions of this relation; it is the last setter run for each relation in
     * getRoleDataRange.
     */
    private static void setDbRoleField(DynamicObject urt, List<SchemeField> roleFieldLst, Map<Long, SceneRoleInfo> userrolerealtMap) {
        if (CollectionUtils.isEmpty(roleFieldLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleFieldLst(roleFieldLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleFieldLst(roleFieldLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
        }
    }

}
