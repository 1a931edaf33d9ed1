/*
 * Reads HR organisation data and stored control strategies in order to initialise or complete
 * strategy records for administrative organisations and project teams. Loaders for
 * current-version, status "C" organisations feed getInitModel, which pairs each organisation with
 * its structure long number and parent id. Existing strategies keyed by org team are then compared
 * with the enabled leaf business types by compareStrategy to find what is missing. The remaining
 * helpers stamp audit fields, build the shared current-version filter and group organisations by
 * business type through their views.
 */
package kd.hr.hrcs.bussiness.strategy;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;

import org.apache.commons.lang3.tuple.Pair;

public class InitStrategyServiceHelper {

    /**
     * Shared logger for the helpers; missing-data cases are logged at error level rather than
     * thrown.
     */
    private static final Log LOG = LogFactory.getLog(InitStrategyServiceHelper.class);

    /**
     * 根据管控策略的实体编码，获取全部的存量数据
     *
     * @param entityNumber 管控策略实体Number
     * @return orgTeamId-Strategy
     */
    public static Map<Long, DynamicObject> getExistsStrategy(String entityNumber) {
        // Loads every strategy of the entity with no filter and keys it by org team id; if two
        // strategies share an org team, the merge function keeps the first one loaded.
        HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] strategys = strategyHelper.loadDynamicObjectArray(new QFilter[0]);
        return Arrays.stream(strategys).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), dy -> dy, (k1, k2) -> k1));
    }

    /**
     * 根据行政组织获取管理架构
     *
     * @param orgIds adminOrgId
     * @return AdminorgStruct dy
     */
    public static DynamicObject[] getAdminStruct(Collection<Long> orgIds) {
        // Takes only the admin org id and structure long number from the structure rows matched by
        // the filter built in StrategyServiceHelper.
        return new HRBaseServiceHelper("haos_adminorgstruct").queryOriginalArray("adminorg.id,structlongnumber", new QFilter[]{StrategyServiceHelper.getAdminorgFilter(orgIds)});
    }

    /**
     * 根据行政组织获取管理架构
     *
     * @param orgIds adminOrgId
     * @return adminOrgId-structLongNumber
     */
    public static Map<Long, String> getAdminStruct2Map(Collection<Long> orgIds) {
        DynamicObject[] adminStruct = getAdminStruct(orgIds);
        // If an admin org has several structure rows, the first one wins; an org with no row gets
        // no key, which getInitModel relies on to detect gaps.
        return Arrays.stream(adminStruct).collect(Collectors.toMap(struct -> struct.getLong("adminorg.id"), struct -> struct.getString("structlongnumber"), (k1, k2) -> k1));
    }

    /**
     * <pre>
     * 主要将adminOrgId转换为{@link InitStrategyOrgModel}
     *  1、获取其structLongNumber
     *  2、获取其parentId、id
     * </pre>
     *
     * @param orgIds     行政组织ids
     * @param hrOrgId2Dy adminOrgId->adminOrgDy
     * @return {@link InitStrategyOrgModel}
     */
    public static List<InitStrategyOrgModel> getInitModel(Collection<Long> orgIds, Map<Long, DynamicObject> hrOrgId2Dy) {
        LOG.info("InitStrategyServiceHelper.getInitModel_orgIds size:{}", orgIds.size());
        List<InitStrategyOrgModel> result = Lists.newArrayListWithExpectedSize(orgIds.size());
        // Precondition: orgIds must be mutable and hrOrgId2Dy must hold an entry for every id that
        // has a structure row, otherwise the removeAll call or hrOrgId2Dy.get(id).getLong fails.
        Map<Long, String> adminStruct2Map = getAdminStruct2Map(orgIds);
        if (orgIds.size() != adminStruct2Map.size()) {
            // Ids with no structure row are removed from the caller's own collection, so the
            // caller sees the trimmed set after this call returns.
            Sets.SetView<Long> difference = Sets.difference(new HashSet(orgIds), adminStruct2Map.keySet());
            orgIds.removeAll(difference);
            LOG.error("getInitModel() exist adminOrg don't have struct info, orgIds:{}", difference);
        }
        DynamicObject rootHROrg = HRBUExtServiceHelper.getRootHROrg();
        Set<Long> withOutLongNumber = Sets.newHashSetWithExpectedSize(16);
        orgIds.forEach(id -> {
            long parent = hrOrgId2Dy.get(id).getLong("parentorg");
            InitStrategyOrgModel model = new InitStrategyOrgModel(id, adminStruct2Map.get(id), parent);
            // A parentorg of 0 marks a top-level org, whose parent is replaced by the root HR org
            // id; for example, parent 0 with a root id of 100 gives parentId 100.
            if (parent != 0L) {
                model.setParentId(parent);
            } else {
                model.setParentId(rootHROrg.getLong("id"));
            }
            // Orgs whose structure long number is empty are left out of the result and only
            // logged, so the returned list can be shorter than orgIds.
            if (HRStringUtils.isEmpty(adminStruct2Map.get(id))) {
                withOutLongNumber.add(id);
            } else {
                result.add(model);
            }
        });
        if (!CollectionUtils.isEmpty(withOutLongNumber)) {
            LOG.error("getInitModel() org:{} structLongNumber is empty.", withOutLongNumber);
        }
        return result;
    }

    /**
     * 获取所有可用的策略
     *
     * @return id,bussinessfield,strategytype
     */
    public static DynamicObject[] getAllStrategyType() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_strategy");
        // Only enabled strategies are returned; enable is compared as the string "1".
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return helper.query("id,bussinessfield,strategytype", new QFilter[]{enableFilter});
    }

    /**
     * 获取所有可用的字段，并只获取最末级别的业务字段实体
     *
     * @param orgType 组织类型id
     * @return DynamicObject[]
     */
    public static DynamicObject[] getAllBusinessTypeReal(Long orgType, Long... bussinessId) {
        LOG.info("InitStrategyServiceHelper-getAllBusinessTypeReal,orgType:{}", orgType);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_bussinesstype");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // isallfield = "0" drops the catch-all field records, so only the leaf business-field
        // types are returned, restricted to business objects of the given org type.
        QFilter isAllFieldFilter = new QFilter("isallfield", "=", "0");
        QFilter orgTypeFilter = new QFilter("bussinessobject.orgtype.id", "=", orgType);
        // Only the first business object id in the varargs is applied; any further ids are
        // ignored, and with none every business object of the org type is kept.
        if (bussinessId.length > 0) {
            LOG.info("InitStrategyServiceHelper-getAllBusinessTypeReal,bussinessId:{}", bussinessId[0]);
            orgTypeFilter.and("bussinessobject.id", "=", bussinessId[0]);
        }
        return helper.query("id,name,number,bussinesstype,bussinessobject.id", new QFilter[]{enableFilter, isAllFieldFilter, orgTypeFilter});
    }

    /**
     * 根据组织管控策略的实体，获取 父 策略
     *
     * @param projectTeamIds 项目团队id集合
     * @param entityNumber   实体number
     * @param fieldKey       嵌套字段
     * @return orgTeamId-BussinessTypeId-Parent Strategy
     */
    public static Map<Long, Map<Long, DynamicObject>> getParentStrategy(Collection<Long> projectTeamIds, String entityNumber, String fieldKey) {
        LOG.info("InitStrategyServiceHelper-getParentStrategy,projectTeamIds:{},entityNumber:{},fieldKey:{}", projectTeamIds, entityNumber, fieldKey);
        HRBaseServiceHelper serviceHelper;
        // Any entity number other than the three named ones falls back to the project-org strategy
        // entity.
        if ("hrcs_empstrategy".equals(entityNumber)) {
            serviceHelper = new HRBaseServiceHelper("hrcs_empstrategy");
        } else if ("hrcs_orgstrategy".equals(entityNumber)) {
            serviceHelper = new HRBaseServiceHelper("hrcs_orgstrategy");
        } else if ("hrcs_projempstrategy".equals(entityNumber)) {
            serviceHelper = new HRBaseServiceHelper("hrcs_projempstrategy");
        } else {
            serviceHelper = new HRBaseServiceHelper("hrcs_projorgstrategy");
        }

        QFilter qFilter = new QFilter("orgteam", "in", projectTeamIds);
        DynamicObject[] result = serviceHelper.query("orgteam,entryentity.bussinessfield,entryentity.entryhrbu,entryentity.entryinheritedorg", new QFilter[]{qFilter});

        // Builds orgTeamId -> (business type id -> object under fieldKey); entry rows whose
        // fieldKey object is null are skipped, a repeated business type keeps the last row, and a
        // repeated org team keeps the last strategy.
        return Arrays.stream(result)
                .collect(
                        Collectors.toMap(struct -> struct.getLong("orgteam.id"),
                                struct -> struct.getDynamicObjectCollection("entryentity").stream()
                                        .filter(dy -> Objects.nonNull(dy.getDynamicObject(fieldKey)))
                                        .collect(Collectors.toMap(
                                                dy2 -> dy2.getLong("bussinessfield.bussinesstype.id"),
                                                dy2 -> dy2.getDynamicObject(fieldKey), (k1, k2) -> k2)
                                        ), (oldValue, newValue) -> newValue));
    }

    /**
     * 获取行政组织
     *
     * @return DynamicObject list
     */
    public static List<DynamicObject> getEnableAdminOrg() {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorghrf7");
        // The filter is built up step by step: current version, then status "C", then the
        // admin-org classification, and each and call changes this same QFilter instance.
        QFilter qFilter = getHisDataFilter();
        setDataFilter(qFilter);
        qFilter.and("otclassify", "=", ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);
        return Arrays.asList(orgHelper.queryOriginalArray("id,number,parentorg,bsed,enable", new QFilter[]{qFilter}));
    }


    /**
     * 获取全量的项目团队
     *
     * @return List id
     */
    public static List<Long> getEnableProjectTeam() {
        HRBaseServiceHelper projTeamHelper = new HRBaseServiceHelper("haos_adminorghrf7");
        QFilter qFilter = getHisDataFilter();
        setDataFilter(qFilter);
        qFilter.and("otclassify", "=", ManageStrategyConstants.LONG_ORGTEAM_PROJ);
        // Same source entity and filter rules as getEnableAdminOrg, but keeps only project-team
        // ids.
        return Arrays.stream(projTeamHelper.queryOriginalArray("id", new QFilter[]{qFilter})).map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    private static void setDataFilter(QFilter qFilter) {
        // Appends the condition to the caller's filter in place; status "C" is the same value
        // setCommonField writes on new records.
        qFilter.and("status", "=", "C");
    }


    /**
     * 根据项目团队id，获取项目团队信息，按层级排序
     *
     * @param ids 项目团队集合
     * @return List of DynamicObject
     */
    public static List<DynamicObject> getProjectTeamDynamicObject(List<Long> ids) {
        HRBaseServiceHelper projTeamHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
        QFilter qFilter = getHisDataFilter();
        // An empty ids list yields an "in" condition with no values.
        qFilter.and("id", "in", ids);
        setDataFilter(qFilter);
        qFilter.and("otclassify", "=", ManageStrategyConstants.LONG_ORGTEAM_PROJ);
        DynamicObject[] objects = projTeamHelper.query(
                "id,establishmentdate,belongadminorg.id,parentorg.otclassify,enable,level",
                new QFilter[]{qFilter}
        );
        // Sorts ascending on the level, where a value of 0 sorts as 99.
        return Arrays.asList(objects).stream().sorted(Comparator.comparing(obj -> obj.getInt("level") == 0 ? 99 : obj.getInt("level"))).collect(Collectors.toList());
    }

    /**
     * 根据行政组织在各视图中的组织结构，按业务类型分组
     *
     * @param adminOrgIds 行政组织
     * @return BussinessTypeId->adminOrgIds
     */
    public static Map<Long, List<Long>> getHrBuByAdminOrg(Collection<Long> adminOrgIds, Long businessObjectId) {
        // Gets the set of version view ids; both the structure query and the business-field lookup
        // are limited to these views.
        Set<Long> viewIds = HRBUExtServiceHelper.getVersionView(true);
        HRBaseServiceHelper orgStruteHelper = new HRBaseServiceHelper("bos_org_structure");
        QFilter idFilter = new QFilter("org.id", "in", adminOrgIds);
        QFilter viewFilter = new QFilter("view", "in", viewIds);
        DynamicObject[] orgStructureDys = orgStruteHelper.query("org,view", new QFilter[]{viewFilter, idFilter});

        QFilter filter = new QFilter("controlfuntype.id", "in", viewIds);
        DynamicObject[] businessFields = new HRBaseServiceHelper("hbss_bussinessfield").query("id,controlfuntype.id", new QFilter[]{filter});
        // Maps control function type (view) id -> business field id, keeping the first field when
        // several share a view.
        Map<Long, Long> businessTypeMap = Arrays.stream(businessFields).collect(Collectors.toMap(dy -> dy.getLong("controlfuntype.id"), dy2 -> dy2.getLong("id"), (x1, x2) -> x1));

        QFilter filter2 = new QFilter("bussinesstype.id", "in", businessTypeMap.values());
        filter2.and("bussinessobject.id", "=", businessObjectId);
        DynamicObject[] businessTypeTies = new HRBaseServiceHelper("hrcs_bussinesstype").query("id,bussinesstype.id", new QFilter[]{filter2});
        // Maps business field id -> hrcs_bussinesstype row id for the given business object, first
        // row wins.
        Map<Long, Long> businessTypeTiesMap = Arrays.stream(businessTypeTies).collect(Collectors.toMap(dy -> dy.getLong("bussinesstype.id"), dy2 -> dy2.getLong("id"), (x1, x2) -> x1));
        // Groups org ids by the business-type row reached via view -> business field -> business
        // type; for example, an org in view 5 whose field is 7, tied to type row 9, lands under
        // key 9.
        Map<Long, List<Long>> result = Arrays.stream(orgStructureDys).collect(
                Collectors.groupingBy(
                        dy -> {
                            // Orgs in the BU view are grouped under BU_VIEW_ID itself instead of
                            // going through the business-type lookup.
                            if (dy.getLong("view.id") == ManageStrategyConstants.BU_VIEW_ID) {
                                return ManageStrategyConstants.BU_VIEW_ID;
                            }
                            return Optional.ofNullable(businessTypeTiesMap.get(businessTypeMap.get(dy.getLong("view.id")))).orElse(0L);
                        },
                        Collectors.mapping(dy2 -> dy2.getLong("org.id"), Collectors.toList())));
        // Key 0 collects orgs whose view has no matching business type; they are dropped from the
        // result.
        result.remove(0L);
        return result;
    }

    /**
     * 校验是否补齐缺失的业务类型存量数据
     * 即：业务类型中存在，但是组织管控策略中没有  则不完全
     *
     * @param existTypesReals 业务类型表中的字段id（真实字段类型）
     * @return Pair-完全的orgTeam, 未完全的orgTeam-Lack BussinessFiled-Id
     */
    public static Pair<Set<Long>, Map<Long, Set<Long>>> compareStrategy(Map<Long, DynamicObject> existStrategys, Set<Long> existTypesReals) {
        Map<Long, Set<Long>> lacks = Maps.newHashMapWithExpectedSize(16);
        Set<Long> completeOrgs = Sets.newHashSetWithExpectedSize(16);
        // Each org team goes into exactly one of the two outputs: complete or lacking.
        existStrategys.forEach((orgTeamId, strategy) -> {
            DynamicObjectCollection strategyEntry = strategy.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(strategyEntry)) {
                // With no entry rows every real type is missing, and the same existTypesReals set
                // instance is stored for each such org team.
                lacks.put(orgTeamId, existTypesReals);
            } else {
                Set<Long> businessTypes = strategyEntry.stream().map(dy -> dy.getLong("bussinessfield.id")).collect(Collectors.toSet());
                // For example, real types {1,2,3} with entries for fields {1,3} record {2} as
                // lacking; the stored difference is a live view, so later changes to
                // existTypesReals show up in it.
                Sets.SetView<Long> difference = Sets.difference(existTypesReals, businessTypes);
                if (!CollectionUtils.isEmpty(difference)) {
                    lacks.put(orgTeamId, difference);
                } else {
                    completeOrgs.add(orgTeamId);
                }
            }
        });
        LOG.info("compareStrategy() result---completeOrgs:[{}],lacks:[{}]", completeOrgs, lacks);
        return Pair.of(completeOrgs, lacks);
    }

    /**
     * Creation and modification share one timestamp and the current user, and status is always set
     * to "C" so the record passes the status filter used by the loaders.
     */
    public static void setCommonField(DynamicObject dynamicObject, Date date, Object enable) {
        dynamicObject.set("createtime", date);
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", date);
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("enable", enable);
        dynamicObject.set("status", "C");
    }

    /**
     * Restricts queries to the current version of historised data; the loaders above add their own
     * conditions to the filter it returns.
     */
    public static QFilter getHisDataFilter() {
        return new QFilter("iscurrentversion", "=", '1');
    }


    /**
     * Runs the consumer only when the list has elements, so callers can skip batch saves or
     * queries on empty input.
     */
    public static <T> void notEmptyExecute(List<T> coll, Consumer<List<T>> consumer) {
        if (!CollectionUtils.isEmpty(coll)) {
            consumer.accept(coll);
        }
    }

}
