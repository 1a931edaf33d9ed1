/*
 * Keeps a page-cached role data-permission model for each HR business-unit function id (hrbuFunc),
 * and builds the dynamic form panels used to edit it. Each model holds two maps of dimension
 * groups, each mapping a group id to dimensions keyed by dimension number: an ordinary map and a
 * "re" map that holds tree and team-block dimensions. The "isRe" custom param decides which map
 * cacheDim writes to. loadRoleDimData reads the role's dimension rows, caches which dimensions
 * each function has, and adds any missing ones to existing groups. addDimCardEntry opens one card
 * per function, addDimGrp and addRevDimGrp filter the dimensions, lay out panels, seed a group
 * through initDimGrp or initReDimGrp and open a child form, and cacheDim later stores the values
 * chosen there. Every change reads a model through PermPageCacheUtil, alters it and writes it back
 * with addDataPerm.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.EntityCtrlViewHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度数据权限工具类
 */
@ExcludeFromJacocoGeneratedReport
public class DimensionHelper {
    /**
     * One logger for all the static methods; most steps log at info level the cache contents they
     * have just read.
     */
    private static final Log LOGGER = LogFactory.getLog(DimensionHelper.class);

    /**
     * 初始化维度业务范围和维度建模数据
     * @param formView
     * @param groupKey
     * @param dimNumberList
     * @param hrbuFunc
     */
    public static void initDimGrp(final IFormView formView, final String groupKey,
                                  final List<String> dimNumberList, final String hrbuFunc) {
        // The cache is bound to the page id of the view passed in, so the group is seeded in that
        // page's cache; addDimGrp passes the main form view here, not the child.
        IPageCache pageCache = new PageCache(formView.getPageId(), false);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(pageCache);
        // The order of this list sets each dimension's seq below.
        List<DynamicObject> dimObjList = DynamicControlHelper.loadDimensionData(dimNumberList);

        // Reuses the model already cached for this function, or starts an empty one if none
        // exists.
        RoleDataPermModel roleDataPermModel = pageCacheUtil.getDataPerm(hrbuFunc);
        if (Objects.isNull(roleDataPermModel)){
            //页面缓存中没有值时新建模型
            roleDataPermModel = new RoleDataPermModel();
        }
        // hrbuFunc must parse as a long; otherwise parsing throws before anything is cached.
        roleDataPermModel.setHrBuCaFunc(Long.parseLong(hrbuFunc));

        Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
        DimGrpModel dimGrpModel = dimGroupMap.get(groupKey);
        // A group is built only when groupKey is absent, so calling this again for an existing
        // group keeps the dimensions and values already stored in it.
        if (CollectionUtils.isEmpty(dimGroupMap) || Objects.isNull(dimGrpModel)){
            dimGrpModel = new DimGrpModel();
            TreeMap<String, DimModel> dimMap = new TreeMap<>();
            dimGrpModel.setDimGroup(groupKey);
            dimGrpModel.setDimMap(dimMap);
            // seq is 1-based in load order: three loaded dimensions get 1, 2 and 3. dimMap is a
            // TreeMap keyed by number, so it iterates in number order, not seq order, and a
            // repeated number replaces the earlier entry.
            int i = 0;
            for (DynamicObject dimObj : dimObjList){
                String dimId = dimObj.getString("id");
                String dimNumber = dimObj.getString("number");
                DimModel dimModel = new DimModel();
                dimModel.setSeq(i + 1);
                dimModel.setDimNumber(dimNumber);
                dimModel.setDimId(dimId);
                // Name (in the current locale), show type and data source are copied into the
                // model so later readers of the cache do not need the dimension object.
                dimModel.setName(dimObj.getLocaleString("name").getLocaleValue());
                dimModel.setShowType(dimObj.getString("showtype"));
                dimModel.setDataSource(dimObj.getString("datasource"));
                dimMap.put(dimNumber, dimModel);
                i++;
            }
            dimGroupMap.put(groupKey, dimGrpModel);
        }
        // Writes the model back under hrbuFunc, so the new group is in the page cache where
        // cacheDim and loadRoleDimData look for it.
        roleDataPermModel.setDimGroupMap(dimGroupMap);
        pageCacheUtil.addDataPerm(hrbuFunc, roleDataPermModel);
    }

    /**
     * 初始化维度业务范围和维度建模数据
     * @param formView
     * @param groupKey
     * @param dimNumberList
     * @param hrbuFunc
     */
    public static void initReDimGrp(final IFormView formView, final String groupKey,
                                  final List<String> dimNumberList, final String hrbuFunc) {
        IPageCache pageCache = new PageCache(formView.getPageId(), false);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(pageCache);
        List<DynamicObject> dimObjList = DynamicControlHelper.loadDimensionData(dimNumberList);

        RoleDataPermModel roleDataPermModel = Optional.ofNullable(pageCacheUtil.getDataPerm(hrbuFunc))
            .orElseGet(RoleDataPermModel::new);
        roleDataPermModel.setHrBuCaFunc(Long.parseLong(hrbuFunc));

        // Same steps as initDimGrp but works on the re group map, and each DimModel gets only seq,
        // number and id, with no name, show type or data source.
        Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getReDimGroupMap();
        DimGrpModel dimGrpModel = dimGroupMap.get(groupKey);
        if (CollectionUtils.isEmpty(dimGroupMap) || Objects.isNull(dimGrpModel)){
            dimGrpModel = new DimGrpModel();
            TreeMap<String, DimModel> dimMap = new TreeMap<>();
            dimGrpModel.setDimGroup(groupKey);
            dimGrpModel.setDimMap(dimMap);
            int i = 0;
            for (DynamicObject dimObj : dimObjList){
                String dimId = dimObj.getString("id");
                String dimNumber = dimObj.getString("number");
                DimModel dimModel = new DimModel();
                dimModel.setSeq(i + 1);
                dimModel.setDimNumber(dimNumber);
                dimModel.setDimId(dimId);
                dimMap.put(dimNumber, dimModel);
                i++;
            }
            dimGroupMap.put(groupKey, dimGrpModel);
        }
        roleDataPermModel.setReDimGroupMap(dimGroupMap);
        pageCacheUtil.addDataPerm(hrbuFunc, roleDataPermModel);
    }

