/*
 * Builds the rows and node values for permission picker trees, choosing filters by the
 * entityNumber custom parameter of the form. getFilter selects an entity-specific filter builder
 * from getTreeFilterAction or falls back to getFilter4Common, and the loaders add search and
 * permission conditions to those filters before querying. When rows are narrowed, the ancestors
 * named in each row's long number are loaded as well, through getParentNumbers and
 * mergeAndDistinct, so each match keeps its path to the root. getDataInfoAction and
 * getTreeNodeValueAction map bos_org and haos_adminorgdetail to their own loader and node builder.
 * Every call builds a fresh filter list, and all work runs through the one lazily created
 * instance.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * 根据树的ID获取树对应的数据
 */
@ExcludeFromJacocoGeneratedReport
public class PermCommonTreeSupplier {
    private static final Log LOG = LogFactory.getLog(PermCommonTreeSupplier.class);

    /**
     * Private so that the holder below is the only place an instance is made.
     */
    private PermCommonTreeSupplier() {}

    /**
     * The holder class is initialised only when getInstance first reads it, so the instance is
     * created lazily and JVM class initialisation makes that happen once.
     */
    private static class PermCommonTreeSupplierHandler {
        private static final PermCommonTreeSupplier INSTANCE = new PermCommonTreeSupplier();
    }

    public static PermCommonTreeSupplier getInstance() {
        return PermCommonTreeSupplier.PermCommonTreeSupplierHandler.INSTANCE;
    }

    /**
     * 设置组织数据查询的过滤条件
     *
     * @param baseFilter 基础过滤条件
     * @param formView   表单视图
     */
    private void getFilter4BosOrg(List<QFilter> baseFilter, IFormView formView) {
        // The optional filter parameter is appended unchanged; when it is absent only the fixed
        // conditions below apply.
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        if (Objects.nonNull(paramFilter)) {
            baseFilter.add(paramFilter);
            LOG.info("getFilter4BosOrg() paramFilter:{}", paramFilter);
        }
        // currentHRbuCaFunc must be a numeric string, because Long.valueOf throws on null or
        // non-digits. Rows are limited to status C within that view, and only when the view is
        // marked default.
        String hrBuCaFuncId = (String) formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter viewFilter = new QFilter("view.id", "=", Long.valueOf(hrBuCaFuncId));
        QFilter viewDefaultFilter = new QFilter("view.isdefault", "=", "1");
        baseFilter.addAll(Arrays.asList(statusFilter, viewFilter, viewDefaultFilter));
    }

    /**
     * 设置行政组织数据查询的过滤条件
     *
     * @param baseFilter 基础过滤条件
     * @param formView   表单视图
     */
    private void getFilter4OrgTeam(List<QFilter> baseFilter, IFormView formView) {
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        if (Objects.nonNull(paramFilter)) {
            baseFilter.add(paramFilter);
            LOG.info("getFilter4OrgTeam() paramFilter:{}", paramFilter);
        }
        // Conditions go through the adminorg reference because the rows come from the structure
        // entity. For the same reason addHisFilter checks haos_adminorgstruct, not the form's
        // entity number, and enable = 1 is always required here whatever showDisable says.
        QFilter orgTeamEnableFilter = new QFilter("adminorg.enable", "=", "1");
        QFilter orgTeamStatusFilter = new QFilter("adminorg.status", "=", "C");
        baseFilter.add(orgTeamEnableFilter);
        baseFilter.add(orgTeamStatusFilter);
        addHisFilter("haos_adminorgstruct", baseFilter);
    }

