/*
 * Builds row-level data-permission filters for a user's roles, returned as maps from user-role
 * relation id to QFilter. The entry-field and base-data paths fetch rule JSON for roles and for
 * user-role relations through cached services. getSingleUserRoleDataRuleQFilter then turns each
 * UserRoleInfo into one filter: several rules from one source are OR-joined, and role and user
 * sources are combined only for intersection relations. assembleUserBuQFilter builds org-scope
 * filters from hrcs_userrole rows, expanding include-subordinate grants over the org view tree and
 * leaving out relations granted the root. The remaining helpers check which ids pass a filter or
 * exist, flatten a filter's value, and trim property keys.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.UserRoleInfo;

public class HRDataPermServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRDataPermServiceHelper.class);

    /**
     * 构造分录字段过滤条件
     */
    public static Map<Long, QFilter> assembleUserEntryDataRuleQFilter(String appId,
        String entityNum, String permItemId, List<UserRoleInfo> userRoleInfoList) {
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, appId:{},entityNum:{},permItemId:{}", appId, entityNum, permItemId);

        // Role ids go into a set so the cached rule query sees each role once, and the result map
        // is keyed by role id.
        Set<String> roleIdList = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(
            Collectors.toSet());

        // 角色配置的数据业务规则
        Map<String, List<String>> roleDataRuleMap = DataRangeServiceHelperWithCache.queryRoleDataRuleWithCache(
            roleIdList, appId, entityNum, permItemId);
        // Relation ids key the user-side rules, and the same ids key the returned filter map.
        Set<Long> userRoleRelatIdList = userRoleInfoList.stream().map(UserRoleInfo::getRelatId)
            .collect(
                Collectors.toSet());
        // 用户配置的数据业务规则，默认全量
        Map<Long, List<String>> userDataRuleMap = DataRangeServiceHelperWithCache.queryUserDataRuleWithCache(
            userRoleRelatIdList, appId, entityNum, permItemId);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, role id:{}", roleIdList);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, userRoleInfoList id:{}", userRoleInfoList);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, roleDataRuleMap:{}", roleDataRuleMap);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, userDataRuleMap:{}", userDataRuleMap);
        // One entry per relation id: if two UserRoleInfo share a relation id, the later one
        // overwrites the earlier.
        Map<Long, QFilter> ruleQFilterMap = Maps.newHashMapWithExpectedSize(
            userRoleInfoList.size());
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            QFilter singleRoleQFilter = getSingleUserRoleDataRuleQFilter(entityNum, userRoleInfo, roleDataRuleMap,
                userDataRuleMap);
            ruleQFilterMap.put(userRoleInfo.getRelatId(), singleRoleQFilter);
        }

        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter resultQFilterMap:{}", LoggerStrUtil.mapToString(ruleQFilterMap));
        return ruleQFilterMap;
    }

    /**
     * Picks the rule sources by relation kind. An intersection relation uses the user-rule filter
     * combined through HRPermCommonUtil.qFilterAnd with the role-rule filter. Only-user uses user
     * rules, and anything else uses role rules. A missing map entry gives a null filter from
     * getDataRuleQFilter. Example: intersection with user rules [A, B] and role rules [C] gives (A
     * or B) combined with C. Only-user with no user rules gives null.
     */
    public static QFilter getSingleUserRoleDataRuleQFilter(String entityNum, UserRoleInfo userRoleInfo,
            Map<String, List<String>> roleDataRuleMap, Map<Long, List<String>> userDataRuleMap) {
        QFilter singleRoleQFilter;
        if (userRoleInfo.isRoleAndUserIntersection()) {
            List<String> userRuleList = userDataRuleMap.get(userRoleInfo.getRelatId());
            singleRoleQFilter = getDataRuleQFilter(entityNum, userRuleList);

            List<String> roleRuleList = roleDataRuleMap.get(userRoleInfo.getRoleId());
            singleRoleQFilter = HRPermCommonUtil.qFilterAnd(singleRoleQFilter,
                getDataRuleQFilter(entityNum, roleRuleList));
        } else if (userRoleInfo.isOnlyUser()) {
            List<String> userRuleList = userDataRuleMap.get(userRoleInfo.getRelatId());
            singleRoleQFilter = getDataRuleQFilter(entityNum, userRuleList);
        }
        else{
            List<String> roleRuleList = roleDataRuleMap.get(userRoleInfo.getRoleId());
            singleRoleQFilter = getDataRuleQFilter(entityNum, roleRuleList);
        }
        return singleRoleQFilter;
    }


    /**
     * <p>构造用户组织范围过滤条件</p>
     */
    public static Map<Long, QFilter> assembleUserBuQFilter(String appId, String entityNum, List<UserRoleInfo> userRoleInfoList) {
        // A null or empty org field means the entity has no org dimension, so no query runs and an
        // empty map is returned.
        String orgField = getDataDimensionField(entityNum);
        Map<Long, QFilter> buQFilterMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        if (!HRStringUtils.isEmpty(orgField)) {
            List<Long> roleRelateIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toList());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userrole");
            QFilter qFilter = new QFilter("userrolerealt", "in", roleRelateIds);
            // The function id from the cache both narrows the hrcs_userrole rows and, as a string,
            // names the org view whose tree root is read below.
            Long orgViewTemp = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
            LOGGER.info("HRDataPermService assembleUserBuQFilter orgViewTemp:{}", orgViewTemp);
            qFilter.and("bucafunc", "=", orgViewTemp);
            Map<Long, List<Long>> hasPermOrgMap = Maps.newHashMapWithExpectedSize(16);
            // Each row holds one relation, one org and whether that grant includes subordinate
            // orgs.
            DynamicObjectCollection orgCollection = serviceHelper.queryOriginalCollection("userrolerealt,org.id,includesuborg,bucafunc", new QFilter[]{qFilter});

            Map<Long, List<Long>> includeSubOrgMap = Maps.newHashMapWithExpectedSize(16);
            // Direct grants go straight into hasPermOrgMap, while include-subordinate grants are
            // collected per relation so they can be expanded or checked against the root.
            for (DynamicObject orgDy : orgCollection) {
                if (orgDy.getBoolean("includesuborg")) {
                    List<Long> includeSubOrgList = includeSubOrgMap.computeIfAbsent(orgDy.getLong("userrolerealt"), v -> Lists.newArrayList());
                    includeSubOrgList.add(orgDy.getLong("org.id"));
                } else {
                    List<Long> orgList = hasPermOrgMap.computeIfAbsent(orgDy.getLong("userrolerealt"), v -> Lists.newArrayList());
                    orgList.add(orgDy.getLong("org.id"));
                }
            }
            LOGGER.info("HRDataPermService assembleUserBuQFilter includeSubOrgMap:{}", includeSubOrgMap);
            Map<Long, Boolean> hasRootOrgMap = Maps.newHashMapWithExpectedSize(includeSubOrgMap.size());
            // The tree root is fetched only when at least one include-subordinate grant exists,
            // which avoids the org service call otherwise.
            if (!includeSubOrgMap.isEmpty()) {
                OrgTreeParam param = new OrgTreeParam();
                param.setOrgViewNumber(orgViewTemp + "");
                Long rootOrgId = Long.valueOf(OrgUnitServiceHelper.getTreeRootNodeById(param).getId());
                for (Map.Entry<Long, List<Long>> entry : includeSubOrgMap.entrySet()) {
                    // A relation whose include-subordinate orgs contain the root is marked in
                    // hasRootOrgMap instead of being expanded. Otherwise the list from
                    // getAllSubordinateOrgs is appended to its direct orgs. Example: direct org 5
                    // plus include-subordinate org 7 gives [5] followed by whatever
                    // getAllSubordinateOrgs returns for [7].
                    if (!entry.getValue().contains(rootOrgId)) {
                        List<Long> orgList = hasPermOrgMap.computeIfAbsent(entry.getKey(), v -> Lists.newArrayList());
                        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewTemp, entry.getValue(), true);
                        orgList.addAll(allSubordinateOrgs);
                    } else {
                        hasRootOrgMap.put(entry.getKey(), true);
                    }
                }
            }

            // Only relations present in hasPermOrgMap get a filter. Relations with no rows, and
            // relations whose only grant is the root with subordinates, get no entry in the
            // result.
            for(Map.Entry<Long, List<Long>> entry : hasPermOrgMap.entrySet()) {
                Boolean hasRootOrg = hasRootOrgMap.get(entry.getKey());
                if (hasRootOrg != null && hasRootOrg) {
                    //含有所有组织的用户，不处理行级权限过滤条件
                    continue;
                }
                // One IN filter per relation on the entity's org field, listing every granted org
                // id for that relation.
                QFilter orgQFilter = new QFilter(orgField, "in", entry.getValue());
                buQFilterMap.put(entry.getKey(), orgQFilter);
            }
            LOGGER.info("HRDataPermService assembleUserBuQFilter buQFilterMap:{}", buQFilterMap);
        }
        return buQFilterMap;
    }

    /**
     * <p>获取数据规则过滤条件列表为空，返回全量，默认列表是or连接</p>
     */
    private static QFilter getDataRuleQFilter(String entityNum, List<String> roleDataRuleList) {
        // A null or empty rule list yields null instead of a filter.
        if (CollectionUtils.isEmpty(roleDataRuleList)) {
            return null;
        }
        // The first non-null converted rule seeds the filter, and later rules are OR-ed onto it.
        // Example: rules [A, B, C] give A or B or C.
        QFilter dataRuleQFilter = null;
        for (String dataRule : roleDataRuleList) {
            if (null == dataRuleQFilter) {
                dataRuleQFilter = convertJsonToQFilter(entityNum, dataRule);
            } else {
                dataRuleQFilter.or(convertJsonToQFilter(entityNum, dataRule));
            }
        }
        return dataRuleQFilter;
    }

    /**
     * 将数据规则转化为标准过滤条件
     */
    private static QFilter convertJsonToQFilter(String entityId ,String dataRuleJson) {
        // Empty JSON yields null, so getDataRuleQFilter skips it while it is still seeding.
        if (HRStringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        return HRPermCommonUtil.getQFilterFromFilterCondition(entityId, dataRuleJson);
    }

    /**
     * 获取基础资料属性字段权限
     * @param userId 用户id
     * @param appId 操作应用id
     * @param parentEntityNumber 父实体
     * @param entityNum 基础资料实体
     * @param propKey 需要过滤的基础资料属性
     * @param permItemId 权限项id
     * @return 用户角色关联id与数据规则过滤条件的映射
     */
    public static Map<Long, QFilter> assembleUserBaseDataDataRuleQFilter(Long userId, String appId,
        String parentEntityNumber, String entityNum, String propKey,
        String permItemId) {

        List<UserRoleInfo> userRoleInfoList;
        // Unless permItemId equals the first fixed id, the caller's value is replaced. Roles are
        // looked up under a second fixed item id, and if that finds none, under a third.
        if(!HRStringUtils.equals("47150e89000000ac", permItemId)){
            permItemId = "47156aff000000ac";
            userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
                parentEntityNumber, permItemId);
            if(CollectionUtils.isEmpty(userRoleInfoList)){
                permItemId = "4715a0df000000ac";
                userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
                    parentEntityNumber, permItemId);
            }

        }else{
            // 查询用户拥有的角色权限
            userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
                parentEntityNumber, permItemId);
        }
        // Rule lookups are keyed by parentEntityNumber and propKey, not by entityNum.
        Set<String> roleIdList = userRoleInfoList.stream().map(UserRoleInfo::getRoleId)
            .collect(Collectors.toSet());
        // 查询角色关联的数据规则
        Map<String, List<String>> roleDataRuleMap = DataRangeServiceHelperWithCache.getRoleBDDataRuleJsonWithCache(roleIdList,
            parentEntityNumber, propKey, appId);

        // 获取用户配置的数据规则条件，默认全量
        Set<Long> userRoleRelatIdList = userRoleInfoList.stream().map(UserRoleInfo::getRelatId)
            .collect(
                Collectors.toSet());
        // User-side rules are keyed by relation id, matching the lookup in
        // getSingleUserRoleDataRuleQFilter.
        Map<Long, List<String>> userDataRuleMap = DataRangeServiceHelperWithCache.getUserDBDataRuleJsonWithCache(
            userRoleRelatIdList, parentEntityNumber, propKey, appId);
        // The guard skips building the log messages when info logging is off.
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("getDataRuleForBdProp assembleUserBaseDataDataRuleQFilter params roleIdList={}, userRoleRelatIdList={}:", roleIdList, userRoleRelatIdList);
            LOGGER.info("getDataRuleForBdProp assembleUserBaseDataDataRuleQFilter role dataRule :{}", roleDataRuleMap);
            LOGGER.info("getDataRuleForBdProp assembleUserBaseDataDataRuleQFilter user dataRule :{}", userDataRuleMap);
        }
        // Rule JSON is converted against entityNum, the base-data entity, so rule conditions are
        // resolved on that entity's fields.
        Map<Long/*用户角色关联id*/, QFilter> dataRuleMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        for(UserRoleInfo userRoleInfo : userRoleInfoList){
            QFilter singleRoleQFilter = getSingleUserRoleDataRuleQFilter(entityNum, userRoleInfo, roleDataRuleMap,
                userDataRuleMap);
            dataRuleMap.put(userRoleInfo.getRelatId(), singleRoleQFilter);
        }
        LOGGER.info("getDataRuleForBdProp assembleUserBaseDataDataRuleQFilter result dataRule:{}", dataRuleMap);
        return dataRuleMap;
    }

    /**
     * 根据角色配置对用户数据进行质检，若排除，则在结果集中排除
     * @param pkIdList 需要校验的id
     * @param entityId 实体编码
     * @param dataRule 过滤数据规则
     * @return 通过的主键id
     */
    public static List<String> queryUserDataRulePKValues(List<Object> pkIdList, String entityId, QFilter dataRule){
        // Query entity types are read through getQueryDataSet, and other entities through
        // HRBaseServiceHelper. Both combine dataRule with an id IN filter and return, as strings,
        // the ids that exist and match. The try-with-resources closes the DataSet once it has been
        // copied into a plain collection.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (dataEntityType instanceof QueryEntityType){
            QueryEntityType queryEntityType = (QueryEntityType) dataEntityType;
            try(DataSet ds = queryEntityType
                    .getQueryDataSet("id", new QFilter[] {dataRule , new QFilter("id", "in", pkIdList)}, null)) {
                DynamicObjectCollection queryCollection = ORM.create().toPlainDynamicObjectCollection(ds);
                return queryCollection.stream().map(dym -> dym.getString("id")).collect(Collectors.toList());
            }
        }
        HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper(entityId);
        DynamicObject[] dynamicObjects = userDataRuleHelper.queryOriginalArray("id", new QFilter[]{dataRule, new QFilter("id", "in", pkIdList)});
        return Arrays.stream(dynamicObjects).map(dym -> dym.getString("id")).collect(Collectors.toList());
    }


    /**
     * 查询实体中已存在的数据id
     * @param pkIdList 需要校验的id
     * @param entityId 实体编码
     * @return 已存在的主键id
     */
    public static List<String> queryExistedDataId(List<Object> pkIdList, String entityId){
        HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper(entityId);
        // Ids not found in the entity are simply absent from the result, and the result holds ids
        // as strings.
        DynamicObject[] dynamicObjects = userDataRuleHelper.queryOriginalArray("id", new QFilter[]{new QFilter("id", "in", pkIdList)});
        return Arrays.stream(dynamicObjects).map(dym -> dym.getString("id")).collect(Collectors.toList());
    }

    /**
     * qfilter转list
     * @param qFilter qFilter
     * @return 过滤条件的值列表
     */
    public static List<Object> paramQFilterToList(QFilter qFilter){
        // Flattens the filter value into a new list. Example: an IN filter with [1, 2] gives [1,
        // 2], and an equals filter with 5 gives [5].
        Object value = qFilter.getValue();
        List<Object> resultList = Lists.newArrayListWithExpectedSize(16);
        //数组
        if(value.getClass().isArray()){
            // Arrays and Lists are copied element by element, and any other value is added as a
            // single element.
            Object[] valueArr = (Object[]) value;
            resultList.addAll(Arrays.asList(valueArr));
        }else if(value instanceof List){
            List<Object> valueList = (List)value;
            resultList.addAll(valueList);
        }else{
            resultList.add(value);
        }
        return resultList;
    }

    /**
     * 去除数据权限属性字段多余字段，只保留到基础字段
     *
     * @param fullPropKey propkey
     * @return propkey
     */
    public static String trimDataPermPropKey(String fullPropKey){
        // An empty key is returned unchanged.
        if(HRStringUtils.isEmpty(fullPropKey)){
            return fullPropKey;
        }

        // If trimming the multi-basedata part leaves nothing, the original key is returned instead
        // of an empty one.
        String dealedPropFullKey = EntityPropParser.trimMultiBasedata(fullPropKey);
        if(HRStringUtils.isEmpty(dealedPropFullKey)){
            return fullPropKey;
        }

        return EntityPropParser.trimLastNameAndNumberProperty(dealedPropFullKey);
    }

    /**
     * Looks up the org field in order: the entity's main org, then the data dimension field of a
     * permission control whose dimension is DIM_ORG. Any other case gives null.
     */
    private static String getDataDimensionField(String entityNum){
        MainEntityType dataEntityType = null;
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        } catch (Exception e) {
            // A metadata lookup failure is logged and treated as no metadata, so the caller
            // applies no org filter.
            LOGGER.error("getDataDimensionField error:", e);
            // 接口报错，表示没有元数据，返回null不对实体做行级数据权限过滤
        }
        if (dataEntityType == null) {
            return null;
        }
        // 先判断配置的主组织维度
        String mainOrg = dataEntityType.getMainOrg();
        if (!HRStringUtils.isEmpty(mainOrg)) {
            return mainOrg;
        }

        // 再判断是否配置行级权限
        PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
        if (permissionControlType == null || !HRStringUtils.equals("DIM_ORG", permissionControlType.getDimension())) {
            return null;
        }

        return permissionControlType.getDataDimensionField();
    }
}