    /**
     * 初始化数据权限
     * @param formView
     * @param roleDataPermMap
     */
    public static void initDataPerm(final IFormView formView, final Map<String, RoleDataPermModel> roleDataPermMap) {
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        // Adds only functions that have no model in the cache yet; a cached model is never
        // replaced, so calling this again keeps values already edited.
        roleDataPermMap.forEach((key, value) -> {
            RoleDataPermModel roleDataPermModel = pageCacheUtil.getDataPerm(key);
            if (Objects.isNull(roleDataPermModel)){
                pageCacheUtil.addDataPerm(key, value);
            }
        });
    }

    /**
     * 获取当前hrbuFunc
     * @param pageCache
     * @return
     */
    public static String getHrbuFunc(final IPageCache pageCache) {
        // Reads the function id stored under the same key that the child forms receive as the
        // currentHRbuCaFunc custom param.
        return pageCache.get("currentHRbuCaFunc");
    }

    public static void cacheDim(final IFormView formView, final String currentHRbuFunc,
                                final String dimensionGroup, final String dimId,
                                final Map<String, Map<String, Object>> dimensionValue,
                                final Boolean notLimit, final FormShowParameter showParameter) {

        // Overload without a consumer; it delegates with a null consumer, so only the value and
        // limit steps run.
        DimensionHelper.cacheDim(formView, currentHRbuFunc, dimensionGroup, dimId, dimensionValue, notLimit, null, showParameter);
    }

    /**
     * 缓存维度
     * @param formView
     * @param currentHRbuFunc hr业务范围
     * @param dimensionGroup 维度分组面板
     * @param dimId 维度id
     * @param dimensionValue 维度值
     * @param notLimit 维度值所有 true/false
     * @param consumer function operate
     */
    public static void cacheDim(final IFormView formView, final String currentHRbuFunc,
                                final String dimensionGroup, final String dimId,
                                final Map<String, Map<String, Object>> dimensionValue,
                                final Boolean notLimit, BiConsumer<DimModel, Map<String, Map<String, Object>>> consumer,
        final FormShowParameter showParameter) {
        // Returns without reading the cache when there is nothing to store (notLimit and
        // dimensionValue both null) or when any key is empty. Example: notLimit false with null
        // values still goes on and only sets limit to "0".
        boolean valueNull = Objects.isNull(notLimit) && Objects.isNull(dimensionValue);
        boolean keyNull = HRStringUtils.isEmpty(currentHRbuFunc) || HRStringUtils.isEmpty(dimensionGroup) ||
            HRStringUtils.isEmpty(dimId);
        LOGGER.info("Cache dim. CurrentHRbuFunc: {}, dimensionGroup: {}, dimId: {}, dimensionValue: {}, notLimit: {}, valueNull: {}, keyNull: {}.",
            currentHRbuFunc, dimensionGroup, dimId, dimensionValue, notLimit, valueNull, keyNull);
        if (valueNull || keyNull){
            return;
        }
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        RoleDataPermModel roleDataPermModel = pageCacheUtil.getDataPerm(currentHRbuFunc);
        // dimId must already be in the assigned dimension info that loadRoleDimData writes; the
        // number and the final dimId are both taken from that entry.
        Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();
        Map<String, Object> dimInfo = dimInfoMap.get(dimId);
        String dimNumber = (String)dimInfo.get("dimensionNumber");
        LOGGER.info("Got roleDataPermModel: {}, dimInfo: {}.", roleDataPermModel, dimInfo);
        // The isRe custom param must be the string "true" to pick the re group map; showParameter
        // must not be null.
        String isRe = (String)showParameter.getCustomParam("isRe");
        DimModel dimModel;
        // With no cached model, a new one is built holding a single group that contains only this
        // dimension.
        if (Objects.isNull(roleDataPermModel)){
            roleDataPermModel = new RoleDataPermModel();
            Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(1);
            if(Boolean.TRUE.toString().equals(isRe)){
                roleDataPermModel.setReDimGroupMap(dimGroupMap);
            }else {
                roleDataPermModel.setDimGroupMap(dimGroupMap);
            }
            DimGrpModel dimGrpModel = new DimGrpModel();
            dimGroupMap.put(dimensionGroup, dimGrpModel);
            TreeMap<String, DimModel> dimMap = Maps.newTreeMap();
            dimModel = new DimModel();
            dimModel.setDimId(dimId);
            dimModel.setDimNumber(dimNumber);
            dimMap.put(dimNumber, dimModel);
            dimGrpModel.setDimMap(dimMap);
        }else{
            Map<String, DimGrpModel> dimGroupMap;
            if(Boolean.TRUE.toString().equals(isRe)){
                dimGroupMap = roleDataPermModel.getReDimGroupMap();
            }else {
                dimGroupMap = roleDataPermModel.getDimGroupMap();
            }
            // The group and its dimension map are created when missing; the map is attached to the
            // group only when a new DimModel is put into it.
            DimGrpModel dimGrpModel = dimGroupMap.computeIfAbsent(dimensionGroup, k -> new DimGrpModel());
            TreeMap<String, DimModel> dimModelMap = Optional.ofNullable(dimGrpModel.getDimMap()).orElseGet(TreeMap::new);
            // The lookup uses the dimensionNumber from dimInfo, the same value as dimNumber, so it
            // finds a model stored by initDimGrp or an earlier cacheDim.
            dimModel = dimModelMap.get(dimInfo.get("dimensionNumber"));
            if (dimModel == null) {
                dimModel = new DimModel();
                dimModel.setDimId(dimId);
                dimModel.setDimNumber(dimNumber);
                dimModelMap.put(dimNumber, dimModel);
                dimGrpModel.setDimMap(dimModelMap);
            }
        }
        // Fills in the number for a model that was stored without one.
        if (HRStringUtils.isEmpty(dimModel.getDimNumber())) {
            dimModel.setDimNumber(dimNumber);
        }
        // The consumer runs before the new values are written, so it sees the model as it was,
        // together with the incoming values.
        if (null != consumer) {
            consumer.accept(dimModel, dimensionValue);
        }
        // Values are written first and notLimit is applied after, so notLimit true always wins.
        // Example: notLimit true with values gives limit "1" and values cleared; notLimit false
        // keeps the values with limit "0"; a null notLimit leaves the limit unchanged.
        if (Objects.nonNull(dimensionValue)){
            dimModel.setDimValues(dimensionValue);
        }
        if (Objects.nonNull(notLimit)){
            dimModel.setLimit(notLimit ? "1" : "0");
            if(notLimit){
                dimModel.setDimValues(null);
            }
        }
        // The id always comes from the assigned dimension info, whatever id the model held before.
        dimModel.setDimId((String)dimInfo.get("dimId"));
        // Writes the changed model back under the same function key it was read from.
        pageCacheUtil.addDataPerm(currentHRbuFunc, roleDataPermModel);
    }

