/*
 * Keeps the working state of a role permission assignment page as JSON strings, in two stores. The
 * per-page IPageCache holds the assigned cloud, app and business-unit-function id sets, data
 * permission models, dimension info and function permission lists. The distributed "hrcs" cache
 * holds per-page hash entries for dimension control data, group control lists and dimension filter
 * results. Getters mostly turn an absent or empty value into an empty collection. The "assigned"
 * lookups take an id set from the page cache and resolve it against a full map that is loaded from
 * the service helpers on first use. clearControl() drops all three distributed hashes of the
 * current page together.
 */
package kd.hr.hrcs.bussiness.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 缓存工具类
 *
 */
public class PermPageCacheUtil {

    private static final Log LOGGER = LogFactory.getLog(PermPageCacheUtil.class);
    /**
     * Static, so all instances and all pages share one distributed cache; entries are kept apart
     * only by the cacheKey strings callers pass, which clearControl() builds as a prefix plus the
     * page id.
     */
    private static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("hrcs");
    /**
     * Only addControl and setGrpControlList pass this expiry to hset; setDimResultSet writes
     * without it.
     */
    private static int CONTROL_TIMEOUT = 60 * 10 * 1;// 600s

    /**
     * 分组缓存key前缀
     */
    public static final String GRP_CONTROL_PREFIX = "grpControl_";
    /**
     * Together with GRP_CONTROL_PREFIX and DIM_RESULT_PREFIX, this is joined to the page id to
     * form the distributed hash keys that clearControl() removes.
     */
    public static final String CONTROL_PREFIX = "control_";
    public static final String DIM_RESULT_PREFIX = "dimResult_";

    /**
     * Joined to a business-unit-function id to give one page cache entry per id, so the data
     * permission model of each function is stored and removed on its own.
     */
    public static final String DATA_PERM_PREFIX = "dataPerm_";
    public static final String ASSIGNED_DIM_INFO= "assignedDimInfo";
    public static final String REAL_TIME_BUCAFUNC_DIM_INFO= "bucaFuncDimInfo";
    public static final String FUNC_PERM_DATA_LIST= "funcPermDataList";
    public static final String ORIGINAL_FUNC_PERM_DATA_LIST= "originalFuncPermDataList";
    public static final String DO_NOT_SAVE_DIM_GRP = "doNotSaveDimGrp";

    /**
     * Every page-level getter and setter goes through this one cache, so all instances wrapping
     * the same page cache see each other's writes.
     */
    private IPageCache pageCache;

    public static final String KEYLIST = "PermPageCache_KeyList";
    private static final String FIELD_PERM_CACHE = "fieldPermCache";
    public static final String CONTROL_MAP = "controlMap";
    
    /**
     * Wraps an existing page cache and seeds the key list if the cache has none yet.
     */
    public PermPageCacheUtil(IPageCache pPageCache){
        this.pageCache = pPageCache;
        addExtraKey();
    }

    public PermPageCacheUtil(IFormView formView, boolean batchSave){
        // Builds a fresh page cache bound to the view's page id; batchSave is passed straight to
        // PageCache.
        this.pageCache = new PageCache(formView.getPageId(), batchSave);
        addExtraKey();
    }

    /**
     * set页面缓存
     * @param pageCache 页面缓存
     */
    public void setPageCache(IPageCache pageCache) {
        // Copies every entry of the given cache into the held one, overwriting equal keys; the
        // held reference itself is not replaced.
        this.pageCache.put(pageCache.getAll());
    }

