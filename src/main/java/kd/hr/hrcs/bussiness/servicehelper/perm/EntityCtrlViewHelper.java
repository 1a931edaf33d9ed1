/*
 * Builds the rows of an entity-control grid for one permission dimension and returns the user's
 * enable choices to the calling page. fillEntryentity reads the show parameters. prepareData and
 * doPrepareData turn each matching entity field into a map keyed "entityType#propKey#appId", with
 * a caption and structure project ids from the haos service. fillData writes these maps into
 * "entryentity". returnDataToParent sends back the rows switched off as "app#entityType#propKey"
 * strings, the format fillData checks in roleDimRelat when the grid is reopened.
 * prepareDataForJudgement fills the same kind of map with only "app", for callers that only need
 * the keys.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 实体过滤设置view辅助
 */
@ExcludeFromJacocoGeneratedReport
public class EntityCtrlViewHelper {
    private static final Log LOGGER = LogFactory.getLog(EntityCtrlViewHelper.class);


    /**
     * Reads dimId, mainPageId, currentHRbuCaFunc and the JSON roleDimRelat set from the show
     * parameters. It builds a PermPageCacheUtil over the page found by mainPageId, then collects
     * and writes the rows. With no roleDimRelat string the empty HashSet is kept, so no row is
     * held off by it.
     */
    public static void fillEntryentity(IFormView formView) {
        IDataModel model = formView.getModel();
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        Long currentDimId = (Long) customParams.get("dimId");
        String mainPageId = (String) customParams.get("mainPageId");
        String currentBuCaFuncId = (String) customParams.get("currentHRbuCaFunc");
        String roleDimRelatStr = (String) customParams.get("roleDimRelat");
        Set<String> roleDimRelat = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(roleDimRelatStr)) {
            roleDimRelat = SerializationUtils.fromJsonString(roleDimRelatStr, Set.class);
        }
        IFormView mainPageView = formView.getView(mainPageId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);
        // Insertion-ordered, so after the sort in fillData, rows whose app ids have equal hash
        // codes keep the order in which doPrepareData added them.
        Map<String, Map<String, String>> entityCtrlMap = Maps.newLinkedHashMapWithExpectedSize(16);
        prepareData(formView, currentBuCaFuncId, currentDimId, entityCtrlMap, permPageCacheUtil);
        fillData(formView, model, currentDimId, roleDimRelat, entityCtrlMap);
    }

    /**
     * 填充数据
     */
    private static void fillData(IFormView formView, IDataModel model, Long currentDimId,
                                 Set<String> roleDimRelat, Map<String, Map<String, String>> entityCtrlMap) {
        // With no collected rows the grid is left untouched: no rows are created, no
        // initialisation is started and the view is not refreshed.
        if (entityCtrlMap.isEmpty()) {
            return;
        }
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        Boolean parentCard = (Boolean) customParams.get("parentCard");
        String viewStatusStr = (String) customParams.get("viewstatus");
        // Only the exact string "1" counts as view status; a missing parameter leaves the grid
        // editable.
        boolean viewStatus = HRStringUtils.equals("1", viewStatusStr);
        // All values are written between beginInit and endInit. Rows are created up front, so row
        // index i matches the i-th sorted key.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", entityCtrlMap.size());
        // 排序，按应用ID的哈希值倒序排列
        List<String> ids = entityCtrlMap.keySet().stream().sorted((o1, o2) -> {
            // Index 2 of the key is the app id. Sorting an ordered stream is stable, so keys with
            // equal hash codes keep their LinkedHashMap order.
            int o1Code = o1.split("#")[2].hashCode();
            int o2Code = o2.split("#")[2].hashCode();
            return Integer.compare(o2Code, o1Code);
        }).collect(Collectors.toList());
        int index = 0;
        for (String key : ids) {
            String[] keyArray = key.split("#");
            Map<String, String> dimEntry = entityCtrlMap.get(key);
            // 查看状态或必录项时禁用启用开关
            boolean enableRow = !viewStatus && !"1".equals(dimEntry.get("ismust"));
            String app = dimEntry.get("app");
            // Structure projects arrive as a comma-joined id string, e.g. "101,205" becomes {101L,
            // 205L}; an empty value gives an empty array.
            Long[] structProject = HRStringUtils.isEmpty(dimEntry.get("structproject")) ? new Long[0] :
                    Arrays.stream(dimEntry.get("structproject").split(","))
                            .map(Long::parseLong).toArray(Long[]::new);
            // keyArray holds entityType, propKey and appId in that order, following the row key
            // built in doPrepareData.
            model.setValue("entitytype", keyArray[0], index);
            model.setValue("propname", dimEntry.get("propname"), index);
            model.setValue("propkey", dimEntry.get("propkey"), index);
            model.setValue("dimension", currentDimId, index);
            model.setValue("app", app, index);
            model.setValue("appbasedata", app, index);
            model.setValue("ismust", dimEntry.get("ismust"), index);
            model.setValue("issyspreset", dimEntry.get("issyspreset"), index);
            // A row starts on only when parentCard is true and its "app#entityType#propKey" string
            // is not in roleDimRelat. For example, with parentCard true and roleDimRelat
            // {"a1#e1#p1"}, row "e1#p1#a1" starts off and all other rows start on.
            boolean isEnable = parentCard && !roleDimRelat.contains(app + "#" + keyArray[0] + "#" + keyArray[1]);
            model.setValue("enable", isEnable, index);
            model.setValue("description", dimEntry.get("description"), index);
            model.setValue("authrange", dimEntry.get("authrange"), index);
            model.setValue("structproject", structProject, index);
            // The lock is applied per row index to the "enable" field, after that field's value
            // has been set.
            formView.setEnable(enableRow, index, "enable");
            index++;
        }
        model.endInit();
        // The grid is refreshed once, after all rows are written and initialisation has ended.
        formView.updateView("entryentity");
    }

    /**
     * Fills entityCtrlMap for the current dimension and business-unit function. It first loads the
     * role's dimensions, captions for dynamic-form fields and structure projects from the haos
     * service. It then walks each entity-control record, keeping items of the current dimension
     * whose entity is assigned to an app with the current function. Keys are reused, so a later
     * record for the same entity, field and app overwrites the earlier values.
     */
    private static void doPrepareData(IFormView formView, String currentBuCaFuncId, Long currentDimId,
                                      DynamicObject[] dims, Map<String, Map<String, String>> entityCtrlMap,
                                      PermPageCacheUtil permPageCacheUtil, String roleId) {
        Set<Long> roleDimensionIdSet = new HashSet<>();
        // The role's dimensions for this business-unit function are loaded only when a role id is
        // given, and currentBuCaFuncId must then parse as a long. Whether this set is empty
        // changes how disabled items are handled below.
        if (HRStringUtils.isNotEmpty(roleId)) {
            HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
            roleDimensionIdSet.addAll(Arrays.stream(roleDimensionHelper.query("dimension",
                    new QFilter[]{new QFilter("role", "=", roleId),
                            new QFilter("bucafunc", "=", Long.valueOf(currentBuCaFuncId))}))
                    .map(it -> it.getLong("dimension.id")).collect(Collectors.toSet()));
        }
        // 同时配置的分录键实体-业务单元职能
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();
        // 动态表单实体的字段名称
        HRBaseServiceHelper dynaFormCtrl = new HRBaseServiceHelper("hrcs_dynaformctrl");
        // All dynamic-form control records are loaded with no filter. Each result gives one
        // entity/propkey/propname triple, and a later name for the same entity and key replaces an
        // earlier one.
        DynamicObject[] dynaformctrlDyns = dynaFormCtrl.queryOriginalArray("entitytype,entryentity.propkey,entryentity.propname", new QFilter[0]);
        Map<String, Map<String, String>> entityDimMap = new HashMap<>(64);
        for (DynamicObject dynaformctrlDyn : dynaformctrlDyns) {
            String entityTypeId = dynaformctrlDyn.getString("entitytype");
            String entryEntityPropKey = dynaformctrlDyn.getString("entryentity.propkey");
            String entryEntityPropName = dynaformctrlDyn.getString("entryentity.propname");
            Map<String, String> dimMap = entityDimMap.computeIfAbsent(entityTypeId, k -> new HashMap<>(16));
            dimMap.put(entryEntityPropKey, entryEntityPropName);
        }
        // 按实体类型组装结构项目查询参数
        Map<String, Map<String, List<String>>> structProjectParam = Arrays.stream(dims)
                .collect(Collectors.toMap(dimObj1 -> dimObj1.getString("entitytype.id"), dimObj1 -> {
                    Map<String, List<String>> properKeyMap = new HashMap<>(16);
                    DynamicObjectCollection dimensionColl1 = dimObj1.getDynamicObjectCollection("entryentity");
                    List<String> properKeys = dimensionColl1.stream()
                            .filter(dimensionItem -> {
                                // When a role is given and its dimensions include the current one,
                                // items of the current dimension are kept even if checkDimDisable
                                // reports them as disabled. Otherwise disabled items are dropped
                                // from the query parameters.
                                if (HRStringUtils.isNotEmpty(roleId) && !roleDimensionIdSet.isEmpty() && roleDimensionIdSet.contains(currentDimId)) {
                                    return currentDimId.equals(dimensionItem.getLong("dimension.id"));
                                }
                                return currentDimId.equals(dimensionItem.getLong("dimension.id"))
                                        && !SaveRoleServiceHelper.checkDimDisable(dimensionItem);
                            })
                            .map(dimensionItem -> dimensionItem.getString("propkey"))
                            .collect(Collectors.toList());
                    properKeyMap.put("propkey", properKeys);
                    // 如果是动态表单
                    String modelType = dimObj1.getString("entitytype.modeltype");
                    // Only dynamic-form and report-form entities also get a "baseDataType" list:
                    // the distinct, non-null base-data type numbers of the chosen fields.
                    if (HRStringUtils.equals("DynamicFormModel", modelType)
                            || HRStringUtils.equals("ReportFormModel", modelType)) {
                        // 添加基础数据类型到参数
                        List<String> dataTypes = Arrays.stream(dynaFormCtrl.query("entryentity.propkey,entryentity.bdtype",
                                        new QFilter[]{
                                                new QFilter("entitytype.id", "=", dimObj1.getString("entitytype.id")),
                                                new QFilter("entryentity.propkey", "in", properKeys)
                                        }))
                                .flatMap(dyItems -> dyItems.getDynamicObjectCollection("entryentity").stream())
                                .filter(dyItem -> properKeys.contains(dyItem.getString("propkey")))
                                .map(dyItem -> dyItem.getString("bdtype.number"))
                                .filter(Objects::nonNull)
                                .distinct()
                                .collect(Collectors.toList());
                        properKeyMap.put("baseDataType", dataTypes);
                    }
                    return properKeyMap;
                }, (oldValue, newValue) -> {
                    // Merge function when encountered with duplicated keys
                    List<String> newValues = Lists.newArrayList(
                            Iterables.concat(oldValue.getOrDefault("propkey", new ArrayList<>()),
                                    newValue.getOrDefault("propkey", new ArrayList<>())));
                    // When two records share an entity type, their propkey lists are concatenated,
                    // e.g. [p1] and [p2] give [p1, p2]. The merged map holds only the propkey
                    // list.
                    Map<String, List<String>> properKeyMap = new HashMap<>(16);
                    properKeyMap.put("propkey", newValues);
                    return properKeyMap;
                }));
        LOGGER.info("Got struct project params: [{}].", structProjectParam);
        // The service gets the per-entity parameter map. Each returned map is read for
        // "entitytype", "propkey" and an optional "structproject" list whose maps carry "id".
        List<Map<String, Object>> structProjectInfos = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSStructProjectService", "batchQueryStructProConfig",
                new Object[]{structProjectParam});
        // These results are then keyed "entityType,propKey". A missing list or entries without id
        // give fewer ids or none. The ids are ordered by DynamicControlHelper.sortStructProjects
        // and turned into strings, and for a duplicate key the first result wins.
        LOGGER.info("Got struct project result: [{}].", structProjectInfos);
        // 按实体类型和字段键汇总结构项目
        Map<String, List<String>> structProjectMap = structProjectInfos.stream()
                .collect(Collectors.toMap(it -> it.get("entitytype").toString()
                                + "," + it.get("propkey").toString(),
                        // 对结构项目进行排序后返回
                        it -> DynamicControlHelper.sortStructProjects(((List<Map<String, Object>>) Optional.ofNullable(it.get("structproject")).orElseGet(ArrayList::new)).stream()
                                .filter(sp -> null != sp.get("id"))
                                .map(sp -> Long.parseLong(sp.get("id").toString()))
                                .collect(Collectors.toSet())).stream()
                                .map(dy -> dy.getString("id"))
                                .collect(Collectors.toList()),
                        (oldValue, newValue) -> oldValue));
        // 关联数据过滤字段
        for (DynamicObject dimObj : dims) {
            String entityType = dimObj.getString("entitytype.id");
            // An entity counts as a dynamic form when hrcs_dynaformctrl holds captions for it; its
            // field caption then comes from that map instead of the entity metadata.
            boolean isDynamicForm = entityDimMap.containsKey(entityType);
            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
            Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityType);
            // An entity not assigned to any app on the main page produces no rows.
            if (CollectionUtils.isEmpty(appBuMap)) {
                continue;
            }
            dimensionColl.forEach(dimensionItem -> {
                long dimensionId = dimensionItem.getLong("dimension.id");
                if (!currentDimId.equals(dimensionId)) {
                    return;
                }
                // A disabled item is skipped only when a role is given whose dimension set is
                // non-empty and lacks the current dimension. With no role, or a role with no
                // dimensions, it stays.
                if (SaveRoleServiceHelper.checkDimDisable(dimensionItem) && HRStringUtils.isNotEmpty(roleId) && !roleDimensionIdSet.isEmpty() && !roleDimensionIdSet.contains(currentDimId)) {
                    return;
                }
                String propKey = dimensionItem.getString("propkey");
                if (HRStringUtils.isEmpty(propKey)) {
                    return;
                }
                boolean isMust = dimensionItem.getBoolean("ismust");
                boolean isSysPreSet = dimensionItem.getBoolean("issyspreset");
                String description = dimObj.getString("description");
                String authRange = dimensionItem.getString("authrange");
                appBuMap.forEach((appId, buCaFuncId) -> {
                    // Only apps whose assigned business-unit function equals the current one yield
                    // a row. One field can therefore yield several rows, one per such app.
                    if (!currentBuCaFuncId.equals(buCaFuncId)) {
                        return;
                    }
                    String localeValue = "";
                    // 动态表单里面获取到的值;
                    if (isDynamicForm) {
                        localeValue = entityDimMap.get(entityType).get(propKey);
                    } else {
                        // For other entities the caption is looked up among the properties parsed
                        // from the entity metadata, child-entity properties included.
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
                        // 从实体元数据解析字段名称
                        ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
                        Map<String, Object> formViewCustomParam = formView.getFormShowParameter().getCustomParams();
                        // Before parsing, the map from the form's show parameter has the
                        // join-entity and entity-type flags removed and child-entity properties
                        // requested. This runs again on every matching app.
                        formViewCustomParam.remove("isJoinEntity");
                        formViewCustomParam.remove("isQueryEntityType");
                        formViewCustomParam.put("param_ifShowSonEntityProp", Boolean.TRUE.toString());
                        List<Map<String, String>> propertyList = customQuery.parsePropertySub(mainEntityType, null,
                                formViewCustomParam, null, new ArrayList<>(10));
                        List<Map<String, String>> propInfo = propertyList.stream()
                                .filter(it -> it.get("field_id").equals(propKey)).collect(Collectors.toList());
                        if (propInfo.size() > 0) {
                            // The first parsed property whose field_id equals the propkey supplies
                            // the caption.
                            localeValue = propInfo.get(0).get("field_name");
                        }
                    }
                    // When no caption is found the propkey itself is shown; a field "p1" unknown
                    // to both sources is listed as "p1".
                    localeValue = HRStringUtils.isEmpty(localeValue) ? propKey : localeValue;
                    // 分录键 entitytype+propkey+app
                    String rowKey = entityType + "#" + propKey + "#" + appId;
                    Map<String, String> dimEntry = entityCtrlMap.computeIfAbsent(rowKey, k -> Maps.newHashMapWithExpectedSize(16));
                    dimEntry.put("propname", localeValue);
                    dimEntry.put("propkey", propKey);
                    dimEntry.put("app", appId);
                    // Flags are stored as "1"/"0" strings because fillData compares ismust with
                    // "1" and writes both values into the grid.
                    dimEntry.put("ismust", isMust ? "1" : "0");
                    dimEntry.put("issyspreset", isSysPreSet ? "1" : "0");
                    dimEntry.put("description", description);
                    dimEntry.put("authrange", authRange);
                    // Structure project ids are joined with commas, e.g. ["101","205"] becomes
                    // "101,205"; a field with no result gets an empty string.
                    dimEntry.put("structproject",
                            String.join(",", structProjectMap.getOrDefault(entityType + "," + propKey, new ArrayList<>())));
                });
            });
        }
    }

    /**
     * 专门用于卡片上判断是否能用某核实点的
     */
    private static void doPrepareDataForJudgement(String currentBuCaFuncId, Long currentDimId,
                                                  DynamicObject[] dims, Map<String, Map<String, String>> entityCtrlMap,
                                                  PermPageCacheUtil permPageCacheUtil, String roleId) {
        // Follows doPrepareData without captions, structure projects or the hrcs_dynaformctrl and
        // haos lookups. Each qualifying entity, field and app yields a key in entityCtrlMap whose
        // map holds only "app", so callers can test the key set to see which rows would exist.
        Set<Long> roleDimensionIdSet = new HashSet<>();
        if (HRStringUtils.isNotEmpty(roleId)) {
            HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
            roleDimensionIdSet.addAll(Arrays.stream(roleDimensionHelper.query("dimension",
                    new QFilter[]{new QFilter("role", "=", roleId),
                            new QFilter("bucafunc", "=", Long.valueOf(currentBuCaFuncId))}))
                    .map(it -> it.getLong("dimension.id")).collect(Collectors.toSet()));
        }
        // 同时配置的分录键实体-业务单元职能
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();
        // 关联数据过滤字段
        for (DynamicObject dimObj : dims) {
            String entityType = dimObj.getString("entitytype.id");
            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
            dimensionColl.forEach(dimensionItem -> {
                long dimensionId = dimensionItem.getLong("dimension.id");
                if (!currentDimId.equals(dimensionId)) {
                    return;
                }
                // Same disabled-item rule as doPrepareData: skipped only when a role is given
                // whose non-empty dimension set lacks the current dimension.
                if (SaveRoleServiceHelper.checkDimDisable(dimensionItem) && HRStringUtils.isNotEmpty(roleId) && !roleDimensionIdSet.isEmpty() && !roleDimensionIdSet.contains(currentDimId)) {
                    return;
                }
                String propKey = dimensionItem.getString("propkey");
                Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityType);
                // The app map is looked up per item here, with the same result as in
                // doPrepareData: an entity with no assigned app, or an item with an empty propkey,
                // yields no key.
                if (CollectionUtils.isEmpty(appBuMap) || HRStringUtils.isEmpty(propKey)) {
                    return;
                }
                appBuMap.forEach((appId, buCaFuncId) -> {
                    if (!currentBuCaFuncId.equals(buCaFuncId)) {
                        return;
                    }
                    Map<String, String> dimEntry = entityCtrlMap.computeIfAbsent(entityType + "#" + propKey + "#" + appId,
                            k -> Maps.newHashMapWithExpectedSize(16));
                    dimEntry.put("app", appId);
                });
            });
        }
    }

    /**
     * Sends the grid's current choices to the parent page and closes this view. Each row switched
     * off adds "app#entityType#propKey" to resultSet, the format fillData later checks in
     * roleDimRelat. dimId is sent back as a string and rowIndex unchanged.
     */
    public static void returnDataToParent(IFormView formView) {
        Map<String, Object> resultMap = new HashMap<>(16);
        Long currentDimId = (Long) formView.getFormShowParameter().getCustomParam("dimId");
        int rowIndex = (Integer) formView.getFormShowParameter().getCustomParam("rowIndex");
        Set<String> roleDimEntityDisableSet = new HashSet<>(16);
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : entryEntity) {
            if (row.getBoolean("enable")) {
                continue;
            }
            roleDimEntityDisableSet.add(row.getString("app") + "#" + row.getString("entitytype.id") + "#"
                    + row.getString("propkey"));
        }
        // enableCard is false only when every row is off, and cascade is true when all rows or no
        // rows are off. With 3 rows: 1 off gives enableCard true and cascade false; 3 off gives
        // false and true; 0 off gives true and true. An empty grid gives false and true.
        boolean enableCard = roleDimEntityDisableSet.size() != entryEntity.size();
        boolean cascade = !enableCard ? true : roleDimEntityDisableSet.isEmpty();
        resultMap.put("actionId", "1");
        resultMap.put("dimId", currentDimId.toString());
        resultMap.put("resultSet", roleDimEntityDisableSet);
        resultMap.put("rowIndex", rowIndex);
        resultMap.put("enableCard", enableCard);
        resultMap.put("cascade", cascade);
        formView.returnDataToParent(resultMap);
        formView.close();
    }

    /**
     * Takes the entity numbers from the main page's function permission data. It reads
     * hrcs_entityctrl records for those entities that have an entry with the current dimension,
     * ordered by bizapp descending. roleId does not enter the query, and callers compare each
     * entry's dimension again.
     */
    private static DynamicObject[] getEntityCtrl(Long currentDimId, PermPageCacheUtil permPageCacheUtil, String roleId) {
        List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
        Set<String> entityList = funcPermDataList.stream().map(item -> item.get("entityNumber")).collect(Collectors.toSet());
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        QFilter[] filters = new QFilter[]{new QFilter("entitytype", "in", entityList),
                new QFilter("entryentity.dimension", "=", currentDimId)};
        return entityCtrlHelper.query("bizapp,entitytype,entryentity.propkey,entryentity.dimension," +
                        "entryentity.ismust,entryentity.issyspreset,entryentity.authrange,description",
                filters, "bizapp desc");
    }

    /**
     * @param formView            当前视图
     * @param currentBuCaFuncId   业务单元功能id
     * @param currentDimId        当前维度id
     * @param entityCtrlMap       实体控制数据
     * @param permPageCacheUtil   权限页面缓存工具
     */
    public static void prepareData(IFormView formView, String currentBuCaFuncId, Long currentDimId,
                                   Map<String, Map<String, String>> entityCtrlMap, PermPageCacheUtil permPageCacheUtil) {
        // 查询实体控制结构项目和核实点的对应关系
        String roleId = (String) formView.getFormShowParameter().getCustomParam("roleId");
        // The role id comes from the roleId show parameter and only decides how disabled dimension
        // items are handled. When no entity-control records are found, the map is left unchanged.
        DynamicObject[] items = getEntityCtrl(currentDimId, permPageCacheUtil, roleId);
        if (items == null || items.length == 0) {
            return;
        }
        doPrepareData(formView, currentBuCaFuncId, currentDimId, items, entityCtrlMap, permPageCacheUtil, roleId);
    }

    public static void prepareDataForJudgement(String currentBuCaFuncId, Long currentDimId,
                                               Map<String, Map<String, String>> entityCtrlMap,
                                               PermPageCacheUtil permPageCacheUtil, String roleId) {
        // 查询实体控制结构项目和核实点的对应关系
        DynamicObject[] items = getEntityCtrl(currentDimId, permPageCacheUtil, null);
        if (items == null || items.length == 0) {
            return;
        }
        doPrepareDataForJudgement(currentBuCaFuncId, currentDimId, items, entityCtrlMap,
                permPageCacheUtil, roleId);
    }

}
