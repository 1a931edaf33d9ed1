/*
 * Resolves HR business units from control-strategy entries and pushes strategy changes down the
 * admin org tree when an org gets a new parent or a new org type. The lookup methods query the org
 * or employee strategy entry entities and reshape the rows into maps, and judgeStrategyExist4HrBu
 * checks org entries before falling back to employee entries. batchModifyStrategyByOrg validates
 * the models and loads each org's descendants and all affected strategies once. For each model it
 * then recomputes the org's own strategy, its descendants in order, and any strategies that name a
 * changed org as inherited, gathering edited objects in maps keyed by org id. It saves those maps,
 * writes logs on a background thread and passes on the tables of changed business units.
 */
package kd.hr.hrcs.bussiness.strategy;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.StrategyLogServiceHelper;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.ModifyStrategyModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 管控策略 - API获取hr业务单元
 */
public class StrategyApiServiceHelper {
    private static final Log LOG = LogFactory.getLog(StrategyApiServiceHelper.class);
    /**
     * Cap on how many rounds doGetAndSetInherited follows inherited-org links; after ten rounds
     * the rest of the chain is left unprocessed and an error is logged.
     */
    private static final int MAX_TIMES = 10;

    /**
     * 组织+业务范围获取hr业务单元
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId) {

        // A null or empty map returns an immutable empty list without running any query.
        if (CollectionUtils.isEmpty(orgId2BusinessType)) {
            LOG.info("getHrBuByBusinessType() param is empty.");
            return Collections.emptyList();
        }

        LOG.info("getHrBuByBusinessType() param orgId2BusinessType:{},businessObjectId:{}", orgId2BusinessType, businessObjectId);

        String entityName;
        // Only the employee business object id selects the employee strategy entry entity; any
        // other id, null included, uses the org strategy entry entity.
        if (ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP.equals(businessObjectId)) {
            entityName = "hrcs_empstrentry";
        } else {
            entityName = "hrcs_orgstrentry";
        }

        // Inverts the input so each business type maps to the orgs that ask for it, e.g.
        // {1:{10,11}, 2:{10}} becomes {10:{1,2}, 11:{1}}, so one filter clause per type covers all
        // its orgs.
        Map<Long, Set<Long>> businessType2orgIds = Maps.newHashMapWithExpectedSize(orgId2BusinessType.size());
        for (Map.Entry<Long, Set<Long>> entry : orgId2BusinessType.entrySet()) {
            long adminOrgId = entry.getKey();
            Set<Long> businessTypeIds = entry.getValue();
            // An org with a null or empty type set adds nothing to the filter, so it can never
            // appear in the result.
            if (CollectionUtils.isEmpty(businessTypeIds)) {
                continue;
            }


            businessTypeIds.forEach(type -> {
                // getOrDefault followed by put keeps a single mutable org set per type across all
                // input orgs.
                Set<Long> orgIds = businessType2orgIds.getOrDefault(type, Sets.newHashSet());
                orgIds.add(adminOrgId);
                businessType2orgIds.put(type, orgIds);
            });
        }

        // Builds (type = T and orgteam in S) or (type = T2 and orgteam in S2) ... with one clause
        // per type; the variable stays null when every type set in the input was empty.
        QFilter paramFilter = null;
        for (Map.Entry<Long, Set<Long>> entry : businessType2orgIds.entrySet()) {
            QFilter tempFilter = new QFilter("bussinessfield.bussinesstype.id", "=", entry.getKey());
            tempFilter.and(new QFilter("orgteam.id", "in", entry.getValue()));

            // The first clause becomes the base filter and each later clause is joined to it with
            // or.
            if (paramFilter == null) {
                paramFilter = tempFilter;
                continue;
            }
            paramFilter.or(tempFilter);
        }
        if (paramFilter == null) {
            LOG.info("getHrBuByBusinessType() business types are empty.");
            return Collections.emptyList();
        }

        HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper(entityName);
        // Reads only the org, business type and business unit ids, which are the three values
        // copied into each result map.
        DynamicObject[] strategyEntry = strategyEntryHelper.queryOriginalArray("orgteam.id,bussinessfield.bussinesstype.id,hrbu.id", new QFilter[]{paramFilter});
        if (ObjectUtils.isEmpty(strategyEntry)) {
            LOG.info("getHrBuByBusinessType() result is null");
            return Collections.emptyList();
        }

        // One map is produced per matching entry row, not per input org, so an org with several
        // types yields several maps and an org with no strategy row yields none.
        List<Map<String, Long>> result = Lists.newArrayListWithExpectedSize(orgId2BusinessType.size());
        Arrays.stream(strategyEntry).forEach(entry -> {
            // A linked map keeps the keys in the order adminOrgId, businessTypeId, hrBuId for
            // every row.
            Map<String, Long> tempMap = Maps.newLinkedHashMapWithExpectedSize(4);
            tempMap.put("adminOrgId", entry.getLong("orgteam.id"));
            tempMap.put("businessTypeId", entry.getLong("bussinessfield.bussinesstype.id"));
            tempMap.put("hrBuId", entry.getLong("hrbu.id"));
            result.add(tempMap);
        });
        LOG.info("getHrBuByBusinessType() result:{}", result);
        return result;
    }


    /**
     * 判断业务单元+范围 策略是否存在，不存在要返回
     */
    public static Map<Long, Set<Long>> judgeStrategyExist4HrBu(Map<Long, Set<Long>> hrBuAndBusinessTypes) {

        LOG.info("judgeStrategyExist4HrBu() param:{}", hrBuAndBusinessTypes);
        // Unlike getHrBuByBusinessType, empty input returns null rather than an empty collection.
        if (CollectionUtils.isEmpty(hrBuAndBusinessTypes)) {
            return null;
        }

        // Maps each business unit to the requested types that have an enabled strategy entry; a
        // key with a null value means org entries exist for that unit but none of them match.
        Map<Long, Set<Long>> result = Maps.newHashMapWithExpectedSize(hrBuAndBusinessTypes.size());

        Map<Long, Set<Long>> unExist4Org = Maps.newHashMapWithExpectedSize(16);
        // A single query covers all business units and the union of all requested types, so a row
        // can pair one unit with a type that was asked for another unit; the per-unit intersection
        // below removes such pairs.
        DynamicObject[] orgStrategyEntry = queryStrategyEntry("hrcs_orgstrentry", hrBuAndBusinessTypes.keySet(), hrBuAndBusinessTypes.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));

