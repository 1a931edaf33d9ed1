/*
 * Works out which structure projects apply to the org-team permission dimension of an entity's
 * fields, and the root organization of each. Configuration comes from the remote haos service
 * method batchQueryStructProConfig, called through HRMServiceHelper. Project rows come from
 * haos_structproject, and cascade property keys come from hrcs_entityctrl. setStructProjectConfig
 * sends every orgteam field key in one batch, narrows each rule's projects by the ids in
 * customParam and writes projects and root orgs onto each RoleRuleInfo. resetStructProjectParam
 * instead intersects the parameter ids with the haos-configured ids and writes the result back
 * into customParam.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * @description 组织团队维度下结构项目服务方法
 */
public class OrgTeamStructProjectServiceHelper {

    private final static Log LOGGER = LogFactory.getLog(OrgTeamStructProjectServiceHelper.class);

    /**
     * Builds a one-entity request of the form {entityNumber: {propkey: [propKey], ...}} and
     * returns the remote result cast unchecked. customParam must be non-null because containsKey
     * is called on it directly.
     */
    public static List<Map<String, Object>> queryStructProConfig(String entityNumber, String propKey,
                                                                 String propBdNumber,
                                                                 Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        Map<String, Object> propMap = Maps.newHashMapWithExpectedSize(1);
        propMap.put("propkey", Lists.newArrayList(propKey));
        // A null or empty base data type leaves the baseDataType key out of the request entirely.
        if (HRStringUtils.isNotEmpty(propBdNumber)) {
            propMap.put("baseDataType", Lists.newArrayList(propBdNumber));
        }
        // The flag is forwarded only when the caller supplied it, and its value is passed on
        // unchanged.
        if (customParam.containsKey("needToAllAreasStructProject")) {
            propMap.put("needToAllAreasStructProject",
                    customParam.get("needToAllAreasStructProject"));
        }
        Map<String, Map<String, Object>> structConfigParam = Maps.newHashMapWithExpectedSize(1);
        structConfigParam.put(entityNumber, propMap);

        //查询haos结构项目配置
        List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "haos", "IHAOSStructProjectService",
                "batchQueryStructProConfig", new Object[]{structConfigParam});