    /**
     * 删除维度分组
     * @param formView
     */
    public static void deleteDimGrp(final IFormView formView) {
        // Runs in a child form; mainPageId and the group and function keys come from the custom
        // params that addDimGrp passed to that form.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String mainPageId = (String) formShowParameter.getCustomParam("mainPageId");
        IFormView mainFormView = formView.getView(mainPageId);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        String dimensionGroup = (String) formShowParameter.getCustomParam("dimensionGroup");
        String currentHRbuFunc = (String) formShowParameter.getCustomParam("currentHRbuCaFunc");
        // A model for the function must already be cached, or the next line fails; only the
        // ordinary group map is changed.
        RoleDataPermModel roleDataPermModel = pageCacheUtil.getDataPerm(currentHRbuFunc);
        roleDataPermModel.getDimGroupMap().remove(dimensionGroup);
        pageCacheUtil.addDataPerm(currentHRbuFunc, roleDataPermModel);
    }

    /**
     * 添加维度分组面板
     * @param formView
     * @param containerId
     */
    public static void addDimGrp(IFormView formView, String containerId) {
        // Generates a new group panel id; the id also serves as the group key in the cached model.
        String groupPanelId = DynamicControlHelper.genControlId("group");
        DimensionHelper.addDimGrp(formView, containerId, groupPanelId);
    }