        // Groups the returned rows as business unit id to the set of business type ids that have
        // an enabled org entry.
        Map<Long, Set<Long>> existOrgHrBu2BusinessType = Arrays.stream(orgStrategyEntry).collect(Collectors.groupingBy(entry -> entry.getLong("hrbu.id"),
                Collectors.mapping(entry -> entry.getLong("bussinessfield.bussinesstype.id"), Collectors.toSet())));

        LOG.info("judgeStrategyExist4HrBu() existOrgHrBu2BusinessType:{}", existOrgHrBu2BusinessType);

        hrBuAndBusinessTypes.forEach((hrBu, types) -> {

            Set<Long> existTypes = existOrgHrBu2BusinessType.get(hrBu);
            if (!CollectionUtils.isEmpty(existTypes)) {

                // Keeps only types that were both requested and found, e.g. requested {10,11} and
                // found {11,12} leaves {11}; it is copied because the Guava view is backed by both
                // sets.
                Sets.SetView<Long> intersection = Sets.intersection(existTypes, types);
                if (!CollectionUtils.isEmpty(intersection)) {
                    result.put(hrBu,new HashSet<>(intersection));
                }else{
                    // The null value marks the unit as unresolved, which lets judgeEmpStrategy
                    // fill it from employee entries, since it only writes keys whose value is null
                    // or absent.
                    result.put(hrBu,null);
                    unExist4Org.put(hrBu, types);
                }

            } else {
                // A unit with no org entry at all is left out of the result and is sent to the
                // employee fallback with all of its requested types.
                unExist4Org.put(hrBu, types);
            }
        });

        // When every unit matched through org entries, the employee query is skipped.
        if (CollectionUtils.isEmpty(unExist4Org)) {
            return result;
        }

        // 员工管控策略
        judgeEmpStrategy(hrBuAndBusinessTypes, unExist4Org, result);