    /**
     * 设置通用实体数据查询的过滤条件
     *
     * @param baseFilter 基础过滤条件
     * @param formView   表单视图
     */
    public void getFilter4Common(List<QFilter> baseFilter, IFormView formView, boolean showDisable) {
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
        if (Objects.nonNull(paramFilter)) {
            baseFilter.add(paramFilter);
            LOG.info("getFilter4Common() paramFilter:{}", paramFilter);
        }
        LOG.info("getFilter4Common() entityNumber:{}", entityNumber);
        // When showDisable is false, only enabled rows are kept; status C always applies, and the
        // current-data condition depends on the entity's fields.
        if (!showDisable) {
            baseFilter.add(new QFilter("enable", "=", "1"));
        }
        QFilter statusFilter = new QFilter("status", "=", "C");
        baseFilter.add(statusFilter);
        addHisFilter(entityNumber, baseFilter);
    }

    /**
     * 根据实体是否有iscurrentdata字段或iscurrentversion字段添加历史最新数据过滤条件
     *
     * @param entityNumber 实体编码
     * @param baseFilter   基础过滤条件
     */
    public void addHisFilter(String entityNumber, List<QFilter> baseFilter) {
        // Only the field keys of the cached metadata are checked. iscurrentdata wins when an
        // entity has both fields, and an entity with neither gets no extra condition.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        if (allFields.containsKey("iscurrentdata")) {
            baseFilter.add(HRPermCommonUtil.buildCurDataQFilter());
        } else if (allFields.containsKey("iscurrentversion")) {
            baseFilter.add(HRPermCommonUtil.buildCurVersionQFilter());
        }
    }

    /**
     * 获取 BOS 组织数据
     *
     * @param formView 表单视图
     * @return 组织数据
     */
    private DynamicObject[] getBosOrgs(IFormView formView, String searchText, boolean showDisable) {
        // For bos_org, getFilter routes to getFilter4BosOrg, which ignores the flag, so hiding
        // frozen orgs is left to the isfreeze condition below.
        List<QFilter> baseFilter = getFilter(formView, true);
        // Rows without an org number are dropped, since ancestors are later matched by org number.
        baseFilter.add(new QFilter("org.number", "is not null", ""));
        LOG.info("permF7_getBosOrgs() baseFilter:{}", baseFilter.toString());
        if (!HRStringUtils.isEmpty(searchText)) {
            QFilter searchFilter = null;
            // Each space-separated word matches name or number, and all words are joined with OR.
            // For example, "ab cd" gives name like %ab% or number like %ab% or name like %cd% or
            // number like %cd%.
            String[] searchTexts = searchText.split(" ");
            for (String text : searchTexts) {
                if (searchFilter != null) {
                    searchFilter.or(new QFilter("org.name", "like", "%" + text + "%"));
                } else {
                    searchFilter = new QFilter("org.name", "like", "%" + text + "%");
                }
                searchFilter.or(new QFilter("org.number", "like", "%" + text + "%"));
            }
            baseFilter.add(searchFilter);
        }
        if (!showDisable) {
            baseFilter.add(new QFilter("isfreeze", "=", false));
        }
        // 权限业务模型过滤逻辑 start
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        boolean skipPermissionControl =
            HRStringUtils.equals("1", (String) formView.getFormShowParameter().getCustomParam("skipPermissionControl"));
        // The permission scope applies only when no custom filter was passed and
        // skipPermissionControl is not "1".
        if (null == paramFilter && !skipPermissionControl) {
            long level = HRPermServiceHelper.getUserGroupMinLevel();
            // A minimum level of -1 or above 2 limits the user to the org ids from
            // getAdminGroupFunc for the current function; any other level skips this restriction.
            if (-1 == level || level > 2) {
                long currentHRbuCaFunc = Long.parseLong((String) formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc"));
                // 数据范围
                List<Long> orgIds = HRPermServiceHelper.getAdminGroupFunc(currentHRbuCaFunc);
                if (orgIds.isEmpty()) {
                    // With no authorised org, no query runs and an empty array is returned.
                    return new DynamicObject[] {};
                }
                baseFilter.add(new QFilter("org.id", "in", orgIds));
            }
        }
        // 权限业务模型过滤逻辑 end
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
        // longnumber is aliased as structlongnumber so that mergeAndDistinct and
        // getNodeValue4BosOrg read the same key.
        DynamicObject[] orgs = helper.queryOriginalArray(
                "id,org.id,org.number,org.name,parent.id,longnumber structlongnumber,enable,isfreeze",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getBosOrgs() selfInfos length:{}", orgs.length);
        if (ObjectUtils.isEmpty(orgs)) {
            return orgs;
        }
        // Unlike the other loaders, ancestors are added here even without a search text. For
        // example, a long number "A!B!C" asks for orgs A and B.
        Set<String> longNumbers = Arrays.stream(orgs).map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
        Set<String> parentNumbers = getParentNumbers(longNumbers);
        LOG.info("permF7_getBosOrgs() longNumbers:{},parentNumbers:{}", longNumbers, parentNumbers);
        String hrBuCaFuncId = (String) formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        QFilter viewFilter = new QFilter("view.id", "=", Long.valueOf(hrBuCaFuncId));
        // Ancestors are filtered only by view and org number, so the permission, search and freeze
        // conditions cannot hide them; the constant '1' AS disabled marks them as added rows.
        QFilter[] parentQFilters = new QFilter[] {viewFilter, new QFilter("org.number", "in", parentNumbers)};
        DynamicObject[] parents = helper.queryOriginalArray(
                "id,org.id,org.number,org.name,parent.id,longnumber structlongnumber, '1' AS disabled,isfreeze",
                parentQFilters);
        LOG.info("permF7_getBosOrgs() parentInfo length:{}", parents.length);
        return mergeAndDistinct(orgs, parents, "structlongnumber");
    }

    /**
     * 获取相应实体的数据
     *
     * @param formView 表单视图
     * @return 数据信息
     */
    public DynamicObject[] getDataInfoCommon(IFormView formView, String searchText, boolean showDisable) {
        // Ancestors are fetched only when a search text is given; without one, the rows are
        // returned as loaded.
        List<QFilter> baseFilter = getFilter(formView, showDisable);
        LOG.info("permF7_getDataInfoCommon() baseFilter:{}", baseFilter.toString());
        if (!HRStringUtils.isEmpty(searchText)) {
            String[] searchTexts = searchText.split(" ");
            QFilter searchFilter = null;
            for (String text : searchTexts) {
                if (searchFilter != null) {
                    searchFilter.or(new QFilter("name", "like", "%" + text + "%"));
                } else {
                    searchFilter = new QFilter("name", "like", "%" + text + "%");
                }
                searchFilter.or(new QFilter("number", "like", "%" + text + "%"));
            }
            baseFilter.add(searchFilter);
        }
        if (!showDisable) {
            baseFilter.add(new QFilter("enable", "=", "1"));
        }
        String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
        LOG.info("getDataInfoCommon() entityNumber:{}", entityNumber);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // These two entities also carry an isdeleted flag, so deleted rows are excluded.
        if ("haos_adminorghrf7".equals(entityNumber)
                || "haos_adminorgdetail".equals(entityNumber)) {
            baseFilter.add(new QFilter("isdeleted", "=", "0"));
        }
        DynamicObject[] infos = helper.queryOriginalArray("id,number,name,parent.id,longnumber structlongnumber,enable",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getDataInfoCommon() selfInfos length:{}", infos.length);
        if (ObjectUtils.isEmpty(infos) || HRStringUtils.isEmpty(searchText)) {
            return infos;
        }
        // The search condition is built from a name condition first, so its property is name;
        // removing it lets the ancestor query keep every other condition, such as status, enable
        // and history.
        baseFilter.removeIf(filter -> "name".equals(filter.getProperty()));
        Set<String> longNumbers = Arrays.stream(infos).map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
        // Long numbers here are dot-separated. The separator is escaped because split takes a
        // regular expression, and "A.B.C" yields A and B.
        Set<String> parentNumbers = getParentNumbers(longNumbers, "\\.");
        LOG.info("permF7_getDataInfoCommon() longNumbers:{},parentNumbers:{}", longNumbers, parentNumbers);
        // Ancestors are matched by number and must still pass the remaining filters, so an
        // ancestor that fails them is left out.
        baseFilter.add(new QFilter("number", "in", parentNumbers));
        DynamicObject[] parents = helper.queryOriginalArray("id,number,name,parent.id,longnumber structlongnumber,enable",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getDataInfoCommon() parentInfo length:{}", parents.length);
        return mergeAndDistinct(infos, parents, "structlongnumber");
    }

    /**
     * 获取行政组织数据
     *
     * @param formView 表单视图
     * @return 行政组织数据
     */
    private DynamicObject[] getOrgTeams(IFormView formView, String searchText, boolean showDisable) {
        List<QFilter> baseFilter = getFilter(formView, showDisable);
        LOG.info("permF7_getOrgTeams() baseFilter:{}", baseFilter.toString());
        if (!HRStringUtils.isEmpty(searchText)) {
            String[] searchTexts = searchText.split(" ");
            QFilter searchFilter = null;
            for (String text : searchTexts) {
                if (searchFilter != null) {
                    searchFilter.or(new QFilter("adminorg.name", "like", "%" + text + "%"));
                } else {
                    searchFilter = new QFilter("adminorg.name", "like", "%" + text + "%");
                }
                searchFilter.or(new QFilter("adminorg.number", "like", "%" + text + "%"));
            }
            baseFilter.add(searchFilter);
        }
        if (!showDisable) {
            baseFilter.add(new QFilter("adminorg.enable", "=", "1"));
        }
        // Rows come from the structure entity, and parentorg.id is aliased as parent.id to give
        // the parent key used by the common shape.
        DynamicObject[] infos = PermDBServiceHelper.adminOrgStructDBService.queryOriginalArray(
                "adminorg.id,adminorg.number,adminorg.name,parentorg.id parent.id,structlongnumber,adminorg.enable",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getOrgTeams() selfInfos length:{}", infos.length);
        if (ObjectUtils.isEmpty(infos) || HRStringUtils.isEmpty(searchText)) {
            return infos;
        }
        // This drops the search condition, whose property is adminorg.name, before the ancestor
        // query.
        baseFilter.removeIf(filter -> "adminorg.name".equals(filter.getProperty()));
        Set<String> longNumbers = Arrays.stream(infos).map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
        Set<String> parentNumbers = getParentNumbers(longNumbers);
        LOG.info("permF7_getOrgTeams() structlongnumbers:{},parentNumbers:{}", longNumbers, parentNumbers);
        // The "!"-separated segments of structlongnumber are matched against the org's
        // structnumber.
        baseFilter.add(new QFilter("adminorg.structnumber", "in", parentNumbers));
        DynamicObject[] parents = PermDBServiceHelper.adminOrgStructDBService.queryOriginalArray(
                "adminorg.id,adminorg.number,adminorg.name,parentorg.id parent.id,structlongnumber,adminorg.enable",
                HRPermCommonUtil.listToQFilters(baseFilter));
        LOG.info("permF7_getOrgTeams() parentInfo length:{}", parents.length);
        return mergeAndDistinct(infos, parents, "structlongnumber");
    }

    /**
     * 控制树的过滤条件
     *
     * @param formView     表单视图
     * @param showDisable  是否显示禁用数据
     * @return QFilter
     */
    public List<QFilter> getFilter(IFormView formView, boolean showDisable) {
        String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
        List<QFilter> baseFilter = Lists.newArrayListWithExpectedSize(16);
        // The map is rebuilt on every call, and its lambdas capture this call's baseFilter and
        // formView, which is why the chosen consumer writes into the list returned below. An
        // entity number that is null or not in the map takes the common path.
        Map<String, Consumer<PermCommonTreeSupplier>> treeFilterAction =
                getInstance().getTreeFilterAction(baseFilter, formView);
        Consumer<PermCommonTreeSupplier> filterConsumer = treeFilterAction.get(entityNumber);
        if (Objects.isNull(filterConsumer)) {
            getInstance().getFilter4Common(baseFilter, formView, showDisable);
        } else {
            filterConsumer.accept(getInstance());
        }
        LOG.info("PermCommonTreeSupplier_getFilter() baseFilter:{},entityNumber:{}", baseFilter, entityNumber);
        return baseFilter;
    }

    /**
     * 合并去重数据
     *
     * @param infos   基础数据
     * @param parents 父级数据
     * @param field   排重的字段
     * @return DynamicObject
     */
    private DynamicObject[] mergeAndDistinct(DynamicObject[] infos, DynamicObject[] parents, String field) {
        // A TreeSet ordered by the field keeps the first row for each value and sorts rows
        // ascending by that string. Every row must have a non-null value in this field, or the
        // comparator throws.
        List<DynamicObject> noRepeatInfos = Arrays.stream(infos).collect(Collectors.collectingAndThen(Collectors
                .toCollection(() -> new TreeSet<>(Comparator.comparing(t -> t.getString(field)))), ArrayList::new));
        // Parents whose key already appears among the rows are dropped, so matched rows win over
        // ancestor copies. For example, rows {B!C, A} and parents {A, B} give [A, B!C, B]: sorted
        // rows first, then the sorted remaining parents.
        Set<String> longNumberSet = Arrays.stream(infos).map(info -> info.getString(field)).collect(Collectors.toSet());
        List<DynamicObject> noRepeatParents = Arrays.stream(parents).filter(parent -> !longNumberSet.contains(parent.getString(field)))
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(t -> t.getString(field)))),
                        ArrayList::new));
        noRepeatInfos.addAll(noRepeatParents);
        return noRepeatInfos.toArray(new DynamicObject[0]);
    }

    /**
     * 获取上级的编码
     *
     * @param longNumbers 编码 ！分隔
     * @return number allParentNumbers
     */
    private static Set<String> getParentNumbers(Set<String> longNumbers) {
        return getParentNumbers(longNumbers, "!");
    }

    /**
     * 获取上级的编码
     *
     * @param longNumbers 编码 splitStr分隔
     * @return number allParentNumbers
     */
    private static Set<String> getParentNumbers(Set<String> longNumbers, String splitStr) {
        // The last segment is skipped because it is the row's own number; the rest are its
        // ancestors. Duplicates collapse in the set, so {"A!B!C", "A!D"} gives {A, B}. splitStr is
        // used as a regular expression.
        Set<String> numbers = Sets.newHashSetWithExpectedSize(16);
        longNumbers.forEach(longNumber -> {
            String[] split = longNumber.split(splitStr);
            for (int index = 0; index < split.length; index++) {
                if (index != split.length - 1) {
                    numbers.add(split[index]);
                }
            }
        });
        return numbers;
    }

    /**
     * 获取树对应的节点数据
     *
     * @param formView 视图
     * @param text 搜索文本
     * @param showDisable 是否展示禁用的节点
     * @return 树控件中的节点数据
     */
    Map<String, Supplier<DynamicObject[]>> getDataInfoAction(IFormView formView, String text, boolean showDisable) {
        // The suppliers are lazy, so no query runs until get() is called. Entities not listed here
        // get null from a lookup in this map.
        Map<String, Supplier<DynamicObject[]>> consumerMap = Maps.newHashMapWithExpectedSize(4);
        consumerMap.put("bos_org",
                (Supplier<DynamicObject[]>) () -> getInstance().getBosOrgs(formView, text, showDisable));
        consumerMap.put("haos_adminorgdetail",
                (Supplier<DynamicObject[]>) () -> getInstance().getOrgTeams(formView, text, showDisable));
        return consumerMap;
    }

    /**
     * 获取树节点的值
     *
     * @param info 单条树节点信息
     * @return 树中需要使用的节点value
     */
    Map<String, Supplier<Map<String, String>>> getTreeNodeValueAction(DynamicObject info) {
        // Node-value builders are keyed by the same entity numbers as getDataInfoAction, so a row
        // is read with the builder that matches the fields its loader selected.
        Map<String, Supplier<Map<String, String>>> consumerMap = Maps.newHashMapWithExpectedSize(4);
        consumerMap.put("bos_org", (Supplier<Map<String, String>>) () -> getInstance().getNodeValue4BosOrg(info));
        consumerMap.put("haos_adminorgdetail",
                (Supplier<Map<String, String>>) () -> getInstance().getNodeValue4OrgTeam(info));
        return consumerMap;
    }

    /**
     * 树过滤条件
     *
     * @param baseFilter baseFilter
     * @param formView formView
     * @return 树过滤条件
     */
    Map<String, Consumer<PermCommonTreeSupplier>> getTreeFilterAction(List<QFilter> baseFilter, IFormView formView) {
        // Each consumer receives the instance and fills the baseFilter bound here.
        Map<String, Consumer<PermCommonTreeSupplier>> consumerMap = Maps.newHashMapWithExpectedSize(4);
        consumerMap.put("bos_org",
                (Consumer<PermCommonTreeSupplier>) consumer -> consumer.getFilter4BosOrg(baseFilter, formView));
        consumerMap.put("haos_adminorgdetail",
                (Consumer<PermCommonTreeSupplier>) consumer -> consumer.getFilter4OrgTeam(baseFilter, formView));
        return consumerMap;
    }

    /**
     * 根据不同的实体定义组织树节点的默认值
     *
     * @param info 树节点的基础数据
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    private Map<String, String> getNodeValue4BosOrg(DynamicObject info) {
        // The node id is the org id, not the structure row id, and parent is the structure's
        // parent.id. Insertion order is kept by the linked map, and no enable entry is added.
        Map<String, String> result = Maps.newLinkedHashMapWithExpectedSize(8);
        result.put("id", info.getString("org.id"));
        result.put("name", info.getString("org.name"));
        result.put("number", info.getString("org.number"));
        result.put("parent", info.getString("parent.id"));
        result.put("structlongnumber", info.getString("structlongnumber"));
        return result;
    }

    /**
     * 根据不同的实体定义组织团队树节点的默认值
     *
     * @param info 树节点的基础数据
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    private Map<String, String> getNodeValue4OrgTeam(DynamicObject info) {
        // All values come from adminorg fields except parent and structlongnumber, and enable is
        // included so that disabled teams can be told apart.
        Map<String, String> result = Maps.newLinkedHashMapWithExpectedSize(8);
        result.put("id", info.getString("adminorg.id"));
        result.put("number", info.getString("adminorg.number"));
        result.put("name", info.getString("adminorg.name"));
        result.put("parent", info.getString("parent.id"));
        result.put("structlongnumber", info.getString("structlongnumber"));
        result.put("enable", info.getString("adminorg.enable"));
        return result;
    }

    /**
     * 定义通用实体树节点的默认值
     *
     * @param info 树节点的基础数据
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public Map<String, String> getNodeValue4Common(DynamicObject info) {
        // Reads the plain fields selected by getDataInfoCommon, including its structlongnumber
        // alias and enable.
        Map<String, String> result = Maps.newLinkedHashMapWithExpectedSize(8);
        result.put("id", info.getString("id"));
        result.put("name", info.getString("name"));
        result.put("number", info.getString("number"));
        result.put("parent", info.getString("parent.id"));
        result.put("structlongnumber", info.getString("structlongnumber"));
        result.put("enable", info.getString("enable"));
        return result;
    }

}