    /**
     * 添加维度分组面板
     * @param formView
     * @param containerId
     */
    public static void addDimGrp(IFormView formView, String containerId, String groupPanelId) {
        // mainPageId, currentHRbuCaFunc, roleId and viewStatus are the custom params that
        // addDimCardEntry passes to each card form.
        String mainPageId = (String)formView.getFormShowParameter().getCustomParam("mainPageId");
        String currentHRbuFunc = (String)formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        String roleId = (String)formView.getFormShowParameter().getCustomParam("roleId");
        // The cache is read through the parent view; mainPageId is used only to build cache keys
        // and the child form's params.
        IFormView mainFormView = formView.getParentView();
        LOGGER.info("Got main page id: {}, main form view id: {}, currentHRbuFunc: {}.", mainPageId, mainFormView.getPageId(), currentHRbuFunc);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        RoleDataPermModel roleDataPermModel = Optional.ofNullable(permPageCacheUtil.getDataPerm(currentHRbuFunc))
            .orElseGet(RoleDataPermModel::new);
        Map<String, Set<String>> roleDimRelatMap = roleDataPermModel.getRoleDimRelatDisableMap();
        //当前生效维度
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        // Dimensions assigned to this function, as loadRoleDimData cached them; if there are none,
        // the advconap1 panel is hidden and nothing is built.
        Map<String, Map<String, Object>> dimMap = assignedHrBuCaDim.get(currentHRbuFunc);
        if (dimMap == null || CollectionUtils.isEmpty(dimMap.values())){
            //there is no available dimension.
            formView.setVisible(Boolean.FALSE, "advconap1");
            LOGGER.info("there is no available dimension.");
            return;
        }
        LOGGER.info("Got assignedHrBuCaDim: {}, dimMap: {}.", assignedHrBuCaDim, dimMap);
        //过滤掉实体全部被禁用的维度
        Pair<Set<String>, List<String>> dimResult = getDimResult(dimMap, roleDimRelatMap, currentHRbuFunc, permPageCacheUtil, roleId);
        Set<String> dimIds = dimResult.getKey();
        List<String> dimNumberList = dimResult.getValue();
        // The visible ids are cached per group panel under the "dimResult_" plus mainPageId key,
        // even when the set is empty.
        permPageCacheUtil.setDimResultSet("dimResult_" + mainPageId, groupPanelId, dimIds);
        if (dimNumberList.isEmpty()){
            //All dimension is disabled.
            formView.setVisible(Boolean.FALSE, "advconap1");
            LOGGER.info("All dimension is disabled.");
            return;
        }
        LOGGER.info("Filter dimNumber result: {}.", dimNumberList);
        Container mainPanel = formView.getControl(containerId);
        // Layout: a row group panel holding a field panel at 90% width and, outside view status, a
        // control panel with the copy and remove labels.
        FlexPanelAp groupPanel = DynamicControlHelper.createRowFlexPanelAp(groupPanelId, 1);//组面板
        groupPanel.setJustifyContent("flex-start");
        groupPanel.setAlignItems("flex-start");
        groupPanel.setWrap(false);
        //字段面板
        String fieldPanelId = groupPanelId + "fieldPanel";
        FlexPanelAp fieldPanel = DynamicControlHelper.createRowFlexPanelAp(fieldPanelId, 1);
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        // The control panel's sub id is generated apart from the group id; the copy and remove
        // label ids are built from it with the labelcopy and labelremove prefixes.
        String controlPanelId = DynamicControlHelper.genControlId("flexpanelapsub");//内部小面板
        fieldPanel.setWidth(new LocaleString("90%")); //面板宽度 90%
        groupPanel.getItems().add(fieldPanel);
        String viewStatus = (String) formView.getFormShowParameter().getCustomParam("viewStatus");
        LOGGER.info("Got view status: [{}].", viewStatus);
        //非查看状态时新增复制删除面板
        if (!HRStringUtils.equals("1", viewStatus)) {
            FlexPanelAp controlPanel = DynamicControlHelper.createRowFlexPanelAp(groupPanelId + "controlpanel", 0);
            Map<String, Object> control = Maps.newHashMapWithExpectedSize(4);
            // Both labels map to the same control map holding the group id, so either label's id
            // can be resolved to its group from the "control_" cache entry.
            control.put("dimensionGroup", groupPanelId);
            Map<String, Map<String, Object>> tempControlMap = Maps.newHashMapWithExpectedSize(2);
            tempControlMap.put("labelcopy" + controlPanelId, control);
            tempControlMap.put("labelremove" + controlPanelId, control);
            LOGGER.info("Current controlPanelId: {}, main page id: {}, main form view id: {}, currentHRbuFunc: {}.", controlPanelId, mainPageId, mainFormView.getPageId(), currentHRbuFunc);
            permPageCacheUtil.addControl("control_" + mainPageId, "labelcopy" + controlPanelId, control); //缓存向控件添加维度相关信息 复制
            permPageCacheUtil.addControl("control_" + mainPageId, "labelremove" + controlPanelId, control); //缓存向控件添加维度相关信息 删除
            // Records which control ids belong to this group under the "grpControl_" key for the
            // main page.
            permPageCacheUtil.setGrpControlList("grpControl_" + mainPageId, groupPanelId, tempControlMap.keySet()); //添加组controlId map
            controlPanel.setWrap(false);
            controlPanel.setJustifyContent("center");
            controlPanel.setAlignItems("center");
            controlPanel.setWidth(new LocaleString("120px")); //面板宽度
            Style style = new Style();
            Margin margin = new Margin();
            margin.setLeft("20px");
            style.setMargin(margin);
            controlPanel.setStyle(style);
            //label新增
            DynamicControlHelper.addLabelControl(controlPanelId, controlPanel);
            controlPanel.setGrow(1);
            controlPanel.setWidth(new LocaleString("10%")); //面板宽度 10%
            controlPanel.setShrink(1);
            groupPanel.getItems().add(controlPanel);
        }
        // Only the group panel is added to the container; the field and control panels are its
        // children.
        items.add(groupPanel.createControl());
        mainPanel.addControls(items);
        // The container is refreshed before the child form is shown, so the field panel exists as
        // the target container.
        formView.updateView(containerId);
        // The group is seeded in the main page's cache under groupPanelId, the same value sent to
        // the child as dimensionGroup, so the child's cacheDim calls write into this group.
        DimensionHelper.initDimGrp(mainFormView, groupPanelId, dimNumberList, currentHRbuFunc);
        LOGGER.info("Current dimNumberList: {}.", dimNumberList);
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(3);
        customParams.put("dimension", dimNumberList);
        customParams.put("dimensionGroup", groupPanelId);
        customParams.put("mainPageId", mainPageId);
        customParams.put("currentHRbuCaFunc", currentHRbuFunc);
        customParams.put("viewStatus", viewStatus);
        customParams.put("custom_parent_f7_prop","hrcs_role_f7");
        DimensionHelper.showFormInContainer(formView, "hrcs_dimgrpcontainer", fieldPanelId, customParams);
    }

