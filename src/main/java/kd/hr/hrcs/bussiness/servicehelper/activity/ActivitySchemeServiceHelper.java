/*
 * Reads and adjusts activity scheme records, and resolves business clouds and apps for them. Most
 * methods build QFilter arrays over an HRBaseServiceHelper bound to the scheme entity. The
 * per-activity getters load one scheme, then strip every actschemeentry row whose activity id
 * differs, so the returned object holds only that activity's configuration; nothing is saved back.
 * transformActivityTheme resolves the stored theme expression against a business bill through the
 * workflow engine, once per enabled language. findBizAppExistsEntity queries metadata tables with
 * raw SQL and feeds each row to addAppIdByTree and findDeepestExtAndReplace, which share an
 * appIdSet and an extMap.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.activity.exception.ActivityErrorCode;
import kd.hr.hrcs.bussiness.servicehelper.HRBizCloudServiceHelper;

/**
 * 活动定义帮助类
 *
 */
public class ActivitySchemeServiceHelper {

    /**
     * Entity that every query and update in this class works on.
     */
    private static final String ENTITY_NAME = "hrcs_activityscheme";

    /**
     * 获取云控制下面所有的业务云
     *
     * @return {@link List}
     */
    public static List<Map<String, String>> getBizCloud() {
        // Each cloud id/name pair becomes a small map; the id gets the "1_split_" prefix, so a key
        // "abc" yields the id "1_split_abc".
        return HRBizCloudServiceHelper.getBizCloudIdAndName().stream().map(pair -> {
            Map<String, String> bizCloudMap = new HashMap<>(16);
            bizCloudMap.put("id", "1_split_" + pair.getKey());
            bizCloudMap.put("name", pair.getValue());
            return bizCloudMap;
        }).collect(Collectors.toList());
    }

    /**
     * 获取云控制下面所有的应用
     *
     * @param cloudId id参数
     * @return {@link List}
     */
    public static List<String> getAppByHbssCloudId(String cloudId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_cloud_app");
        // Reads the app links of the given business cloud ordered by "index" ascending, so the
        // returned app ids keep that order.
        DynamicObject[] query = serviceHelper.query(
                "app,app.id",
                new QFilter[] {new QFilter("app.bizcloud.id", "=", cloudId)}, "index asc");
        return Arrays.stream(query).map(app -> app.getString("app.id")).collect(Collectors.toList());
    }

    /**
     * 将最新状态禁止掉
     *
     * @param ids 编号
     */
    public static void disableLatestById(List<Long> ids) {

        // Zero ids are dropped before filtering. Elements must not be null, since equals is called
        // on each one.
        List<Long> pkIds = ids.stream().filter(it -> !it.equals(0L)).collect(Collectors.toList());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        // Loads id and islatest for the matching schemes, sets islatest to "0" in memory, then
        // writes all of them back in one update. The peek runs for every row because toArray
        // consumes the whole stream.
        serviceHelper.update(
                Arrays.stream(serviceHelper.query(
                        "id, islatest",
                        new QFilter[] {new QFilter("id", "in", pkIds)}))
                        // 将最新状态修改为否
                        .peek(it -> it.set("islatest", "0"))
                        .toArray(DynamicObject[]::new));
    }

    /**
     * 产生一个空的活动定义
     *
     * @return
     */
    public static DynamicObject generateEmptyActivityScheme() {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        // The object is only created in memory; the caller must save it.
        return serviceHelper.generateEmptyDynamicObject();
    }