        // The elapsed time is measured from the start of request building, so it covers the remote
        // call as well.
        LOGGER.info("OrgTeamStructProjectServiceHelper queryStructProConfig result,cost_mills:{}," +
                        "param:entityNumber={},propKey={},propBdNumber={},return:{}",
                (System.currentTimeMillis() - start), entityNumber, propKey, propBdNumber, viewUseConfig);
        return viewUseConfig;
    }

    /**
     * Takes an already built request that may hold several property keys per entity, so one remote
     * call serves many fields. An empty request returns a new empty list without calling the
     * service.
     */
    public static List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, List<String>>> structConfigParam) {
        long start = System.currentTimeMillis();
        if (CollectionUtils.isEmpty(structConfigParam)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "haos", "IHAOSStructProjectService",
                "batchQueryStructProConfig", new Object[]{structConfigParam});


        LOGGER.info("OrgTeamStructProjectServiceHelper batchQueryStructProConfig result,cost_mills:{}," +
                        "param:{}, return:{}",
                (System.currentTimeMillis() - start), structConfigParam, viewUseConfig);
        return viewUseConfig;
    }

    //根据结构项目查询结构根组织
    public static Map<Long, Long> queryStructRootOrg(List<Long> structFromParam) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        // Project ids that have no row are simply absent from the result, and duplicate input ids
        // collapse into one key. structFromParam must be non-null because its size is read below.
        DynamicObjectCollection coll = helper.queryOriginalCollection("id,rootorg.id",
                new QFilter[]{new QFilter("id", "in", structFromParam)});
        Map<Long, Long> structRootMap = Maps.newHashMapWithExpectedSize(structFromParam.size());
        for (DynamicObject dyna : coll) {
            structRootMap.put(dyna.getLong("id"), dyna.getLong("rootorg.id"));
        }
       return structRootMap;
    }

    /**
     * 查询haos返回结构项目id
     * 注意，返回值可能有重复
     */
    public static List<Long> queryStructIdsFromHaos(String entityNumber, String propKey, Map<String, Object> customParam) {
        // Looks up the base data entity behind the field from the form metadata. An empty type is
        // passed on as null, so no baseDataType key is sent.
        String propBdNumber = DynamicFormHelper.getPropTypeFromDynamicForm(entityNumber, propKey);
        List<Map<String, Object>> structProConfigs;
        if (HRStringUtils.isEmpty(propBdNumber)) {
            structProConfigs = queryStructProConfig(entityNumber, propKey, null, customParam);
        } else {
            structProConfigs = queryStructProConfig(entityNumber, propKey, propBdNumber, customParam);
        }
        List<Long> structFromHaos = Lists.newArrayListWithExpectedSize(16);
        // Each returned config is expected to carry a structproject list of maps. Entries with a
        // null id are skipped. Ids are not deduplicated across configs, so two configs both
        // listing project 5 yield [5, 5].
        for (Map<String, Object> structProConfig : structProConfigs) {
            List<Map<String, Object>> structProjectMaps = (List<Map<String, Object>>) structProConfig.get("structproject");
            for (Map<String, Object> singleStructProject : structProjectMaps) {
                Long structProjectId = (Long) singleStructProject.get("id");
                if (structProjectId != null) {
                    structFromHaos.add(structProjectId);
                }
            }
        }
        return structFromHaos;
    }

    /**
     * 给授权维度与字段关联的结构项目配置赋值给授权维度-字段关联里的结构项目
     */
    public static void setStructProjectConfig(String entityNumber,
                                              Map<String, List<RoleRuleInfo>> colmDimRelatMap,
                                              Map<String, Object> customParam) {
        //查询haos返回配置
        Map<String, Map<String, List<String>>> structConfigParam = Maps.newHashMapWithExpectedSize(16);
        // This map is stored in the request by reference, so the keys added to it in the loop
        // below reach the remote call.
        Map<String, List<String>> entityPropKeyMap = Maps.newHashMapWithExpectedSize(16);
        structConfigParam.put(entityNumber, entityPropKeyMap);
        //基础资料
        Map<String, String> dynaFormPropEntityNumberMap = DynamicFormHelper.getMultiPropEntityNumber(entityNumber);
        for (Map.Entry<String, List<RoleRuleInfo>> entry : colmDimRelatMap.entrySet()) {
            List<RoleRuleInfo> colmDimRelats = entry.getValue();
            for (RoleRuleInfo colmDimRelat : colmDimRelats) {
                // Only rules on the orgteam dimension add keys to the request. Rules on other
                // dimensions are still visited in the second pass.
                if (!HRStringUtils.equals(colmDimRelat.getDimensionType(), "orgteam")) {
                    continue;
                }
                // The first orgteam rule creates the list and stores it, and later rules append to
                // that same list. A key shared by several rules is therefore added once per rule.
                List<String> propKeys = entityPropKeyMap.getOrDefault("propkey", Lists.newArrayListWithExpectedSize(16));
                propKeys.add(colmDimRelat.getPropkey());
                entityPropKeyMap.put("propkey", propKeys);
                // The baseDataType list grows in step with the propkey list, keeping the two
                // aligned by position. A key with no mapping adds null, so the positions stay
                // aligned.
                if (!CollectionUtils.isEmpty(dynaFormPropEntityNumberMap)) {
                    List<String> propBdNumbers = entityPropKeyMap.getOrDefault("baseDataType", Lists.newArrayListWithExpectedSize(16));
                    propBdNumbers.add(dynaFormPropEntityNumberMap.get(colmDimRelat.getPropkey()));
                    entityPropKeyMap.put("baseDataType", propBdNumbers);
                }

            }
        }

        // With no orgteam rules, no remote call is made and no rule is modified.
        if (CollectionUtils.isEmpty(entityPropKeyMap.get("propkey"))) {
            LOGGER.info("OrgTeamStructProjectServiceHelper batchQueryStructProConfig propKeys is empty. No need to invoke.");
            return;
        }
        List<Map<String, Object>> structConfigList = batchQueryStructProConfig(structConfigParam);
        //结构项目与结构根组织
        Map<Long, DynamicObject> allStructProjectMap = queryStructProjectInfo();

        for (Map.Entry<String, List<RoleRuleInfo>> entry : colmDimRelatMap.entrySet()) {
            List<RoleRuleInfo> colmDimRelats = entry.getValue();
            // Configs are matched by each rule's own entity number and propkey. A rule with no
            // matching config keeps its previous projects and root map.
            for (RoleRuleInfo colmDimRelat : colmDimRelats) {
                //查询当前授权维度下的字段对应的结构项目
                Map<String, Object> structConfig = pickColmStructConfig(colmDimRelat.getEntityNum(),
                        colmDimRelat.getPropkey(), structConfigList);
                if (structConfig == null || structConfig.size() == 0) {
                    continue;
                }
                // Each matched rule gets fresh collections, replacing any earlier values. The
                // linked map keeps the projects in the order haos returned them.
                List<Long> structProjects = new ArrayList<>(16);
                //结构项目id和结构根组织
                Map<Long, Long> structRootOrgMap = Maps.newLinkedHashMapWithExpectedSize(16);
                List<Map<String, Object>> structProjectMaps = (List<Map<String, Object>>) structConfig.get("structproject");
                for (Map<String, Object> singleStructProject : structProjectMaps) {
                    Long structProjectId = (Long) singleStructProject.get("id");
                    if (structProjectId == null) {
                        continue;
                    }
                    //查询参数里的结构项目，取交集
                    List<Long> structFromParam = PermCheckService.getStructProjectIdsFromCustomParam(
                            customParam, colmDimRelat.getPropkey());
                    if (structFromParam != null  && !convertToLongList(structFromParam).contains(structProjectId)) {
                        continue;
                    }
                    structProjects.add(structProjectId);
                    //查询结构项目对应的根组织
                    structRootOrgMap.put(structProjectId, pickRootOrgId(allStructProjectMap, structProjectId));
                }
                colmDimRelat.setStructProjects(structProjects);
                colmDimRelat.setStructRootMap(structRootOrgMap);

            }
        }
    }

    /**
     * 获取权限实体和字段的结构项目配置
     */
    private static Map<String, Object> pickColmStructConfig(String entity, String propKey,
                                                            List<Map<String, Object>> structConfigList) {
        // Returns the first config whose entitytype and propkey both match, or null when none
        // does.
        for (Map<String, Object> structConfig : structConfigList) {
            if (HRStringUtils.equals((String) structConfig.get("entitytype"), entity)
                    && HRStringUtils.equals((String) structConfig.get("propkey"), propKey)) {
                return structConfig;
            }
        }
        return null;
    }

    //查询所有结构项目所属组织
    private static Map<Long, DynamicObject> queryStructProjectInfo() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        // An empty filter array applies no condition, so every structure project row is read.
        DynamicObjectCollection structDynaColl = helper.queryOriginalCollection("id,rootorg.id",
                new QFilter[0]);
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject structDyna : structDynaColl) {
            result.put(structDyna.getLong("id"), structDyna);
        }
        return result;
    }

    private static Long pickRootOrgId(Map<Long, DynamicObject> allStructInfoMap, Long structId) {
        // 0 stays the result when the project id has no row, and it is returned boxed as Long.
        long rootOrgId = 0L;
        DynamicObject structDyna = allStructInfoMap.get(structId);
        if (structDyna != null) {
            rootOrgId = structDyna.getLong("rootorg.id");
        }
        return rootOrgId;
    }

    //查询某个组织分类下的所有结构项目
    public static List<Long> queryStructProjectByClassify(Long otClassifyId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        // Returns the ids of every project whose otclassify equals the given id, in query order.
        DynamicObjectCollection structDynaColl = helper.queryOriginalCollection("id",
                new QFilter[]{new QFilter("otclassify", "=", otClassifyId)});
        List<Long> result = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject structDyna : structDynaColl) {
            result.add(structDyna.getLong("id"));
        }
        return result;
    }

    /**
     * 将参数中的结构项目与权限实体字段在haos中配置的结构项目取交集，并写回参数
     */
    public static void resetStructProjectParam(Map<String, Object> customParam, String entityNumber, String propKey,
                                               String methodSource) {
        //从参数中查询结构项目
        List<Long> structFromParam = PermCheckService.getStructProjectIdsFromCustomParam(customParam, propKey);
        // With no ids in the parameter, every project of the admin-function classification becomes
        // the candidate set. Supplied ids are normalized instead, since values in customParam can
        // be Integer at runtime.
        if (CollectionUtils.isEmpty(structFromParam)) {
            structFromParam = OrgTeamStructProjectServiceHelper.queryStructProjectByClassify(
                    PermOrgConst.OT_CLASSIFY_ADMIN_FUNC_ID);
        }else {
            //判断参数类型
            structFromParam = convertToLongList(structFromParam);
        }
        //根据授权范围查询级联属性
        String cascadeFullPropKey = queryCascadeFullPropKey(entityNumber, propKey, methodSource);
        List<Long> structFromHaos = queryStructIdsFromHaos(entityNumber, cascadeFullPropKey, Maps.newHashMap());
        // retainAll keeps the order and any repeats of the parameter list, while repeats in the
        // haos list make no difference. For example, [1, 2, 3] against [2, 3, 3] gives [2, 3]. The
        // entry replaces the earlier value, so customParam must be mutable.
        structFromParam.retainAll(structFromHaos);
        customParam.put("hr_dataperm_structprojectid_prop_" + propKey, structFromParam);
    }

    /**
     * 获取权限实体组织团队维度下以该属性开头的级联属性名，未找到时返回原属性名
     */
    public static String queryCascadeFullPropKey(String entityNumber, String propKey, String methodSource) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(
                "hrcs_entityctrl");
        // Reads the dimension-property entries of the entity's control record, one row per entry.
        DynamicObjectCollection dimPropRelatColl = helper.queryOriginalCollection(
                "entryentity.dimension.datasource,entryentity.propkey,entryentity.authrange",
                new QFilter[]{new QFilter("entitytype.id", "=", entityNumber)});
        // With no control rows, the original key is returned unchanged.
        if (dimPropRelatColl == null || dimPropRelatColl.size() == 0) {
            return propKey;
        }
        for (DynamicObject dyna : dimPropRelatColl) {
            if (!HRStringUtils.equals(dyna.getString("entryentity.dimension.datasource"),
                    "orgteam")) {
                continue;
            }
            String authRange = dyna.getString("entryentity.authrange");
            String propKeyInDb = dyna.getString("entryentity.propkey");
            //全方法或当前方法
            if (propKeyInDb.startsWith(propKey + ".") && (HRStringUtils.equals(authRange, MethodSource.METHOD_ALL.getCode())
                    || HRStringUtils.equals(authRange, methodSource))) {
                return propKeyInDb;
            }
        }
        return propKey;
    }

    /**
     * 将参数中的结构项目id统一转为Long
     */
    private static List<Long> convertToLongList(List<Long> list) {
        List<Long> structFromParam = Lists.newArrayListWithExpectedSize(list.size());
        // Elements are read as Object because the list can hold Integer values despite its
        // declared type. For example, [1 (Integer), 2L, "3"] becomes [1L, 2L], with "3" logged and
        // dropped.
        for(Object structId : list){
            if(structId instanceof Integer){
                structFromParam.add(((Integer) structId).longValue());
            }else if(structId instanceof Long){
                structFromParam.add((Long)structId);
            }else {
                LOGGER.error("convertToLongList error. structId:{}",structId);
            }
        }
        return structFromParam;
    }
}