    /**
     * 添加树形和团队维度分组面板
     * @param formView
     * @param containerId
     */
    public static void addRevDimGrp(IFormView formView, String containerId, String groupPanelId) {
        String mainPageId = (String)formView.getFormShowParameter().getCustomParam("mainPageId");
        String currentHRbuFunc = (String)formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        String roleId = (String)formView.getFormShowParameter().getCustomParam("roleId");
        IFormView mainFormView = formView.getParentView();
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        RoleDataPermModel roleDataPermModel = Optional.ofNullable(permPageCacheUtil.getDataPerm(currentHRbuFunc))
            .orElseGet(RoleDataPermModel::new);
        Map<String, Set<String>> roleDimRelatMap = roleDataPermModel.getRoleDimRelatDisableMap();
        //当前生效维度
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        Map<String, Map<String, Object>> dimMap = assignedHrBuCaDim.get(currentHRbuFunc);
        if (dimMap == null || CollectionUtils.isEmpty(dimMap.values())){
            //there is no available dimension.
            formView.setVisible(Boolean.FALSE, "flexpanelap21");
            LOGGER.info("there is no available dimension.");
            return;
        }
        // Keeps only tree and teamblock dimensions. The show type comes from the assigned
        // dimension info when there is an entry and falls back to the dimension map's own entry;
        // any such fallback makes the whole map get logged once after the loop.
        Map<String, Map<String, Object>> revDimMap = Maps.newHashMapWithExpectedSize(dimMap.size());
        Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
        boolean nonMatchDimInfo = false;
        for (Map.Entry<String, Map<String, Object>> entry : dimMap.entrySet()) {
            Map<String, Object> dim = entry.getValue();
            String dimId = (String) dim.get("dimId");
            Map<String, Object> dimInfo = assignedDimInfo.get(dimId);
            String showType;
            if (HRMapUtils.isNotEmpty(dimInfo)) {
                showType = (String) dimInfo.get("showType");
            } else {
                nonMatchDimInfo = true;
                showType = (String) dim.get("showType");
            }
            if (!"tree".equals(showType) && !"teamblock".equals(showType)) {
                continue;
            }
            revDimMap.put(entry.getKey(), entry.getValue());
        }
        if (nonMatchDimInfo) {
            LOGGER.info("dimMap:{} assignedDimInfo:{}", dimMap, assignedDimInfo);
        }
        // With no tree or team dimension, the flexpanelap21 panel is hidden, the same as when no
        // dimension is assigned at all.
        if (revDimMap.isEmpty()) {
            formView.setVisible(Boolean.FALSE, "flexpanelap21");
            LOGGER.info("there is no tree and team dimension.");
            return;
        }
        Pair<Set<String>, List<String>> dimResult =
            getDimResult(revDimMap, roleDimRelatMap, currentHRbuFunc, permPageCacheUtil, roleId);
        Set<String> dimIds = dimResult.getKey();
        List<String> dimNumberList = dimResult.getValue();
        permPageCacheUtil.setDimResultSet("dimResult_" + mainPageId, groupPanelId, dimIds);
        if (dimNumberList.isEmpty()){
            //All dimension is disabled.
            formView.setVisible(Boolean.FALSE, "flexpanelap21");
            LOGGER.info("All dimension is disabled.");
            return;
        }
        // No group panel and no copy/remove controls here; the field panel goes straight into the
        // container.
        Container mainPanel = formView.getControl(containerId);
        //字段面板
        String fieldPanelId = groupPanelId + "fieldPanel";
        FlexPanelAp fieldPanel = DynamicControlHelper.createRowFlexPanelAp(fieldPanelId, 1);
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        fieldPanel.setWidth(new LocaleString("90%")); //面板宽度 90%
        items.add(fieldPanel.createControl());

        String viewStatus = (String) formView.getFormShowParameter().getCustomParam("viewStatus");
        LOGGER.info("Got view status: [{}].", viewStatus);
        mainPanel.addControls(items);
        formView.updateView(containerId);
        // Seeds the re group map, not the ordinary one, under the same group panel id.
        DimensionHelper.initReDimGrp(mainFormView, groupPanelId, dimNumberList, currentHRbuFunc);
        LOGGER.info("Current dimNumberList: {}.", dimNumberList);
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(3);
        customParams.put("dimension", dimNumberList);
        customParams.put("dimensionGroup", groupPanelId);
        customParams.put("mainPageId", mainPageId);
        customParams.put("currentHRbuCaFunc", currentHRbuFunc);
        customParams.put("viewStatus", viewStatus);
        customParams.put("custom_parent_f7_prop","hrcs_role_f7");
        customParams.put("isRe", Boolean.TRUE.toString());
        DimensionHelper.showFormInContainer(formView, "hrcs_revedimgrpcontainer", fieldPanelId, customParams);
    }

