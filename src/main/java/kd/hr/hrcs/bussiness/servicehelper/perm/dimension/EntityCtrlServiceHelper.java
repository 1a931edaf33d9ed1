/*
 * Reads entity metadata, permission items, forbid rules and role-dimension records through
 * HRBaseServiceHelper queries, and turns them into maps, sets, query filters and combo items for
 * permission forms. Forbid rows from hrcs_entityforbid feed the app and entity filters used by
 * buildFilterForF7, getHRApps and getAppComboForPerm. Several methods keep per-page results as
 * JSON in the IFormView page cache, so repeat calls on the same page skip the query. Deleting
 * entity-control rows happens in two stages: beforeDelOp collects the affected role ranges and log
 * models into the OperateOption, and the deleteRoleRange overloads strip matching entries from
 * role-dimension records inside a new transaction. All methods are static; the only state they
 * share is the view cache and the collections that callers pass in.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.DimRoleInfoModel;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlEntryRowModel;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * 实体维度控制服务类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class EntityCtrlServiceHelper {

    /**
     * Shared logger for the field-map lookup and the failure branches of deleteRoleRange.
     */
    private static final Log LOG = LogFactory.getLog(EntityCtrlServiceHelper.class);

    /**
     * 获取实体属性标识-属性名称
     *
     * @param entity
     * @return
     */
    public static Map<String, String> getEntityFieldMap(DynamicObject entity) {
        // Builds a map from property key to display name. Dynamic forms, reports and entities
        // whose form-meta inherit path contains the fixed marker read their fields from the
        // hrcs_dynaformctrl entries. All other entities are parsed from cached entity metadata.
        // Every failure path returns an empty map, never null.
        String entityNum = entity.getString("number");

        // checkModelType reads "modelType" from this object, so the entity passed in must have
        // that property loaded as well as "number".
        boolean dynOrVir = isDynOrVir(entity);

        if (dynOrVir) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
            DynamicObject ctrl = serviceHelper.queryOne("entryentity.propkey,entryentity.propname",
                new QFilter[] {new QFilter("entitytype", "=", entityNum)});
            // No control configuration for the entity gives an empty map rather than null.
            if (null == ctrl) {
                return new HashMap<>(16);
            }
            DynamicObjectCollection collection = ctrl.getDynamicObjectCollection("entryentity");
            // On a duplicate prop key, the merge lambda returns its first argument, which is the
            // value already in the map, so the first row seen wins whatever the parameter names
            // say.
            return collection.stream().collect(Collectors.toMap(row -> row.getString("propkey"), row -> row.getString("propname"),
                (newVal, oldVal) -> newVal));
        }
        ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
        try {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            Map<String, Object> map = new HashMap<>(16);
            map.put("param_ifShowSonEntityProp", Boolean.TRUE.toString());
            // The empty lists and the null argument are fresh inputs for the parser; only the
            // option map carries a setting.
            List<Map<String, String>> propertyList =
                customQuery.parsePropertySub(mainEntityType, new ArrayList<>(16), map, null, new ArrayList<>(10));
            // Each parsed property contributes field_id to field_name, and a later duplicate
            // field_id overwrites the earlier one.
            Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(propertyList.size());
            propertyList.forEach(
                tempMap -> fieldMap.put(tempMap.get("field_id"), tempMap.get("field_name")));
            LOG.info("EntityCtrlServiceHelper#getEntityFieldMap result is {} ", fieldMap.toString());
            return fieldMap;
        } catch (KDException exception) {
            LOG.error("EntityCtrlServiceHelper#getEntityFieldMap entityNum :{} KDException error:{}", entityNum, exception.getMessage(),
                exception);
        } catch (Exception exception) {
            LOG.error("EntityCtrlServiceHelper#getEntityFieldMap entityNum :{} Exception error:{}", entityNum, exception.getMessage(), exception);
        }
        return new HashMap<>(16);
    }

    /**
     * 判断是否为动态表单或者报表
     *
     * @param entityNumber
     * @return
     */
    public static boolean checkModelType(String entityNumber) {
        // The argument is matched against the "id" column despite its name, and the single
        // modelType value is then checked by the overload below.
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObject entityType = entityHelper.queryOriginalOne("modelType", new QFilter("id", "=", entityNumber));
        return checkModelType(entityType);
    }

    public static boolean checkModelType(DynamicObject entityType) {
        // True only for DynamicFormModel or ReportFormModel; any other value, including a missing
        // one, gives false.
        String modelType = entityType.getString("modelType");
        return HRStringUtils.equals(modelType, "DynamicFormModel") || HRStringUtils.equals(modelType, "ReportFormModel");
    }

    /**
     * 获取维度关联的角色
     *
     * @param dimensionId
     * @return
     */
    public static DataSet getRoles(long dimensionId) {
        // Returns the roles bound to a dimension. The result holds the role DB columns rolegrp,
        // property and isintersection, followed by the perm_role columns id, number, name,
        // roletype, group and enable. The prefix labels all three algo queries.
        String algoKeyPrefix = EntityCtrlServiceHelper.class.getName() + ".getRoles.";
        HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
        QFilter filter = new QFilter("dimension", "=", dimensionId);
        DataSet rows = roleDimensionHelper.queryDataSet(algoKeyPrefix, "role.id", new QFilter[] {filter});
        // The ids are read through a copy so that the original rows stay available for the join
        // below.
        Iterator<Row> iterator = rows.copy().iterator();
        Set<String> roleIds = new HashSet<>();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            roleIds.add(next.getString("role.id"));
        }

        // Both follow-up queries filter by the same collected ids, so a dimension with no roles
        // yields an empty result.
        QFilter filter1 = new QFilter("id", "in", roleIds);
        DataSet rows1 = PermDBServiceHelper.roleDBService.queryDataSet(algoKeyPrefix, "id,rolegrp,property,isintersection", new QFilter[] {filter1});
        // Inner join: a role bound to the dimension but missing from the role DB table drops out
        // here.
        DataSet rolesWithGrp =
            rows.join(rows1).on("role.id", "id").select(new String[] {"role.id"}, new String[] {"rolegrp", "property", "isintersection"}).finish();

        HRBaseServiceHelper permRoleHelper = new HRBaseServiceHelper("perm_role");
        QFilter filter2 = new QFilter("id", "in", roleIds);
        DataSet roleInfos = permRoleHelper.queryDataSet(algoKeyPrefix, "id,number,name,roletype,group,enable", new QFilter[] {filter2});
        // A second inner join on the same role id adds the perm_role descriptive fields and keeps
        // only roles present in all three sources.
        DataSet ret = rolesWithGrp.join(roleInfos)
            .on("role.id", "id")
            .select(new String[] {"rolegrp", "property", "isintersection"}, new String[] {"id", "number", "name", "roletype", "group", "enable"})
            .finish();
        return ret;
    }

    /**
     * 查询实体权限项
     *
     * @param entity
     * @return
     */
    public static Map<String, String> queryEntityPermItems(DynamicObject entity) {
        // Delegates with the entity's number, so the object must carry "number".
        return queryEntityPermItems(entity.getString("number"));
    }

    /**
     * 查询实体权限项
     *
     * @param entityNum
     * @return
     */
    public static Map<String, String> queryEntityPermItems(String entityNum) {
        // Maps permission item number to name for every functionperm row registered to this entity
        // number. Rows whose permitem is null are skipped, and a repeated number keeps the name of
        // the last row.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
        QFilter filter = new QFilter("entitytype.number", "=", entityNum);
        DynamicObject[] dys = serviceHelper.query("permitem", new QFilter[] {filter});
        Map<String, String> res = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            DynamicObject permItem = dy.getDynamicObject("permitem");
            if (permItem != null) {
                res.put(permItem.getString("number"), permItem.getString("name"));
            }
        }
        return res;
    }

    /**
     * Runs the same query as queryEntityPermItems but keys each entry by id and number joined with
     * '#', e.g. id 100 and number abc give "100#abc". This keeps items that share a number apart.
     */
    public static Map<String, String> queryEntityPermItemIdNum(DynamicObject entity) {
        String entityNum = entity.getString("number");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
        QFilter filter = new QFilter("entitytype.number", "=", entityNum);
        DynamicObject[] dys = serviceHelper.query("permitem", new QFilter[] {filter});
        Map<String, String> res = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            DynamicObject permItem = dy.getDynamicObject("permitem");
            if (permItem != null) {
                res.put(permItem.getString("id") + "#" + permItem.getString("number"), permItem.getString("name"));
            }
        }
        return res;
    }

    /**
     * 实体注册的业务应用相关应用列表
     *
     * @param entityType
     * @param forBidAppEntity
     * @param forBidApps
     * @return
     */
    public static List<ComboItem> getAppComboForPerm(DynamicObject entityType, Map<String, List<String>> forBidAppEntity, Set<String> forBidApps) {
        // Returns combo items with the entity's home business app first, followed by every other
        // app linked to the entity through perm_bizobjapp. An app is left out when it is in
        // forBidApps, or when forBidAppEntity lists this entity id under that app. Item values are
        // master app ids from getOriginAppId.
        DynamicObject bizApp = entityType.getDynamicObject("bizappid");
        String bizAppId = bizApp.getString("id");
        // From here on the home app is handled by its master id, both in the forbid checks and in
        // the duplicate check of the loop.
        bizAppId = getOriginAppId(bizAppId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_bizobjapp");
        String entityTypeId = entityType.getString("id");
        QFilter filter = new QFilter("bizobj", "=", entityTypeId);
        DynamicObject[] bizObjApps = serviceHelper.query("bizapp", new QFilter[] {filter});
        // Sized for the home app plus one item per linked app.
        List<ComboItem> data = new ArrayList<>(bizObjApps.length + 1);
        // 过滤禁用
        if (!forBidApps.contains(bizAppId)
            && (forBidAppEntity.get(bizAppId) == null || !forBidAppEntity.get(bizAppId)
                .contains(entityTypeId))) {
            data.add(new ComboItem(new LocaleString(bizApp.getString("name")), bizAppId));
        }

        for (DynamicObject bizObjApp : bizObjApps) {
            DynamicObject app = bizObjApp.getDynamicObject("bizapp");
            String appId = app.getString("id");
            // A linked app whose raw id equals the home app's master id is skipped, so the home
            // app is not listed twice. Forbid checks for linked apps use the raw id; the value is
            // only mapped to the master id when the item is added.
            if (!forBidApps.contains(appId) && !bizAppId.equals(appId)
                && (forBidAppEntity.get(appId) == null || !forBidAppEntity.get(appId)
                    .contains(entityTypeId))) {
                data.add(new ComboItem(new LocaleString(app.getString("name")), getOriginAppId(appId)));
            }
        }
        return data;
    }

    /**
     * Returns the app's masterid when it is set, otherwise the id passed in. For example, an
     * extension app with masterid M gives M, and an app with an empty masterid gives itself.
     */
    public static String getOriginAppId(String extAppId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject dynamicObject = serviceHelper.queryOne("id,masterid", extAppId);
        return HRStringUtils.isNotEmpty(dynamicObject.getString("masterid")) ? dynamicObject.getString("masterid") : extAppId;
    }

    /**
     * 实体注册的业务应用相关应用列表
     *
     * @param entityType
     * @return
     */
    public static Set<String> getEntityRelatedApps(DynamicObject entityType) {
        // Collects the entity's home app id plus every app linked through perm_bizobjapp, then
        // maps them all to master ids.
        DynamicObject bizApp = entityType.getDynamicObject("bizappid");
        String bizAppId = bizApp.getString("id");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_bizobjapp");
        QFilter qFilter = new QFilter("bizobj", "=", entityType.getString("id"));
        // The home app is excluded from the link query because it is added to the set directly.
        qFilter = qFilter.and(new QFilter("bizapp", "not in", bizAppId));
        DynamicObject[] bizObjApps = serviceHelper.query("bizapp", new QFilter[] {qFilter});
        Set<String> ret = new HashSet<>(16);
        ret.add(bizAppId);
        for (DynamicObject bizObjApp : bizObjApps) {
            DynamicObject app = bizObjApp.getDynamicObject("bizapp");
            // Links whose app id is null are skipped.
            if (app.getString("id") != null) {
                ret.add(app.getString("id"));
            }
        }
        // Only ids found in bos_devportal_bizapp come back, so an id with no app row is dropped
        // rather than kept as is.
        return getOriginAppIds(ret);
    }

    /**
     * Maps each id to its master id, or to itself when masterid is empty. The result can be
     * smaller than the input when several ids share a master.
     */
    private static Set<String> getOriginAppIds(Set<String> appIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject[] dynamicObjects = serviceHelper.query("id,masterid", new QFilter[] {new QFilter("id", "in", appIds)});
        Set<String> originAppIds = new HashSet<>(dynamicObjects.length);
        for (DynamicObject app : dynamicObjects) {
            String id = app.getString("id");
            String masterId = app.getString("masterid");
            if (HRStringUtils.isNotEmpty(masterId)) {
                originAppIds.add(masterId);
            } else {
                originAppIds.add(id);
            }
        }
        return originAppIds;
    }

    /**
     * 构造F7实体过滤
     *
     * @param filterForBidApp
     * @return
     */
    public static QFilter buildFilterForF7(boolean filterForBidApp) {
        // Filter for the entity F7 list: entities in the HR apps, optionally minus forbidden apps,
        // that are not templates and are not forbidden outright (type 1). Only the entity set is
        // requested, so the other outputs are passed as null.
        Set<String> entities = new HashSet<>(16);
        queryEntityForBidInfo(entities, null, null);
        // istemplate is compared with the string "0".
        return new QFilter("bizappid.id", "in", getHRApps(filterForBidApp)).and("istemplate", "=", "0")
            .and("number", "not in", entities);
    }

    /**
     * 获取HR应用，可过滤已禁用的应用
     *
     * @return
     */
    public static Set<String> getHRApps(boolean filterForBidApp) {
        // Starts from the custom-permission service apps and removes forbidden apps (type 2) from
        // that same set before returning it.
        Set<String> appIds = HRAppServiceHelper.getCustPermServAppIds();
        if (filterForBidApp) {
            Set<String> forBidAppIds = new HashSet<>(16);
            queryEntityForBidInfo(null, forBidAppIds, null);
            appIds.removeAll(forBidAppIds);
        }
        return appIds;
    }

    /**
     * Reads every hrcs_entityforbid row, since the filter array is empty, and routes each row by
     * forbidtype into whichever outputs are non-null. Type "1" adds entity numbers to entities,
     * "2" adds app ids to apps, and "3" groups entity numbers by app in appEntity. A null output
     * skips its type, so callers pass only what they need. Rows with other types or empty fields
     * are ignored.
     */
    public static void queryEntityForBidInfo(Set<String> entities, Set<String> apps, Map<String, List<String>> appEntity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id,entitytypeid,app,forbidtype", new QFilter[] {});
        // 1禁用实体 2禁用应用 3应用下禁用实体
        for (DynamicObject dy : dys) {
            String forBidType = dy.getString("forbidtype");
            String entityNum = dy.getString("entitytypeid");
            String appId = dy.getString("app");
            switch (forBidType) {
                case "1":
                    if (entities != null && HRStringUtils.isNotEmpty(entityNum)) {
                        entities.add(entityNum);
                    }
                    break;
                case "2":
                    if (apps != null && HRStringUtils.isNotEmpty(appId)) {
                        apps.add(appId);
                    }
                    break;
                case "3":
                    if (appEntity != null && HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(entityNum)) {
                        // computeIfAbsent creates the per-app list on first use; later rows for
                        // the same app append to it.
                        List<String> entityList = appEntity.computeIfAbsent(appId, k -> new ArrayList<>(16));
                        entityList.add(entityNum);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads all five forbid categories and stores each one as JSON in the page cache under fixed
     * keys, so later logic on the same page can read them without querying again.
     */
    public static void queryExistedForBidInfo(IFormView view) {
        List<String> entityNums =  Lists.newArrayListWithExpectedSize(10);
        List<String> apps =  Lists.newArrayListWithExpectedSize(10);
        Map<String, List<String>> appEntity = Maps.newHashMapWithExpectedSize(16);
        Map<String, List<String>> entityPerm  = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, List<String>>> appEntityPerm  = Maps.newHashMapWithExpectedSize(16);
        // The list overload has no null checks for types 4 and 5, so both of those maps must be
        // supplied here.
        queryEntityForBidInfo(entityNums, apps, appEntity, entityPerm, appEntityPerm);
        IPageCache pageCache = view.getPageCache();
        pageCache.put("entityNums", SerializationUtils.toJsonString(entityNums));
        pageCache.put("apps", SerializationUtils.toJsonString(apps));
        pageCache.put("appEntity", SerializationUtils.toJsonString(appEntity));
        pageCache.put("entityPerm", SerializationUtils.toJsonString(entityPerm));
        pageCache.put("appEntityPerm", SerializationUtils.toJsonString(appEntityPerm));
    }

    /**
     * List variant of the forbid read. It handles types 1 to 3 like the Set overload, and also
     * types "4" (permission item ids grouped by entity number in entityPerm) and "5" (grouped by
     * app, then entity, in appEntityPerm). Lists keep duplicates, so repeated forbid rows appear
     * twice. entityPerm and appEntityPerm must be non-null whenever type 4 or 5 rows exist.
     */
    public static void queryEntityForBidInfo(List<String> entities, List<String> apps, Map<String, List<String>> appEntity,Map<String, List<String>> entityPerm,Map<String, Map<String, List<String>>> appEntityPerm) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id,entitytypeid,app,permitem,forbidtype", new QFilter[] {});
        // 1禁用实体 2禁用应用 3应用下禁用实体 4实体下禁用权限项 5应用下实体禁用权限项
        for (DynamicObject dy : dys) {
            String forBidType = dy.getString("forbidtype");
            String entityNum = dy.getString("entitytypeid");
            String appId = dy.getString("app");
            String permItemId = dy.getString("permitem");
            // The emptiness flags are computed once per row and shared by all the cases.
            boolean entityNotEmpty = HRStringUtils.isNotEmpty(entityNum);
            boolean appNotEmpty = HRStringUtils.isNotEmpty(appId);
            boolean permNotEmpty = HRStringUtils.isNotEmpty(permItemId);
            switch (forBidType) {
                case "1":
                    if (entities != null && entityNotEmpty) {
                        entities.add(entityNum);
                    }
                    break;
                case "2":
                    if (apps != null && appNotEmpty) {
                        apps.add(appId);
                    }
                    break;
                case "3":
                    if (appEntity != null && appNotEmpty && entityNotEmpty) {
                        List<String> entityList = appEntity.computeIfAbsent(appId, k -> Lists.newArrayListWithExpectedSize(16));
                        entityList.add(entityNum);
                    }
                    break;
                case "4":
                    // A type 4 row needs both an entity number and a permission item.
                    if(entityNotEmpty && permNotEmpty){
                        List<String> permItemList = entityPerm.computeIfAbsent(entityNum, x ->  Lists.newArrayListWithExpectedSize(10));
                        permItemList.add(permItemId);
                    }
                    break;
                case  "5":
                    if(appNotEmpty && entityNotEmpty && permNotEmpty){
                        // Two-level grouping: rows (A1, E1, P1) and (A1, E1, P2) give {A1: {E1:
                        // [P1, P2]}}.
                        Map<String, List<String>> entityPermMap = appEntityPerm.computeIfAbsent(appId, x -> Maps.newHashMapWithExpectedSize(16));
                        List<String> permItemList = entityPermMap.computeIfAbsent(entityNum, x ->new ArrayList<>(10));
                        permItemList.add(permItemId);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds the forbidden entities of one app into entities. An app with no entry leaves the set
     * unchanged; both collections must be non-null.
     */
    public static void getAllForBidEntityInApp(Set<String> entities, Map<String, List<String>> appEntity, String appId) {
        if (appEntity.get(appId) != null) {
            entities.addAll(appEntity.get(appId));
        }
    }

    /**
     * 过滤没有权限项的实体
     *
     * @param view
     * @return
     */
    public static QFilter filterNoPermEntity(IFormView view) {
        // Restricts to entities that have at least one functionperm row. The first call on a page
        // queries all rows and caches the number set as JSON under hasPermEntityNums; later calls
        // read the cached value back.
        String entityNumsStr = view.getPageCache().get("hasPermEntityNums");
        Set<String> entityNums;
        if (null == entityNumsStr) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
            DynamicObject[] query = serviceHelper.queryOriginalArray("entitytype.number", new QFilter[] {});

            // Rows without an entity number are dropped, and the set removes repeats from entities
            // that have several permission items.
            entityNums = Arrays.stream(query).filter(it -> HRStringUtils.isNotEmpty(it.getString("entitytype.number")))
                .map(it -> it.getString("entitytype.number")).collect(Collectors.toSet());
            view.getPageCache().put("hasPermEntityNums", SerializationUtils.toJsonString(entityNums));
        } else {
            // The cached JSON is read back as a Set; the cast is unchecked.
            entityNums = (Set<String>)SerializationUtils.fromJsonString(entityNumsStr, Set.class);
        }
        return new QFilter("number", "in", entityNums);
    }

    /**
     * Uses the same cache pattern, limited to entities whose business app id is in hrApps. The
     * cache key is fixed, so a later call on the same view returns the first cached set even if
     * hrApps differs.
     */
    public static Set<String> getAllHrHasPermItemEntity(IFormView view, Set<String> hrApps) {
        String entityNumsStr = view.getPageCache().get("getAllHrHasPermItemEntity");
        Set<String> entityNums;
        if (null == entityNumsStr) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
            DynamicObject[] query = serviceHelper.queryOriginalArray("entitytype.number", new QFilter[] { new QFilter("entitytype.bizappid.id", "in", hrApps) });

            entityNums = Arrays.stream(query).filter(it -> HRStringUtils.isNotEmpty(it.getString("entitytype.number")))
                .map(it -> it.getString("entitytype.number")).collect(Collectors.toSet());
            view.getPageCache().put("getAllHrHasPermItemEntity", SerializationUtils.toJsonString(entityNums));
        } else {
            entityNums = (Set<String>)SerializationUtils.fromJsonString(entityNumsStr, Set.class);
        }
        return entityNums;
    }

	/**
	 * Wraps each id in single quotes and joins them with commas inside parentheses, e.g. ["a","b"]
	 * gives ('a','b'). An empty list gives "()".
	 */
	public static StringBuilder collectionToString(List<String> list) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append('(');
		for (int i = 0; i < list.size(); i++) {
			String id = list.get(i);
			stringBuilder.append('\'').append(id).append('\'');
			if (i != list.size() - 1) {
				stringBuilder.append(',');
			}
		}
		return stringBuilder.append(')');
	}

    /**
     * For each selected row of the entity-control entry, finds roles with an enabled entry for
     * this entity and the row's dimension. It merges them into dimRoles and returns one
     * delete-type model per distinct role. selectRows are zero-based indexes into collection, and
     * buId must parse as a long.
     */
    public static List<DimRoleInfoModel> getDimRelRoles(DynamicObject entity, DynamicObjectCollection collection, int[] selectRows,
                                                         Map<Long, List<String>> dimRoles, String buId) {
        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        List<DimRoleInfoModel> dimRoleInfoList = Lists.newArrayListWithExpectedSize(10);
        List<String> existRoleIds = Lists.newArrayListWithExpectedSize(10);
        for (int selectRow : selectRows) {
            DynamicObject dimension = collection.get(selectRow).getDynamicObject("dimension");
            // Rows with no dimension are skipped and add nothing to dimRoles.
            if (null != dimension) {
                long dimensionId = dimension.getLong("id");
                // dimRoles is owned by the caller and keyed by dimension id, so it builds up
                // across calls and across records.
                List<String> roleIds = dimRoles.get(dimensionId);
                Set<String> roles = queryDimRoleIds(entity, dimensionId, roleDimHelper);
                if (roleIds == null) {
                    dimRoles.put(dimensionId, new ArrayList<>(roles));
                } else {
                    // Merges the earlier role ids into a copy of the new set, so the stored list is
                    // their union without repeats.
                    Set<String> mergedRoles = new HashSet<>(roles);
                    mergedRoles.addAll(roleIds);
                    dimRoles.put(dimensionId, new ArrayList<>(mergedRoles));
                }
                if (!CollectionUtils.isEmpty(roles)) {
                    for (String roleId : roles) {
                        // A role tied to several selected dimensions is reported once, under the
                        // first dimension where it appears.
                        if (!existRoleIds.contains(roleId)) {
                            // buId is parsed here; a value that is not numeric throws
                            // NumberFormatException.
                            DimRoleInfoModel dimRoleInfoModel = new DimRoleInfoModel(roleId, Long.parseLong(buId), dimensionId, "delete");
                            dimRoleInfoList.add(dimRoleInfoModel);
                            existRoleIds.add(roleId);
                        }
                    }
                }
            }
        }
        return dimRoleInfoList;
    }

    /**
     * Returns the role ids of role-dimension records for this dimension that have an enabled entry
     * for the entity id. The set removes records that share a role.
     */
    private static Set<String> queryDimRoleIds(DynamicObject entity, long dimensionId, HRBaseServiceHelper roleDimHelper) {
        QFilter filter =
            new QFilter("dimension.id", "=", dimensionId).and("entry.entitytype.id", "=", entity.getString("id"))
                .and("entry.enable", "=", Boolean.TRUE);
        DynamicObject[] roleDims = roleDimHelper.query("id,role.id", new QFilter[] {filter});
        return Arrays.stream(roleDims).map(it -> it.getString("role.id")).collect(Collectors.toSet());
    }

    /**
     * 删除指定实体字段的角色维度范围
     *
     * @param roleDimHelper
     * @param dimensionId
     * @param entityNum
     * @param propKey
     */
    public static boolean deleteRoleRange(HRBaseServiceHelper roleDimHelper, long dimensionId, String entityNum, String propKey, Long buId, IFormView view,
        BeforeDoOperationEventArgs args) {
        // Overload for callers that do not need the affected roles; they are gathered into a
        // throwaway list.
        return deleteRoleRange(roleDimHelper, dimensionId, entityNum, propKey, buId, view, args, Lists.newArrayListWithExpectedSize(0));
    }

    /**
     * 删除指定实体字段的角色维度范围
     *
     * @param roleDimHelper
     * @param dimensionId
     * @param entityNum
     * @param propKey
     */
    public static boolean deleteRoleRange(HRBaseServiceHelper roleDimHelper, long dimensionId, String entityNum, String propKey, Long buId, IFormView view,
        BeforeDoOperationEventArgs args, List<DimRoleInfoModel> effectDimRoleInfoModelList) {
        // 手动开启事务
        try (TXHandle txHandle = TX.requiresNew()) {
            // Runs in a new transaction apart from the caller's. It selects the role-dimension
            // records for the dimension, bu, entity and prop key, removes the matching entries
            // from each, saves them, and records one delete model per record. On failure it
            // cancels the operation when args is given, rolls back, shows an error on the view and
            // returns false.
            try {
                QFilter filter =
                    new QFilter("dimension.id", "=", dimensionId).and("bucafunc.id", "=", buId).and("entry.entitytype",
                        "=", entityNum).and("entry.propkey", "=", propKey);
                DynamicObject[] roleDims =
                    roleDimHelper.query("id,role.id,entry.entitytype,entry.propkey", new QFilter[] {filter});
                List<DynamicObject> toUpdateRoleDims = new ArrayList<>(16);
                List<DimRoleInfoModel> curEffectDimRoleInfoModelList = new ArrayList<>(16);
                for (DynamicObject roleDim : roleDims) {
                    DynamicObjectCollection entry = roleDim.getDynamicObjectCollection("entry");
                    // Removes every entry with no entity type, and every entry whose entity number
                    // and prop key both match; && binds tighter than ||. All other entries stay on
                    // the record.
                    entry.removeIf(
                        it -> null == it.getDynamicObject("entitytype") || it.getString("entitytype.number").equals(
                            entityNum) && it.get("propkey").equals(propKey));
                    String roleId = roleDim.getString("role.id");
                    DimRoleInfoModel dimRoleInfoModel = new DimRoleInfoModel();
                    dimRoleInfoModel.setBuId(buId);
                    dimRoleInfoModel.setDimensionId(dimensionId);
                    dimRoleInfoModel.setRoleId(roleId);
                    dimRoleInfoModel.setOpType("delete");
                    // Every queried record is saved and logged, whether or not removeIf removed
                    // anything.
                    toUpdateRoleDims.add(roleDim);
                    curEffectDimRoleInfoModelList.add(dimRoleInfoModel);
                }
                roleDimHelper.update(toUpdateRoleDims.toArray(new DynamicObject[0]));
                // Results are appended only after the update succeeds, so a failed delete leaves
                // the caller's list as it was.
                effectDimRoleInfoModelList.addAll(curEffectDimRoleInfoModelList);
                return true;
            } catch (Exception ex) {
                if (args != null) {
                    // 阻止后续操作
                    args.setCancel(true);
                }
                LOG.error("删除维度映射失败," + ex.getMessage(), ex);
                // Marked before the try-with-resources closes the handle, so closing rolls back
                // instead of committing.
                txHandle.markRollback();
                view.showErrorNotification(
                        ResManager.loadKDString("删除维度映射失败。", "EntityCtrlServiceHelper_01",
                                "hrmp-hrcs-business", new Object[0]));
                return false;
            }
        }

    }

    /**
     * 删除指定实体字段的角色维度范围
     *
     * @param roleDimHelper
     * @param dimensionId
     * @param entityNum
     * @param propKey
     */
    public static void deleteRoleRange(HRBaseServiceHelper roleDimHelper, long dimensionId, String entityNum, String propKey, Long buId,
        List<DimRoleInfoModel> effectDimRoleInfoModelList) {
        // 手动开启事务
        try (TXHandle txHandle = TX.requiresNew()) {
            // Same steps as the view overload, but failure is reported by throwing KDBizException
            // after the rollback. This suits callers that have no form view.
            try {
                QFilter filter =
                    new QFilter("dimension.id", "=", dimensionId).and("bucafunc.id", "=", buId).and("entry.entitytype",
                        "=", entityNum).and("entry.propkey", "=", propKey);
                DynamicObject[] roleDims =
                    roleDimHelper.query("id,role.id,entry.entitytype,entry.propkey", new QFilter[] {filter});
                List<DynamicObject> toUpdateRoleDims = new ArrayList<>(16);
                List<DimRoleInfoModel> curEffectDimRoleInfoModelList = new ArrayList<>(16);
                for (DynamicObject roleDim : roleDims) {
                    DynamicObjectCollection entry = roleDim.getDynamicObjectCollection("entry");
                    entry.removeIf(
                        it -> null == it.getDynamicObject("entitytype") || it.getString("entitytype.number").equals(
                            entityNum) && it.get("propkey").equals(propKey));
                    String roleId = roleDim.getString("role.id");
                    DimRoleInfoModel dimRoleInfoModel = new DimRoleInfoModel();
                    dimRoleInfoModel.setBuId(buId);
                    dimRoleInfoModel.setDimensionId(dimensionId);
                    dimRoleInfoModel.setRoleId(roleId);
                    dimRoleInfoModel.setOpType("delete");
                    toUpdateRoleDims.add(roleDim);
                    curEffectDimRoleInfoModelList.add(dimRoleInfoModel);
                }
                roleDimHelper.update(toUpdateRoleDims.toArray(new DynamicObject[0]));
                // Appended only after a successful update, as in the view overload.
                effectDimRoleInfoModelList.addAll(curEffectDimRoleInfoModelList);
            } catch (Exception ex) {
                LOG.error("删除维度映射失败," + ex.getMessage(), ex);
                txHandle.markRollback();
                // The message is loaded through ResManager, so users see it in their locale.
                throw new KDBizException(
                        ResManager.loadKDString("删除维度映射失败。", "EntityCtrlServiceHelper_01",
                                "hrmp-hrcs-business", new Object[0]));
            }
        }

    }

    /**
     * 业务应用下权限项实体的排序
     *
     * @param appId
     * @return
     */
    public static Map<String, Integer> getPermTreeSeq(String appId) {
        // Maps entity number to tree index for the app. When no config exists it returns null, not
        // an empty map, so callers must check. The query orders by index, but the HashMap does not
        // keep that order.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entitytreecfg");
        QFilter filter = new QFilter("appid", "=", appId);
        DynamicObject[] dys = serviceHelper.queryOriginalArray("number,index", new QFilter[] {filter}, "index asc");
        if (dys.length == 0) {
            return null;
        }
        Map<String, Integer> ret = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            ret.put(dy.getString("number"), dy.getInt("index"));
        }
        return ret;
    }

    /**
     * 获取实体和字段对应的权限维度数据
     *
     * @param entityNumber
     * @param propKey
     * @return
     */
    public static List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String propKey) {
        // Returns one info map per dimension configured on the entity. With an empty propKey every
        // entry counts; otherwise only entries with that prop key do. Returns an empty list when
        // there is no config or no match.
        List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(16);
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject entityCtrlDyna = entityCtrlHelper.queryOne("entryentity.dimension,entryentity.propkey",
                new QFilter[]{new QFilter("entitytype.number", "=", entityNumber)});
        if (Objects.isNull(entityCtrlDyna)){
            return result;
        }
        DynamicObjectCollection entryDynaColl = entityCtrlDyna.getDynamicObjectCollection("entryentity");
        List<Long> ctrlDimIds = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject entryDyna : entryDynaColl) {
            // The emptiness check is repeated for every entry, but its result is the same each
            // time.
            if (HRStringUtils.isNotEmpty(propKey)) {
                String entryPropKey = entryDyna.getString("propkey");
                if (HRStringUtils.equals(propKey, entryPropKey)) {
                    ctrlDimIds.add(entryDyna.getLong("dimension.id"));
                }
            } else {
                ctrlDimIds.add(entryDyna.getLong("dimension.id"));
            }
        }
        if (kd.bos.util.CollectionUtils.isEmpty(ctrlDimIds)) {
            return result;
        }
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        // Only ids found in hrcs_dimension produce a map, and a dimension used by several fields
        // comes back once from the "in" query.
        DynamicObject[] dimDynaColl = dimHelper.query("id,number,name,enable,datasource,showtype,hrbu.id,entitytype.number,org_classify",
                new QFilter[]{new QFilter("id", "in", ctrlDimIds)});
        for (DynamicObject dimDyna : dimDynaColl) {
            Map<String, Object> dimInfoMap = Maps.newHashMapWithExpectedSize(16);
            dimInfoMap.put("id", dimDyna.getLong("id"));
            dimInfoMap.put("number", dimDyna.getString("number"));
            dimInfoMap.put("name", dimDyna.getString("name"));
            dimInfoMap.put("enable", dimDyna.getString("enable"));
            dimInfoMap.put("datasource", dimDyna.getString("datasource"));
            dimInfoMap.put("showtype", dimDyna.getString("showtype"));
            // hrbu.id is exposed under the key bucafuncid.
            dimInfoMap.put("bucafuncid", dimDyna.getLong("hrbu.id"));
            dimInfoMap.put("entitytype", dimDyna.getString("entitytype.number"));
            DynamicObjectCollection collection = dimDyna.getDynamicObjectCollection("org_classify");
            List<Object> orgClassList = new LinkedList<>();
            collection.forEach(item -> {
                // Each org-classify multi-select row contributes its base-data id through
                // fbasedataid_id.
                orgClassList.add(item.get("fbasedataid_id"));
            });
            dimInfoMap.put("orgClassifys", orgClassList);
            result.add(dimInfoMap);
        }
        return result;
    }

    /**
     * 获取实体各字段对应的权限维度映射
     *
     * @param entityNumber
     * @return
     */
    public static Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber) {
        // Maps each prop key to its dimension id, dimension number, ismust and authrange. If a
        // prop key repeats, the last entry wins.
        Map<String, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject entityCtrlDyna = entityCtrlHelper.queryOne("entryentity.propkey,entryentity.dimension,entryentity.ismust,entryentity.authrange",
                new QFilter[]{new QFilter("entitytype.number", "=", entityNumber)});
        if (Objects.isNull(entityCtrlDyna)){
            return result;
        }
        DynamicObjectCollection entryDynaColl = entityCtrlDyna.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDyna : entryDynaColl) {
            Map<String, Object> dimMappingMap = Maps.newHashMapWithExpectedSize(16);
            String propKey = entryDyna.getString("propkey");
            dimMappingMap.put("propkey", propKey);
            dimMappingMap.put("dimensionid", entryDyna.getLong("dimension.id"));
            dimMappingMap.put("dimensionnumber", entryDyna.getString("dimension.number"));
            dimMappingMap.put("ismust", entryDyna.getBoolean("ismust"));
            dimMappingMap.put("authrange", entryDyna.getString("authrange"));
            result.put(propKey, dimMappingMap);
        }
        return result;
    }

    /**
     * 获取实体控制中所有已经不存在的实体编码
     *
     * @return
     */
    public static Set<String> getAllNoExistEntityCtrlNumbers() {
        // Returns entity numbers referenced by hrcs_entityctrl that no longer exist in
        // bos_entityobject. The null filter reads all control rows.
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObjectCollection entityCtrlColl = entityCtrlHelper.queryOriginalCollection("entitytype", null);
        Set<String> allEntityCtrlNumbers =
                entityCtrlColl.stream().map(dyna -> dyna.getString("entitytype")).collect(Collectors.toSet());
        HRBaseServiceHelper entityObjectHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObjectCollection existedEntityColl = entityObjectHelper.queryOriginalCollection("number",
                new QFilter[]{new QFilter("number", "in", allEntityCtrlNumbers)});
        Set<String> existedEntityNumbers =
                existedEntityColl.stream().map(dyna -> dyna.getString("number")).collect(Collectors.toSet());
        // Taking away the numbers that do exist leaves only the missing ones; the set is changed
        // in place and returned.
        allEntityCtrlNumbers.removeAll(existedEntityNumbers);
        return allEntityCtrlNumbers;
    }

    /**
     * Reads the form-meta inherit path for the entity number and returns true when it is non-empty
     * and contains the fixed marker.
     */
    private static boolean isVirEntity(DynamicObject entityType) {
        boolean isVir = false;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("inheritpath",
                new QFilter[]{new QFilter("number", "=", entityType.getString("number"))});
        String inheritPath = dynamicObject.getString("inheritpath");
        if (!HRStringUtils.isEmpty(inheritPath) && inheritPath.contains("4MFT3ZK4UASV")) {
            isVir = true;
        }
        return isVir;
    }

    /**
     * Dynamic forms and reports count at once; the form-meta query runs only for other model
     * types.
     */
    public static boolean isDynOrVir(DynamicObject entityType) {
        boolean isDynamicFormType = checkModelType(entityType);
        boolean isDynOrVir;
        if (isDynamicFormType) {
            isDynOrVir = true;
        } else {
            isDynOrVir = isVirEntity(entityType);
        }
        return isDynOrVir;
    }

    /**
     * Prepares deletion of entity-control rows. For each record in ids it considers entry rows
     * listed in entryIds, or all rows when entryIds is null. It collects range keys per record id,
     * before-image log rows and affected roles, then stores them as JSON in the operate option. If
     * any selected row is system preset it returns false at once and leaves the option unset.
     */
    public static boolean beforeDelOp(Set<Long> ids, Set<Long> entryIds, OperateOption operateOption) {
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] selectData = entityCtrlHelper
                .query("id,entitytype,bizapp,entryentity.dimension,entryentity.propkey,entryentity.authrange,entryentity.ismust,entryentity.issyspreset,entryentity.seq",
                        new QFilter[]{new QFilter("id", "in", ids)});
        // Shared across all records, so roles accumulate across entities through getDimRelRoles.
        Map<Long, List<String>> dimRoles = new HashMap<>(ids.size());
        Map<Long, List<String>> toDelDimRoleRangeMap = Maps.newHashMapWithExpectedSize(selectData.length);
        Map<Long, List<EntityCtrlModel>> entityCtrlLogInfoMap = Maps.newHashMapWithExpectedSize(selectData.length);
        for (DynamicObject selectDatum : selectData) {
            DynamicObject entityType = selectDatum.getDynamicObject("entitytype");
            // A record whose entity is gone is skipped and adds no range or log entry.
            if (Objects.isNull(entityType)) {
                LOG.debug("entityType not exist.");
                continue;
            }
            String appId = selectDatum.getString("bizapp.id");
            String entityNum = entityType.getString("number");
            // The bu id comes from the entity number and the record's business app, and is used
            // both in the range keys and in getDimRelRoles.
            String buId = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityNum, appId);
            DynamicObjectCollection collection = selectDatum.getDynamicObjectCollection("entryentity");
            List<Integer> selectRows = new ArrayList<>(collection.size());
            EntityCtrlModel entityCtrlModel = new EntityCtrlModel(entityNum);
            List<EntityCtrlEntryRowModel> beforeEntryRows = Lists.newArrayListWithExpectedSize(collection.size());
            Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(entityNum);
            long id = selectDatum.getLong("id");
            List<String> toDelDimRoleRanges =
                    toDelDimRoleRangeMap.computeIfAbsent(id, k -> Lists.newArrayListWithExpectedSize(collection.size()));
            for (DynamicObject entryRow : collection) {
                if (entryIds == null || (entryIds.contains(entryRow.getLong("id")))) {
                    if (entryRow.getBoolean("issyspreset")) {
                        return false;
                    }
                    // seq is one-based; subtracting one gives the row's index in collection, which
                    // getDimRelRoles expects.
                    selectRows.add(entryRow.getInt("seq") - 1);
                    long dimId = entryRow.getLong("dimension.id");
                    String propKey = entryRow.getString("propkey");
                    // Key layout dimId|entityNum|propKey|buId, e.g. dimension 10, entity e, prop p
                    // and bu 7 give "10|e|p|7".
                    toDelDimRoleRanges.add(dimId + "|" + entityNum + "|" + propKey + "|" + buId);
                    EntityCtrlEntryRowModel tmp =
                            new EntityCtrlEntryRowModel(entityFieldMap.get(propKey), entryRow.getString("dimension.name"),
                                    entryRow.getString("authrange"), entryRow.getBoolean("ismust"));
                    beforeEntryRows.add(tmp);
                }
            }
            // Unboxes the row indexes into the int array that getDimRelRoles takes.
            int[] rows = new int[selectRows.size()];
            for (int index = 0; index < selectRows.size(); index++) {
                rows[index] = selectRows.get(index);
            }
            List<EntityCtrlModel> entityCtrlLogInfos =
                    entityCtrlLogInfoMap.computeIfAbsent(id, k -> Lists.newArrayListWithExpectedSize(collection.size()));
            // Roles are looked up before any deletion, so the log records the state as it was
            // before the change.
            List<DimRoleInfoModel> effectDimRoleInfoModelList = getDimRelRoles(entityType, collection, rows, dimRoles, buId);
            entityCtrlModel.setBeforeEntryRows(beforeEntryRows);
            entityCtrlModel.setEffectDimRoleList(effectDimRoleInfoModelList);
            entityCtrlModel.setLogType(4020L);
            entityCtrlLogInfos.add(entityCtrlModel);
        }
        // Both variables are written only after every record passes the preset check; consumers
        // read them under the keys toDelDimRoleRanges and logInfos.
        operateOption.setVariableValue("toDelDimRoleRanges", SerializationUtils.toJsonString(toDelDimRoleRangeMap));
        operateOption.setVariableValue("logInfos", JSONArray.toJSONString(entityCtrlLogInfoMap));
        return true;
    }
}
