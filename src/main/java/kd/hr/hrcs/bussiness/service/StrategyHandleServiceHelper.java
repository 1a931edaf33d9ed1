/*
 * Static helpers for manage-strategy records on org and employee strategy entities. They enable
 * the disabled strategies of given admin orgs, find the strategy entries below an org for one
 * business type, build the entry rows of a new org's strategy, and diff old entries against new
 * ones. Data is read and written through HRBaseServiceHelper on entities such as hrcs_orgstrategy,
 * hrcs_empstrategy, their entry entities and haos_adminorgstruct, with queries given as QFilter
 * arrays. The child lookup walks the admin-org structure by long number, then follows entries
 * through their inherited org until no new entries appear. The class keeps no state beyond its
 * logger, so its methods can be called in any order.
 */
package kd.hr.hrcs.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * Holds only static methods; callers pass in the service helpers, maps and strategy objects that
 * it reads and changes.
 */
@ExcludeFromJacocoGeneratedReport
public class StrategyHandleServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(StrategyHandleServiceHelper.class);
    /**
     * A null or empty list returns before any query runs; otherwise the org ids go to
     * doEnableOrgStrategy.
     */
    protected static void enableOrgStrategy(final List<DynamicObject> hasAdminOrgList) {
        if (ObjectUtils.isEmpty(hasAdminOrgList)) {
            return;
        }
        // Duplicate orgs collapse in the set, so each org id appears once in the filter.
        final Set<Long> adminOrgIds = hasAdminOrgList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        doEnableOrgStrategy(adminOrgIds);
    }

    /**
     * 管理策略开启
     * @param adminOrgIds 管控组织id
     */
    public static void doEnableOrgStrategy(final Set<Long> adminOrgIds) {
        // The two filters select only disabled strategies ("enable" equal to "0") of the given
        // orgs, and the same pair is reused for both the org and the employee strategy queries
        // below.
        final QFilter filter1 = new QFilter("orgteam.id", "in", adminOrgIds);
        final QFilter filter2 = new QFilter("enable", "=", "0");
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_orgstrategy");
        // Loads the header fields and every entry field that the save and the log need, so the
        // objects can be changed and saved without another load.
        final DynamicObject[] hasSetOrgStrategyList = serviceHelper.query(
                "id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,"
                        + "effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,"
                        + "entryentity.entryhrbu,entryentity.entryinheritedorg, entryentity.entryenable,"
                        + "entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,"
                        + "entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,"
                        + "entryentity.entrychangetype", new QFilter[] {filter1, filter2});
        if (hasSetOrgStrategyList.length > 0) {
            // Each header becomes audited (status C) and enabled, and every entry is enabled with
            // its change type reset to "0"; the changes stay in memory until the save below.
            Stream.of(hasSetOrgStrategyList).forEach(dy -> {
                dy.set("status", "C");
                dy.set("enable", "1");
                final DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "1");
                    // 分录变更类型
                    dynamicObject.set("entrychangetype", "0");
                }
            });

            // The save runs before the log task is handed to the thread pool, so the log describes
            // stored data; the same array is passed as both the before and the after snapshot.
            serviceHelper.save(hasSetOrgStrategyList);
            ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.doEnableOrgStrategy.org", () -> {
                StrategyLogServiceHelper.writeLog(hasSetOrgStrategyList, hasSetOrgStrategyList, StrategyLogServiceHelper.StrategyLogEnum.ORG_ENABLE, false);
            });
        }
        // Repeats the same steps for employee strategies; the two passes are independent, so
        // finding no org strategy does not skip the employee pass.
        final HRBaseServiceHelper empStrategyHelper = new HRBaseServiceHelper("hrcs_empstrategy");
        final DynamicObject[] hasSetEmpStrategyList = empStrategyHelper.query(
                "id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,"
                        + "effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,"
                        + "entryentity.entryhrbu,entryentity.entryinheritedorg, entryentity.entryenable,"
                        + "entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,"
                        + "entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,"
                        + "entryentity.entrychangetype", new QFilter[] {filter1, filter2});
        if (hasSetEmpStrategyList.length > 0) {
            Stream.of(hasSetEmpStrategyList).forEach(dy -> {
                dy.set("enable", "1");
                dy.set("status", "C");
                final DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    // 分录启用
                    dynamicObject.set("entryenable", "1");
                    // 分录变更类型
                    dynamicObject.set("entrychangetype", "0");
                }
            });
            empStrategyHelper.save(hasSetEmpStrategyList);
            ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.doEnableOrgStrategy.emp", () -> {
                StrategyLogServiceHelper.writeLog(hasSetEmpStrategyList, hasSetEmpStrategyList, StrategyLogServiceHelper.StrategyLogEnum.ORG_ENABLE, false);
            });
        }
    }

    /**
     * Returns rows describing the strategy entries below the given entry for its business field.
     * When the entry is its own source org, the lookup goes to StrategyServiceHelper by source org
     * and oldBussinessFieldId; otherwise the org subtree is searched here. Returns null when the
     * org has no current structure row, so callers must tell null apart from an empty list.
     */
    protected static List<Object[]> getChildStrategyEntrysDys(final String strategyTye, final DynamicObject strategyEntryEntity, final Long oldBussinessFieldId) {
        List<Object[]> childStrategyEntrysDysHolder = Lists.newArrayListWithExpectedSize(16);
        // 说明是业务字段的始发策略
        if (isSourceOrg(strategyEntryEntity)) {
            Long oldSourceOrgId = strategyEntryEntity.getLong("entrysourceorg.id");
            LOGGER.info("StrategyHandleServiceHelper.getChildStrategyEntrysDys(),isSourceOrg oldSourceOrgId:{}", oldSourceOrgId);
            // Any value other than "emp" takes the org lookup in this branch.
            if (strategyTye.equals("emp")) {
                // oldBussinessFieldId 取出子级中的策略
                childStrategyEntrysDysHolder = StrategyServiceHelper.getEmpStrategyEntryBySourceOrgListAndBussinessField(oldSourceOrgId, oldBussinessFieldId);
            } else {
                childStrategyEntrysDysHolder = StrategyServiceHelper.getOrgStrategyEntryBySourceOrgListAndBussinessField(oldSourceOrgId, oldBussinessFieldId);
            }
        } else {
            final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstruct");
            final long orgId = strategyEntryEntity.getLong("entryorgteam.id");
            QFilter orgIdFilter = new QFilter("adminorg.id", "=", orgId);
            // Restricts results to current rows of the admin-org structure project for admin-org
            // teams; the same filter is reused for the subtree query below.
            QFilter currentFilter = new QFilter("structproject", "=", ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
            currentFilter.and("otclassify", "=", ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);
            currentFilter.and("iscurrentdata", "=", "1");
            final DynamicObject orgStruct = helper.queryOriginalOne("structlongnumber", new QFilter[] {orgIdFilter, currentFilter});
            if (orgStruct == null) {
                return null;
            }
            final String longNumber = orgStruct.getString("structlongnumber");
            // A prefix match on the long number returns the org itself and every descendant, so
            // childrenOrg also contains orgId.
            final QFilter tempFilter = new QFilter("structlongnumber", "like", longNumber + "%");
            final DynamicObjectCollection dyColl = helper.queryOriginalCollection("adminorg.id", new QFilter[] {tempFilter, currentFilter});
            // Column 0 is adminorg.id, the only field selected.
            final List<Long> childrenOrg = dyColl.stream().map(dy -> dy.getLong(0)).collect(Collectors.toList());
            HRBaseServiceHelper serviceHelper;
            // In this branch any type other than "org" selects the employee entry entity.
            if ("org".equals(strategyTye)) {
                serviceHelper = new HRBaseServiceHelper("hrcs_orgstrentry");
            } else {
                serviceHelper = new HRBaseServiceHelper("hrcs_empstrentry");
            }
            final Long oldSourceOrgId = strategyEntryEntity.getLong("entrysourceorg.id");
            final Long bussunessTypeId = strategyEntryEntity.getLong("bussinessfield.bussinesstype.id");
            // Entries must share the old source org and the business type, and must belong to an
            // org in the subtree.
            QFilter qFilter = new QFilter("sourceorg", "=", oldSourceOrgId);
            qFilter.and("bussinessfield.bussinesstype.id", "=", bussunessTypeId);
            qFilter.and("orgteam", "in", childrenOrg);
            //只过滤出始发策略的信息
            try (final DataSet dataSet = serviceHelper.queryDataSet("StrategyHandleServiceHelper.getChildStrategyEntrysDys_query",
                    "id,orgteam,inheritedorg", new QFilter[] {qFilter});) {
                // allOrgIdsMap maps each entry's org to its inherited org, and allEntryIdsMap maps
                // that org to the entry id; if an org has several rows, the last row read wins.
                HashMap<Long, Long> allOrgIdsMap = Maps.newHashMap();
                HashMap<Long, Long> allEntryIdsMap = Maps.newHashMap();
                //排除的组织id
                Set<Long> excludedOrgIds = Sets.newHashSet();

                while (dataSet.hasNext()) {
                    final Row row = dataSet.next();
                    final Long inheritedOrg = row.getLong(2);
                    final Long orgTeam = row.getLong(1);
                    // 非本级且继承组织不在子级范围内的，记为排除组织
                    if (orgId != orgTeam && !childrenOrg.contains(inheritedOrg)) {
                        excludedOrgIds.add(inheritedOrg);
                    }
                    allOrgIdsMap.put(orgTeam, inheritedOrg);
                    allEntryIdsMap.put(orgTeam, row.getLong(0));
                }
                //排除不能修改的组织
                if (excludedOrgIds.size() > 0) {
                    // The current org is taken out before exclusion and put back afterwards, so it
                    // survives even when its own inherited org is excluded; if it had no row, it
                    // is put back with a null value.
                    final Long remove = allOrgIdsMap.remove(orgId);
                    excludedOrg(allOrgIdsMap,allEntryIdsMap,excludedOrgIds);
                    allOrgIdsMap.put(orgId,remove);
                }

                // Seeds the set from the values of allEntryIdsMap; the recursive call then adds the
                // ids of the entries reached by inheritance from the remaining orgs.
                final Set<Long> allEntryIds = new HashSet<>(allEntryIdsMap.values());
                getStrategyEntryByInheritedOrg(serviceHelper, allOrgIdsMap.keySet(), bussunessTypeId, allEntryIds);
                //剔除本级
                allEntryIds.remove(allEntryIdsMap.get(orgId));
                // Each result row becomes {id, parent, org id, org number, business field name,
                // hrbu name, effective date}, in that index order.
                try (DataSet totalDataSet = serviceHelper.queryDataSet("StrategyHandleServiceHelper.getChildStrategyEntrysDys_total_query",
                        "id,parent,orgteam.id,orgteam.number,bussinessfield.name,hrbu.name,effdt",
                        new QFilter[]{new QFilter("id","in",allEntryIds)});) {
                    while (totalDataSet.hasNext()) {
                        final Row row = totalDataSet.next();
                        childStrategyEntrysDysHolder.add(new Object[]{row.getLong(0), row.getLong(1),row.getLong(2), row.getString(3), row.getString(4),
                                row.getString(5), row.getTimestamp(6)});
                    }
                }
            }
        }
        return childStrategyEntrysDysHolder;
    }

    /**
     * Recursively removes from both maps every org whose inherited org is excluded. Example: with
     * A→X, B→A, C→B and excluded {X}, the first pass removes A, the next removes B, then C; the
     * call with {C} matches nothing and stops on the empty set. Every pass removes keys, so the
     * recursion ends.
     */
    private static void excludedOrg(final Map<Long, Long> allOrgIds,final HashMap<Long, Long> allEntryIdsMap, final Set<Long> excludedOrgIds) {
        if (excludedOrgIds == null || excludedOrgIds.size() == 0) return;
        //待剔除集合
        Set<Long> set = allOrgIds.entrySet().stream()
                .filter(entry -> excludedOrgIds.contains(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // Removing through keySet changes the maps that the caller passed in.
        allOrgIds.keySet().removeAll(set);
        allEntryIdsMap.keySet().removeAll(set);
        //递归排除
        excludedOrg(allOrgIds,allEntryIdsMap,set);
    }

    /**
     * Follows inheritance breadth-first. Each round finds the entries whose inherited org is in
     * the given set and whose business type id equals bussinessFieldId, adds each unseen entry id
     * to allOrgIds, and uses those entries' orgs as the next round's set. It stops when a round
     * adds nothing.
     */
    protected static void getStrategyEntryByInheritedOrg(final HRBaseServiceHelper serviceHelper, final Set<Long> inheritedOrgId,
                                                         final Long bussinessFieldId, final Set<Long> allOrgIds) {
        final QFilter entryInhFilter = new QFilter("inheritedorg.id", "in", inheritedOrgId);
        final QFilter bussinessFieldFilter = new QFilter("bussinessfield.bussinesstype.id", "=", bussinessFieldId);
        HashSet<Long> collect = Sets.newHashSet();
        try (final DataSet dataSet = serviceHelper.queryDataSet("StrategyHandleServiceHelper.getStrategyEntryByInheritedOrg_query",
                "id,orgteam", new QFilter[]{entryInhFilter, bussinessFieldFilter});) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                // Ids already present are skipped, which prevents duplicates and keeps a cycle in
                // the inheritance chain from looping forever.
                if (!allOrgIds.contains(row.getLong(0))) {
                    allOrgIds.add(row.getLong(0));
                    collect.add(row.getLong(1));
                }
            }
        }
        if (collect.size() == 0) return;
        getStrategyEntryByInheritedOrg(serviceHelper, collect, bussinessFieldId, allOrgIds);
    }

    /**
     * True when the entry's org is also its source org, so the strategy starts at this org.
     */
    private static boolean isSourceOrg(final DynamicObject stratgyEntry) {
        return stratgyEntry.getLong("entryorgteam.id") == stratgyEntry.getLong("entrysourceorg.id");
    }

    /**
     * Builds one entry per business-type relation in strategyTypeList for a new org and sets the
     * header fields of strategyDy. Type "1" selects the employee default-strategy keys, and any
     * other value selects the org keys. An entry belongs to the org itself when isRootOrg is true
     * or when the org is among the HR orgs mapped to the relation's business type; otherwise it
     * copies hrbu, source org and inherited org from the parent strategy's entry for the same
     * relation.
     */
    protected static DynamicObjectCollection setEntryByColl(final DynamicObject orgDy, final String type,
                                                            final HRBaseServiceHelper serviceHelper,
                                                            final DynamicObject strategyDy, final DynamicObject parentStrategy,
                                                            final Map<Long, List<Long>> bussType2HROrgMap, final Map<Long, Long> businessTypeRelaMap,
                                                            final Map<String, List<DynamicObject>> allFieldDys, final Map<Long, Map<String, List<DynamicObject>>> strategyTypeList,
                                                            final boolean isRootOrg) {
        // 标示是否是集团下所有管理项均为集团
        final Set<String> flag = new HashSet<>(2);
        // flag collects "1" for entries owned by the org and "2" for inherited ones; the header
        // update at the end depends on which values appear.
        final boolean isEmpType = "1".equals(type);
        int seq = 1;
        // 用于取出当前管理项默认策略的key
        final String strategyTypeKey = isEmpType ? "empCurRelatedHROrg" : "orgCurRelatedHROrg";
        final String strategyTypeKey2 = isEmpType ? "empSameParent" : "orgSameParent";
        final DynamicObjectCollection entryColl = serviceHelper.generateEmptyEntryCollection(strategyDy, "entryentity");
        Map<Long, List<DynamicObject>> parentEntryCollectMap = null;
        if (parentStrategy != null) {
            final DynamicObjectCollection parentEntryColl = parentStrategy.getDynamicObjectCollection("entryentity");
            // Groups the parent's entries by business-field relation id, falling back to the raw
            // bussinessfield value when the id path reads 0, so entries whose field holds a bare
            // id still group.
            parentEntryCollectMap = parentEntryColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id") == 0L ? dy.getLong("bussinessfield") : dy.getLong("bussinessfield.id")));
        }
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> entry : strategyTypeList.entrySet()) {
            final Long businessTypeRelaId = entry.getKey();
            final DynamicObject strategyEntryDy = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
            // id
            strategyEntryDy.set("id", DBServiceHelper.genGlobalLongId());
            // 组织
            strategyEntryDy.set("entryorgteam", orgDy);
            // 生效日期
            strategyEntryDy.set("entryeffdt", new Date());
            // 启用
            strategyEntryDy.set("entryenable", strategyDy.get("enable"));
            // 业务字段关联
            strategyEntryDy.set("bussinessfield", businessTypeRelaId);
            // 序号
            strategyEntryDy.set("seq", seq);
            // 管理项对应的集团
            final List<Long> hrOrgIds = bussType2HROrgMap.get(businessTypeRelaMap.get(businessTypeRelaId));
            if (isRootOrg || (hrOrgIds != null && hrOrgIds.contains(orgDy.getLong("id")))) {
                // 集团字段与本组织一致，说明是默认己方组织
                flag.add("1");
                strategyEntryDy.set("entryhrbu", orgDy);
                strategyEntryDy.set("entrysourceorg", orgDy);
                strategyEntryDy.set("entryinheritedorg", orgDy);
                // 策略类型默认策略
                strategyEntryDy.set("entrydefstrategy", entry.getValue().get(strategyTypeKey).get(0));
            } else {
                // 集团字段与本组织不一致，说明是从父级继承，父级策略可能不存在
                flag.add("2");
                if (parentEntryCollectMap != null) {
                    final List<DynamicObject> dynamicObjects = parentEntryCollectMap.get(businessTypeRelaId);
                    // When the parent has no entry for this relation, the error is logged and
                    // hrbu, source org and inherited org stay unset, but the default strategy is
                    // still filled in below.
                    if (Objects.isNull(dynamicObjects)) {
                        LOGGER.error("StrategyHandleServiceHelper.setEntryByColl() parentEntryCollectMap:{},businessTypeRelaId:{}", parentEntryCollectMap, businessTypeRelaId);
                    } else {
                        DynamicObject parentDy = dynamicObjects.get(0);
                        strategyEntryDy.set("entryhrbu", parentDy.get("entryhrbu"));
                        // The source org is taken from the parent's hrbu, not its source org, and
                        // the inherited org is the parent entry's own org.
                        strategyEntryDy.set("entrysourceorg", parentDy.get("entryhrbu"));
                        strategyEntryDy.set("entryinheritedorg", parentDy.get("entryorgteam"));
                    }
                }
                // 策略类型默认策略
                strategyEntryDy.set("entrydefstrategy", entry.getValue().get(strategyTypeKey2).get(0));
            }
            entryColl.add(strategyEntryDy);
        }
        // Example: three relations all owned give flag {"1"}, so the header points at the org
        // itself with the org-owned default. All inherited gives {"2"}, so the header copies the
        // parent's hrbu and source org and inherits from orgDy's parentorg. A mix gives {"1","2"},
        // which copies from the parent but leaves inheritedorg and defstrategytype unchanged. An
        // empty strategyTypeList leaves flag empty and takes the same path as a mix.
        if (flag.size() == 1 && flag.contains("1")) {
            strategyDy.set("hrbu", orgDy);
            strategyDy.set("sourceorg", orgDy);
            strategyDy.set("inheritedorg", orgDy);
            strategyDy.set("defstrategytype", allFieldDys.get(strategyTypeKey).get(0));
        } else {
            if (parentStrategy != null) {
                // hrbu is set from the parent's id, while sourceorg receives the parent's object.
                strategyDy.set("hrbu", parentStrategy.getLong("hrbu.id"));
                strategyDy.set("sourceorg", parentStrategy.getDynamicObject("sourceorg"));
            }
            if (flag.size() == 1) {
                strategyDy.set("inheritedorg", orgDy.getDynamicObject("parentorg"));
                strategyDy.set("defstrategytype", allFieldDys.get(strategyTypeKey2).get(0));
            }
        }

        return entryColl;
    }

    /**
     * Creates an unsaved strategy header for a new org. A fresh global id also serves as masterid,
     * the audit fields come from userId and the current time, and the status is C. enable comes
     * from orgIdToEnableMap and defaults to "1" when the org is absent.
     */
    protected static DynamicObject setCommonFieldStrategyByNewOrg(final DynamicObject orgDy, final HRBaseServiceHelper serviceHelper, final long userId, final Map<Long, String> orgIdToEnableMap) {
        final DynamicObject strategyDy = serviceHelper.generateEmptyDynamicObject();
        final Date nowDate = new Date();
        final long id = DBServiceHelper.genGlobalLongId();
        // id
        strategyDy.set("id", id);
        strategyDy.set("masterid", id);
        // 创建时间
        strategyDy.set("createtime", nowDate);
        // 创建人
        strategyDy.set("creator", userId);
        // 修改时间
        strategyDy.set("modifytime", nowDate);
        // 修改人
        strategyDy.set("modifier", userId);
        // 启用
        strategyDy.set("enable", orgIdToEnableMap.getOrDefault(orgDy.getLong("id"), "1"));
        // 已审核
        strategyDy.set("status", "C");
        // 组织
        strategyDy.set("orgteam", orgDy);
        return strategyDy;
    }

    /**
     * 从原始数据中比对新的数据是否有变化
     *
     * @param oldStrategyEntityMap         原始业务信息
     * @param newStrategyEntityMap         现在改动的业务信息
     * @param businessFieldChangeListMap   在经过比对之后需要修改的实体信息
     * @param hrbuChangedStrategyEntities  在组织修改信息之后仍在范围中的信息内，组织集团变更的信息
     * @param strategyTye                  策略类型
     * @param changeInfoList       记录变更信息
     */
    protected static void getChangeStrategyEntitys(final Map<Long, DynamicObject> oldStrategyEntityMap, final Map<Long, DynamicObject> newStrategyEntityMap,
                                                   final Map<Long, List<String>> businessFieldChangeListMap, final List<DynamicObject> hrbuChangedStrategyEntities,
                                                   final String strategyTye, final Map<Long, List<StrategyChangeInfo>> changeInfoList) {
        // Compares each old entry with the new entry under the same key, skipping key 0. Every
        // other key must also exist in newStrategyEntityMap, because the new entry is read without
        // a null check.
        for (Map.Entry<Long, DynamicObject> entry : oldStrategyEntityMap.entrySet()) {
            if (entry.getKey() == 0L) {
                continue;
            }
            List<String> changeFieldList = Lists.newArrayListWithExpectedSize(2);
            DynamicObject oldDynamicObject = oldStrategyEntityMap.get(entry.getKey());
            DynamicObject newDynamicObject = newStrategyEntityMap.get(entry.getKey());
            long oldHrbuId = oldDynamicObject.getLong("entryhrbu.id");
            long oldSourceOrgId = oldDynamicObject.getLong("entrysourceorg.id");
            long newHrbuId = newDynamicObject.getLong("entryhrbu.id");
            long newSourceOrgId = newDynamicObject.getLong("entrysourceorg.id");
            // A change of hrbu adds the new entry to hrbuChangedStrategyEntities and stores one
            // StrategyChangeInfo keyed by business type id, replacing any list stored earlier for
            // the same type.
            if (oldHrbuId != newHrbuId) {
                changeFieldList.add("entryhrbu");
                hrbuChangedStrategyEntities.add(newStrategyEntityMap.get(entry.getKey()));
                List<StrategyChangeInfo> list = Lists.newArrayListWithExpectedSize(16);
                long bussinessFieldId = oldDynamicObject.getLong("bussinessfield.bussinesstype.id");
                list.add(new StrategyChangeInfo(strategyTye, oldDynamicObject.getLong("entryorgteam.id"), bussinessFieldId,
                        oldHrbuId, newHrbuId));
                changeInfoList.put(bussinessFieldId, list);
            }
            if (oldSourceOrgId != newSourceOrgId) {
                changeFieldList.add("entrysourceorg");
            }
            // The change list is stored even when empty, keyed by business-field relation id, so
            // every compared relation gets an entry; a relation with only a source-org change gets
            // ["entrysourceorg"].
            businessFieldChangeListMap.put(oldStrategyEntityMap.get(entry.getKey()).getLong("bussinessfield.id"), changeFieldList);
        }
    }


    /**
     * Loads clazzName by reflection, creates an instance with its no-argument constructor and
     * calls its public setResultMap(DynamicObject, List, String, Boolean). Any reflective failure
     * is logged and yields null, including an exception thrown inside setResultMap, which arrives
     * wrapped as InvocationTargetException; callers must handle the null.
     */
    protected static Map<Long, Map<String, Object>> invokeStrategyType(final String clazzName,
                                                                       final DynamicObject strategyTypeDy,
                                                                       final List<Long> orgIdList,
                                                                       final String objectType,
                                                                       final Boolean isAllField) {
        String errMsg = "StrategyServiceHelper invoke Class error :";
        Class clazz;
        try {
            clazz = Class.forName(clazzName);
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("setResultMap", DynamicObject.class, List.class, String.class, Boolean.class);
            return (Map<Long, Map<String, Object>>) method.invoke(instance, strategyTypeDy, orgIdList, objectType, isAllField);
        } catch (ClassNotFoundException e) {
            LOGGER.error("ClassNotFoundException:" + errMsg + e);
        } catch (InstantiationException e) {
            LOGGER.error("InstantiationException:" + errMsg + e);
        } catch (IllegalAccessException e) {
            LOGGER.error("IllegalAccessException:" + errMsg + e);
        } catch (NoSuchMethodException e) {
            LOGGER.error("NoSuchMethodException:" + errMsg + e);
        } catch (SecurityException e) {
            LOGGER.error("SecurityException:" + errMsg + e);
        } catch (IllegalArgumentException e) {
            LOGGER.error("IllegalArgumentException:" + errMsg + e);
        } catch (InvocationTargetException e) {
            LOGGER.error("InvocationTargetException:" + errMsg + e);
        }
        return null;
    }


    /**
     * A null array returns an empty map, and so does an empty array. Each element writes the same
     * three keys, so with several elements the map holds the id and hrbu of the last one.
     */
    protected static Map<String, Object> getHrbuReturnMap(final DynamicObject[] StrategyEntryDys) {
        Map<String, Object> defResult = new HashMap<>(16);
        if (null == StrategyEntryDys) {
            return defResult;
        }
        for (DynamicObject dy : StrategyEntryDys) {
            defResult.put("type", "defStrategy");
            defResult.put("id", dy.getLong("id"));
            defResult.put("hrbu", dy.getDynamicObject("hrbu"));
        }
        return defResult;
    }


    /**
     * Builds an AND filter for enabled rows of one org and one business-field relation; it runs no
     * query itself.
     */
    protected static QFilter queryEnableAndDefEntryByBussinessField(final Long orgId, final Long bussinessFieldRelId) {
        QFilter qFilter = new QFilter("orgteam", "=", orgId);
        qFilter.and("bussinessfield.id", "=", bussinessFieldRelId);
        qFilter.and("enable", "=", "1");
        return qFilter;
    }

    /**
     * 根据组织id集合，获取该组织的层级
     * (针对行政组织管控维度)
     * @param ids 组织id集合
     * @return key:组织id value:对应组织的层级
     */
    public static HashMap<Long, Integer> getOrgLevelMap(final Set<Long> ids) {
        // Maps each admin org id to its level, using the structure rows matched by
        // StrategyServiceHelper.getProjteamFilter(ids); when several rows share an org, the last
        // one read wins, and try-with-resources closes the DataSet.
        HashMap<Long, Integer> levelMap = Maps.newHashMapWithExpectedSize(16);
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        try (final DataSet dataSet = serviceHelper.queryDataSet("StrategyServiceHelper.getOrgLevelMap",
                "adminorg.id,level", new QFilter[]{StrategyServiceHelper.getProjteamFilter(ids)});) {
            while (dataSet.hasNext()) {
                final Row next = dataSet.next();
                levelMap.put(next.getLong("adminorg.id"), next.getInteger("level"));
            }
        }
        return levelMap;
    }

}