        return result;
    }

    /**
     * 员工管控策略
     */
    private static void judgeEmpStrategy(Map<Long, Set<Long>> hrBuAndBusinessTypes, Map<Long, Set<Long>> unExist4Org, Map<Long, Set<Long>> result) {
        LOG.info("judgeEmpStrategy() unExist4Org:{}", unExist4Org);
        // Queries employee entries only for the unresolved units and the union of their requested
        // types.
        DynamicObject[] empStrategyEntry = queryStrategyEntry("hrcs_empstrentry", unExist4Org.keySet(), unExist4Org.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        Map<Long, Set<Long>> existEmpHrBu2BusinessType = Arrays.stream(empStrategyEntry).collect(Collectors.groupingBy(entry -> entry.getLong("hrbu.id"),
                Collectors.mapping(entry -> entry.getLong("bussinessfield.bussinesstype.id"), Collectors.toSet())));

        LOG.info("judgeEmpStrategy() existEmpHrBu2BusinessType:{}", existEmpHrBu2BusinessType);

        // Walks the original input, but the null check means units already matched through org
        // entries are never overwritten. For example, unit 5 asking for {10} with no org row and
        // an employee row (5,10) ends as {5:{10}}; a unit with no match in either entity stays
        // null or absent.
        hrBuAndBusinessTypes.forEach((hrBu, types) -> {

            Set<Long> existTypes = existEmpHrBu2BusinessType.get(hrBu);
            if (result.get(hrBu) == null && !CollectionUtils.isEmpty(existTypes)) {

                Sets.SetView<Long> intersection = Sets.intersection(existTypes, types);
                if (!CollectionUtils.isEmpty(intersection)) {
                    result.put(hrBu,new HashSet<>(intersection));
                }
            }
        });
    }


    /**
     * Returns enabled rows (enable = "1") whose business unit is among the given ids and whose
     * type is among the given types; the two conditions apply independently, not pair by pair.
     */
    private static DynamicObject[] queryStrategyEntry(String entityName, Set<Long> hrBu, Set<Long> businessTypes) {

        HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper(entityName);
        return strategyEntryHelper.queryOriginalArray("hrbu.id,bussinessfield.bussinesstype.id",
                new QFilter[]{new QFilter("enable", "=", "1"),
                        new QFilter("hrbu", "in", hrBu),
                        new QFilter("bussinessfield.bussinesstype.id", "in", businessTypes)});
    }


    /**
     * 通过组织机构维度，变更管理策略
     *
     * @param params 变更组织参数
     * @return 处理结果
     */
    public static HRMServiceResult batchModifyStrategyByOrg(List<Map<String, Object>> params) {

        // An empty parameter list is rejected with a fail result before any model is built.
        if (CollectionUtils.isEmpty(params)) {
            LOG.info("StrategyApiServiceHelper.batchModifyStrategyByOrg() params is empty.");
            return resultFail("StrategyApiServiceHelper.batchModifyStrategyByOrg() params is empty.");
        }
        LOG.info("StrategyApiServiceHelper.batchModifyStrategyByOrg(),params:{}", params);

        // Turns each parameter map into a ModifyStrategyModel and collects the org ids and the new
        // parent ids, so one load can cover both; parent ids may include null, which is removed
        // below.
        List<ModifyStrategyModel> models = Lists.newArrayListWithExpectedSize(params.size());
        Set<Long> currentOrgTeamIds = Sets.newHashSetWithExpectedSize(params.size());
        Set<Long> parentIds = Sets.newHashSetWithExpectedSize(params.size());
        params.forEach(param -> {
            ModifyStrategyModel model = new ModifyStrategyModel(param);
            models.add(model);
            currentOrgTeamIds.add(model.getId());
            parentIds.add(model.getParentId());
        });

        // The result starts as success, and checkParam marks it failed at the first invalid model,
        // so the whole batch is rejected before any strategy is loaded or changed.
        HRMServiceResult result = resultSuccess();
        checkParam(models, result);
        if (!result.isSuccess()) {
            LOG.info(result.getMessage());
            return result;
        }

        // 所有子组织id
        Map<Long, List<InitStrategyOrgModel>> org2Subs = getSubOrgIdIncludeGrand(currentOrgTeamIds);
        // Union of the changed orgs, their new parents and all their descendants; it drives the
        // single strategy load and lets supplyGroupAndCompany skip orgs that are already loaded.
        Set<Long> allOrgTeamIds = Sets.newHashSetWithExpectedSize(16);
        allOrgTeamIds.addAll(currentOrgTeamIds);
        allOrgTeamIds.addAll(parentIds);
        allOrgTeamIds.addAll(collectOrgTeamIds(org2Subs));
        // Drops the null that models without a parent id contribute, so it does not reach the
        // in-filters.
        allOrgTeamIds.remove(null);
        LOG.info("StrategyApiServiceHelper.batchModifyStrategyByOrg(),allOrgTeamIds:{}", allOrgTeamIds);

        //批量获取当前组织、修改组织新的上级、及所有子组织的策略
        Map<String, Map<Long, DynamicObject>> existsStrategies = getStrategies(allOrgTeamIds);

        // 参数模型遍历，需要修改的组织策略集合
        Table<Long, Long, Long> empChangedHROrg = HashBasedTable.create();
        // Both tables use org id and business type id as keys, and the value is the business unit
        // id the entry now takes, or 0 when it lost its source entry; isHRBuChanged fills them.
        Table<Long, Long, Long> orgChangedHROrg = HashBasedTable.create();
        // Edited strategies keyed by org id. doSetStrategy reads a parent from here before the
        // preloaded map, so an org already edited in this batch is seen in its updated state, and
        // the order of the models matters.
        Map<Long, DynamicObject> orgToBeModify = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> empToBeModify = Maps.newHashMapWithExpectedSize(16);
        // Any exception during the computation, the saves or the hand-off turns the result into a
        // failure that carries the exception message.
        try {
            // Org and employee strategies are handled on their own maps and tables, but both use
            // the same descendant list for the model's org.
            models.forEach(model -> {
                // 1.组织策略
                doSetStrategy(orgToBeModify, org2Subs.get(model.getId()), existsStrategies.get("org"), allOrgTeamIds, model, "org", orgChangedHROrg);
                // 2. 员工策略
                doSetStrategy(empToBeModify, org2Subs.get(model.getId()), existsStrategies.get("emp"), allOrgTeamIds, model, "emp", empChangedHROrg);
            });

            // Runs only after every model has been applied, so strategies that name any modified
            // org as their inherited org are matched against the final edited objects.
            updateInherited(orgToBeModify, "org", orgChangedHROrg);
            updateInherited(empToBeModify, "emp", empChangedHROrg);

            // Reads the stored state of the orgs about to be saved, with these entry fields; this
            // must happen before the saves, because the result is handed to the log writer
            // together with the edited objects.
            String selectProperties = "entryentity,bussinessfield,entrydefstrategy,entryhrbu,entryinheritedorg,entryeffdt";
            DynamicObject[] tempEmpStrategies =
                    new HRBaseServiceHelper("hrcs_empstrategy")
                            .query(selectProperties,
                                    new QFilter[]{new QFilter("orgteam", "in", empToBeModify.keySet())});
            DynamicObject[] tempOrgStrategies =
                    new HRBaseServiceHelper("hrcs_orgstrategy")
                            .query(selectProperties,
                                    new QFilter[]{new QFilter("orgteam", "in", orgToBeModify.keySet())});

            // Nothing is saved or logged for an empty map; the log write runs once on a pool
            // thread after the save, using the arrays read above.
            if (!CollectionUtils.isEmpty(orgToBeModify.values())) {
                new HRBaseServiceHelper("hrcs_orgstrategy").save(orgToBeModify.values().toArray(new DynamicObject[0]));
                //输出日志
                ThreadPools.executeOnce("StrategyApiServiceHelper.batchModifyStrategyByOrg.writeModifyLog.org", () -> StrategyLogServiceHelper.writeModifyLog(orgToBeModify, tempOrgStrategies));
            }
            if (!CollectionUtils.isEmpty(empToBeModify.values())) {
                new HRBaseServiceHelper("hrcs_empstrategy").save(empToBeModify.values().toArray(new DynamicObject[0]));
                //输出日志
                ThreadPools.executeOnce("StrategyApiServiceHelper.batchModifyStrategyByOrg.writeModifyLog.emp", () -> StrategyLogServiceHelper.writeModifyLog(empToBeModify, tempEmpStrategies));
            }
            // Logs only the number of cells in each table, not their content.
            LOG.info("StrategyServiceHelper--sysnSubOrgStrategy(),empChangedHROrg:{},orgChangedHROrg:{}", empChangedHROrg.size(), orgChangedHROrg.size());
            // The tables of changed business units are handed on only after both saves have
            // completed.
            StrategyServiceHelper.handleProjChildStrategyEntities("emp", empChangedHROrg);
            StrategyServiceHelper.handleProjChildStrategyEntities("org", orgChangedHROrg);

        } catch (Exception exception) {
            // The message is taken directly from the exception and can be null if the exception
            // has none.
            result.setSuccess(false);
            result.setMessage(exception.getMessage());
            LOG.error("StrategyApiServiceHelper.batchModifyStrategyByOrg():", exception);
        }

        return result;
    }

    /**
     * Stops at the first invalid model and writes its reason into the shared result. A parent
     * change needs a nonzero parent id, an org-type change needs nonzero new and old type ids, and
     * every model must change its parent, its type or both; e.g. parentChange with parentId 0
     * fails.
     */
    private static void checkParam(List<ModifyStrategyModel> models, HRMServiceResult result) {
        for (ModifyStrategyModel model : models) {
            // Null and 0 both count as a missing parent id.
            if (model.isParentChange() && (model.getParentId() == null || model.getParentId() == 0)) {
                result.setSuccess(false);
                result.setMessage("batchModifyStrategyByOrg() checkParam is fail. parentChange but parentOrgTeamId is null.");
                return;
            }

            if (model.isOrgTypeChange()) {

                if (model.getOrgTypeId() == null || model.getOrgTypeId() == 0) {
                    result.setSuccess(false);
                    result.setMessage("batchModifyStrategyByOrg() checkParam is fail. orgTypeChange but orgTypeId is null.");
                    return;
                }

                if (model.getOldOrgTypeId() == null || model.getOldOrgTypeId() == 0) {
                    result.setSuccess(false);
                    result.setMessage("batchModifyStrategyByOrg() checkParam is fail. orgTypeChange but oldOrgTypeId is null.");
                    return;
                }
            }

            // A model with neither flag set is invalid no matter what other fields it carries.
            if (!model.isParentChange() && !model.isOrgTypeChange()) {
                result.setSuccess(false);
                result.setMessage("batchModifyStrategyByOrg() checkParam is fail. not parentChange and not orgTypeChange.");
                return;
            }
        }
    }

    /**
     * Recomputes one kind of strategy for one model: first from the new parent if the parent
     * changed, then group and company handling if the org type changed, then the descendants. When
     * both flags are set, the descendants are processed once, in the final block, because the
     * org-type branch is guarded by the absence of a parent change.
     */
    private static void doSetStrategy(Map<Long, DynamicObject> toBeModify,
                                      List<InitStrategyOrgModel> childrenOrgModelList,
                                      Map<Long, DynamicObject> existsStrategies,
                                      Set<Long> allOrgTeamIds,
                                      ModifyStrategyModel param,
                                      String strategyType,
                                      Table<Long, Long, Long> changedHROrg) {
        // Taken from the preloaded map; a missing strategy makes doUpdateStrategy log an error and
        // skip this org.
        DynamicObject currentStrategy = existsStrategies.get(param.getId());

        if (param.isParentChange()) {
            // Prefers the parent's version already edited in this batch and falls back to the
            // preloaded one.
            DynamicObject parentStrategy = toBeModify.getOrDefault(param.getParentId(), existsStrategies.get(param.getParentId()));
            // The changed org itself gets change type "0"; its descendants are later updated with
            // "1".
            doUpdateStrategy(currentStrategy, parentStrategy, toBeModify, strategyType, "0", changedHROrg);
        }

        //组织形态变更时，获取当前组织的最新集团和法人组织
        if (param.isOrgTypeChange()) {
            // A flag is set when the group or company type is either the old or the new type, e.g.
            // old type department and new type company sets company only.
            boolean group = false;
            boolean company = false;
            if (ManageStrategyConstants.ID_ORGTYPE_GROUP.equals(param.getOldOrgTypeId()) || ManageStrategyConstants.ID_ORGTYPE_GROUP.equals(param.getOrgTypeId())) {
                group = true;
            }
            if (ManageStrategyConstants.ID_ORGTYPE_COMPANY.equals(param.getOldOrgTypeId()) || ManageStrategyConstants.ID_ORGTYPE_COMPANY.equals(param.getOrgTypeId())) {
                company = true;
            }

            // Ids of the group and company that now cover this org, or 0 for one that was not
            // asked for or could not be found.
            Pair<Long, Long> newGroupAndCompany = getNewGroupAndCompany(param, group, company);
            Long newGroupId = newGroupAndCompany.getLeft();
            Long newCompanyId = newGroupAndCompany.getRight();

            // Adds strategies for those orgs to the shared preloaded map of this kind, so they
            // stay available to later models in the batch.
            supplyGroupAndCompany(existsStrategies, allOrgTeamIds, newGroupId, newCompanyId, strategyType);
            LOG.info("StrategyApiServiceHelper-after supplyGroupAndCompany ,existsStrategies:{}", existsStrategies.keySet());

            // An org-type change without a parent change re-derives the org from its current
            // parent and then re-derives its descendants, but only when the group or company type
            // is involved on either side.
            if (!param.isParentChange() && (group || company) && currentStrategy != null) {
                // The parent is read from the current strategy's org, and its strategy is loaded
                // into the preloaded map so the lookup on the next line can find it.
                Long parentId = currentStrategy.getLong("orgteam.parentorg.id");
                LOG.info("StrategyApiServiceHelper-parentId:{}", parentId);
                addOrgToExistsStrategies(existsStrategies, strategyType,Sets.newHashSet(parentId));
                DynamicObject parentStrategy = toBeModify.getOrDefault(parentId, existsStrategies.get(parentId));
                doUpdateStrategy(currentStrategy, parentStrategy, toBeModify, strategyType, "0", changedHROrg);
                handleSubs(existsStrategies, childrenOrgModelList, toBeModify, strategyType, changedHROrg);
            }
        }

        // Descendants are processed after the org itself, so each child finds its parent's updated
        // version in toBeModify.
        if (param.isParentChange()) {
            LOG.info("StrategyApiServiceHelper-doSetStrategy(),toBeModify:{},childrenOrgModelList:{},strategyType:{}", toBeModify.keySet(), childrenOrgModelList, strategyType);
            handleSubs(existsStrategies, childrenOrgModelList, toBeModify, strategyType, changedHROrg);
        }
    }

    /**
     * 处理inherited为当前层级org的策略
     *
     * @param toBeModify   需要修改的策略
     * @param changedHROrg 需要协同的组织
     */
    private static void updateInherited(Map<Long, DynamicObject> toBeModify, String businessObjectType, Table<Long, Long, Long> changedHROrg) {
        // Starting with every org already modified as handled keeps them from being found and
        // updated again by the inherited-org search, and also stops cycles.
        Set<Long> handledIds = Sets.newHashSetWithExpectedSize(16);
        handledIds.addAll(toBeModify.keySet());

        doGetAndSetInherited(toBeModify.keySet(), toBeModify, handledIds, businessObjectType, 0, changedHROrg);
    }

    /**
     * Each round loads the full strategies of this kind whose entries name any id in inhIds as
     * their inherited org, updates those not yet handled, and recurses with their org ids. It
     * stops on an empty id set, no rows, only already-handled rows, or the tenth round.
     */
    private static void doGetAndSetInherited(Set<Long> inhIds, Map<Long, DynamicObject> toBeModify, Set<Long> handledIds, String businessObjectType, int time, Table<Long, Long, Long> changedHROrg) {
        if (CollectionUtils.isEmpty(inhIds)) {
            LOG.info("doGetAndSetInherited() time:{}", time);
            return;
        }

        if (time >= MAX_TIMES) {
            LOG.error("doGetAndSetInherited() time greater than ten.");
            return;
        }
        // The counter is a local copy, so it limits only the depth of this recursion chain.
        time++;

        HRBaseServiceHelper serviceHelper;
        if ("org".equals(businessObjectType)) {
            serviceHelper = new HRBaseServiceHelper("hrcs_orgstrategy");
        } else {
            serviceHelper = new HRBaseServiceHelper("hrcs_empstrategy");
        }

        // Matches on the entry-level inherited org, which the two-argument doUpdateStrategy then
        // looks up in toBeModify.
        QFilter entryInhFilter = new QFilter("entryentity.entryinheritedorg", "in", inhIds);

        // Loads complete objects rather than selected fields, because they may be modified and
        // saved.
        DynamicObject[] inhStrategies = serviceHelper.loadDynamicObjectArray(new QFilter[]{entryInhFilter});
        if (!ObjectUtils.isEmpty(inhStrategies)) {
            LOG.info("updateInherited() inhStrategies size:{}", inhStrategies.length);
            // Keyed by org id; when two strategies share an org, the first one is kept.
            Map<Long, DynamicObject> orgTeam2Strategies = Arrays.stream(inhStrategies).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(), (x1, x2) -> x1));

            // 去除已经处理过的
            Set<Long> inhOrgTeamIds = orgTeam2Strategies.keySet();
            // removeAll on the key set view also removes those entries from orgTeam2Strategies, so
            // the loop and the next round see only newly found orgs.
            inhOrgTeamIds.removeAll(handledIds);
            if (CollectionUtils.isEmpty(inhOrgTeamIds)) {
                LOG.info("doGetAndSetInherited() inhOrgTeamIds removeAll is null.");
                return;
            }

            // Each org is marked handled before its update, so it is processed at most once in the
            // whole traversal.
            handledIds.addAll(inhOrgTeamIds);

            for (Map.Entry<Long, DynamicObject> entry : orgTeam2Strategies.entrySet()) {
                // A strategy is added to toBeModify only if one of its entries changed. The next
                // round still searches from every org found here, and strategies that inherit from
                // an unchanged org find no parent in toBeModify and are skipped.
                doUpdateStrategy(entry.getValue(), toBeModify, changedHROrg);
            }

            doGetAndSetInherited(orgTeam2Strategies.keySet(), toBeModify, handledIds, businessObjectType, time, changedHROrg);
        }
    }

    /**
     * The parent is looked up only in toBeModify, so the list must place each parent before its
     * children; a child whose parent was never modified gets a null parent and is skipped unless
     * it is the admin root.
     */
    private static void handleSubs(Map<Long, DynamicObject> existsStrategies, List<InitStrategyOrgModel> subOrgIdIncludeGrand, Map<Long, DynamicObject> toBeModify, String strategyType, Table<Long, Long, Long> changedHROrg) {
        if (CollectionUtils.isEmpty(subOrgIdIncludeGrand)) {
            return;
        }

        subOrgIdIncludeGrand.forEach(sub -> {
            DynamicObject currentStrategy = existsStrategies.get(sub.getId());
            // Descendants are recorded with change type "1", unlike the "0" used for the org that
            // was changed directly.
            doUpdateStrategy(currentStrategy, toBeModify.get(sub.getParentId()), toBeModify, strategyType, "1", changedHROrg);
        });
    }

    /**
     * Re-derives the header and each entry of currentStrategy from parentStrategy according to the
     * header's default strategy type, then stores the result in toBeModify under its org id. The
     * header first picks inhStrategy, the strategy it inherits from; each entry then picks its own
     * source by its own type.
     */
    private static void doUpdateStrategy(DynamicObject currentStrategy,
                                         DynamicObject parentStrategy,
                                         Map<Long, DynamicObject> toBeModify,
                                         String strategyType,
                                         String changeType,
                                         Table<Long, Long, Long> changedHROrg) {
        // With no current strategy there is nothing to update, and nothing is added to toBeModify.
        if (Objects.isNull(currentStrategy)) {
            LOG.error("doUpdateStrategy() currentStrategy is null");
            return;
        }

        // Without a parent, only the admin root org is stamped with a new effective date and
        // change type and recorded; any other org is left unchanged and is not saved.
        if (Objects.isNull(parentStrategy)) {
            LOG.error("doUpdateStrategy() currentStrategyOrg:{} parentStrategy is null.", currentStrategy.getLong("orgteam.id"));
            // 根组织无上级，仅更新生效日期和变更类型
            if (OrgServiceUtil.getAdminRootOrgId() == currentStrategy.getLong("orgteam.id")) {
                currentStrategy.set("effdt", new Date());
                currentStrategy.set("changetype", changeType);
                toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
            }

            return;
        }
        LOG.info("StrategyApiServiceHelper--doUpdateStrategy(),currentStrategy:{},parentStrategy:{},strategyType:{}",
                currentStrategy.getLong("id"), parentStrategy.getLong("id"), strategyType);

        // A blank type is treated like "0". Type "5" takes inhStrategy from toBeModify using the
        // header's inherited org and leaves the header fields as they were; "3", "4" and any other
        // type go through setCurrentStrategy with no source.
        String defStrategyType = currentStrategy.getString("defstrategytype.strategytype");
        DynamicObject inhStrategy = null;
        if ("0".equals(defStrategyType) || StringUtils.isBlank(defStrategyType)) {//上级继承
            inhStrategy = parentStrategy;
            setCurrentStrategy(currentStrategy, inhStrategy, changeType);
        } else if ("1".equals(defStrategyType)) {//集团继承
            // Resolves the group of the parent's org. If the parent org is that group, the parent
            // strategy is used; otherwise the group's strategy is loaded, e.g. parent org 200 in
            // group 100 inherits org 100's strategy; with no group, the header is cleared.
            Long parentOrgId = (Long) ((DynamicObject) parentStrategy.get("orgteam")).getPkValue();
            DynamicObject groupOrgDy = StrategyServiceHelper.getCompanyByAdminOrgId(parentOrgId, true);
            if (groupOrgDy == null) {//未查到集团，当前默认
                setCurrentStrategy(currentStrategy, null, changeType);
            } else if (groupOrgDy.getLong("id") == parentOrgId) {
                inhStrategy = parentStrategy;
                setCurrentStrategy(currentStrategy, inhStrategy, changeType);
            } else {
                inhStrategy = getParentStrategy(strategyType, groupOrgDy.getLong("id"));
                setCurrentStrategy(currentStrategy, inhStrategy, changeType);
            }
        } else if ("2".equals(defStrategyType)) {//公共法人 admin_company 管理法人
            // Same resolution as the group branch, using the company lookup instead of the group
            // lookup.
            Long parentOrgId = (Long) ((DynamicObject) parentStrategy.get("orgteam")).getPkValue();
            DynamicObject companyOrgDy = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(parentOrgId, true);
            if (companyOrgDy == null) {//未查到，当前默认
                setCurrentStrategy(currentStrategy, null, changeType);
            } else if (companyOrgDy.getLong("id") == parentOrgId) {
                inhStrategy = parentStrategy;
                setCurrentStrategy(currentStrategy, inhStrategy, changeType);
            } else {
                inhStrategy = getParentStrategy(strategyType, companyOrgDy.getLong("id"));
                setCurrentStrategy(currentStrategy, inhStrategy, changeType);
            }
        } else if ("5".equals(defStrategyType)) {
            //指定组织继承
            inhStrategy = toBeModify.get(currentStrategy.getLong("inheritedorg.id"));
        } else {
            //当前默认标识
            setCurrentStrategy(currentStrategy, null, changeType);
        }

        // Each entry picks its source by its own type. "1" and "2" reuse inhStrategy only when the
        // header has the same type and otherwise resolve the group or company from the parent's
        // org; "0" uses the parent; every other type uses inhStrategy, which may be null.
        DynamicObjectCollection currentEntries = currentStrategy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : currentEntries) {//需要更新继承原非本组织策略时，从inhStrategy拿取，inhStrategy非本组织策略，则直接从父级取，取不到则为父级的父级

            String entryStrategyType = entry.getString("entrydefstrategy.strategytype");
            DynamicObject inhStrategyTemp = null;
            if ("1".equals(entryStrategyType)) {//子实体为集团继承时，1、上级继承为集团继承直接取inhStrategy 2、取集团继承的集团
                // The header's resolved strategy can be reused only when it was resolved through
                // the same kind of lookup.
                if (entryStrategyType.equals(defStrategyType)) {
                    inhStrategyTemp = inhStrategy;
                } else {
                    Long parentOrgId = (Long) ((DynamicObject) parentStrategy.get("orgteam")).getPkValue();
                    DynamicObject groupOrg = StrategyServiceHelper.getCompanyByAdminOrgId(parentOrgId, true);
                    if (groupOrg != null) {
                        inhStrategyTemp = getParentStrategy(strategyType, (Long) groupOrg.getPkValue());
                    }
                }
            } else if ("2".equals(entryStrategyType)) {//子实体为公共法人时，1、上级为公共法人继承最，直接取inhStrategy 2、取公共法人
                if (entryStrategyType.equals(defStrategyType)) {
                    inhStrategyTemp = inhStrategy;
                } else {
                    Long parentOrgId = (Long) ((DynamicObject) parentStrategy.get("orgteam")).getPkValue();
                    DynamicObject companyOrg = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(parentOrgId, true);
                    if (companyOrg != null) {
                        inhStrategyTemp = getParentStrategy(strategyType, (Long) companyOrg.getPkValue());
                    }
                }
            } else if ("0".equals(entryStrategyType)) {//上级继承
                inhStrategyTemp = parentStrategy;
            } else {
                inhStrategyTemp = inhStrategy;
            }

            //子实体的管理策略为非上级继承时，根据上级月策略继承时，找不到具体继承时，无需继承上级，按照自己默认给出
            if (inhStrategyTemp == null) {
                // With no source strategy, an inheriting entry has its inherited org, source org
                // and business unit cleared and is recorded as changed to business unit 0.
                setCurrentStrategyEntry(entry, null, changeType, changedHROrg);
            } else {
                // The source entry is matched by business field id; if the source strategy has no
                // entry for that field, the result is the same as having no source.
                setCurrentStrategyEntry(entry, getEntryMap(inhStrategyTemp).get(entry.getLong("bussinessfield.id")), changeType, changedHROrg);
            }
        }

        // The header change type is filled only when it is blank, which matters for type "5"
        // headers because setCurrentStrategy did not set it for them.
        if (HRStringUtils.isEmpty(currentStrategy.getString("changetype"))) {
            currentStrategy.set("changetype", changeType);
        }

        // Stored under its org id, replacing any earlier version of the same org in this batch.
        toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
    }

    /**
     * Loads a strategy for the org through StrategyServiceHelper; "org" selects org strategies and
     * any other kind selects employee strategies.
     */
    private static DynamicObject getParentStrategy(String strategyType, Long pkValue) {
        return "org".equals(strategyType) ? StrategyServiceHelper.getOrgStrategyByOrg(pkValue) : StrategyServiceHelper.getEmpStrategyByOrg(pkValue);
    }

    /**
     * Updates a strategy whose entries name an org modified in this batch as their inherited org.
     * Only entries of type "5" whose inherited org is in toBeModify have their fields refreshed
     * from the matching entry of that org. The header always gets a new date and change type "1",
     * but it is added to toBeModify only if at least one entry was refreshed.
     */
    private static void doUpdateStrategy(DynamicObject currentStrategy, Map<Long, DynamicObject> toBeModify, Table<Long, Long, Long> changedHROrg) {
        boolean flag = false;
        currentStrategy.set("effdt", new Date());
        currentStrategy.set("changetype", "1");

        DynamicObjectCollection currentEntries = currentStrategy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : currentEntries) {
            String entryStrategyType = entry.getString("entrydefstrategy.strategytype");
            if (!"5".equals(entryStrategyType)) {
                continue;
            }

            // The entry's inherited org, by which the strategy was found, was not modified in
            // this batch, so there is nothing to copy.
            DynamicObject inhStrategy = toBeModify.get(entry.getLong("entryinheritedorg.id"));
            if (Objects.isNull(inhStrategy)) {
                continue;
            }

            DynamicObject parentEntry = getEntryMap(inhStrategy).get(entry.getLong("bussinessfield.id"));
            setCurrentStrategyEntry(entry, parentEntry, "1", changedHROrg);
            // Overrides the source org that setCurrentStrategyEntry copied, making the named
            // inherited org this entry's source.
            entry.set("entrysourceorg", entry.getDynamicObject("entryinheritedorg"));
            flag = true;
        }

        if (flag) {
            toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
        }
    }

    /**
     * Always stamps a new effective date and the change type. Types "3", "4" and "5" keep their
     * own sources, and every other type copies source org, org and business unit from inhStrategy,
     * or clears them when it is null.
     */
    private static void setCurrentStrategy(DynamicObject currentStrategy, DynamicObject inhStrategy, String changeType) {
        currentStrategy.set("effdt", new Date());
        currentStrategy.set("changetype", changeType);

        String strategyType = currentStrategy.getString("defstrategytype.strategytype");
        // 分开处理，便于理解
        if ("3".equals(strategyType) || "5".equals(strategyType) || "4".equals(strategyType)) {
            // 单独维护，仅修改管理策略标识,不处理其他信息
        } else {
            // 其他情况，设置继承、业务单元
            currentStrategy.set("sourceorg", inhStrategy == null ? null : inhStrategy.get("sourceorg"));
            // The inherited org is the org of the strategy inherited from, while the source org is
            // passed down unchanged; e.g. B inheriting from A gets A as inherited org and A's
            // source org, and C inheriting from B gets B and that same source org.
            currentStrategy.set("inheritedorg", inhStrategy == null ? null : inhStrategy.get("orgteam"));
            currentStrategy.set("hrbu", inhStrategy == null ? null : inhStrategy.get("hrbu"));
        }
    }

    /**
     * Entry-level version of setCurrentStrategy; a null source entry only triggers a warning and
     * the entry is still updated, with its inherited fields cleared.
     */
    private static void setCurrentStrategyEntry(DynamicObject entry, DynamicObject inhEntry, String changeType, Table<Long, Long, Long> changedHROrg) {

        if (null == inhEntry) {
            LOG.warn("StrategyApiServiceHelper--setCurrentStrategyEntry()--inhEntry is null,strategyId:{},changeType:{}", entry.getLong("id"), changeType);
        }
        entry.set("entryeffdt", new Date());
        entry.set("entrychangetype", changeType);

        String strategyType = entry.getString("entrydefstrategy.strategytype");
        // 分开处理，便于理解
        if ("3".equals(strategyType) || "4".equals(strategyType) || "5".equals(strategyType)) {
            // 单独维护，仅修改管理策略标识,不处理其他信息
        } else {
            // For inheriting types, the inherited org is the source entry's own org.
            entry.set("entryinheritedorg", inhEntry == null ? null : inhEntry.get("entryorgteam"));
            entry.set("entrysourceorg", inhEntry == null ? null : inhEntry.get("entrysourceorg"));
            // Must run before the business unit is overwritten on the next line, because it
            // compares the entry's old unit with the source's unit.
            isHRBuChanged(entry, inhEntry, changedHROrg);
            entry.set("entryhrbu", inhEntry == null ? null : inhEntry.get("entryhrbu"));
        }

        // A type "5" entry refreshes its source org and business unit only when the source entry
        // belongs to the org the entry names as inherited; otherwise only its date and change type
        // change.
        if ("5".equals(strategyType) && inhEntry != null && inhEntry.getLong("entryorgteam.id") == entry.getLong("entryinheritedorg.id")) {
            entry.set("entrysourceorg", inhEntry.get("entrysourceorg"));
            isHRBuChanged(entry, inhEntry, changedHROrg);
            entry.set("entryhrbu", inhEntry.get("entryhrbu"));
        }
    }

    /**
     * Records (entry org, business type) with the new business unit id, or 0 when there is no
     * source entry; an unchanged unit is not recorded. E.g. old unit 7 and source unit 9 records
     * 9, and a later put for the same cell overwrites it.
     */
    private static void isHRBuChanged(DynamicObject entry, DynamicObject inhEntry, Table<Long, Long, Long> changedHROrg) {

        if (inhEntry == null) {
            changedHROrg.put(entry.getLong("entryorgteam.id"), entry.getLong("bussinessfield.bussinesstype.id"), 0L);
        } else if (entry.getLong("entryhrbu.id") != inhEntry.getLong("entryhrbu.id")) {
            changedHROrg.put(entry.getLong("entryorgteam.id"), entry.getLong("bussinessfield.bussinesstype.id"), inhEntry.getLong("entryhrbu.id"));
        }
    }

    /**
     * Skips ids of 0, meaning not found or not asked for, and ids already in allOrgTeamIds, which
     * were loaded at the start; only the rest are loaded.
     */
    private static void supplyGroupAndCompany(Map<Long, DynamicObject> existsStrategies,
                                              Set<Long> allOrgTeamIds,
                                              long newGroupId,
                                              long newCompanyId,
                                              String strategyType) {
        Set<Long> groupAndComId = Sets.newHashSetWithExpectedSize(2);
        if (newGroupId != 0 && !allOrgTeamIds.contains(newGroupId)) {
            groupAndComId.add(newGroupId);
        }

        if (newCompanyId != 0 && !allOrgTeamIds.contains(newCompanyId)) {
            groupAndComId.add(newCompanyId);
        }

        addOrgToExistsStrategies(existsStrategies, strategyType, groupAndComId);
    }

    /**
     * Does nothing for an empty set; loaded strategies replace any entry already in the map for
     * the same org, and the last one wins among duplicates.
     */
    private static void addOrgToExistsStrategies(Map<Long, DynamicObject> existsStrategies, String strategyType, Set<Long> orgIds) {
        if (!CollectionUtils.isEmpty(orgIds)) {
            DynamicObject[] strategies;
            if ("org".equals(strategyType)) {
                strategies = StrategyServiceHelper.loadOrgStrategyByOrgTeamIdList(orgIds);
            } else {
                strategies = StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(orgIds);
            }

            existsStrategies.putAll(Arrays
                    .stream(strategies)
                    .collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(), (oldValue, newValue) -> newValue)));
        }
    }

    /**
     * Indexes a strategy's entries by business field id, which is how source entries are matched
     * to current entries; a later entry replaces an earlier one with the same field.
     */
    private static Map<Long, DynamicObject> getEntryMap(DynamicObject strategy) {
        DynamicObjectCollection entries = strategy.getDynamicObjectCollection("entryentity");
        return entries.stream().collect(Collectors.toMap(dy -> dy.getLong("bussinessfield.id"), Function.identity(), (oldValue, newValue) -> newValue));
    }

    /**
     * Runs two queries on the current admin org structure. The first gets the long numbers of the
     * given orgs, and the second gets all rows whose long number starts with one of them followed
     * by "!", i.e. strictly below them. An org without a structure row gets no map key, so
     * handleSubs receives null and does nothing.
     */
    private static Map<Long, List<InitStrategyOrgModel>> getSubOrgIdIncludeGrand(Set<Long> orgIds) {
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        QFilter currentFilter = new QFilter("structproject", "=", ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
        currentFilter.and("otclassify", "=", ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);
        currentFilter.and("iscurrentdata", "=", "1");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject[] orgStructs = serviceHelper.query("adminorg.id,structlongnumber", new QFilter[]{orgIdFilter, currentFilter});
        if (ObjectUtils.isEmpty(orgStructs)) {
            return Maps.newHashMapWithExpectedSize(16);
        }

        QFilter longNumberFilter = null;
        for (DynamicObject orgStruct : orgStructs) {
            String longNumber = orgStruct.getString("structlongnumber");

            // The trailing "!" makes "001!002" match "001!002!003" and deeper rows, but not a
            // sibling such as "001!0025".
            QFilter tempFilter = new QFilter("structlongnumber", "like", longNumber + "!" + "%");
            if (longNumberFilter == null) {
                longNumberFilter = tempFilter;
            } else {
                longNumberFilter.or(tempFilter);
            }
        }

        // Reuses the structure filter, so only current rows of the same project and org type count
        // as descendants.
        DynamicObject[] dyColl = serviceHelper.query("adminorg.id,adminorg,parentorg,structlongnumber", new QFilter[]{longNumberFilter, currentFilter});
        Map<Long, List<InitStrategyOrgModel>> result = getAdminOrg(orgStructs, dyColl);
        LOG.info("getSubOrgIdIncludeGrand() result:{}", result);
        return result;
    }

    /**
     * 匹配 id对应的子组织
     */
    public static Map<Long, List<InitStrategyOrgModel>> getAdminOrg(DynamicObject[] orgStructs, DynamicObject[] dyColl) {
        // Maps each requested org id to its long number, keeping the first one on duplicates.
        Map<Long, String> orgId2LongNumber = Arrays.stream(orgStructs).collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"),
                dy -> dy.getString("structlongnumber"), (x1, x2) -> x1));

        Map<Long, List<InitStrategyOrgModel>> result = Maps.newHashMapWithExpectedSize(dyColl.length);
        orgId2LongNumber.forEach((orgId, longNumber) -> {
            List<InitStrategyOrgModel> subs = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject object : dyColl) {
                // A requested org is never listed among its own descendants.
                if (orgId.equals(object.getLong("adminorg.id"))) {
                    continue;
                }

                // Uses a prefix test on the long number followed by "!", so a row counts as a
                // descendant of every requested org whose long number starts its own, e.g. rows under
                // "001!002" are listed for both "001" and "001!002".
                if (object.getString("structlongnumber").startsWith(longNumber + "!")) {
                    InitStrategyOrgModel model = new InitStrategyOrgModel(object.getLong("adminorg.id"), object.getString("structlongnumber"), object.getLong("parentorg.id"));
                    subs.add(model);
                }
            }

            // Sorted ascending by getLevel; handleSubs relies on this order placing each parent
            // before its children.
            result.put(orgId, subs.stream().sorted(Comparator.comparing(InitStrategyOrgModel::getLevel)).collect(Collectors.toList()));
        });
        return result;
    }

    /**
     * Flattens the descendants of all requested orgs into one id set, with duplicates merged.
     */
    private static Set<Long> collectOrgTeamIds(Map<Long, List<InitStrategyOrgModel>> org2Subs) {
        return org2Subs.values().stream().flatMap(Collection::stream).map(InitStrategyOrgModel::getId).collect(Collectors.toSet());
    }

    /**
     * 查询所有组织所有策略map
     */
    private static Map<String, Map<Long, DynamicObject>> getStrategies(Set<Long> allOrgTeamIds) {
        // Loads org and employee strategies for all ids under the keys "org" and "emp", keeping
        // the first on duplicate orgs; these maps are shared with and extended by the later steps.
        Map<String, Map<Long, DynamicObject>> business2Strategies = Maps.newHashMapWithExpectedSize(2);

        DynamicObject[] orgStrategies = StrategyServiceHelper.loadOrgStrategyByOrgTeamIdList(allOrgTeamIds);
        business2Strategies.put("org", Arrays.stream(orgStrategies).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(), (x1, x2) -> x1)));

        DynamicObject[] empStrategies = StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(allOrgTeamIds);
        business2Strategies.put("emp", Arrays.stream(empStrategies).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(), (x1, x2) -> x1)));

        return business2Strategies;
    }

    /**
     * Returns the org itself when its new type is group or company, otherwise the group or company
     * found for it, and 0 for a side that was not asked for or not found; e.g. new type company
     * with group false returns (0, orgId).
     */
    private static Pair<Long, Long> getNewGroupAndCompany(ModifyStrategyModel param, boolean group, boolean company) {
        long newGroupId = 0;
        long newCompanyId = 0;

        //根据组织形态确定新的集团和法人组织
        if (group) {
            if (ManageStrategyConstants.ID_ORGTYPE_GROUP.equals(param.getOrgTypeId())) {
                newGroupId = param.getId();
            } else {//非集团形态，则获取所在集团
                DynamicObject newGroup = StrategyServiceHelper.getCompanyByAdminOrgId(param.getId(), true);
                if (Objects.isNull(newGroup)) {
                    LOG.warn("StrategyApiServiceHelper.getNewGroupAndCompany() get new group is null,ModifyStrategyModel:{}", param);
                } else {
                    newGroupId = newGroup.getLong("id");
                }
            }
        }

        if (company) {
            if (ManageStrategyConstants.ID_ORGTYPE_COMPANY.equals(param.getOrgTypeId())) {
                newCompanyId = param.getId();
            } else {//非公司形态，则获取所在公司
                DynamicObject newCompany = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(param.getId(), true);
                if (Objects.isNull(newCompany)) {
                    LOG.warn("StrategyApiServiceHelper.getNewGroupAndCompany() get new company is null,ModifyStrategyModel:{}", param);
                } else {
                    newCompanyId = newCompany.getLong("id");
                }
            }
        }

        return Pair.of(newGroupId, newCompanyId);
    }


    /**
     * Success result with the default message "success".
     */
    public static HRMServiceResult resultSuccess() {
        return resultSuccess("success");
    }

    public static HRMServiceResult resultSuccess(String message) {
        HRMServiceResult result = new HRMServiceResult();
        result.setSuccess(true);
        result.setMessage(message);
        result.setReturnCode("success");
        return result;
    }

    /**
     * Failure result with return code "fail" and the given message.
     */
    public static HRMServiceResult resultFail(String msg) {
        HRMServiceResult result = new HRMServiceResult();
        result.setSuccess(false);
        result.setMessage(msg);
        result.setReturnCode("fail");
        return result;
    }
}