    /**
     * 获取维度结果集合
     */
    private static Pair<Set<String>, List<String>> getDimResult(Map<String, Map<String, Object>> dimMap,
        Map<String, Set<String>> roleDimRelatMap, String currentHRbuFunc, PermPageCacheUtil permPageCacheUtil,
        String roleId) {
        // Keeps a dimension unless every entity it controls for this role and function is in the
        // role's disabled set. The result is the kept ids together with the kept numbers in
        // dimMap's value order.
        Set<String> dimIds = new HashSet<>(dimMap.size());
        List<String> dimNumberList = dimMap.values().stream().filter(it -> {
            String dimId = it.get("dimId").toString();
            // Disabled entities are stored as strings of the form app#part#part, keyed by
            // dimension id.
            Set<String> disableEntitySet = roleDimRelatMap.getOrDefault(dimId, new HashSet<>(16));
            Map<String, Map<String, String>> entityCtrlMap = Maps.newHashMapWithExpectedSize(16);
            EntityCtrlViewHelper.prepareDataForJudgement(currentHRbuFunc, Long.parseLong(dimId), entityCtrlMap
                    ,permPageCacheUtil, roleId);
            // Builds strings in the same form from each entity key's first two parts split on '#':
            // key "e1#f1" with app "hr" gives "hr#e1#f1".
            Set<String> items = entityCtrlMap.entrySet().stream().map(item ->
                item.getValue().get("app") + "#" + item.getKey().split("#")[0] + "#" + item.getKey()
                    .split("#")[1]).collect(Collectors.toSet());
            // containsAll on an empty set is true, so a dimension that controls no entity is
            // always dropped.
            return !disableEntitySet.containsAll(items);
        }).map(item -> {
            // Ids are collected in the map step, so dimIds holds only dimensions that passed the
            // filter.
            dimIds.add((String) item.get("dimId"));
            return (String) item.get("dimensionNumber");
        }).collect(Collectors.toList());
        return Pair.of(dimIds, dimNumberList);
    }


    /**
     * 获取各个业务范围对应可见维度结果
     * @param permPageCacheUtil 页面缓存工具类
     * @param roleId 角色id
     */
    public static Map<String, Set<String>> getDimIdResults(PermPageCacheUtil permPageCacheUtil, String roleId) {
        // Gives, for each function in the assigned dimension cache, the set of dimension ids that
        // getDimResult keeps; functions with no dimensions are left out of the result.
        Map<String, Set<String>> results = new HashMap<>(16);
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        for(Map.Entry<String, Map<String, Map<String, Object>>> entry : assignedHrBuCaDim.entrySet())
        {
            String currentHRbuFunc = entry.getKey();
            Map<String, Map<String, Object>> dimMap = assignedHrBuCaDim.get(currentHRbuFunc);
            if (dimMap == null || CollectionUtils.isEmpty(dimMap.values())){
                //there is no available dimension.
                LOGGER.debug("there is no available dimension.");
                continue;
            }
            // An uncached function gets an empty model, so only its disabled map, not its groups,
            // affects the result.
            RoleDataPermModel roleDataPermModel = Optional.ofNullable(permPageCacheUtil.getDataPerm(currentHRbuFunc))
                    .orElseGet(RoleDataPermModel::new);
            Map<String, Set<String>> roleDimRelatMap = roleDataPermModel.getRoleDimRelatDisableMap();
            Pair<Set<String>, List<String>> pair = getDimResult(dimMap, roleDimRelatMap, currentHRbuFunc,
                    permPageCacheUtil, roleId);
            results.put(currentHRbuFunc, pair.getKey());
        }
        return results;
    }

    /**
     * 让指定containerId加载指定表单
     * @param formView
     * @param formId
     * @param containerKey
     * @param customParams
     */
    public static void showFormInContainer(IFormView formView, String formId, String containerKey, Map<String, Object> customParams) {
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        param.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        // Custom params are set only when there are any, so an empty map leaves the show
        // parameter's defaults in place.
        if (!CollectionUtils.isEmpty(customParams)){
            showParameter.setCustomParams(customParams);
        }
        // Loads the form inside the control named by containerKey on the current view, not as a
        // new window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(containerKey); //设置加载表单至容器。
        formView.showForm(showParameter);
    }