    /**
     * 获取活动定制中定制的信息
     *
     * @param id
     * @return
     */
    public static DynamicObject getById(Long id) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        // Loads only the "sequence" property of the scheme with this id.
        return serviceHelper.queryOne(
                // 获取顺序
                "sequence",
                // id
                id);
    }

    /**
     * 通过定制id获取到活动定制中关联的定制节点
     *
     * @param ids 定制id
     * @return
     */
    public static DynamicObject[] getEntryByActivitySchemeIds(List<Long> ids) {

        // Zero ids are dropped as in disableLatestById, so a list of only zeros gives an "in"
        // filter with no values.
        List<Long> pkIds = ids.stream().filter(it -> !it.equals(0L)).collect(Collectors.toList());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", pkIds)};
        String selectProperties = "actschemeentry.activity,actschemeentry.actbizobj, "
            + "actschemeentry.bindinglayoutid, actschemeentry.taskcreatetype, actschemeentry.tasktheme, "
            + "actschemeentry.taskassignmenttype, actschemeentry.sla, actschemeentry.flowparam, "
            + "actschemeentry.paramname, actschemeentry.paramnumber, actschemeentry.paramvalue,"
            + "actschemeentry.pluginentry,actschemeentry.subentryentity,actschemeentry.targetfield,"
            + "actschemeentry.targetfieldnumber,actschemeentry.soucefieldname," +
            "actschemeentry.sourcefield,actschemeentry.fieldactivityid,"
            + "actschemeentry.plugintype,actschemeentry.plugindesc,"
            + "actschemeentry.bizapp,actschemeentry.service,actschemeentry.method";
        // Entry rows come back in their seq order, which callers can rely on when reading node
        // configuration.
        String orders = "actschemeentry.seq asc";
        return serviceHelper.query(
                // 选择属性
                selectProperties,
                // 过滤条件
                qFilters,
                // 排序
                orders);
    }

    /**
     * 通过编号和版本查询定制
     *
     * @param selectProperties {@link String} 查询返回字段
     * @param number           {@link String} 编号
     * @param version          {@link String} 版本
     * @return 查询结果
     */
    public static DynamicObject getByNumberAndVersion(String selectProperties, String number, String version) {
        // A null or empty selection falls back to "id", so the result holds at least the primary
        // key.
        if (HRStringUtils.isEmpty(selectProperties)) {
            selectProperties = "id";
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        return serviceHelper.queryOne(
                // 选择属性
                selectProperties,
                // 过滤条件
                new QFilter[] {new QFilter("number", "=", number), new QFilter("version", "=", version)});
    }

    /**
     * 通过编号和版本查询定制
     *
     * @param selectProperties {@link String} 查询返回字段
     * @param number           编号
     * @param version          版本
     * @param activityId       活动id
     * @return {@link DynamicObject}
     */
    public static DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number,
                                                                   String version, Long activityId) {
        // "actschemeentry.activity" is always added because the filtering below reads each entry's
        // activity. For example, "name" becomes "name,actschemeentry.activity".
        if (HRStringUtils.isEmpty(selectProperties)) {
            selectProperties = "id,actschemeentry.activity";
        } else {
            selectProperties = selectProperties + ",actschemeentry.activity";
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        DynamicObject schemeInfo = serviceHelper.queryOne(
                // 选择属性
                selectProperties,
                // 过滤条件
                new QFilter[] {new QFilter("number", "=", number), new QFilter("version", "=", version)});

        // A missing scheme or a zero primary key fails with the number and version joined by "$$",
        // for example "N1$$2".
        if (schemeInfo == null || (long)schemeInfo.getPkValue() == 0) {
            throw new KDBizException(ActivityErrorCode.schemeNotFoundError(number + "$$" + version));
        }

        // 根据id只取当前节点的配置
        schemeInfo.getDynamicObjectCollection("actschemeentry").removeIf(
                it -> !activityId.equals(it.getDynamicObject("activity").getLong("id")));
        // 只取定制中第一个节点的定制
        DynamicObjectCollection actSchemeEntry = schemeInfo.getDynamicObjectCollection("actschemeentry");
        // After the entries of other activities are removed, an empty entry collection means this
        // scheme has no node for the activity.
        if (actSchemeEntry == null || actSchemeEntry.size() == 0) {
            throw new KDBizException(ActivityErrorCode.schemeNodeNotFound(number));
        }

        // Only the first remaining entry is checked, and its actinfo rows must not be empty
        // either; both failures use the same error.
        DynamicObjectCollection actInfoEntry =
                actSchemeEntry.get(0).getDynamicObjectCollection("actinfo");
        if (actInfoEntry == null || actInfoEntry.size() == 0) {
            throw new KDBizException(ActivityErrorCode.schemeNodeNotFound(number));
        }
        return schemeInfo;
    }

    /**
     * 通过编号获取最新的定制
     *
     * @param selectProperties {@link String} 指定查询的字段
     * @param number           {@link String} 编号
     * @return {@link DynamicObject}
     */
    public static DynamicObject getLatestByNumber(String selectProperties, String number) {
        // Matches the scheme flagged islatest "1", which is the flag that disableLatestById clears
        // to "0".
        if (HRStringUtils.isEmpty(selectProperties)) {
            selectProperties = "id";
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        return serviceHelper.queryOne(
                // 选择属性
                selectProperties,
                // 过滤条件
                new QFilter[] {new QFilter("number", "=", number), new QFilter("islatest", "=", "1")});
    }

    /**
     * 通过id获取到指定的定制
     *
     * @param selectProperties {@link String} 指定查询的字段
     * @param schemeID         定制id
     * @return {@link DynamicObject}
     */
    public static DynamicObject getByID(String selectProperties, Long schemeID) {
        // Same defaulting as getByNumberAndVersion: an empty selection returns only the id.
        if (HRStringUtils.isEmpty(selectProperties)) {
            selectProperties = "id";
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        return serviceHelper.queryOne(
                // 选择属性
                selectProperties,
                // 过滤条件
                new QFilter[] {new QFilter("id", "=", schemeID)});
    }

    /**
     * 获取定制配置信息
     *
     * @param activitySchemeId 定制id
     * @param activityId       活动id
     * @return {@link DynamicObject}
     */
    public static DynamicObject getTaskConfigByIdAndActivityId(Long activitySchemeId, Long activityId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "=", activitySchemeId)};
        String selectProperties =
                "actschemeentry.activity,actschemeentry.taskcreatetype, actschemeentry.tasktheme, "
                        + "actschemeentry.taskassignmenttype,actschemeentry.sla,actschemeentry.flowparam,actschemeentry.globaltask";

        // Loads the task settings of every entry, including globaltask, and then trims them in
        // memory.
        DynamicObject result = serviceHelper.queryOne(selectProperties, qFilters);
        // Returns null when the scheme is missing or has no entry for the activity. Otherwise it
        // returns the first actinfo row of the first matching entry.
        return Optional.ofNullable(result).map(item -> {
            // 仅保留当前活动的定制信息
            item.getDynamicObjectCollection("actschemeentry").removeIf(
                    it -> !activityId.equals(it.getDynamicObject("activity").getLong("id")));
            return Optional.ofNullable(item.getDynamicObjectCollection("actschemeentry"))
                    .filter(it -> !it.isEmpty())
                    .map(it ->
                            it.get(0).getDynamicObjectCollection("actinfo").get(0))
                    .orElse(null);
        }).orElse(null);
    }

    /**
     * 获取定制中的领域参数配置
     *
     * @param activitySchemeId 定制ID
     * @param activityId       活动id
     * @return {@link List}
     */
    public static List<DynamicObject> getDomainParamByIdAndActivityId(Long activitySchemeId, Long activityId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "=", activitySchemeId)};
        String selectProperties =
                "actschemeentry.activity,actschemeentry.paramname, actschemeentry.paramnumber, actschemeentry.paramvalue";

        // Loads the parameter columns for all entries; the trimming below keeps only this
        // activity's rows.
        DynamicObject result = serviceHelper.queryOne(selectProperties, qFilters);

        // The paramconfig rows of all remaining entries are flattened into one list. A missing
        // scheme gives an immutable empty list.
        return Optional.ofNullable(result).map(item -> {
            // 仅保留当前活动的定制信息
            item.getDynamicObjectCollection("actschemeentry").removeIf(
                    it -> !activityId.equals(it.getDynamicObject("activity").getLong("id")));
            return item.getDynamicObjectCollection("actschemeentry").stream()
                    .map(it -> it.getDynamicObjectCollection("paramconfig"))
                    .flatMap(Collection::stream).collect(Collectors.toList());
        }).orElseGet(Collections::emptyList);
    }

    /**
     * 获取定制中的字段映射配置
     *
     * @param activitySchemeId 定制ID
     * @param activityId       活动ID
     * @return {@link List}
     */
    public static List<DynamicObject> getFieldMappingByIdAndActivityId(Long activitySchemeId, Long activityId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "=", activitySchemeId)};
        String selectProperties =
                "actschemeentry.activity,actschemeentry.targetfieldnumber, actschemeentry.targetfield, actschemeentry" +
                        ".sourcefield," +
                        " actschemeentry.soucefieldname, actschemeentry.fieldactivityid, actschemeentry.sourceissyspreset";

        // Loads the field-mapping columns of all entries, including the preset flag
        // sourceissyspreset.
        DynamicObject result = serviceHelper.queryOne(selectProperties, qFilters);

        // Same trimming as getDomainParamByIdAndActivityId, but it flattens subentryentity rows. A
        // missing scheme gives an empty list.
        return Optional.ofNullable(result).map(item -> {
            // 仅保留当前活动的定制信息
            item.getDynamicObjectCollection("actschemeentry").removeIf(
                    it -> !activityId.equals(it.getDynamicObject("activity").getLong("id")));
            return item.getDynamicObjectCollection("actschemeentry").stream()
                    .map(it -> it.getDynamicObjectCollection("subentryentity"))
                    .flatMap(Collection::stream).collect(Collectors.toList());
        }).orElseGet(Collections::emptyList);
    }

    /**
     * 解析定制中的活动主题
     *
     * @param activityScheme   活动定制
     * @param activityId       活动id
     * @param bindBizKey       绑定的动态表单key
     * @param bindBizBillId    绑定的动态表单ID
     * @return {@link LocaleString}
     */
    public static LocaleString transformActivityTheme(DynamicObject activityScheme, Long activityId, String bindBizKey,
                                                      Object bindBizBillId) {
        // An empty LocaleString is returned when either argument is null or when no entry matches
        // the activity.
        LocaleString activityTaskTheme = new LocaleString();
        if (null == activityScheme || null == activityId) {
            return activityTaskTheme;
        }

        // Takes the tasktheme text from the first actinfo row of the first entry whose activity
        // matches.
        Optional<String> taskThemeExpr = activityScheme.getDynamicObjectCollection("actschemeentry").stream()
                .filter(it -> activityId.equals(it.getDynamicObject("activity").getLong("id")))
                .findFirst()
                .map(it -> it.getDynamicObjectCollection("actinfo").get(0).getString("tasktheme"));
        if (!taskThemeExpr.isPresent()) {
            return activityTaskTheme;
        }

        // Loads the bound business bill; the variable scope built from it supplies the values the
        // theme expression refers to.
        DynamicObject bizObj = new HRBaseServiceHelper(bindBizKey).loadSingle(bindBizBillId);
        // 动态表单对应的BOS引擎变量定义的业务变量域（Variable Scope）
        BusinessModelVariableScope scope = new BusinessModelVariableScope(bizObj);
        // 构建用于解析主题表达式的任务服务
        ProcessEngineConfigurationImpl configuration =
                (ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        // A task service is built on the default engine configuration. It needs the engine's
        // command executor before contentParser can run.
        TaskServiceImpl impl = new TaskServiceImpl(configuration);
        impl.setCommandExecutor(configuration.getCommandExecutor());
        // The theme is expected as JSON keyed by language number. For each enabled language with
        // non-blank text, "lang" is set in the scope and the text is parsed for that language.
        // Languages with blank text are left out.
        try {
            // 多语言需要转一次
            JSONObject jsonObject = JSONObject.parseObject(taskThemeExpr.get());
            List<EnabledLang> langList = InteServiceHelper.getMultiLangEnabledLang();
            for (EnabledLang lang : langList) {
                String langNumber = lang.getNumber();
                String langValue = jsonObject.getString(langNumber);
                if (HRStringUtils.isNotBlank(langValue)) {
                    scope.setTransientVariable("lang", langNumber);
                    activityTaskTheme.setItem(langNumber,
                            impl.contentParser(langValue, bizObj, scope, false));
                }
            }

        } catch (Exception exception) {
            // Any exception in the block above lands here, for example text that is not JSON. The
            // whole raw expression is then parsed once and stored under the current language.
            activityTaskTheme.setItem(Lang.get().toString(),
                    impl.contentParser(taskThemeExpr.get(), bizObj, scope, false));
        }

        return activityTaskTheme;
    }

    /**
     * 根据实体ID获取引用该实体的表单
     *
     * @param entityId
     * @return
     */
    public static DynamicObject[] getLayoutByEntityId(String entityId) {

        // Matches designs that reference the entity through basedatafield, other than the entity's
        // own design and print models.
        QFilter[] filters =
                new QFilter[] {
                        // 绑定动态表单
                        new QFilter("basedatafield", "=", entityId),
                        // id和实体id不相同
                        new QFilter("id", "!=", entityId),
                        // 排除打印模板
                        new QFilter("modeltype", "!=", "PrintModel")};
        // Returns only id, name and number of each matching design.
        return new DesignerMetaDao().getFormDesignMeta("id,name,number", filters);
    }

    /**
     * 通过活动唯一标识查询活动定制
     *
     * @param number 编号 {@link String}
     * @return 活动定制 {@link DynamicObject}
     */
    public static DynamicObject getByNumber(String number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_NAME);
        // Loads only the id, so the result mainly shows whether a scheme with this number exists.
        return serviceHelper.queryOne("id",
                new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * 查询业务云下已部署且包含实体的应用ID
     *
     * @param bizCloudId 业务云ID
     * @param appFlag    应用标识
     * @return 应用ID列表
     */
    public static List<String> findBizAppExistsEntity(String bizCloudId, String appFlag) {
        // Selects deployed apps ("fdeploystatus" '2') of the cloud that have at least one
        // non-template bill, base or dynamic form design linked through the business-unit form
        // relation. The columns are id, master id and inherit path.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.FID, A.FMASTERID, A.FINHERITPATH ");
        sql.append(" FROM T_META_BIZAPP A");
        sql.append(" WHERE A.FBIZCLOUDID = ?");
        sql.append(" AND a.fdeploystatus = '2' ");
        sql.append(" AND ( EXISTS (  ");
        sql.append("   SELECT 1 FROM T_META_ENTITYDESIGN E");
        sql.append("   LEFT JOIN T_META_BIZUNITRELFORM B  ");
        sql.append("   ON E.FID = B.FFORMID  ");
        sql.append("   LEFT JOIN t_meta_mainentityinfo f  ");
        sql.append("   on f.fdentityid = b.fformid  ");
        sql.append("   WHERE  B.FBIZAPPID = A.FID ");
        sql.append("   AND E.FMODELTYPE IN ('BillFormModel', 'BaseFormModel', 'DynamicFormModel') ");
        sql.append("   AND e.FISTEMPLATE = '0' ) ");
        sql.append(" )");
        
        // The only bind parameter fills the single "?" for the business cloud id.
        String[] filters = new String[] {bizCloudId};

        // Inside the callback, every row is passed to addAppIdByTree. Apps without a master id go
        // straight into appIdSet; extensions are grouped in extMap by master id.
        Set<String> idSet = DB.query(DBRoute.meta, sql.toString(), filters, rs -> {
            Map<String, String[]> extMap = Maps.newHashMapWithExpectedSize(16);
            Set<String> appIdSet = Sets.newHashSetWithExpectedSize(16);
            while (rs.next()) {
                final String id = rs.getString(1);
                final String masterId = rs.getString(2);
                final String inheritPath = rs.getString(3);
                addAppIdByTree(id, masterId, inheritPath, appIdSet, extMap);
            }
            // 自定义包含继承树
            if ("2".equals(appFlag)) {
                // 除去扩展包中，被继承深度较小的包
                appIdSet.removeAll(extMap.keySet());
            }
            // 添加第三方包(深度最大的那一个)
            extMap.forEach((key, value) -> {
                // When appFlag is "2", master ids that have extensions are removed first. Then
                // each master's deepest extension is added. Example: base A, extension B (master
                // A, path "A"), extension C (master A, path "A,B") gives {C} for "2" and {A, C}
                // otherwise.
                appIdSet.add(value[0]);
            });
            return appIdSet;
        });

        // Copies the set into a list; the order is not defined because the set is hash based.
        return new ArrayList<>(idSet);
    }

    /**
     * 组装继承树，找出深度最大的扩展包
     * 
     * @param id
     * @param masterId
     * @param inheritPath
     * @param appIdSet
     * @param extMap
     */
    public static void addAppIdByTree(String id, String masterId, String inheritPath, Set<String> appIdSet,
                                Map<String, String[]> extMap) {
        // A non-empty master id marks the row as an extension; every other row counts as a base
        // app.
        if (!StringUtils.isEmpty(masterId)) {
            findDeepestExtAndReplace(id, masterId, inheritPath, extMap);
        } else {
            appIdSet.add(id);
        }
    }

    /**
     * 找出深度最大的扩展包，并赋予inheritPath数据
     * 
     * @param id
     * @param masterId
     * @param inheritPath
     * @param extMap
     */
    public static void findDeepestExtAndReplace(String id, String masterId, String inheritPath,
                                        Map<String, String[]> extMap) {
        // Keeps, per master id, the extension with the longest inheritPath. Equal lengths keep the
        // row seen first. Example: a stored path of length 3 is replaced by a new one of length 5.
        // inheritPath must be non-null here, since its length is read.
        String[] ext = extMap.get(masterId);
        if (ext != null) {
            if (ext[1].length() < inheritPath.length()) {
                ext[0] = id;
                ext[1] = inheritPath;
            }
        } else {
            // The first extension seen for a master is stored as a mutable pair of id and path,
            // which later rows update in place.
            extMap.put(masterId, new String[] {id, inheritPath});
        }
    }
}
