/*
 * Keeps the employee and organization strategy records of project teams in step with the teams. It
 * can switch them on or off by team, build header and entry rows for new or existing teams, and
 * carry a team's change down to all of its descendant teams. Both strategy kinds always run side
 * by side through the shared static helpers, one helper per header or entry entity. Creation takes
 * default strategy types from the "hrcs_strategy" setup and HR business units from parent
 * strategies keyed by parent team id. The batch modify path loads every affected strategy once,
 * edits them in memory parent before child, snapshots the stored rows, saves, and then writes
 * change logs on a pool thread.
 */
package kd.hr.hrcs.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.ModifyProjStrategyModel;

import org.springframework.util.LinkedMultiValueMap;

/**
 * All methods are static and keep no state between calls apart from the four entity helpers
 * declared below.
 */
public class ProjStrategyServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ProjStrategyServiceHelper.class);

    /**
     * Header entity of employee strategies per project team, used by enable, disable, create and
     * the batch modify path.
     */
    private static final HRBaseServiceHelper PROJ_EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_projempstrategy");

    /**
     * Header entity of organization strategies per project team, handled in the same passes as the
     * employee one.
     */
    private static final HRBaseServiceHelper PROJ_ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_projorgstrategy");

    /**
     * Entry-level employee strategy rows, queried by team and business type to read the HR
     * business unit in getHrBuByBusinessType and getHrBuByInheritedorg.
     */
    private static final HRBaseServiceHelper PROJ_EMP_ENTRYSTRATEGY_HELPER = new HRBaseServiceHelper("hrcs_projempstrentry");

    /**
     * Organization counterpart of the entry helper, used whenever the business object id or entry
     * entity number is not the employee one.
     */
    private static final HRBaseServiceHelper PROJ_ORG_ENTRYSTRATEGY_HELPER = new HRBaseServiceHelper("hrcs_projorgstrentry");
    /**
     * 根据项目团队启用策略
     *
     * @param projectTeamIds
     */
    public static void enableStrategyByProjectTeamIds(List<Long> projectTeamIds) {
        // Employee strategies are queried and saved before organization ones. Each pass stands
        // alone, so an error in the second leaves the first already saved.
        enableStrategyByProjectTeamIds(projectTeamIds, PROJ_EMP_STRATEGY_HELPER);
        enableStrategyByProjectTeamIds(projectTeamIds, PROJ_ORG_STRATEGY_HELPER);
    }

    /**
     * 根据项目团队启用策略
     *
     * @param projectTeamIds
     */
    private static void enableStrategyByProjectTeamIds(List<Long> projectTeamIds, HRBaseServiceHelper serviceHelper) {
        // Only headers still disabled ("0") are picked, so already enabled teams are neither saved
        // again nor logged.
        QFilter filter = new QFilter("orgteam.id", "in", projectTeamIds);
        filter.and("enable", "=", "0");
        DynamicObject[] hasSetEmpStrategyList = serviceHelper.query("id,orgteam,enable,modifytime,entryentity,entryenable,entrychangetype,bussinessfield", new QFilter[]{filter});
        if (hasSetEmpStrategyList.length > 0) {
            // One timestamp for the whole batch, so every header gets the same modify time.
            Date modifytime = new Date();
            Stream.of(hasSetEmpStrategyList).forEach(dy -> {
                dy.set("enable", "1");
                dy.set("modifytime", modifytime);
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    // Every entry follows its header to enabled, and its change type is reset to
                    // "0" whatever its previous state.
                    dynamicObject.set("entryenable", "1");
                    dynamicObject.set("entrychangetype", "0");
                }

            });
            // Saved before the log task starts, so the log sees the values just written.
            serviceHelper.save(hasSetEmpStrategyList);
            // The log runs on a pool thread and may finish after this method returns. The same
            // array is passed as both before and after state.
            ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper.enableStrategyByProjectTeamIds", () ->
                    StrategyLogServiceHelper.writeLog(hasSetEmpStrategyList, hasSetEmpStrategyList, StrategyLogServiceHelper.StrategyLogEnum.ORG_ENABLE, false));
        }
    }

    /**
     * 根据项目团队停用策略
     *
     * @param projectTeamIds
     */
    public static void disableStrategyByProjectTeamIds(List<Long> projectTeamIds) {
        disableStrategyByProjectTeamIds(projectTeamIds, PROJ_EMP_STRATEGY_HELPER);
        disableStrategyByProjectTeamIds(projectTeamIds, PROJ_ORG_STRATEGY_HELPER);
    }

    /**
     * 根据项目团队停用策略
     *
     * @param projectTeamIds
     */
    private static void disableStrategyByProjectTeamIds(List<Long> projectTeamIds, HRBaseServiceHelper serviceHelper) {
        // Mirror of the enable pass: only headers currently enabled ("1") are picked, and they are
        // turned to "0" together with all their entries.
        QFilter filter = new QFilter("orgteam.id", "in", projectTeamIds);
        filter.and("enable", "=", "1");
        DynamicObject[] hasSetStrategyList = serviceHelper.query("id,orgteam,enable,modifytime,entryentity,entryenable,entrychangetype,bussinessfield", new QFilter[]{filter});
        if (hasSetStrategyList.length > 0) {
            Date modifytime = new Date();
            Stream.of(hasSetStrategyList).forEach(dy -> {
                dy.set("enable", "0");
                dy.set("modifytime", modifytime);
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "0");
                    dynamicObject.set("entrychangetype", "0");
                }
            });
            // Same order as enabling: save first, then log the disable on a pool thread with the
            // saved array as both states.
            serviceHelper.save(hasSetStrategyList);
            ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper.disableStrategyByProjectTeamIds", () ->
                    StrategyLogServiceHelper.writeLog(hasSetStrategyList, hasSetStrategyList, StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE, false));
        }
    }

    /**
     * 新增策略
     *
     * @param projectTeamIds
     * @param entityNumber
     * @param isNew
     */
    public static void addStrategyByProjectTeam(List<Long> projectTeamIds, String entityNumber, boolean isNew) {
        LOGGER.info("ProjStrategyServiceHelper-addStrategyByProjectTeam() projectTeamList size:{}, EntityNumber:{},isNew:{}", projectTeamIds, entityNumber, isNew);
        // An empty list returns before any query. A null list fails here with a
        // NullPointerException.
        if (projectTeamIds.size() == 0) {
            return;
        }
        ArrayList<DynamicObject> projectTeamStrategyDynList = Lists.newArrayListWithExpectedSize(projectTeamIds.size());

        // The ids and the loop below are sized by the loaded teams, not by the input list, so
        // index always stays inside ids.
        List<DynamicObject> projectTeamList = InitStrategyServiceHelper.getProjectTeamDynamicObject(projectTeamIds);
        // One new id per loaded team is allocated up front, even when isNew is false and the ids
        // go unused.
        long[] ids = ORM.create().genLongIds(entityNumber, projectTeamList.size());

        Date date = new Date();
        int index = 0;
        // The entity number selects the helper, business object id and parent strategy entity.
        // Only the two project strategy entities fill these in.
        StrategyProp strategyProp = getStrategyProp(entityNumber);
        // Header types are keyed by type code. Entry types are grouped by business field id, and
        // one field can carry several types.
        Map<String, DynamicObject> strategyTypeMap = getHeadStrategyTypeMap(strategyProp.getBusinessObjectId());
        LinkedMultiValueMap<Long, DynamicObject> strategyTypeEntryMap = getEntryStrategyTypeMap(strategyProp.getBusinessObjectId());
        // Every business field type of the project org type for this business object becomes one
        // entry per team if the team lacks it.
        DynamicObject[] allBusinessTypeReals = InitStrategyServiceHelper.getAllBusinessTypeReal(strategyProp.getOrgTypeId(), strategyProp.getBusinessObjectId());
        HRBaseServiceHelper serviceHelper = strategyProp.getServiceHelper();
        // Parent ids are made distinct, so each parent is looked up once even when many teams
        // share it.
        List<Long> parentProjectTeamIds = projectTeamList.stream().map(obj -> obj.getLong("parentorg.id")).distinct().collect(Collectors.toList());
        // HR units of parent teams are read from both the project strategy entity and the
        // non-project parent entity. putAll lets the parent entity's map replace the project one
        // for any parent id found in both.
        Map<Long, Map<Long, DynamicObject>> hrBuMaps = InitStrategyServiceHelper.getParentStrategy(parentProjectTeamIds, entityNumber, "entryhrbu");
        Map<Long, Map<Long, DynamicObject>> hrBuMaps2 = InitStrategyServiceHelper.getParentStrategy(parentProjectTeamIds, strategyProp.getParentStrategyEntity(), "entryhrbu");
        hrBuMaps.putAll(hrBuMaps2);
        for (DynamicObject projTeam : projectTeamList) {
            // New teams get a fresh header with the preallocated id ids[index]. Otherwise the
            // stored header is reloaded and only stamped with modifier and time, so its existing
            // entries are kept and only missing business types are added.
            DynamicObject strategyDyn = isNew ? createStrategyHeaderDyn(projTeam, serviceHelper, ids[index], date, strategyTypeMap) : modifyStrategyHeaderDyn(projTeam, serviceHelper, date);
            createStrategyEntryDyn(isNew, allBusinessTypeReals, serviceHelper, strategyDyn, projTeam, hrBuMaps, strategyTypeEntryMap);
            projectTeamStrategyDynList.add(strategyDyn);
            index++;
        }
        LOGGER.info("ProjStrategyServiceHelper-projectTeamStrategyDynList:{}", projectTeamStrategyDynList.size());
        // All headers are saved together at the end, after every entry has been built.
        InitStrategyServiceHelper.notEmptyExecute(projectTeamStrategyDynList, param -> {
            serviceHelper.save(param.toArray(new DynamicObject[0]));
        });
    }

    /**
     * Builds an unsaved header for a team, choosing its default type and inherited org from the
     * parent team's classification.
     */
    private static DynamicObject createStrategyHeaderDyn(DynamicObject projTeam, HRBaseServiceHelper serviceHelper, long id, Date date, Map<String, DynamicObject> strategyTypeMap) {
        DynamicObject strategyDyn = serviceHelper.generateEmptyDynamicObject();
        // Defaults to the header type with code "1".
        DynamicObject defStrategyType = strategyTypeMap.get("1");

        DynamicObject parentOrgTeam = projTeam.getDynamicObject("parentorg");

        // When the parent team is classified as LONG_ORGTEAM_ADMINORG, type "2" is used and the
        // inherited org becomes the team's own admin org. Otherwise the inherited org is the
        // parent team, which may be null.
        if (Objects.nonNull(parentOrgTeam) && ManageStrategyConstants.LONG_ORGTEAM_ADMINORG.equals(parentOrgTeam.getLong("otclassify.id"))) {

            defStrategyType = strategyTypeMap.get("2");
            parentOrgTeam = projTeam.getDynamicObject("belongadminorg");
        }

        strategyDyn.set("id", id);
        // The team is both the owner and the source org of its own header. Enable and the common
        // fields come from the team through setCommonField, and change type starts at "0".
        strategyDyn.set("orgteam", projTeam);
        strategyDyn.set("sourceorg", projTeam);
        strategyDyn.set("inheritedorg", parentOrgTeam);
        strategyDyn.set("defstrategytype", defStrategyType);
        strategyDyn.set("effdt", projTeam.get("establishmentdate"));
        InitStrategyServiceHelper.setCommonField(strategyDyn, date, projTeam.get("enable"));
        strategyDyn.set("changetype", "0");
        strategyDyn.set("belongadminorg", projTeam.getDynamicObject("belongadminorg"));
        return strategyDyn;
    }


    /**
     * Adds one entry per business field type the header does not yet have, copying dates, enable
     * and inherited org from the header.
     */
    private static void createStrategyEntryDyn(boolean isNew, DynamicObject[] allBusinessTypeReals, HRBaseServiceHelper serviceHelper,
                                               DynamicObject strategyDyn, DynamicObject projTeam, Map<Long, Map<Long, DynamicObject>> hrBuMaps, LinkedMultiValueMap<Long, DynamicObject> strategyTypeEntryMap) {
        LOGGER.info("ProjStrategyServiceHelper-begin to createStrategyEntryDyn,allBusinessTypeReals size:{}", allBusinessTypeReals.length);
        // For existing headers the stored entries are reused, so business types already present
        // are skipped. A new header starts with an empty collection bound to it.
        DynamicObjectCollection entryColl;
        if (!isNew) {
            entryColl = strategyDyn.getDynamicObjectCollection("entryentity");
        } else {
            entryColl = serviceHelper.generateEmptyEntryCollection(strategyDyn, "entryentity");
        }
        for (DynamicObject businessTypeReal : allBusinessTypeReals) {
            // Matches on business field id, so each type appears once per header, and repeated
            // calls add only types configured since.
            Optional<DynamicObject> bussinessfieldOp = entryColl.stream().filter(entryDyn -> entryDyn.getLong("bussinessfield.id") == (businessTypeReal.getLong("id"))).findFirst();
            if (!bussinessfieldOp.isPresent()) {
                DynamicObject entry = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
                entry.set("entryorgteam", projTeam);
                entry.set("bussinessfield", businessTypeReal);
                // The entry type is taken from the field's entry-level strategies that share the
                // header's type code. If the field has any such strategies, one with that code
                // must exist, because get() throws NoSuchElementException otherwise. With none,
                // entrydefstrategy stays unset.
                String strategyType = strategyDyn.getDynamicObject("defstrategytype").getString("strategytype");
                List<DynamicObject> dynamicObjects = strategyTypeEntryMap.get(businessTypeReal.get("id"));
                if (null != dynamicObjects) {
                    entry.set("entrydefstrategy", dynamicObjects.stream().filter(dy -> dy.getString("strategytype").equals(strategyType)).findAny().get());
                }
                entry.set("entryinheritedorg", strategyDyn.get("inheritedorg"));
                // The HR unit is looked up first by parent team id and then by the business type
                // id of the field.
                Map<Long, DynamicObject> tempMap = hrBuMaps.get(projTeam.getLong("parentorg.id"));
                if (tempMap != null) {
                    entry.set("entryhrbu", tempMap.get(businessTypeReal.getLong("bussinesstype.id")));
                    // The parent's map is also registered under this team's id. A later team in
                    // the same call whose parent is this team then inherits the same units. This
                    // changes the caller's map.
                    hrBuMaps.put(projTeam.getLong("id"), tempMap);
                }
                entry.set("entryeffdt", strategyDyn.get("effdt"));
                entry.set("entryenable", strategyDyn.get("enable"));
                // Unlike the header, whose source org is the team itself, the entry's source org
                // is the inherited org.
                entry.set("entrysourceorg",strategyDyn.get("inheritedorg"));
                entryColl.add(entry);
            }
        }
    }

    /**
     * Reloads the stored header of a team for extension. A stored header for the team is expected,
     * and its entries come back with it.
     */
    @ExcludeFromJacocoGeneratedReport
    private static DynamicObject modifyStrategyHeaderDyn(DynamicObject projTeam, HRBaseServiceHelper serviceHelper, Date date) {
        LOGGER.info("ProjStrategyServiceHelper-modifyStrategyHeaderDyn,projTeam:{}", projTeam.getLong("id"));
        DynamicObject strategyDyn = serviceHelper.loadDynamicObject(
                new QFilter("orgteam.id", "=", projTeam.getLong("id")));
        strategyDyn.set("modifytime", date);
        strategyDyn.set("modifier", RequestContext.get().getCurrUserId());
        return strategyDyn;
    }



    /**
     * Reads only strategies whose business field covers all fields (isallfield "1"), keyed by type
     * code. For duplicate codes the last row read wins; for example, two rows with type "2" leave
     * the second one.
     */
    public static Map<String, DynamicObject> getHeadStrategyTypeMap(Long businessObjectId) {
        LOGGER.info("ProjStrategyServiceHelper-getHeadStrategyTypeMap,businessObjectId:{}", businessObjectId);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_strategy");
        QFilter qFilter = new QFilter("bussinessfield.bussinessobject.id", "=", businessObjectId);
        qFilter.and("bussinessfield.isallfield", "=", "1");
        DynamicObject[] strategyType = hrBaseServiceHelper.query("bussinessfield,strategytype", new QFilter[]{qFilter});

        return Arrays.stream(strategyType).collect(
                Collectors.toMap(dy -> dy.getString("strategytype"), Function.identity(), (oldValue, newValue) -> newValue));
    }


    /**
     * Reads field-specific strategies (isallfield "0") grouped by business field id, keeping every
     * type in read order. A field without rows is absent, so get returns null for it.
     */
    @ExcludeFromJacocoGeneratedReport
    public static LinkedMultiValueMap<Long, DynamicObject> getEntryStrategyTypeMap(Long businessObjectId) {
        LOGGER.info("ProjStrategyServiceHelper-getEntryStrategyTypeMap,businessObjectId:{}", businessObjectId);
        LinkedMultiValueMap<Long, DynamicObject> linkedMultiValueMap = new LinkedMultiValueMap<>();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_strategy");
        QFilter qFilter = new QFilter("bussinessfield.bussinessobject.id", "=", businessObjectId);
        qFilter.and("bussinessfield.isallfield", "=", "0");
        DynamicObject[] strategyTypeDy = hrBaseServiceHelper.query("bussinessfield,strategytype", new QFilter[]{qFilter});
        Arrays.stream(strategyTypeDy).forEach(dy -> {
            linkedMultiValueMap.add(dy.getLong("bussinessfield.id"), dy);
        });
        return linkedMultiValueMap;
    }

    /**
     * Reads the same field-specific strategies limited to one type code, giving at most one
     * strategy per business field id, with the last row read winning.
     */
    public static Map<Long, DynamicObject> getEntryStrategyTypeMap(Long businessObjectId, String strategyType) {
        LOGGER.info("ProjStrategyServiceHelper-getEntryStrategyTypeMap,businessObjectId:{},strategyType:{}", businessObjectId, strategyType);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_strategy");
        QFilter qFilter = new QFilter("bussinessfield.bussinessobject.id", "=", businessObjectId);
        qFilter.and("bussinessfield.isallfield", "=", "0");
        qFilter.and("strategytype", "=", strategyType);
        DynamicObject[] strategyTypeDy = hrBaseServiceHelper.query("bussinessfield,strategytype", new QFilter[]{qFilter});
        return Arrays.stream(strategyTypeDy).collect(Collectors.toMap(dy -> dy.getLong("bussinessfield.id"), Function.identity(), (oldValue, newValue) -> newValue));
    }


    private static StrategyProp getStrategyProp(String EntityNumber) {
        StrategyProp strategyProp = new StrategyProp();
        // Any other entity number returns a StrategyProp with no helper or ids set. A null number
        // throws, as a switch on a null string does.
        switch (EntityNumber) {
            case "hrcs_projempstrategy":
                strategyProp.setServiceHelper(PROJ_EMP_STRATEGY_HELPER);
                strategyProp.setOrgTypeId(ManageStrategyConstants.LONG_ORGTYPE_PROJECT);
                strategyProp.setBusinessObjectId(ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_EMP);
                strategyProp.setParentStrategyEntity("hrcs_empstrategy");
                break;
            case "hrcs_projorgstrategy":
                strategyProp.setServiceHelper(PROJ_ORG_STRATEGY_HELPER);
                strategyProp.setOrgTypeId(ManageStrategyConstants.LONG_ORGTYPE_PROJECT);
                strategyProp.setBusinessObjectId(ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_ORG);
                strategyProp.setParentStrategyEntity("hrcs_orgstrategy");
                break;
        }
        return strategyProp;
    }

    /**
     * 项目业务类型=》对应的项目团队构造不同的事业部
     *
     * @param projTeamIds2BusinessType
     * @return
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> projTeamIds2BusinessType, Long businessObjectId) {
        // An empty or null map returns an immutable empty list before any query.
        if (CollectionUtils.isEmpty(projTeamIds2BusinessType)) {
            LOGGER.info("getHrBuByBusinessType() projTeamIds2BusinessType is empty.");
            return Collections.emptyList();
        }
        LOGGER.info("getHrBuByBusinessType()  projTeamIds2BusinessType:{},businessObjectId:{}", projTeamIds2BusinessType, businessObjectId);
        HRBaseServiceHelper strategyEntryHelper;
        // The employee entry entity is used only for the employee business object id. Any other
        // id, null included, reads organization entries.
        if (ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_EMP.equals(businessObjectId)) {
            strategyEntryHelper = PROJ_EMP_ENTRYSTRATEGY_HELPER;
        } else {
            strategyEntryHelper = PROJ_ORG_ENTRYSTRATEGY_HELPER;
        }
        QFilter dataFilter = null;
        // Builds one OR over per-team conditions. For example, {10=[1,2], 11=[3]} gives
        // (orgteam=10 and type in (1,2)) or (orgteam=11 and type in (3)). The first filter object
        // is extended in place.
        for (Map.Entry<Long, Set<Long>> entry : projTeamIds2BusinessType.entrySet()) {
            Long projectTeamId = entry.getKey();
            Set<Long> businessTypeIds = entry.getValue();
            QFilter tempFilter = new QFilter("orgteam.id", "=", projectTeamId);
            tempFilter.and(new QFilter("bussinessfield.bussinesstype.id", "in", businessTypeIds));
            if (null == dataFilter) {
                dataFilter = tempFilter;
            } else {
                dataFilter.or(tempFilter);
            }
        }
        // Raw values are read, and each matching entry row yields one result map, so a team
        // appears once per matched business type.
        DynamicObject[] strategyEntry = strategyEntryHelper.queryOriginalArray("orgteam.id,bussinessfield.bussinesstype.id,hrbu.id", new QFilter[]{dataFilter});
        List<Map<String, Long>> result = Lists.newArrayListWithExpectedSize(projTeamIds2BusinessType.size());
        // With no rows, an immutable empty list is returned instead of the pre-sized list.
        if (ObjectUtils.isEmpty(strategyEntry)) {
            LOGGER.info("getHrBuByBusinessType() result is null");
            return Collections.emptyList();
        }
        Arrays.stream(strategyEntry).forEach(entry -> {
            // An insertion-ordered map with the fixed keys projectTeamId, businessTypeId and
            // hrBuId.
            Map<String, Long> tempMap = Maps.newLinkedHashMapWithExpectedSize(4);
            tempMap.put("projectTeamId", entry.getLong("orgteam.id"));
            tempMap.put("businessTypeId", entry.getLong("bussinessfield.bussinesstype.id"));
            tempMap.put("hrBuId", entry.getLong("hrbu.id"));
            result.add(tempMap);
        });
        LOGGER.info("getHrBuByBusinessType() result:{}", result);
        return result;
    }

    /**
     * 项目变更
     *
     * @param params
     */
    public static void batchModifyProjStrategyByOrg(List<Map<String, Object>> params) {
        // Each param map becomes a model with the team id and its parent id. Duplicate ids
        // collapse in the sets, but the models keep every param.
        List<ModifyProjStrategyModel> models = Lists.newArrayListWithExpectedSize(params.size());
        Set<Long> currentOrgTeamIds = Sets.newHashSetWithExpectedSize(params.size());
        Set<Long> parentIds = Sets.newHashSetWithExpectedSize(params.size());
        params.forEach(param -> {
            ModifyProjStrategyModel model = new ModifyProjStrategyModel(param);
            models.add(model);
            currentOrgTeamIds.add(model.getId());
            parentIds.add(model.getParentId());
        });
        // Descendants of the changed teams in the project structure, keyed by changed team id.
        Map<Long, List<InitStrategyOrgModel>> childOrgModel = getSubOrgIdIncludeGrand(currentOrgTeamIds);
        // Changed teams, their parents and all descendants are gathered, so one query per strategy
        // entity loads every strategy the cascade can read or change.
        Set<Long> allOrgTeamIds = Sets.newHashSetWithExpectedSize(16);
        allOrgTeamIds.addAll(currentOrgTeamIds);
        allOrgTeamIds.addAll(parentIds);
        Set<Long> collect = childOrgModel.values().stream().flatMap(Collection::stream).map(InitStrategyOrgModel::getId).collect(Collectors.toSet());
        allOrgTeamIds.addAll(collect);
        ArrayList<Long> bussinessObjectIds = Lists.newArrayListWithExpectedSize(16);
        bussinessObjectIds.add(ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_EMP);
        bussinessObjectIds.add(ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_ORG);
        // Strategy types of both project business objects are loaded once here and later searched
        // by handleEntryStrategyType.
        QFilter qFilter = new QFilter("bussinessfield.bussinessobject.id", "in", bussinessObjectIds);
        DynamicObject[] strategyTypes = new HRBaseServiceHelper("hrcs_strategy").load("strategytype,bussinessfield.id", new QFilter[]{qFilter});

        Map<Long, DynamicObject> empStrategies = getStrategies(allOrgTeamIds, PROJ_EMP_STRATEGY_HELPER);
        Map<Long, DynamicObject> empBeModify = Maps.newHashMapWithExpectedSize(16);
        // HR units keyed by the admin org of each loaded strategy's team, read from the
        // non-project employee strategies. Entries of type "2" use them.
        Map<Long, Map<Long, DynamicObject>> empHrbu = InitStrategyServiceHelper.getParentStrategy(getProjStrategies(empStrategies), "hrcs_empstrategy", "entryhrbu");

        Map<Long, DynamicObject> orgStrategies = getStrategies(allOrgTeamIds, PROJ_ORG_STRATEGY_HELPER);
        Map<Long, DynamicObject> orgBeModify = Maps.newHashMapWithExpectedSize(16);
        Map<Long, Map<Long, DynamicObject>> orgHrbu = InitStrategyServiceHelper.getParentStrategy(getProjStrategies(orgStrategies), "hrcs_orgstrategy", "entryhrbu");


        // Models run in list order and write into the beModify maps, so a team changed earlier
        // serves as the already-updated parent for later teams.
        models.forEach(model -> {
            setStrategy(empBeModify, childOrgModel.get(model.getId()), empStrategies, model, empHrbu, strategyTypes);
            setStrategy(orgBeModify, childOrgModel.get(model.getId()), orgStrategies, model, orgHrbu, strategyTypes);
        });
        // These rows are queried after the in-memory edits but before the save. They still hold
        // the stored values, which writeModifyLog compares with the edited objects.
        String selectProperties = "entryentity,bussinessfield,entrydefstrategy,entryhrbu,entryinheritedorg,entryeffdt";
        QFilter[] logQFilter = {new QFilter("orgteam", "in", allOrgTeamIds)};
        DynamicObject[] tempEmpStrategies = PROJ_EMP_STRATEGY_HELPER.query(selectProperties, logQFilter);
        DynamicObject[] tempOrgStrategies = PROJ_ORG_STRATEGY_HELPER.query(selectProperties, logQFilter);

        // Only strategy kinds with edited headers are saved. Logging starts after the save and
        // runs on a pool thread.
        if (!CollectionUtils.isEmpty(empBeModify.values())) {
            PROJ_EMP_STRATEGY_HELPER.save(empBeModify.values().toArray(new DynamicObject[0]));
            ThreadPools.executeOnce("ProjStrategyServiceHelper.batchModifyProjStrategyByOrg.writeModifyLog.emp", () -> StrategyLogServiceHelper.writeModifyLog(empBeModify, tempEmpStrategies));
        }
        if (!CollectionUtils.isEmpty(orgBeModify.values())) {
            PROJ_ORG_STRATEGY_HELPER.save(orgBeModify.values().toArray(new DynamicObject[0]));
            ThreadPools.executeOnce("ProjStrategyServiceHelper.batchModifyProjStrategyByOrg.writeModifyLog.org", () -> StrategyLogServiceHelper.writeModifyLog(orgBeModify, tempOrgStrategies));
        }

    }

    /**
     * Collects the admin org id of each strategy's team, not the team ids. Duplicates merge in the
     * set.
     */
    private static Set<Long> getProjStrategies(Map<Long, DynamicObject> projStrategies) {
        Set<Long> projSet = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> entry : projStrategies.entrySet()) {
            projSet.add(entry.getValue().getLong("orgteam.belongadminorg.id"));
        }
        return projSet;
    }

    @ExcludeFromJacocoGeneratedReport
    private static void setStrategy(Map<Long, DynamicObject> toBeModify, List<InitStrategyOrgModel> subOrgIdIncludeGrand, Map<Long, DynamicObject> orgTeam2Strategies, ModifyProjStrategyModel param, Map<Long, Map<Long, DynamicObject>> hrbu, DynamicObject[] strategyTypes) {
        // The parent is taken from toBeModify first, so a parent already edited in this batch wins
        // over its stored copy. It may be null when the parent has no strategy.
        DynamicObject currentStrategy = orgTeam2Strategies.get(param.getId());
        DynamicObject parentStrategy = toBeModify.getOrDefault(param.getParentId(), orgTeam2Strategies.get(param.getParentId()));
        // A team without a strategy is skipped together with all its descendants.
        if (null == currentStrategy) {
            LOGGER.info("setStrategy() currentStrategy  is null");
            return;
        }
        updateStrategy(toBeModify, currentStrategy, parentStrategy, hrbu, strategyTypes);
        if (null == subOrgIdIncludeGrand) {
            LOGGER.info("setStrategy() subOrgIdIncludeGrand is null");
            return;
        }
        // Each descendant's parent strategy is read only from toBeModify, so this relies on the
        // list placing a parent before its children. A child whose parent was not updated yet gets
        // a null parent, and its type "1" entries end up with no HR unit.
        subOrgIdIncludeGrand.stream().filter(sub -> null != orgTeam2Strategies.get(sub.getId())).forEach(sub -> updateStrategy(toBeModify, orgTeam2Strategies.get(sub.getId()), toBeModify.get(sub.getParentId()), hrbu, strategyTypes));

    }

    /**
     * Recomputes one header and its entries after a move, then records it in toBeModify.
     */
    private static void updateStrategy(Map<Long, DynamicObject> toBeModify, DynamicObject currentStrategy, DynamicObject parentStrategy, Map<Long, Map<Long, DynamicObject>> hrbu, DynamicObject[] strategyTypes) {
        // The effective date is reset to now on the header and on every entry.
        Date date = new Date();
        currentStrategy.set("modifytime", date);
        currentStrategy.set("effdt", date);
        String strategyType = currentStrategy.getString("defstrategytype.strategytype");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgteamnoperm");
        // The inherited org is recomputed from the header type code and reloaded as a team object:
        // "1" gives the parent team, "2" the admin org, "3" the team itself, and any other code
        // keeps the current id.
        currentStrategy.set("inheritedorg", hrBaseServiceHelper.queryOne(getInheritedorgByBussinessType(strategyType, currentStrategy, "inheritedorg.id")));
        currentStrategy.set("belongadminorg", currentStrategy.get("orgteam.belongadminorg.id"));
        // Runs after the inherited org is recomputed, so the comparison inside sees the new value.
        handleHeadStrategyType(currentStrategy, strategyType);
        DynamicObjectCollection currentEntries = currentStrategy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : currentEntries) {
            String entryDefstrategyType = entry.getString("entrydefstrategy.strategytype");
            // Type "4" entries keep their inherited org, type and HR unit, and only get the new
            // date. Type "3" entries get a new inherited org but keep their HR unit.
            if (!"4".equals(entryDefstrategyType)) {
                entry.set("entryinheritedorg", hrBaseServiceHelper.queryOne(getInheritedorgByBussinessType(entryDefstrategyType, currentStrategy, "entryinheritedorg.id")));
                handleEntryStrategyType(strategyTypes, entry, entryDefstrategyType);
            }
            if (!"3".equals(entryDefstrategyType) && !"4".equals(entryDefstrategyType)) {
                // getOrgTeam reads the type after handleEntryStrategyType ran. An entry just
                // switched from "1" to "2" therefore takes its unit from the admin-org map, not
                // from the parent.
                entry.set("entryhrbu", getOrgTeam(entry, currentStrategy, parentStrategy, hrbu));
            }
            entry.set("entryeffdt", date);

        }
        // An empty change type defaults to "0", and existing values are kept.
        if (HRStringUtils.isEmpty(currentStrategy.getString("changetype"))) {
            currentStrategy.set("changetype", "0");
        }
        // Registered under the team id, so descendants processed later find it as their parent and
        // it is included in the save.
        toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
    }

    @ExcludeFromJacocoGeneratedReport
    private static void handleHeadStrategyType(DynamicObject currentStrategy, String strategyType) {
        // A type "1" header whose new inherited org equals the team's admin org switches its
        // default type. It becomes ALLAREAL_EMP_SAME_PROJECTTEAM when its business field id equals
        // ALLAREAL_EMP, and ALLAREAL_ORG_SAME_PROJECTTEAM otherwise.
        if ("1".equals(strategyType) && currentStrategy.getLong("inheritedorg.id") == currentStrategy.getLong("orgteam.belongadminorg.id")) {
            long bussinessTypeReal = currentStrategy.getDynamicObject("defstrategytype").getLong("bussinessfield.id");
            if (ManageStrategyConstants.ALLAREAL_EMP == bussinessTypeReal) {
                currentStrategy.set("defstrategytype", ManageStrategyConstants.ALLAREAL_EMP_SAME_PROJECTTEAM);
            } else {
                currentStrategy.set("defstrategytype", ManageStrategyConstants.ALLAREAL_ORG_SAME_PROJECTTEAM);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private static void handleEntryStrategyType(DynamicObject[] strategyTypes, DynamicObject currentStrategy, String strategyType) {
        // The parameter named currentStrategy is an entry row. If a type "1" entry inherits from
        // its own team's admin org, it takes the type "2" strategy of the same business field from
        // the preloaded list. If there is none, the entry keeps its type.
        if ("1".equals(strategyType) && currentStrategy.getLong("entryinheritedorg.id") == currentStrategy.getLong("entryorgteam.belongadminorg.id")) {
            long bussinessTypeReal = currentStrategy.getLong("bussinessfield.id");
            Optional<DynamicObject> strategytype = Arrays.stream(strategyTypes).filter(dy -> "2".equals(dy.getString("strategytype")) && dy.getLong("bussinessfield.id") == bussinessTypeReal).findFirst();
            strategytype.ifPresent(dynamicObject -> currentStrategy.set("entrydefstrategy", dynamicObject));
        }
    }


    @ExcludeFromJacocoGeneratedReport
    private static Object getInheritedorgByBussinessType(String key, DynamicObject currentStrategy, String inheritedorgKey) {
        // The type code picks which id becomes the inherited org, and unknown codes return the
        // value stored under inheritedorgKey. A null code throws.
        switch (key) {
            case "1":
                return currentStrategy.get("orgteam.parentorg.id");
            case "2":
                return currentStrategy.get("orgteam.belongadminorg.id");
            case "3":
                return currentStrategy.get("orgteam.id");
            default:
                return currentStrategy.get(inheritedorgKey);
        }
    }


    /**
     * The first parent entry with the same business field id and a set HR unit wins. A null parent
     * or no match gives null.
     */
    @ExcludeFromJacocoGeneratedReport
    private static DynamicObject getBussinessTypeHr(DynamicObject parentStrategy, Long bussinessType) {
        if (null != parentStrategy) {
            DynamicObjectCollection currentEntries = parentStrategy.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : currentEntries) {
                if (null != dy.get("entryhrbu") && dy.getLong("bussinessfield.id") == bussinessType) {
                    return dy.getDynamicObject("entryhrbu");
                }
            }
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    public static Object getOrgTeam(DynamicObject entry, DynamicObject currentStrategy, DynamicObject parentStrategy, Map<Long, Map<Long, DynamicObject>> hrbu) {
        // Type "1" copies the parent strategy's unit for the same business field. Type "2" reads
        // the admin-org map, keyed first by the team's admin org and then by business type id.
        // Every other type gives null.
        String key = entry.getString("entrydefstrategy.strategytype");
        switch (key) {
            case "1":
                return getBussinessTypeHr(parentStrategy, entry.getLong("bussinessfield.id"));
            case "2":
                Map<Long, DynamicObject> hrMap = hrbu.get(currentStrategy.getLong("orgteam.belongadminorg.id"));
                return null == hrMap ? null : hrMap.get(entry.getLong("bussinessfield.bussinesstype.id"));
            case "3":
            case "4":
            default:
                return null;
        }
    }

    /**
     * Loads whole strategy objects keyed by team id. If a team has more than one header, the last
     * one read wins. The map and its objects are edited by the callers.
     */
    public static Map<Long, DynamicObject> getStrategies(Set<Long> allOrgTeamIds, HRBaseServiceHelper hrBaseServiceHelper) {
        Map<Long, DynamicObject> business2Strategies = Maps.newHashMapWithExpectedSize(8);
        QFilter filter = new QFilter("orgteam", "in", allOrgTeamIds);
        DynamicObject[] empStrategies = hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        business2Strategies.putAll(Arrays.stream(empStrategies).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(), (oldValue, newValue) -> newValue)));
        return business2Strategies;
    }

    @ExcludeFromJacocoGeneratedReport
    private static Map<Long, List<InitStrategyOrgModel>> getSubOrgIdIncludeGrand(Set<Long> orgIds) {
        // Only current rows of the project structure with the project team classification are
        // used, in both queries.
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        QFilter currentFilter = new QFilter("structproject", "in", ManageStrategyConstants.PROJ_STRUCT_PROJECT);
        currentFilter.and("otclassify", "in", ManageStrategyConstants.LONG_ORGTEAM_PROJ);
        currentFilter.and("iscurrentdata", "=", "1");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject[] orgStructs = serviceHelper.query("id,adminorg.id,structlongnumber", new QFilter[]{orgIdFilter, currentFilter});
        // With no structure rows for the given teams, an empty mutable map is returned and the
        // callers skip all cascades.
        if (ObjectUtils.isEmpty(orgStructs)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        QFilter longNumberFilter = null;
        for (DynamicObject orgStruct : orgStructs) {
            String longNumber = orgStruct.getString("structlongnumber");
            // "!" separates levels in the long number. For example, "A!B" plus "!%" matches
            // "A!B!C" and deeper rows, but not "A!B" itself or a sibling "A!BX".
            QFilter tempFilter = new QFilter("structlongnumber", "like", longNumber + "!" + "%");
            if (longNumberFilter == null) {
                longNumberFilter = tempFilter;
            } else {
                longNumberFilter.or(tempFilter);
            }
        }
        DynamicObject[] dyColl = serviceHelper.load("adminorg.id,adminorg,parentorg,structlongnumber", new QFilter[]{longNumberFilter, currentFilter});
        Map<Long, List<InitStrategyOrgModel>> result = StrategyApiServiceHelper.getAdminOrg(orgStructs, dyColl);
        LOGGER.info("getSubOrgIdIncludeGrand() result:{}", result);
        return result;

    }

    @ExcludeFromJacocoGeneratedReport
    public static Long getHrBuByInheritedorg(Long inheritedorgId, Long bussinessTypeId, Long bussinessTypeRealId, String entryEntityNumber) {
        LOGGER.info("ProjStrategyServiceHelper-getHrBuByInheritedorg,inheritedorgId:{},bussinessTypeId:{},bussinessTypeRealId:{},entryEntityNumber:{}", inheritedorgId, bussinessTypeId, bussinessTypeRealId, entryEntityNumber);
        QFilter qFilter = new QFilter("orgteam.id", "=", inheritedorgId);
        // A zero business type id is derived from the business type real record. If that record is
        // missing, the search uses 0.
        if (bussinessTypeId == 0L) {
            DynamicObject temp = new HRBaseServiceHelper("hrcs_bussinesstype").queryOriginalOne("bussinesstype.id", bussinessTypeRealId);
            bussinessTypeId = Objects.nonNull(temp) ? temp.getLong("bussinesstype.id") : 0L;
        }
        QFilter bussinessTypeFilter = new QFilter("bussinessfield.bussinesstype.id", "=", bussinessTypeId);
        String selectFields = "hrbu";
        DynamicObject dynamicObject;
        // The project entry entity is searched first, then the non-project entry entity of the
        // same kind. Any entry entity number other than the employee project one takes the
        // organization path.
        if ("hrcs_projempstrentry".equals(entryEntityNumber)) {
            dynamicObject = PROJ_EMP_ENTRYSTRATEGY_HELPER.queryOriginalOne(selectFields, new QFilter[]{qFilter, bussinessTypeFilter});
            if (null == dynamicObject) {
                dynamicObject = new HRBaseServiceHelper("hrcs_empstrentry").queryOriginalOne(selectFields, new QFilter[]{qFilter, bussinessTypeFilter});
            }
        } else {
            dynamicObject = PROJ_ORG_ENTRYSTRATEGY_HELPER.queryOriginalOne(selectFields, new QFilter[]{qFilter, bussinessTypeFilter});
            if (null == dynamicObject) {
                dynamicObject = new HRBaseServiceHelper("hrcs_orgstrentry").queryOriginalOne(selectFields, new QFilter[]{qFilter, bussinessTypeFilter});
            }
        }
        // Returns 0 when neither entity holds a matching row.
        return null == dynamicObject ? 0L : dynamicObject.getLong("hrbu");
    }


    /**
     * Fills the given collection with descendant team ids of the team's project structure node,
     * stopping at the smallest level where a descendant's strategy in the caller's entity is
     * inherited with a type other than "1".
     */
    public static void getChildStrategyEntrysDys(Long bussinessFieldRealId,
                                                 Long bussinessFieldId, Long projTeamId, Collection<Long> childStrategyEntrysDys
            , HRBaseServiceHelper hrBaseServiceHelper) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter qFilter = new QFilter("adminorg.id", "=", projTeamId);
        QFilter curFilter = new QFilter("iscurrentdata", "=", "1");
        QFilter currentFilter = new QFilter("structproject", "=", ManageStrategyConstants.PROJ_STRUCT_PROJECT);
        // and() extends qFilter in place. The team needs a current project structure row, or
        // nothing is added.
        DynamicObject structDy = serviceHelper.loadOne("structlongnumber", qFilter.and(curFilter).and(currentFilter));
        if (structDy == null) {
            return;
        }
        String structLongNumber = structDy.getString("structlongnumber");
        // The suffix matches descendants only, not the team itself.
        QFilter structFilter = new QFilter("structlongnumber", "like", structLongNumber + "!%");
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("adminorg,level", new QFilter[]{structFilter, curFilter, currentFilter});
        if (collection == null || collection.size() == 0) {
            return;
        }
        // Maps each descendant admin org to its level, with the last row winning for duplicates.
        Map<Long, Integer> orgIdToLevelMap = collection.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg"), dy -> dy.getInt("level"),
                        (oldValue, newValue) -> newValue));
        Set<Long> addIds = orgIdToLevelMap.keySet();

        // Finds entries in the caller-supplied entity that inherit from a descendant, match this
        // business type (by type id, or by business field real id when the type id is 0) and are
        // not of strategy type "1". Their teams are excluded.
        QFilter strategyFilter = new QFilter("inheritedorg.id", "in", addIds);
        if (bussinessFieldId != 0L) {
            strategyFilter.and("bussinessfield.bussinesstype.id", "=", bussinessFieldId);
        } else {
            strategyFilter.and("bussinessfield.id", "=", bussinessFieldRealId);
        }
        strategyFilter.and("strategy.strategytype", "!=", "1");
        List<Long> excludedOrgIds = Lists.newArrayListWithExpectedSize(10);
        try (DataSet dataSet = hrBaseServiceHelper.queryDataSet("ProjStrategyServiceHelper.getChildStrategyEntrysDys_query", "id,orgteam,inheritedorg", new QFilter[]{strategyFilter})) {
            while (dataSet.hasNext()) {
                excludedOrgIds.add(dataSet.next().getLong("orgteam"));
            }
        }
        if (excludedOrgIds.size() > 0) {
            // shallowest excluded org first
            excludedOrgIds.sort(Comparator.comparingInt(id -> orgIdToLevelMap.getOrDefault(id, Integer.MAX_VALUE)));
            // Ids missing from the level map sort last. For example, with descendants {X=2, Y=3,
            // Z=2, W=3}, excluding [Y] gives level 3 and adds X, Z and W, while excluding [X]
            // gives level 2 and adds only Z.
            Integer level = orgIdToLevelMap.get(excludedOrgIds.get(0));
            List<Long> collect = orgIdToLevelMap.entrySet().stream().filter(entry -> !excludedOrgIds.contains(entry.getKey()) && entry.getValue() <= level).map(entry -> entry.getKey()).collect(Collectors.toList());
            childStrategyEntrysDys.addAll(collect);
        } else {
            // With no exclusions, every descendant is added.
            childStrategyEntrysDys.addAll(addIds);
        }
    }


}