    /**
     * 新增维度卡片
     * @param entryContainerId
     * @param formView
     */
    public static void addDimCardEntry(final String entryContainerId, final IFormView formView, PermPageCacheUtil permPageCacheUtil) {
        Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
        HRPageCache pageCache = new HRPageCache(formView);
        Container container = formView.getControl(entryContainerId);
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        Map<String, Map<String, Map<String, Object>>> realTimeBuCaFuncDim = permPageCacheUtil.getRealTimeBuCaFuncDim();
        // lastCtrlKeys holds the card panel ids from earlier calls; the ids made in this call are
        // appended to it.
        List<String> lastCtrlKeys = pageCache.get("lastCtrlKeys", List.class);
        if (CollectionUtils.isEmpty(lastCtrlKeys)) {
            lastCtrlKeys = Lists.newArrayListWithExpectedSize(16);
        }
        String viewStatus = formView.getPageCache().get("viewStatus");
        String roleId = (String) formView.getFormShowParameter().getCustomParam("roleId");
        String mainPageId = formView.getPageId();
        LOGGER.info("Got Dim card info with assignedHrBuCaMap:[{}], realTimeBuCaFuncDim:[{}].", assignedHrBuCaMap, realTimeBuCaFuncDim);
        // One card per function that has both business info and real-time dimensions; any other
        // function is skipped with a debug log.
        for (Map.Entry<String, Map<String, Object>> hrBuCaFuncEntry : assignedHrBuCaMap.entrySet()) {
            String hrBuCaFuncId = hrBuCaFuncEntry.getKey();
            Map<String, Object> buCaFuncInfo = hrBuCaFuncEntry.getValue();
            Map<String, Map<String, Object>> dimInfo = realTimeBuCaFuncDim.get(hrBuCaFuncId);
            if (CollectionUtils.isEmpty(dimInfo) || null == buCaFuncInfo) {
                LOGGER.debug("Ignore null dimInfo with hrBuCaFuncId:[{}].", hrBuCaFuncId);
                continue;
            }
            String hrBuCaFuncName = (String) buCaFuncInfo.get("name");
            String cardEntryId = DynamicControlHelper.genControlId("dimsetting");
            FlexPanelAp fieldPanel = DynamicControlHelper.createRowFlexPanelAp(cardEntryId, 1, "column", "stretch",
                false);
            fieldPanel.setOverflow("visible");
            items.add(fieldPanel.createControl());
            Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(3);
            customParams.put("mainPageId", mainPageId);
            customParams.put("roleId", roleId);
            customParams.put("currentHRbuCaFunc", hrBuCaFuncId);
            customParams.put("currentHRbuCaFuncName", hrBuCaFuncName);
            customParams.put("viewStatus", viewStatus);
            // Each card opens hrcs_dimcard with the params that addDimGrp reads back from its own
            // show parameter.
            DimensionHelper.showFormInContainer(formView, "hrcs_dimcard", cardEntryId, customParams);
            lastCtrlKeys.add(cardEntryId);
        }
        pageCache.put("lastCtrlKeys", lastCtrlKeys);
        // Every id in the list is deleted, including the ids just made, and the new panels are
        // then added, so earlier cards are removed. The cached list keeps growing across calls.
        container.deleteControls(lastCtrlKeys.toArray(new String[0]));
        container.addControls(items);
        // The tips panel is shown only when no card was made; otherwise the dimension panel is
        // shown.
        if (items.size() > 0) {
            formView.setVisible(Boolean.FALSE, "tipspanel");
            formView.setVisible(Boolean.TRUE, "dimpanel");
        } else {
            formView.setVisible(Boolean.TRUE, "tipspanel");
            formView.setVisible(Boolean.FALSE, "dimpanel");
        }
    }