    /**
     * 获得所有人力产品业务单元对象Map，key为人力产品对象id
     */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        // Load-once memo: the first call fetches all business-unit functions from
        // HrbuCaControlHelper and stores them as JSON, and later calls on the same page only
        // deserialize.
        String allHrBuCaFuncJson = pageCache.get("businessList");
        Map<String, Map<String, Object>> allHrBuCaFuncMap;
        if (HRStringUtils.isEmpty(allHrBuCaFuncJson)) {
            allHrBuCaFuncMap = HrbuCaControlHelper.getAllHRBuCaFuncMapForPerm();
            pageCache.put("businessList", SerializationUtils.toJsonString(allHrBuCaFuncMap));
        } else {
            // Deserialized as a raw Map, so the inner maps and their values are whatever the JSON
            // parser produces, not the objects the helper first returned.
            allHrBuCaFuncMap = SerializationUtils.fromJsonString(allHrBuCaFuncJson, Map.class);
        }
        return allHrBuCaFuncMap;
    }

    /**
     * 获得所有应用的人力产品业务单元对象Map，key为应用id
     */
    public Map<String, Map<String, String>> getAllAppHrBuCaMap() {

        String allHrBuCaFuncJson = pageCache.get("allAppBucaMap");
        Map<String, Map<String, String>> allHrBuCaFuncMap;
        if (HRStringUtils.isEmpty(allHrBuCaFuncJson)) {
            // Passing null asks RoleServiceHelper for the map of every app; the result is then
            // memoized under "allAppBucaMap" in the same way as getAllHrBuCaMap.
            allHrBuCaFuncMap = RoleServiceHelper.getAppBuCaFuncMap(null);
            pageCache.put("allAppBucaMap", SerializationUtils.toJsonString(allHrBuCaFuncMap));
        } else {
            allHrBuCaFuncMap = SerializationUtils.fromJsonString(allHrBuCaFuncJson, Map.class);
        }
        return allHrBuCaFuncMap;
    }

    /**
     * 获得页面已分配的人力产品业务单元对象id集合
     */
    public Set<String> getAssignedHrBuCaSet() {
        String currentBuCaFuncJson = pageCache.get("assignedBuCaIds");
        // Starts as a new empty set, so callers always get a set they can iterate, even before
        // setAssignedHrBuCaSet has ever run.
        Set<String> hrBuCaFuncSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(currentBuCaFuncJson)) {
            hrBuCaFuncSet = SerializationUtils.fromJsonString(currentBuCaFuncJson, Set.class);
        }
        return hrBuCaFuncSet;
    }

    /**
     * 设置页面已分配的人力产品业务单元对象id集合
     */
    public void setAssignedHrBuCaSet(Set<String> hrBuCaFuncIds) {
        // Overwrites the whole stored set; getAllDataPerm and clearAllDataPerm iterate whatever
        // set is stored here at the time they run.
        getPageCache().put("assignedBuCaIds", SerializationUtils.toJsonString(hrBuCaFuncIds));
    }

    /**
     * 获得页面已选应用集合
     */
    public Set<String> getAssignedAppSet() {
        String assignedAppJson = pageCache.get("assignedAppIds");
        Set<String> assignedAppIdSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(assignedAppJson)) {
            assignedAppIdSet = SerializationUtils.fromJsonString(assignedAppJson, Set.class);
        }
        return assignedAppIdSet;
    }

    /**
     * 设置页面已选应用
     */
    public void setAssignedAppSet(Set<String> appSet) {
        pageCache.put("assignedAppIds", SerializationUtils.toJsonString(appSet));
    }


    /**
     * 获得页面已分配的云
     */
    public Set<String> getAssignedCloudSet() {
        // Nothing in this class writes "assignedCloudIds"; the method only reads the key and
        // returns an empty set when it is absent.
        String assignedCloudJson = pageCache.get("assignedCloudIds");
        Set<String> assignedCloudIdSet = Sets.newHashSet();
        if (HRStringUtils.isNotEmpty(assignedCloudJson)) {
            assignedCloudIdSet = SerializationUtils.fromJsonString(assignedCloudJson, Set.class);
        }
        return assignedCloudIdSet;
    }


    /**
     * 获得页面已选应用的人力产品功能集合Map，key为应用id
     */

    public Map<String, Map<String, String>> getAssignedAppHrBuCaMap() {

        Set<String> assignedAppSet = getAssignedAppSet();

        // May trigger the load-once fetch of every app's map on the first call.
        Map<String, Map<String, String>> allAppBuCaMap = getAllAppHrBuCaMap();

        Map<String, Map<String, String>> resultMap = Maps.newHashMapWithExpectedSize(assignedAppSet.size());

        for (String appId : assignedAppSet) {
            // An assigned app id that is missing from the full map is still put into the result,
            // with a null value.
            resultMap.put(appId, allAppBuCaMap.get(appId));
        }

        return resultMap;
    }

    /**
     * 获得页面已分配的人力产品业务单元对象集合Map
     */
    public Map<String, Map<String, Object>> getAssignedHrBuCaMap() {
        //已分配的功能id
        Set<String> assignedHrBuCaSet = this.getAssignedHrBuCaSet();
        //所有功能的map
        Map<String, Map<String, Object>> allHrBuCaMap = getAllHrBuCaMap();
        //最终返回的map集合
        Map<String, Map<String, Object>> resultMap = Maps.newHashMapWithExpectedSize(assignedHrBuCaSet.size());

        for (String buCaId : assignedHrBuCaSet) {
            // Same rule as for apps: an assigned id that getAllHrBuCaMap does not contain maps to
            // null rather than being skipped.
            resultMap.put(buCaId, allHrBuCaMap.get(buCaId));

        }

        return resultMap;
    }



    /**
     * get页面缓存
     */
    public IPageCache getPageCache() {
        return pageCache;
    }

    public final void addExtraKey(){
        // getKeyList never returns null, so the first test in the next condition always passes;
        // seeding therefore happens whenever the stored list is absent or empty.
        List<String> keyList = getKeyList();
        if(keyList!=null&&keyList.size()==0){
            // Seeds the seven custom filter keys and persists the list once; if a non-empty list
            // is already cached it is left untouched, so repeated construction does not duplicate
            // entries.
            keyList.add("CustomFilter_OrgIds");
            keyList.add("CustomFilter_DimObjIds");
            keyList.add("CustomFilter_UserIds");
            keyList.add("CustomFilter_RoleIds");
            keyList.add("CustomQFilter_DimObjIds");
            keyList.add("CustomQFilter_UserIds");
            keyList.add("CustomQFilter_RoleIds");
        
            pageCache.put(KEYLIST, SerializationUtils.toJsonString(keyList));
        }
    }
    public String get(String key){
        return pageCache.get(key);
    }
    public List<String> getKeyList() {
        List<String> keyList;
        String keyListValue = pageCache.get(KEYLIST);
        if (StringUtils.isNotEmpty(keyListValue)) {
            // Deserialized as a raw List; absent or empty text yields a new empty ArrayList, which
            // addExtraKey relies on.
            keyList = SerializationUtils.fromJsonString(keyListValue, List.class);
        } else {
            keyList = new ArrayList<>();
        }
        return keyList;
    }

    public void put(String key, String value){
        pageCache.put(key, value);
    }


    public void remove(String key) {
        pageCache.remove(key);
    }

    /**
     * Generic only by an unchecked cast, so the caller's declared type is not checked. A missing
     * value, empty text or an empty parsed map all give a new HashMap(16).
     */
    public <T> T getMapData(String key) {
        String json = pageCache.get(key);
        if(HRStringUtils.isEmpty(json)){
            return (T) new HashMap<>(16);
        }
        //json转map
        Map resultMap = SerializationUtils.fromJsonString(json, Map.class);
        if (CollectionUtils.isEmpty(resultMap)) {
            return (T) new HashMap<>(16);
        }
        return (T) resultMap;
    }

    public <T> T getListData(String key) {
        String json = pageCache.get(key);
        if(HRStringUtils.isEmpty(json)){
            // Absent or empty text gives an empty list; any other text is parsed as a raw List and
            // cast to the caller's type without a check.
            return (T)Lists.newArrayList();
        }
        //json转List
        return (T) SerializationUtils.fromJsonString(json, List.class);
    }

    /**
     * 返回数据权限信息
     * key:hrBusinessId
     * value:dataRestrictionModel
     */
    public Map<String, RoleDataPermModel> getAllDataPerm() {
        // Built from the assigned id set, not by scanning the cache. For example, with assigned
        // {"a","b"} and only dataPerm_a stored, the result holds only key "a".
        Map<String, RoleDataPermModel> result = Maps.newHashMapWithExpectedSize(16);
        Set<String> assignedHrBuCaSet = getAssignedHrBuCaSet();
        assignedHrBuCaSet.forEach(key -> {
            String value = pageCache.get(DATA_PERM_PREFIX + key);
            if (HRStringUtils.isNotEmpty(value)) {
                result.put(key, SerializationUtils.fromJsonString(value, RoleDataPermModel.class));
            }
        });

        return result;
    }
    public void addAllDataPerm(Map<String, RoleDataPermModel> map) {
        // Writes one dataPerm_<id> entry per map key; it does not add those ids to the assigned
        // set, so getAllDataPerm returns them only if they are also assigned.
        map.forEach(this::addDataPerm);
    }

    /**
     * 返回数据权限信息
     * @param buFunId hrBusinessId
     * @return roleDataRestrictionModel
     */
    public RoleDataPermModel getDataPerm(String buFunId) {
        // Returns null rather than an empty model when no entry exists for the id.
        String value = pageCache.get(DATA_PERM_PREFIX + buFunId);
        if (HRStringUtils.isNotEmpty(value)) {
            return SerializationUtils.fromJsonString(value, RoleDataPermModel.class);
        }
        return null;
    }

    /**
     * 添加数据权限信息
     * @param buFunId hrBusinessId
     * @param roleDimGrpMap 数据限制
     */
    public void addDataPerm(String buFunId, RoleDataPermModel roleDimGrpMap) {
        pageCache.put(DATA_PERM_PREFIX + buFunId, SerializationUtils.toJsonString(roleDimGrpMap));
    }

    public void clearAllDataPerm() {
        // Removes entries only for ids in the currently stored assigned set, so data permission
        // entries for ids already dropped from that set remain in the page cache.
        Set<String> assignedHrBuCaSet = getAssignedHrBuCaSet();
        assignedHrBuCaSet.forEach(buFuncId -> {
            pageCache.remove(DATA_PERM_PREFIX + buFuncId);
        });
    }


    /**
     * 缓存维度管控分配数据
     * @param cacheKey 缓存key，总key
     * @param key 分组key
     * @param roleDimGrpMap 数据限制
     */
    public void addControl(String cacheKey, String key, Map<String, Object> roleDimGrpMap) {
        LOGGER.debug("Got add control params cacheKey: {}, key: {}, roleDimGrpMap: {}.", cacheKey, key, roleDimGrpMap);
        // A null map deletes the field from the hash instead of storing an empty value, so
        // getControl later returns null for it.
        if (Objects.isNull(roleDimGrpMap)) {
            CACHE.remove(cacheKey, key);
        } else {
            // The field name and the JSON body are turned into bytes with the platform default
            // charset, and getControl decodes them the same way; the write refreshes the 600
            // second expiry.
            CACHE.hset(cacheKey, key.getBytes(), SerializationUtils.toJsonString(roleDimGrpMap).getBytes(), CONTROL_TIMEOUT);
        }
    }
    /**
     * 获取缓存的维度管控分配数据
     * @param cacheKey 缓存key，总key
     * @param key 分组key
     * @return roleDimGrpMap 数据限制
     */
    public Map<String, Object> getControl(String cacheKey, String key) {
        LOGGER.debug("Got get control params cacheKey: {}, key: {}.", cacheKey, key);
        // Returns null both when the field is missing and when it holds zero bytes.
        byte[] value = CACHE.hget(cacheKey, key.getBytes());
        if (Objects.nonNull(value) && value.length > 0) {
            return SerializationUtils.fromJsonString(new String(value), Map.class);
        }
        return null;
    }
    /**
     * 获取所有缓存维度管控分配数据
     * @param cacheKey 缓存key，总key
     */
    public Map<String, Map<String, Object>> getAllControl(String cacheKey) {
        LOGGER.debug("Got get all control params cacheKey: {}.", cacheKey);
        // Reads the whole hash in one call; fields with empty values are skipped, and byte keys
        // are turned back into Strings with the default charset.
        Map<byte[], byte[]> cacheResult = CACHE.hgetAll(cacheKey);
        Map<String,  Map<String, Object>> result = new HashMap<>(cacheResult.size());
        cacheResult.forEach((key, valueBytes) -> {
            if (null != valueBytes && valueBytes.length > 0) {
                Map<String, Object> tempValue = SerializationUtils.fromJsonString(new String(valueBytes), Map.class);
                result.put(new String(key), tempValue);
            }
        });
        return result;
    }

    /**
     * 从缓存获取字段权限信息
     *
     * @return 字段权限信息
     */
    public Map<String, UserRoleFieldPermInfo> getFieldPermData() {

        String jsonStr = pageCache.get(FIELD_PERM_CACHE);
        // Passes the raw stored text to FieldPermInfoJsonUtil.fromJsonStr, which may be null if
        // nothing was cached.
        return FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
    }



    /**
     * 清除缓存管控分配数据
     * @param cacheKey 缓存key，总key
     */
    public void clearControl(String cacheKey) {
        LOGGER.debug("Got clear control params cacheKey: {}.", cacheKey);
        // Removes the whole hash for cacheKey, so every group key under it is gone at once.
        CACHE.remove(cacheKey);
    }

    /****************************分组操作***************************************/

    /**
     * 从缓存获取分组控制数据
     * @param cacheKey 缓存key，总key
     * @param key      分组key
     * @return 分配的数据
     */
    public List<String> getGrpControlList(String cacheKey, String key) {
        LOGGER.debug("Got get group control params cacheKey: {}, key: {}.", cacheKey, key);
        // A missing field or an empty value gives a new empty list, so callers can add to or
        // iterate the result without a null check.
        byte[] valueBytes = CACHE.hget(cacheKey, key.getBytes());
        List<String> result;
        if (null != valueBytes && valueBytes.length > 0) {
            result = SerializationUtils.fromJsonStringToList(new String(valueBytes), String.class);
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * 缓存分组控制数据，为空时删除缓存
     * @param cacheKey 缓存key，总key
     * @param key      分组key
     * @param values   控制数据
     */
    public void setGrpControlList(String cacheKey, String key, Collection<String> values) {
        LOGGER.debug("Got set group control params cacheKey: {}, key: {}, values: {}.", cacheKey, key, values);
        // A null or empty collection removes the field, keeping the rule that an empty group is
        // never stored.
        if (null == values || values.isEmpty()) {
            CACHE.remove(cacheKey, key);
        } else {
            // The collection is stored as a JSON array, read back by getGrpControlList as a List
            // of String; duplicates in a List input are kept.
            CACHE.hset(cacheKey, key.getBytes(), SerializationUtils.toJsonString(values).getBytes(), CONTROL_TIMEOUT);
        }
    }

    /**
     * 清除，分组控制数据
     * @param cacheKey 缓存key，总key
     */
    public void clearGrpControlList(String cacheKey) {
        LOGGER.debug("Got clear group control params cacheKey: {}.", cacheKey);
        // Same operation as clearControl(String); both remove the entire hash named by cacheKey.
        CACHE.remove(cacheKey);
    }

    /**
     * 设置已分配的人力产品维度到页面缓存
     * @param dimInfoMap key:维度id
     *                  value:key/value结构的维度信息
     */
    public void setAssignedDimIntoCache(Map<String, Map<String, Object>> dimInfoMap) {
        // Replaces the whole stored map; getAssignedDimInfo reads it back through getMapData.
        pageCache.put(ASSIGNED_DIM_INFO, SerializationUtils.toJsonString(dimInfoMap));
    }

    /**
     * 获取缓存中的人力产品维度信息
     */
    public Map<String, Map<String, Map<String, Object>>> getRealTimeBuCaFuncDim() {
        return getMapData(REAL_TIME_BUCAFUNC_DIM_INFO);
    }

    /**
     * 设置已分配的人力产品维度到缓存
     * @param dimInfoMap key:人力产品业务单元id#功能id
     *                  value:key/value结构的维度信息
     */
    public void setRealTimeBuCaFuncDim(Map<String, Map<String, Map<String,Object>>> dimInfoMap) {
        // Stored under a key separate from ASSIGNED_DIM_INFO and read back through
        // getRealTimeBuCaFuncDim.
        pageCache.put(REAL_TIME_BUCAFUNC_DIM_INFO, SerializationUtils.toJsonString(dimInfoMap));
    }

    /**
     * 设置角色已分配的维度到缓存
     * @param roleId 角色id
     */
    public void setAssignedDimIntoCache(String roleId) {
        //维度id和维度信息的映射
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        // Loads only the "dimension" reference of each role-dimension row for the role; the dotted
        // property reads below take their values from that reference.
        DynamicObject[] dynamicObjects = helper.query("dimension", new QFilter[]{new QFilter("role", "=", roleId)});
        // Rows whose dimension id is empty are dropped before toMap, and the merge function keeps
        // the first row when two rows share a dimension id, so duplicates cannot throw.
        Map<String, Map<String, Object>> dimInfoMap = Arrays.stream(dynamicObjects)
                .filter(item -> HRStringUtils.isNotEmpty(item.getString("dimension.id")))
                .collect(Collectors.toMap(
                        item -> item.getString("dimension.id"),
                        item -> {
                            //维度键值对信息
                            Map<String, Object> dimMap = new HashMap<>(16);
                            //维度id
                            dimMap.put("dimId",item.getString("dimension.id"));
                            //维度编码
                            dimMap.put("dimensionNumber",item.getString("dimension.number"));
                            //维度的typeshow
                            dimMap.put("showType",item.getString("dimension.showtype"));
                            //维度source
                            dimMap.put("dataSource",item.getString("dimension.datasource"));
                            //维度名称
                            dimMap.put("dimensionName",item.getString("dimension.name"));
                            // The showtype is read again here to pick the branch; only the value
                            // "checkbox" gets enum data.
                            String showType = item.getString("dimension.showtype");
                            if(HRStringUtils.equals("checkbox", showType)) {
                                // 如果是枚举类型，将枚举值和id置入
                                DynamicObjectCollection dimEnumColl = item.getDynamicObjectCollection("dimension.entry");
                                // The value list and the id list are built from the same entry
                                // collection in the same order, so index i of enumList pairs with
                                // index i of enumIdList.
                                List<String> valueList = dimEnumColl.stream().map(enumItem->enumItem.getString("value")).collect(Collectors.toList());
                                List<Long> idList = dimEnumColl.stream().map(enumItem->enumItem.getLong("id")).collect(Collectors.toList());
                                dimMap.put("enumList",valueList);
                                dimMap.put("enumIdList",idList);
                            }

                            return dimMap;
                        },
                        (entity1, entity2) -> entity1));

        // Calls the map overload, which replaces any dimension info already cached for the page.
        setAssignedDimIntoCache(dimInfoMap);
    }

    /**
     * 获取页面已分配的人力产品业务单元维度Map
     * @return key:维度id
     *              value:key/value结构的维度信息
     */
    public Map<String, Map<String, Object>> getAssignedDimInfo() {
        return getMapData(ASSIGNED_DIM_INFO);
    }


    /**
     * 获取功能属性dataList(allPermData/hr_roledataperm)，如果中途分配数据，这里的rolePerms是最新的值
     */
    public List<Map<String, String>> getFuncPermDataList() {
        return getListData(FUNC_PERM_DATA_LIST);
    }


    public void updateFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        pageCache.put(FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(funcPermDataList));
    }

    /**
     * 获取功能属性dataList(allPermData/hr_roledataperm)(如果中途分配数据，这里的rolePerms无法时时更新)
     */
    public List<Map<String, String>> getRoleFuncPermDataList() {
        // Reads the "rolePerms" key, which no setter in this class writes; like the other list
        // getters it returns an empty list when the key is absent.
        return getListData("rolePerms");
    }

    /**
     * 获取功能属性原始dataList(allPermData/hr_roledataperm)
     */
    public List<Map<String, String>> getOriginalFuncPermDataList() {
        return getListData(ORIGINAL_FUNC_PERM_DATA_LIST);
    }

    /**
     * 设置功能属性原始dataList(allPermData/hr_roledataperm)
     */
    public void setOriginalFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        pageCache.put(ORIGINAL_FUNC_PERM_DATA_LIST, SerializationUtils.toJsonString(funcPermDataList));
    }


    /**
     * 获取缓存中已分配的角色功能对象分配维度值信息
     *
     * @return key:人力产品业务单元id#功能id
     * value:key/value结构的维度信息
     */
    public Map<String, Map<String, Map<String, Object>>> getAssignedHrBuCaDim() {
        // Holds the working copy, which setAssignedHrBuCaDim overwrites and clearAssignedHrBuCaDim
        // removes; the original copy is stored separately under "originalHrBuFuncDimMap".
        return getMapData("hrBuFuncDimMap");
    }

    /**
     * 获取角色功能对象原始维度值信息
     *
     * @return key:人力产品业务单元id#功能id
     * value:key/value结构的维度信息
     */
    public Map<String, Map<String, Map<String, Object>>> getOriginalHrBuCaDim() {
        return getMapData("originalHrBuFuncDimMap");
    }


    /**
     * 获得从库中查询出的角色-维度关联数据
     */
    public Map<String, Set<String>> getRoleDimData() {
        // The declared Set values are only a cast; after JSON parsing the inner values may be
        // lists.
        return getMapData("roleDimMapInDb");
    }

    /**
     * 将从库中查询出的角色-维度关联数据缓存，默认清空后缓存
     */
    public void setRoleDimData(Map<String, Set<String>> roleDimData) {
        pageCache.put("roleDimMapInDb", SerializationUtils.toJsonString(roleDimData));
    }


    /**
     * 获取已分配的用户维度数据
     *
     * @return key:维度id#人力产品功能id
     */
    public Map<String, Map<String, String>> getAssignedDim() {
        // Flattens the nested map from the page cache into one entry per dimension and function.
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = getAssignedHrBuCaDim();
        Map<String, Map<String, String>> assignedDimMap = Maps.newHashMapWithExpectedSize(16);
        // 开始转换
        assignedHrBuCaDim.forEach((hrBuCaFuncId, dimMap) -> {
            // The inner map keys are ignored; each entry is keyed by its own "dimId" value joined
            // with the function key.
            dimMap.forEach((key, dimInfo) -> {
                String dimId = (String) dimInfo.get("dimId");
                Map<String, String> tempMap = Maps.newHashMapWithExpectedSize(3);
                tempMap.put("buCaFuncId", hrBuCaFuncId);
                tempMap.put("dimId", dimId);
                tempMap.put("dimensionNumber", (String) dimInfo.get("dimensionNumber"));
                // Example: function key "u1#f1" with dimInfo {dimId:"d9", dimensionNumber:"N1"}
                // yields key "d9#u1#f1" mapped to {buCaFuncId:"u1#f1", dimId:"d9",
                // dimensionNumber:"N1"}; a repeated key keeps the last entry.
                assignedDimMap.put(dimId + "#" + hrBuCaFuncId, tempMap);
            });
        });
        return assignedDimMap;
    }

    /**
     * 将缓存中已分配的角色功能对象分配维度值信息缓存
     *
     * @param hrBuCaFuncDimMap key:人力产品业务单元id#功能id
     *                         value:key/value结构的维度信息
     */
    public void setAssignedHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaFuncDimMap) {
        pageCache.put("hrBuFuncDimMap", SerializationUtils.toJsonString(hrBuCaFuncDimMap));
    }

    /**
     * 将角色功能对象原始维度值信息缓存
     *
     * @param hrBuCaFuncDimMap key:人力产品业务单元id#功能id
     *                         value:key/value结构的维度信息
     */
    public void setOriginalHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaFuncDimMap) {
        pageCache.put("originalHrBuFuncDimMap", SerializationUtils.toJsonString(hrBuCaFuncDimMap));
    }

    /**
     * 清除已分配的角色功能对象维度值信息缓存
     */
    public void clearAssignedHrBuCaDim() {
        // Only the working copy is removed; the original copy stays cached.
        pageCache.remove("hrBuFuncDimMap");
    }


    /**
     * 分配应用实体
     *
     * @param appEntityMap key:应用id value:应用下的实体编码集合
     */
    public void setAssignedAppEntity(Map<String, List<String>> appEntityMap) {
        pageCache.put("assignedAppEntityMap", SerializationUtils.toJsonString(appEntityMap));
    }

    /**
     * 查看已分配的应用实体
     *
     * @return Map<String, List < String>> key:应用id value<应用下的实体编码集合>
     */
    public Map<String, List<String>> getAssignedAppEntity() {
        return getMapData("assignedAppEntityMap");
    }

    /**
     * 设置标识，不保存维度组信息至数据库
     */
    public void setDoNotSaveDimGrp() {
        // Nothing in this class resets the flag; it stays set until remove(DO_NOT_SAVE_DIM_GRP) is
        // called or the page cache is discarded.
        pageCache.put(DO_NOT_SAVE_DIM_GRP, "1");
    }

    /**
     * 查询标识，是否保存维度组信息到数据库
     */
    public boolean getDoNotSaveDimGrp() {
        // True only when the stored value is exactly "1"; absent means the dimension groups are
        // saved.
        return HRStringUtils.equals("1", pageCache.get(DO_NOT_SAVE_DIM_GRP));
    }

    public void updateAssignedBuCaFunc(Map<String, Set<String>> assignedCloudBuCaFunc) {
        Set<String> assignedBuCaFuncSet = Sets.newHashSetWithExpectedSize(16);
        // Takes the union of every cloud's function id set, so an id listed under several clouds
        // appears once.
        assignedCloudBuCaFunc.values().forEach(assignedBuCaFuncSet::addAll);
        // An empty union leaves the stored assigned set unchanged rather than clearing it.
        if (!CollectionUtils.isEmpty(assignedBuCaFuncSet)) {
            setAssignedHrBuCaSet(assignedBuCaFuncSet);
        }
    }


    /**
     * 设置单据和它配置的人力产品功能Map，为空时删除缓存
     * @param entityBuCaFuncMap 单据和它配置的人力产品功能Map
     */
    public void setEntityBuCaFuncMap(Map<String, Map<String, String>> entityBuCaFuncMap) {
       // An empty or null map removes the key instead of storing an empty JSON object, so the
       // getter then returns an empty map.
       if(CollectionUtils.isEmpty(entityBuCaFuncMap)){
           pageCache.remove("assignedEntityBuCaFuncMap");
           return;
       }
        pageCache.put("assignedEntityBuCaFuncMap", SerializationUtils.toJsonString(entityBuCaFuncMap));
    }

    /**
     * 查询已分配的单据和它配置的人力产品功能Map
     * @return 单据和它配置的人力产品功能Map
     */
    public Map<String, Map<String, String>> getAssignedEntityBuCaFuncMap() {
        // Uses Jackson with a TypeReference so the nested values come back typed as String maps,
        // unlike the raw Map from getMapData.
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(16);
        String json = get("assignedEntityBuCaFuncMap");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            // If readValue throws, result keeps the empty map created above, so parse failures
            // yield an empty map and a log line instead of an exception.
            result = mapper.readValue(json, new TypeReference<Map<String, Map<String, String>>>() {
            });
        } catch (JsonProcessingException e) {
            LOGGER.error("parse assignedEntityBuCaFuncMap error :" + json);
        }
        return result;
    }


    /**
     * 设置原始角色维度组Map
     * @param roleDataPermModelMap 原始角色维度组Map
     */
    public void setOriginalDataPerm(Map<String, RoleDataPermModel> roleDataPermModelMap) {
        // Written with SerializationUtils but read back in getOriginalDataPermMap with Jackson
        // into RoleDataPermModel values.
        pageCache.put("originalRoleDimensionGroup", SerializationUtils.toJsonString(roleDataPermModelMap));
    }

    /**
     * 查询原始角色维度组Map
     * @return 原始角色维度组Map
     */
    public Map<String, RoleDataPermModel> getOriginalDataPermMap() {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, RoleDataPermModel> result = Maps.newHashMapWithExpectedSize(16);
        String json = get("originalRoleDimensionGroup");
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        try {
            // The TypeReference makes Jackson build RoleDataPermModel values; on a parse error the
            // empty result map is returned.
            result = mapper.readValue(json, new TypeReference<Map<String, RoleDataPermModel>>() {
            });
        } catch (JsonProcessingException e) {
            LOGGER.error("parse originalRoleDimensionGroup error :" + json);
        }
        return result;
    }


    /**
     * 获取维度结果缓存数据
     * @param cacheKey 缓存key，总key
     */
    public Set<String> getDimResultSet(String cacheKey) {
        // Reads the whole hash named by cacheKey; its size only sets the initial capacity of the
        // result set.
        Map<byte[], byte[]> cacheResult = CACHE.hgetAll(cacheKey);
        Set<String> result = new HashSet<>(cacheResult.size());
        // Takes the union of every group's result set. For example, groups holding ["1","2"] and
        // ["2","3"] give {"1","2","3"}; empty values are skipped.
        CACHE.hgetAll(cacheKey).forEach((key, value) -> {
            if (Objects.nonNull(value) && value.length > 0) {
                result.addAll(SerializationUtils.fromJsonString(new String(value), Set.class));
            }
        });

        return result;
    }

    /**
     * 设置分组维度结果缓存
     * @param cacheKey      缓存key，总key
     * @param key           分组key
     * @param dimResultIds  维度筛选结果
     */
    public void setDimResultSet(String cacheKey, String key, Set<String> dimResultIds) {
        // Overwrites the group's field with the given set as JSON; no expiry argument is passed
        // here.
        CACHE.hset(cacheKey, key.getBytes(), SerializationUtils.toJsonString(dimResultIds).getBytes());
    }

    /**
     * 清除维度结果缓存数据
     * @param cacheKey 缓存key，总key
     */
    public void clearDimResult(String cacheKey) {
        // Removes every group's result under cacheKey at once.
        CACHE.remove(cacheKey);
    }

    /**
     * 清除维度分配相关缓存，缓存key为前缀加pageId
     *   control_pageId  分配数据缓存
     *   dimResult_pageId 分组筛选结果缓存
     *   grpControl_pageId  分组缓存
     */
    public void clearControl() {
        // All three keys come from the current page id. For example, page "p1" gives
        // grpControl_p1, control_p1 and dimResult_p1, which the three calls below remove.
        String pageId = getPageCache().getPageId();

        // 清除分组控制数据
        String grpControlCacheKey = GRP_CONTROL_PREFIX + pageId;
        // 清除分配数据
        String controlCacheKey = CONTROL_PREFIX + pageId;
        // 清除维度结果缓存
        String dimResultCacheKey = DIM_RESULT_PREFIX + pageId;
        clearGrpControlList(grpControlCacheKey);
        clearControl(controlCacheKey);
        clearDimResult(dimResultCacheKey);
    }


}