    /**
     * 加载维度交叉表数据 {hrcs_roledimension} role-bucafunc-dimension
     *
     * @param formView formView
     * @param roleId   roleId 角色id
     * @param permPageCacheUtil permPageCacheUtil 页面缓存工具类
     */
    public static void loadRoleDimData(IFormView formView, String roleId, PermPageCacheUtil permPageCacheUtil) {
        // Reads every role-function-dimension row for the role, with the dimension fields needed
        // to rebuild the dimension info.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] roleDims = helper.query(
                "bucafunc,dimension,dimension.name,dimension.number,dimension.showtype,dimension.datasource",
                new QFilter[] { new QFilter("role", "=", roleId) });
        // buCaFuncDim maps function to dimension ids, assignedHrBuCaDim maps function to dimension
        // id to info, and assignedDimInfo maps dimension id to info across all functions.
        Map<String, Set<String>> buCaFuncDim = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, Object>> assignedDimInfo = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> buCaFuncDimTemp = Maps.newHashMapWithExpectedSize(16);
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getAllDataPerm();
        Map<String, Set<String>> reCaFuncDimTemp = Maps.newHashMapWithExpectedSize(16);
        // Collects, per cached function, the dimension ids already placed in any re group; every
        // cached function gets a set, even with no groups.
        dataPermMap.forEach((hrBuCaFunc,dataPerm) ->
        {
            Map<String, DimGrpModel> reGroupMap = dataPerm.getReDimGroupMap();
            Set<String> dimIdSet = reCaFuncDimTemp.computeIfAbsent(hrBuCaFunc,
                k -> Sets.newHashSetWithExpectedSize(reGroupMap.size()));
            for (Map.Entry<String, DimGrpModel> reGroupEntry : reGroupMap.entrySet()) {
                TreeMap<String, DimModel> groupDimMap = reGroupEntry.getValue()
                    .getDimMap();
                for (Map.Entry<String, DimModel> dimModelEntry : groupDimMap.entrySet()) {
                    String dimIdItem = dimModelEntry.getValue()
                        .getDimId();
                    dimIdSet.add(dimIdItem);
                }
            }
        });
        for (DynamicObject roleDim : roleDims) {
            String buCaFuncId = roleDim.getString("bucafunc.id");
            String dimId = roleDim.getString("dimension.id");
            LOGGER.debug("Got dim[id:{}, buCaFuncId: {}] from db with role[{}].", dimId, buCaFuncId, roleId);
            // Rows without a dimension are skipped and add nothing to any map.
            if(HRStringUtils.isEmpty(dimId)){
                continue;
            }
            String dimNumber = roleDim.getString("dimension.number");
            String dimName = roleDim.getString("dimension.name");
            String dimDataSource = roleDim.getString("dimension.datasource");
            Map<String, Map<String, Object>> dimInfoByDimId =
                    assignedHrBuCaDim.computeIfAbsent(buCaFuncId, k -> Maps.newHashMapWithExpectedSize(16));
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
            tempMap.put("dimensionNumber", dimNumber);
            tempMap.put("dimId", dimId);
            tempMap.put("dimensionName", dimName);
            tempMap.put("dataSource", dimDataSource);
            String showType = roleDim.getString("dimension.showtype");
            tempMap.put("showType", showType);
            // Checkbox dimensions also carry the enum values and enum ids as two lists in the same
            // entry order.
            if (HRStringUtils.equals("checkbox", showType)) {
                DynamicObjectCollection dimEnumColl = roleDim.getDynamicObjectCollection("dimension.entry");
                List<String> valueList = dimEnumColl.stream().map(enumItem -> enumItem.getString("value"))
                        .collect(Collectors.toList());
                List<Long> idList = dimEnumColl.stream().map(enumItem -> enumItem.getLong("id"))
                        .collect(Collectors.toList());
                tempMap.put("enumList", valueList);
                tempMap.put("enumIdList", idList);
            }
            // The same info map instance goes into both maps; assignedDimInfo is keyed only by
            // dimension id, so a dimension shared by several functions keeps the info from the
            // last row.
            dimInfoByDimId.put(dimId, tempMap);
            assignedDimInfo.put(dimId, tempMap);
            Set<String> dimSet = buCaFuncDim.computeIfAbsent(buCaFuncId, k -> Sets.newHashSetWithExpectedSize(16));
            dimSet.add(dimId);
            // The set is non-null only when the function has a cached model, so the model looked
            // up below is never null here.
            Set<String> reDimIdSet = reCaFuncDimTemp.get(buCaFuncId);
            //重写维度分组中缺少的树形/团队维度，补充为不限制的空维度值
            if(("teamblock".equals(showType) || "tree".equals(showType))
                &&(reDimIdSet != null && !reDimIdSet.contains(dimId))){
                RoleDataPermModel roleDataPermModel = dataPermMap.get(buCaFuncId);
                Map<String, DimGrpModel> reDimGroupMap = roleDataPermModel.getReDimGroupMap();
                for (Map.Entry<String, DimGrpModel> entry : reDimGroupMap.entrySet()) {
                    TreeMap<String, DimModel> dimMap = entry.getValue().getDimMap();
                    DimModel dimModel = new DimModel();
                    dimModel.setLimit("1");
                    dimModel.setDimNumber(dimNumber);
                    dimModel.setDimId(dimId);
                    dimModel.setDimValues(new HashMap<>());
                    dimMap.put(dimNumber, dimModel);
                }
            }
        }
        LOGGER.info("Generate assignedHrBuCaDim: {}.", assignedHrBuCaDim);
        // The three caches are written before the ordinary groups are filled in below.
        permPageCacheUtil.setRoleDimData(buCaFuncDim);
        permPageCacheUtil.setAssignedHrBuCaDim(assignedHrBuCaDim);
        permPageCacheUtil.setAssignedDimIntoCache(assignedDimInfo);
        // The entries share their set instances with buCaFuncDim, so the removals below also
        // change the sets in buCaFuncDim.
        buCaFuncDim.forEach((hrBuCaFunc,dimIds) -> {
            buCaFuncDimTemp.put(hrBuCaFunc, dimIds);
        });
        // For each cached function, ids already in any ordinary group are removed, and each
        // remaining id is added to every ordinary group. Example: dimensions {1,2,3}, group g1
        // holding 1 and g2 holding 2, leaves {3}, and dimension 3 is added to both g1 and g2.
        dataPermMap.forEach((hrBuCaFunc, dataPerm) -> {
            if(CollectionUtils.isEmpty(buCaFuncDimTemp)){
                return;
            }
            Set<String> dimIdSet = buCaFuncDimTemp.get(hrBuCaFunc);
            if(CollectionUtils.isEmpty(dimIdSet)){
                return;
            }
            Map<String, DimGrpModel> dimGroupMap = dataPerm.getDimGroupMap();
            dimGroupMap.forEach((group, dimGrpModel) ->
            {
                TreeMap<String, DimModel> groupDimMap = dimGrpModel.getDimMap();
                groupDimMap.forEach((dimNumberKey,dimModelItem) -> {
                    String dimIdItem = dimModelItem.getDimId();
                    dimIdSet.remove(dimIdItem);
                });
            });
            if(!CollectionUtils.isEmpty(dimIdSet)){
                dimGroupMap.forEach((group, dimGrpModel) ->{
                    for (String dimIdItem : dimIdSet) {
                        TreeMap<String, DimModel> groupDimMap = dimGrpModel.getDimMap();
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
                        // Each added dimension's number is read again from hrcs_dimension by id,
                        // once per group and dimension; the number is also the key in the group
                        // map.
                        DynamicObject dimDyObj = serviceHelper.queryOne("id,number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(dimIdItem))});
                        DimModel dimModelItem = new DimModel();
                        dimModelItem.setLimit("0");
                        dimModelItem.setDimNumber(dimDyObj.getString("number"));
                        dimModelItem.setDimId(dimIdItem);
                        dimModelItem.setDimValues(new HashMap<>());
                        groupDimMap.put(dimDyObj.getString("number"), dimModelItem);
                    }
                });
            }
        });
        // Writes all models back, including the dimensions added to re and ordinary groups above.
        permPageCacheUtil.addAllDataPerm(dataPermMap);
    }
}
