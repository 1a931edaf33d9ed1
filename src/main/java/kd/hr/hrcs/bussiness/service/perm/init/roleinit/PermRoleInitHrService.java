/*
 * Writes a batch of initialized roles and their permission data into the role tables, and deletes
 * that data again by role id. saveData takes a parameter object holding one DynamicObject with
 * entry collections (rolebaseentry, roledataentry, rolefuncentry, roledimentry, rolefieldentry)
 * and a map from role number to role id. It fills, in order, the role records with their open and
 * assign scopes, the role BU data ranges, the role BU functions, the role dimensions, the
 * dimension value groups and the field permissions. The role-to-BU-function map returned by
 * saveHrBu is passed to saveHrBuFunc, which derives BU functions from function entries only for
 * roles missing from that map. deleteData clears the same entities for every role id in the map.
 * The class has no instance fields, so each call works only on its parameter object.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.model.RoleDimensionDetailVo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

import org.apache.commons.collections.MapUtils;

public class PermRoleInitHrService {
    private static final Log LOGGER = LogFactory.getLog(PermRoleInitHrService.class);
    /**
     * Written once under the class lock in getInstance; volatile makes a thread that reads a
     * non-null value also see the constructed instance, which the unlocked first check relies on.
     */
    private volatile static PermRoleInitHrService service = null;
    /**
     * Joins the parts of composite keys (role id, BU function id, org id in saveHrBu; role id, app
     * id, entity number in groupRoleFiledDy). String.split treats it as a regex, and "####" has no
     * metacharacters, so it splits on the literal text.
     */
    private static final String splitStr = "####";

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static PermRoleInitHrService getInstance(){
        if(service == null){
            synchronized(PermRoleInitHrService.class){
                if(service == null){
                    service = new PermRoleInitHrService();
                }
            }
        }
        return service;
    }

    /**
     * Returns false without writing anything when the argument is null, the role map is null or
     * empty, or the base entry collection is empty; otherwise it runs every save step and returns
     * true. Any argument that is not a RoleInitTccParamBO makes the cast throw ClassCastException.
     */
    public boolean saveData(Object paramBO){
       RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
       if(roleInitTccParamBO == null){
           return false;
       }

       Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
       if(roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()){
           return false;
       }
       //保存基本信息
       if(!saveBaseRoleInfo(roleInitTccParamBO)){
           return false;
       }

       //保存业务单据数据范围
       Map<String, Set<Long>> roleMappingFuncIdsMap = saveHrBu(roleInitTccParamBO);

        //保存业务bu功能
       saveHrBuFunc(roleMappingFuncIdsMap,roleInitTccParamBO);
       //保存维度信息
       saveRoleDimData(roleInitTccParamBO);

        //保存维度值信息
       saveDimValueData(roleInitTccParamBO);
       //保存字段权限
        saveRoleFieldPerm(roleInitTccParamBO);

        return true;
    }

    /**
     * Builds one role record per rolebaseentry row, with its id taken from the number-to-id map,
     * and collects scope rows by usescope. Value 2 writes an open scope row for each editable
     * admin group. Value 1 writes an assign scope row for each editable group (ismodifiable true)
     * and for each view-only group (ismodifiable false). Any other value writes no scope rows. The
     * three entities are saved in one batch each, after the loop. Returns false only when the
     * entry collection is empty.
     */
    private boolean saveBaseRoleInfo(RoleInitTccParamBO roleInitTccParamBO) {

        HRBaseServiceHelper openServiceHelper;
        HRBaseServiceHelper assignServiceHelper;
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        String roleNumber;
        String roleId;
        DynamicObjectCollection collection = (DynamicObjectCollection)dynamicObject.get("rolebaseentry");
        if(collection == null || collection.size() == 0){
            return false;
        }
       List<DynamicObject> dynamicObjectList =  Lists.newArrayListWithExpectedSize(10);
        openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        assignServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        DynamicObjectCollection openServiceDyColl = new DynamicObjectCollection();
        DynamicObjectCollection assignServiceDyColl = new DynamicObjectCollection();
        DynamicObject openServiceDy = openServiceHelper.generateEmptyDynamicObject();
        for(DynamicObject entry : collection){
            roleNumber = entry.getString("rbase_number");
            roleId = roleNumberKeyMap.get(roleNumber);
            DynamicObject permRoleDy = RoleDBServiceHelper.generateEmptyDynamicObject();
            permRoleDy.set("id",roleId);
            permRoleDy.set("property",entry.get("rbase_property"));
            permRoleDy.set("rolegrp",entry.get("rbase_group"));
            permRoleDy.set("isintersection",entry.get("rbase_isintersection"));

            int useScope = entry.getInt("rbase_usescope");
            permRoleDy.set("usescope",useScope);
            permRoleDy.set("createadmingrp",entry.get("rbase_createadmingrp"));
            dynamicObjectList.add(permRoleDy);

            // The view set already has the edit ids removed, so a group listed in both gets only
            // the modifiable row. Example: edit {10,20} and view {20,30} give view {30}, and with
            // usescope 1 the rows are 10 true, 20 true, 30 false.
            Set<Long> setViewIds = getOpenScopeViewSet(entry);
            Set<Long> setEditIds = getOpenScopeEditSet(entry);

            if (2 == useScope) {
                if(CollectionUtils.isNotEmpty(setEditIds)){
                    for(Long id : setEditIds){
                        openServiceDy = openServiceHelper.generateEmptyDynamicObject();
                        openServiceDy.set("roleid",roleId);
                        openServiceDy.set("admingroup",id);
                        openServiceDyColl.add(openServiceDy);
                    }
                }
            }else if (1 == useScope) {
                if(CollectionUtils.isNotEmpty(setEditIds)){
                    for(Long id : setEditIds){
                        openServiceDy = assignServiceHelper.generateEmptyDynamicObject();
                        openServiceDy.set("roleid",roleId);
                        openServiceDy.set("admingroup",id);
                        openServiceDy.set("ismodifiable",Boolean.TRUE);
                        assignServiceDyColl.add(openServiceDy);
                    }
                }
                if(CollectionUtils.isNotEmpty(setViewIds)){
                    for(Long id : setViewIds){
                        openServiceDy = assignServiceHelper.generateEmptyDynamicObject();
                        openServiceDy.set("roleid",roleId);
                        openServiceDy.set("admingroup",id);
                        openServiceDy.set("ismodifiable",Boolean.FALSE);
                        assignServiceDyColl.add(openServiceDy);
                    }
                }
            }
        }
        // Roles are saved before their scope rows, and each entity gets one batch save.
        if(CollectionUtils.isNotEmpty(dynamicObjectList)){
            RoleDBServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        }
        if(CollectionUtils.isNotEmpty(openServiceDyColl)){
            openServiceHelper.save(openServiceDyColl);
        }

        if(CollectionUtils.isNotEmpty(assignServiceDyColl)){
            assignServiceHelper.save(assignServiceDyColl);
        }
        return true;
    }

    /**
     * For each roledataentry row it collects distinct org ids, records role id to BU function ids
     * for the caller, and keeps the parsed rdata_orgcontainssubstr JSON under roleId+bucafuncId.
     * It then turns the deduplicated role####function####org keys into hrcs_rolebu rows with
     * pre-allocated ids and saves them in one batch. Returns null when there are no data entries,
     * and also as soon as any row has an empty org range; either way nothing is written.
     */
    private Map<String, Set<Long>> saveHrBu(RoleInitTccParamBO roleInitTccParamBO) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        DynamicObjectCollection collection = (DynamicObjectCollection)dynamicObject.get("roledataentry");
        if(collection == null || collection.size() == 0){
            return null;
        }
        String rdata_orgcontainssubstr;
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        DynamicObject emptyDy = serviceHelper.generateEmptyDynamicObject();
        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
        Map<String,Set<Long>> roleBucafuncIdMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> bucafuncIdSet;
        Set<String> setResult = Sets.newHashSetWithExpectedSize(16);
        long bucafuncId;
        String roleNumber;
        String resultKey;

        String roleId;
        HashMap<String,Map<String,String>> buOrgRangeMap = Maps.newHashMapWithExpectedSize(16);

        for(DynamicObject entry : collection){
            DynamicObjectCollection dataOrgRangeDyCol = (DynamicObjectCollection)entry.get("rdata_orgrange");
            rdata_orgcontainssubstr = entry.getString("rdata_orgcontainssubstr");
            if(CollectionUtils.isEmpty(dataOrgRangeDyCol)){
                return null;
            }
            // Collecting into a set drops repeated org ids within one row; repeats across rows are
            // removed later by setResult.
            Set<Long> setDataOrgRangeDy = dataOrgRangeDyCol.stream().map(dataOrgRangeDy -> dataOrgRangeDy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(setDataOrgRangeDy)){
                return null;
            }
            roleNumber = entry.getString("rdata_rolenumber");
            roleId = roleNumberKeyMap.get(roleNumber);
            // Rows whose role number is not in the map are skipped and add nothing to the returned
            // map.
            if(StringUtils.isEmpty(roleId)){
                continue;
            }
            bucafuncId = entry.getLong("rdata_bucafunc_id");
            // A zero BU function id is only logged; the row is still used.
            if(bucafuncId == 0L){
                LOGGER.warn("DATAERR:bucafuncId is zero");
            }
            // The key has no separator. Role id "100" with function 7 gives "1007", and the lookup
            // further down rebuilds the same string from the parsed Long.
            buOrgRangeMap.put(roleId+bucafuncId,SerializationUtils.fromJsonString(rdata_orgcontainssubstr,Map.class));
            bucafuncIdSet = roleBucafuncIdMap.computeIfAbsent(roleId,k -> Sets.newHashSetWithExpectedSize(16));
            bucafuncIdSet.add(bucafuncId);

            // 保存业务单据数据范围结果
             if(CollectionUtils.isNotEmpty(setDataOrgRangeDy)){
                 for(Long orgId : setDataOrgRangeDy){
                     if(orgId == null){
                         continue;
                     }
                     // Example key: role "100", function 7, org 55 give "100####7####55". The same
                     // triple from several rows collapses into one key.
                     resultKey = roleId + PermRoleInitHrService.splitStr + bucafuncId + PermRoleInitHrService.splitStr + orgId;
                     setResult.add(resultKey);
                 }
             }
        }

        // With no keys, the role map is returned and no hrcs_rolebu rows are written.
        if(CollectionUtils.isEmpty(setResult)){
            return roleBucafuncIdMap;
        }

        int i = 0;
        // One id is allocated per key. i advances only when a row is added, so skipped keys leave
        // the last ids unused and the array is never overrun.
        long[] ids = DBServiceHelper.genLongIds("hrcs_rolebu", setResult.size());
        DynamicObject dy;
        String strBucafuncId;
        String orgId;
        Map<String, String> orgRangeMap;
        String[] keys;
        Long bucafuncIdLong;
        long orgIdLg;
        for(String key : setResult){
            // Splitting undoes the join above and gives [roleId, bucafuncId, orgId]. Keys that do
            // not give exactly three parts are skipped.
            keys = key.split(PermRoleInitHrService.splitStr);
            if(keys.length != 3){
                continue;
            }
            roleId = keys[0];
            strBucafuncId = keys[1];
            orgId = keys[2];
             // 将字符串转换为长整型
            try {
                bucafuncIdLong = Long.valueOf(strBucafuncId);
                orgIdLg = Long.parseLong(orgId);
            } catch (NumberFormatException e) {
                // 转换失败时跳过该数据继续处理下一条
                continue;
            }
            // Finds the JSON map stored for this role and function through the same separator-less
            // concatenation used when it was stored.
            orgRangeMap = buOrgRangeMap.get(roleId+bucafuncIdLong);
            dy = new DynamicObject(emptyDy.getDynamicObjectType());
            dy.set("id",ids[i]);
            dy.set("role",roleId);
            dy.set("org",orgIdLg);
            // The JSON map is keyed by org id text, so org 55 reads the value stored under "55".
            dy.set("containssub",orgRangeMap.get(Long.toString(orgIdLg)));
            // Both BU fields take the same BU function id.
            dy.set("hrbuca",bucafuncIdLong);
            dy.set("hrbucafunc",bucafuncIdLong);

            saveDyColl.add(dy);
            i++;
        }
        if(CollectionUtils.isNotEmpty(saveDyColl)){
            serviceHelper.save(saveDyColl);
        }
        return roleBucafuncIdMap;
    }

    /**
     * Writes role-to-BU-function rows. Roles present in roleMappingFuncIdsMap get one row per id
     * in it. needCalcRoleNumbers starts with every role number in the map and loses each role
     * found there. The remaining roles have BU functions derived from their rolefuncentry app and
     * entity pairs through buildDynamicObjectCollection. All rows go into one collection that is
     * saved once at the end.
     */
    private void saveHrBuFunc(Map<String,Set<Long>> roleMappingFuncIdsMap,RoleInitTccParamBO roleInitTccParamBO) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        Set<String> needCalcRoleNumbers = Sets.newHashSetWithExpectedSize(16);

        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        needCalcRoleNumbers.addAll(roleNumberKeyMap.keySet());
        // Inverts the map to id to number. If two numbers share one id, the merge function keeps
        // the number seen later.
        Map<String, String> roleIdKeyMap = roleNumberKeyMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey,(oldValue, newValue) -> newValue));
        if(HRMapUtils.isNotEmpty(roleMappingFuncIdsMap)){

            for(Map.Entry<String,Set<Long>> entry : roleMappingFuncIdsMap.entrySet()){
                String roleId = entry.getKey();

                // The role is taken out of the recompute set before the emptiness check, so a role
                // present here is never recomputed from function entries.
                String roleNumber = roleIdKeyMap.get(roleId);
                if(StringUtils.isNotEmpty(roleNumber)){
                    needCalcRoleNumbers.remove(roleNumber);
                }

                Set<Long> bucafuncIdSet = entry.getValue();

                if(StringUtils.isEmpty(roleId) || CollectionUtils.isEmpty(bucafuncIdSet)){
                    continue;
                }
                for(Long bucafuncId : bucafuncIdSet){
                    DynamicObject buCaFuncObj = PermDBServiceHelper.roleBucafuncDBService.generateEmptyDynamicObject();
                    buCaFuncObj.set("role",roleId);
                    buCaFuncObj.set("hrbucafunc",bucafuncId);
                    dynamicObjectCollection.add(buCaFuncObj);
                }
            }
        }

        if(CollectionUtils.isNotEmpty(needCalcRoleNumbers)){
            DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
            DynamicObjectCollection collection = (DynamicObjectCollection)dynamicObject.get("rolefuncentry");
            String roleNumber;
            String roleId;
            String appId;
            String entityNumber;
            // Shape is role id to app id to distinct entity numbers, e.g. {"100": {"A":
            // ["e1","e2"]}}.
            Map<String, Map<String, List<String>>> roleEntityMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, List<String>> entityMap;
            List<String> entityList;
            for(DynamicObject entry : collection){
                roleNumber = entry.getString("rfunc_rolenumber");
                // Only function rows of roles still waiting for recomputation are grouped.
                if(StringUtils.isEmpty(roleNumber) || ! needCalcRoleNumbers.contains(roleNumber)){
                    continue;
                }
                roleId = roleNumberKeyMap.get(roleNumber);
                entityMap = roleEntityMap.get(roleId);
                if(HRMapUtils.isEmpty(entityMap)){
                    entityMap = Maps.newHashMapWithExpectedSize(16);
                    roleEntityMap.put(roleId,entityMap);
                }
                appId = entry.getString("rfunc_app.id");
                entityList = entityMap.get(appId);
                if(CollectionUtils.isEmpty(entityList)){
                    entityList = Lists.newArrayListWithExpectedSize(10);
                    entityMap.put(appId,entityList);
                }
                entityNumber = entry.getString("rfunc_entitytype.number");
                // The contains check keeps each app's entity list free of repeats.
                if(!entityList.contains(entityNumber)){
                    entityList.add(entityNumber);
                }
            }
            this.buildDynamicObjectCollection(roleEntityMap,dynamicObjectCollection);
        }

        if(!CollectionUtils.isEmpty(dynamicObjectCollection)){
            PermDBServiceHelper.roleBucafuncDBService.save(dynamicObjectCollection);
        }
    }


    /**
     * For each role it passes that role's app-to-entities map to
     * HRBuCaServiceHelper.getBuCaFuncFromSpec. It gathers the non-zero ids of every returned
     * object into one set per role, so an id returned under several apps counts once. It then
     * appends one role-BU-function row per id to the caller's collection, which the caller saves.
     * It adds nothing for a null or empty map.
     */
    private void buildDynamicObjectCollection(Map<String, Map<String, List<String>>> roleEntityMap, DynamicObjectCollection dynamicObjectCollection) {

        if(roleEntityMap == null || roleEntityMap.isEmpty()){
            return;
        }
        Map<String,Set<Long>> roleBuResult = Maps.newHashMapWithExpectedSize(16);
        for(Map.Entry<String, Map<String, List<String>>> mapEntry : roleEntityMap.entrySet()){
            String roleId = mapEntry.getKey();
            Map<String, List<String>> entityMap = mapEntry.getValue();
            Map<String, Map<String, DynamicObject>> resultMap = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityMap);
            if(HRMapUtils.isEmpty(resultMap)){
                continue;
            }

            for(Map.Entry<String, Map<String, DynamicObject>> nestMapEntry : resultMap.entrySet()){
                Map<String, DynamicObject> buCaFuncIdMap = nestMapEntry.getValue();
                if(HRMapUtils.isEmpty(buCaFuncIdMap)){
                    continue;
                }
                DynamicObject[] buCaFuncIdDys = buCaFuncIdMap.values().toArray(new DynamicObject[0]);
                if(HRArrayUtils.isEmpty(buCaFuncIdDys)){
                    continue;
                }
                for(DynamicObject dynamicObject : buCaFuncIdDys){
                    long id = dynamicObject.getLong("id");
                    // Objects with id 0 are left out and produce no row.
                    if(id == 0L) {
                        continue;
                    }
                    Set<Long> buSet = roleBuResult.get(roleId);
                    if(CollectionUtils.isEmpty(buSet)){
                        buSet = Sets.newHashSetWithExpectedSize(16);
                        roleBuResult.put(roleId,buSet);
                    }
                    buSet.add(id);
                }
            }
        }

        String roleId;
        Set<Long> buSet;
        for(Map.Entry<String, Set<Long>> entry : roleBuResult.entrySet()){
            roleId = entry.getKey();
            buSet = entry.getValue();

            for(Long id : buSet) {
                DynamicObject buCaFuncObj = PermDBServiceHelper.roleBucafuncDBService.generateEmptyDynamicObject();
                buCaFuncObj.set("role", roleId);
                buCaFuncObj.set("hrbucafunc", id);
                dynamicObjectCollection.add(buCaFuncObj);
            }
        }
    }

    /**
     * Writes one hrcs_roledimension record per roledimentry row, with role, dimension and BU
     * function. Its entry lines are the app, entity and property key details for that dimension,
     * and only those whose entity resolves to the row's own BU function id are kept. The details
     * come from calcRoleDimensionDetail, are regrouped by app in buildAppIdMap, and are resolved
     * to BU functions with getBuCaFuncFromSpec. If any of these is empty it returns without
     * writing.
     */
    private void saveRoleDimData(RoleInitTccParamBO roleInitTccParamBO) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject roleInitDyn = roleInitTccParamBO.getDynamicObject();
        DynamicObjectCollection collection = (DynamicObjectCollection)roleInitDyn.get("roledimentry");
        if(CollectionUtils.isEmpty(collection)){
            return;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();

        Map<String,List<RoleDimensionDetailVo>> roleDimensionDetailVoMap = calcRoleDimensionDetail(roleInitDyn,roleNumberKeyMap);
        if(roleDimensionDetailVoMap == null || roleDimensionDetailVoMap.isEmpty()){
            return;
        }
        DynamicObjectCollection roleDimCollection = new DynamicObjectCollection();


        Map<String,List<String>> mapResult = buildAppIdMap(roleDimensionDetailVoMap);
        if(MapUtils.isEmpty(mapResult)){
            return;
        }
        // The result is read as app id to entity number to BU function object; the loop below
        // takes the "id" of the object for a detail's app and entity.
        Map<String,Map<String,DynamicObject>> resultMap = HRBuCaServiceHelper.getBuCaFuncFromSpec(mapResult);
        if(MapUtils.isEmpty(resultMap)){
            return;
        }

        DynamicObject roleDimDynamicObject;
        String roleNumber;
        String roleId;
        DynamicObjectCollection  entryCollection;
        for(DynamicObject entry : collection){
            roleDimDynamicObject = helper.generateEmptyDynamicObject();
            roleNumber = entry.getString("rdim_rolenumber");
            roleId = roleNumberKeyMap.get(roleNumber);
            roleDimDynamicObject.set("role",roleId);
            String dimensionId = entry.getString("rdim_dimension_id");
            roleDimDynamicObject.set("dimension",dimensionId);
            String dimBuca = entry.getString("rdim_bucafunc_id");
            roleDimDynamicObject.set("bucafunc",entry.get("rdim_bucafunc"));
            roleDimCollection.add(roleDimDynamicObject);

            // The details are keyed only by dimension id, so the list holds entries built from
            // every role's functions, and the BU function comparison below narrows them to this
            // row.
            List<RoleDimensionDetailVo> roleDimensionDetailVoList = roleDimensionDetailVoMap.get(dimensionId);

            entryCollection = helper.generateEmptyEntryCollection(roleDimDynamicObject,"entry");
            if(roleDimensionDetailVoList == null){
                continue;
            }
            for(RoleDimensionDetailVo roleDimensionDetailVo : roleDimensionDetailVoList){
                String appId = roleDimensionDetailVo.getAppId();
                if(StringUtils.isEmpty(appId)){
                    continue;
                }
                Map<String, DynamicObject> dynamicObjectMap = resultMap.get(appId);
                if(MapUtils.isEmpty(dynamicObjectMap)){
                    continue;
                }
                String entityNumber = roleDimensionDetailVo.getEntityNumber();
                DynamicObject dyBuCa = dynamicObjectMap.get(entityNumber);
                String buca = dyBuCa == null ? null : dyBuCa.getString("id");
                // The ids are compared as strings. A detail whose entity resolves to a different
                // BU function than the row's rdim_bucafunc_id gets no entry line.
                if(buca == null || !buca.equals(dimBuca)){
                    continue;
                }
                DynamicObject dimEntry = helper.generateEmptyEntryDynamicObject("entry");
                dimEntry.set("app",roleDimensionDetailVo.getAppId());
                dimEntry.set("entitytype",roleDimensionDetailVo.getEntityNumber());
                dimEntry.set("propkey",roleDimensionDetailVo.getFiledPropKey());
                dimEntry.set("enable","1");

                entryCollection.add(dimEntry);
            }
        }
        if(CollectionUtils.isNotEmpty(roleDimCollection)){
            helper.save(roleDimCollection);
        }
    }



    /**
     * Flattens the per-dimension details into app id to entity numbers, keeping apps in first-seen
     * order. An entity is listed again for every detail that names it, e.g. two dimensions on one
     * entity list it twice.
     */
    private Map<String,List<String>> buildAppIdMap(  Map<String,List<RoleDimensionDetailVo>> roleDimensionDetailVoMap){
        Map<String,List<String>> mapResult = Maps.newLinkedHashMapWithExpectedSize(16);
        List<RoleDimensionDetailVo> roleDimensionDetailVoList;
        String appId;
        String entityNumber;
        List<String> entityNumberList;
        for(Map.Entry<String, List<RoleDimensionDetailVo>> entry : roleDimensionDetailVoMap.entrySet()){
            roleDimensionDetailVoList = entry.getValue();
            for(RoleDimensionDetailVo roleDimensionDetailVo : roleDimensionDetailVoList){
                appId = roleDimensionDetailVo.getAppId();
                entityNumber = roleDimensionDetailVo.getEntityNumber();
                entityNumberList = mapResult.get(appId);
                if(CollectionUtils.isEmpty(entityNumberList)){
                    entityNumberList = Lists.newArrayListWithExpectedSize(10);
                    mapResult.put(appId,entityNumberList);
                }
                entityNumberList.add(entityNumber);
            }
        }
        return mapResult;
    }

    /**
     * Reads rolefuncentry rows that have entity, app, permission item, role number and a mapped
     * role id. It builds per-role lists of {appId, entityNumber, permItemId} and an entity-to-apps
     * map. It then loads hrcs_entityctrl for those entities and, for each entity, crosses its apps
     * with its dimension entries, grouping the details by dimension id. Example: entity E with
     * apps {A1,A2} and entries D1/p and D2/q gives D1: [A1,E,p; A2,E,p] and D2: [A1,E,q; A2,E,q].
     * Returns null when there are no function entries.
     */
    private  Map<String,List<RoleDimensionDetailVo>> calcRoleDimensionDetail(DynamicObject roleInitDyn, Map<String, String> roleNumberKeyMap){
        DynamicObjectCollection collection = (DynamicObjectCollection)roleInitDyn.get("rolefuncentry");
        if(collection == null || collection.size() == 0){
            return null;
        }

        Map<String, Set<String>> entityAppIdMap = Maps.newHashMapWithExpectedSize(collection.size());
        Map<String, List<Map<String, String>>> mapData = Maps.newHashMapWithExpectedSize(16);
        Set<String> appIdSet = Sets.newHashSetWithExpectedSize(collection.size());
        String entityNumber;
        String appId;
        String permItemId;
        String roleNumber;
        String roleId;
        List<Map<String, String>> dataLists;
        Map<String, String> mapNest;
        Set<String> appSet;
        for(DynamicObject entry : collection){
            entityNumber = entry.getString("rfunc_entitytype.number");
            appId = entry.getString("rfunc_app.id");
            permItemId = entry.getString("rfunc_permitem.id");
            roleNumber = entry.getString("rfunc_rolenumber");
            roleId = roleNumberKeyMap.get(roleNumber);
            if(StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(appId) ||
                    StringUtils.isEmpty(permItemId) || StringUtils.isEmpty(roleNumber)
            || StringUtils.isEmpty(roleId)){
                continue;
            }

            dataLists = mapData.get(roleId);
            if(CollectionUtils.isEmpty(dataLists)){
                dataLists = Lists.newArrayListWithCapacity(10);
                mapData.put(roleId,dataLists);
            }
            mapNest = Maps.newHashMapWithExpectedSize(3);
            mapNest.put("appId",appId);
            appIdSet.add(appId);

            mapNest.put("entityNumber",entityNumber);
            mapNest.put("permItemId",permItemId);
            dataLists.add(mapNest);

            appSet = entityAppIdMap.get(entityNumber);
            if(CollectionUtils.isEmpty(appSet)){
                appSet = Sets.newHashSetWithExpectedSize(10);
                entityAppIdMap.put(entityNumber,appSet);
            }
            appSet.add(appId);
        }

        //增加关联功能
         PermRoleInitSysService.getInstance().addRelatePerm(mapData,appIdSet);
         addRelationAppAndEntity(entityAppIdMap,mapData);
        //查询维度实体对照表
        QFilter[] filters = { new QFilter("entitytype","in",entityAppIdMap.keySet())};
        HRBaseServiceHelper  entityCtrlHelper = new HRBaseServiceHelper( "hrcs_entityctrl");
        String selectProperties = "entitytype,entryentity.propkey,entryentity.dimension,entryentity.ismust";
        DynamicObject[] dims = entityCtrlHelper.load(selectProperties,filters);

        Map<String, List<RoleDimensionDetailVo>> roleDimensionDetailVoMap = Maps.newHashMapWithExpectedSize(16);

        for(DynamicObject dimObj : dims){
            entityNumber = dimObj.getString("entitytype.id");
            if(entityNumber == null){
                continue;
            }
            appSet = entityAppIdMap.get(entityNumber);

            // Entities with no collected apps produce no details.
            if(CollectionUtils.isEmpty(appSet)){
                continue;
            }
            DynamicObjectCollection dimensionColl =  dimObj.getDynamicObjectCollection("entryentity");
            if(dimensionColl == null || dimensionColl.size() == 0){
                continue;
            }
            String filedPropKey;
            String dimensionId;
            List<RoleDimensionDetailVo> roleDimensionDetailVoList;
            RoleDimensionDetailVo roleDimensionDetailVo;
            // Every app of the entity is paired with every dimension entry, so the detail count is
            // apps times entries for that entity.
            for(String appSetValue : appSet){
                for(DynamicObject dimEntry : dimensionColl){
                    filedPropKey = dimEntry.getString("propkey");
                    dimensionId = dimEntry.getString("dimension.id");
                    roleDimensionDetailVoList = roleDimensionDetailVoMap.get(dimensionId);
                    if(CollectionUtils.isEmpty(roleDimensionDetailVoList)){
                        roleDimensionDetailVoList = Lists.newArrayListWithExpectedSize(10);
                        roleDimensionDetailVoMap.put(dimensionId,roleDimensionDetailVoList);
                    }

                    roleDimensionDetailVo = new RoleDimensionDetailVo();
                    roleDimensionDetailVo.setAppId(appSetValue);
                    roleDimensionDetailVo.setEntityNumber(entityNumber);
                    roleDimensionDetailVo.setFiledPropKey(filedPropKey);
                    roleDimensionDetailVoList.add(roleDimensionDetailVo);
                }
            }
        }
        return roleDimensionDetailVoMap;
    }

    /**
     * Adds each app and entity pair from every role's list to entityAppIdMap, creating the app set
     * for an entity seen for the first time. It does nothing if either map is empty.
     */
    private void addRelationAppAndEntity(Map<String, Set<String>> entityAppIdMap,
            Map<String, List<Map<String, String>>> mapData) {
        if(MapUtils.isEmpty(mapData) || MapUtils.isEmpty(entityAppIdMap)){
            return;
        }
        String appId;
        String entityNumber;
        List<Map<String, String>> dataLists;
        Set<String> appIdSet;
        for(Map.Entry<String, List<Map<String, String>>> entry : mapData.entrySet()){
            dataLists = entry.getValue();
            if(CollectionUtils.isEmpty(dataLists)){
                continue;
            }

            for(Map mapNest : dataLists){
                appId = (String)mapNest.get("appId");
                entityNumber = (String)mapNest.get("entityNumber");
                appIdSet = entityAppIdMap.computeIfAbsent(entityNumber,k -> Sets.newHashSetWithExpectedSize(16));
                appIdSet.add(appId);
            }
        }
    }

    /**
     * Groups rolefieldentry rows by role, app and entity, then writes one hrcs_rolefield record
     * per group with one fieldpermentry line per row. The read and write flags are inverted into
     * ban flags. All records are saved in one batch, and nothing is written when no row has a role
     * id, app and entity.
     */
    private void saveRoleFieldPerm(RoleInitTccParamBO roleInitTccParamBO){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolefield");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        String roleId;
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        DynamicObjectCollection roleFieldPermEntryDyn = (DynamicObjectCollection)dynamicObject.get("rolefieldentry");
        if(CollectionUtils.isEmpty(roleFieldPermEntryDyn)){
            return ;
        }

        DynamicObject roleFieldPerm = helper.generateEmptyDynamicObject();
        DynamicObjectType roleFieldType = roleFieldPerm.getDynamicObjectType();
        DynamicObjectCollection roleFieldPerms = new DynamicObjectCollection();
        Map<String, List<DynamicObject>> mapRoleFieldMainTable = groupRoleFiledDy(roleFieldPermEntryDyn,roleNumberKeyMap);

        if(mapRoleFieldMainTable.isEmpty()){
          return ;
        }

        for(Map.Entry<String, List<DynamicObject>> mapEntry : mapRoleFieldMainTable.entrySet()){
            List<DynamicObject> dynamicObjectList = mapEntry.getValue();
            if(CollectionUtils.isEmpty(dynamicObjectList)){
                continue;
            }
            // The first row of a group supplies the role, app and entity for the whole record;
            // every row in the group shares them because they form the group key.
            DynamicObject dy = dynamicObjectList.get(0);
            String roleNumber = dy.getString("rfield_rolenumber");
            roleId = roleNumberKeyMap.get(roleNumber);

            String appId = dy.getString("rfield_app_id");
            String entityNumber = dy.getString("rfield_entitytype_id");

            roleFieldPerm = new DynamicObject(roleFieldType);
            roleFieldPerm.set("role",roleId);
            roleFieldPerm.set("app",appId);
            roleFieldPerm.set("entitytype",entityNumber);
            DynamicObjectCollection coll = helper.generateEmptyEntryCollection(roleFieldPerm,"fieldpermentry");
            for(DynamicObject dyFiledEntry : dynamicObjectList){
                DynamicObject fieldPermEntry = helper.generateEmptyEntryDynamicObject("fieldpermentry");
                fieldPermEntry.set("fieldname",dyFiledEntry.getString("rfield_propkey"));
                // Inverted: rfield_canread true stores isbanread false, and the same holds for
                // write.
                fieldPermEntry.set("isbanread",!dyFiledEntry.getBoolean("rfield_canread"));
                fieldPermEntry.set("isbanwrite",!dyFiledEntry.getBoolean("rfield_canwrite"));
                coll.add(fieldPermEntry);
            }
            roleFieldPerm.set("fieldpermentry",coll);
            roleFieldPerms.add(roleFieldPerm);
        }
        if(CollectionUtils.isNotEmpty(roleFieldPerms)){
            helper.save(roleFieldPerms);
        }
    }

    /**
     * Writes one dimension group per roledataentry row, with role, BU function and an index that
     * counts rows from 0, including rows without values. Each value row becomes an entry line.
     * containssub keeps the input only for orgteam, or for hrbu and basedata shown as a tree;
     * otherwise it is false. valtype "2" stores the dynamic condition id in both dynacond and
     * dimval, and any other valtype is stored as "1" with the given dimval.
     */
    private void saveDimValueData(RoleInitTccParamBO roleInitTccParamBO) {
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        DynamicObjectCollection collection = (DynamicObjectCollection)dynamicObject.get("roledataentry");
        if(CollectionUtils.isEmpty(collection)){
            return;
        }
        String roleNumber;
        String roleId;
        DynamicObject dimGrpDynamicObject;
        DynamicObjectCollection dimValueCollection;
        DynamicObjectCollection dimValueEntryColl;
        DynamicObjectCollection dimGrpCollection = new DynamicObjectCollection();
        int i=0;


        for(DynamicObject entry : collection){
            roleNumber = entry.getString("rdata_rolenumber");
            roleId = roleNumberKeyMap.get(roleNumber);
            dimGrpDynamicObject = PermDBServiceHelper.roleDimGrpDBService.generateEmptyDynamicObject();
            // The group is added before its value check, so a row with no value entries is still
            // saved as a group with no lines and still takes an index.
            dimGrpCollection.add(dimGrpDynamicObject);
            dimGrpDynamicObject.set("role",roleId);
            dimGrpDynamicObject.set("bucafunc",entry.get("rdata_bucafunc"));
            dimGrpDynamicObject.set("index",i);
            i++;
            dimValueCollection = (DynamicObjectCollection)entry.get("roledatavalentry");
            if(CollectionUtils.isEmpty(dimValueCollection)){
                continue;
            }
            dimValueEntryColl = PermDBServiceHelper.roleDimGrpDBService.generateEmptyEntryCollection(dimGrpDynamicObject,"entry");
            for(DynamicObject dimValueDy : dimValueCollection){
                DynamicObject dataRuleEntry = PermDBServiceHelper.roleDimGrpDBService.generateEmptyEntryDynamicObject("entry");

                DynamicObject dimension = (DynamicObject)dimValueDy.get("rdata_dimension");
                String dataSource = dimension.getString("datasource");
                String showType = dimension.getString("showtype");

                dataRuleEntry.set("dimension",dimValueDy.get("rdata_dimension"));
                dataRuleEntry.set("isall",dimValueDy.get("rdata_isall"));
                // Example: datasource hrbu with showtype list stores false even when
                // rdata_containssub is true.
                if(HRStringUtils.equals("orgteam",dataSource) ||
                        (HRStringUtils.equals("hrbu",dataSource) && HRStringUtils.equals("tree",showType)) ||
                        (HRStringUtils.equals("basedata",dataSource) && HRStringUtils.equals("tree",showType))){

                    dataRuleEntry.set("containssub",dimValueDy.get("rdata_containssub"));
                }else{
                    dataRuleEntry.set("containssub",false);
                }

                dataRuleEntry.set("dimval",dimValueDy.get("rdata_dimval"));
                dataRuleEntry.set("structproject",dimValueDy.get("rdata_structproject"));

                String rdata_valtype = dimValueDy.getString("rdata_valtype");

                // Read for every value row, but written only for valtype "2", where it also
                // replaces the dimval set above.
                Long rdata_dynacond_id = dimValueDy.getLong("rdata_dynacond.id");
                if(HRStringUtils.equals("2",rdata_valtype)){
                    dataRuleEntry.set("valtype","2");
                    dataRuleEntry.set("dynacond",rdata_dynacond_id);
                    dataRuleEntry.set("dimval",rdata_dynacond_id);
                }else{
                    dataRuleEntry.set("valtype","1");
                }
                dimValueEntryColl.add(dataRuleEntry);
            }
        }
        if(CollectionUtils.isNotEmpty(dimGrpCollection)){
            PermDBServiceHelper.roleDimGrpDBService.save(dimGrpCollection);
        }
    }
    
    /**
     * Groups field rows under keys like "100####A####e1" (role id, app id, entity number), keeping
     * the input order within each group. Rows missing a mapped role id, app id or entity number
     * are dropped.
     */
    private Map<String, List<DynamicObject>> groupRoleFiledDy(
            DynamicObjectCollection roleFieldPermEntryDyn, Map<String, String> roleNumberKeyMap) {
        Map<String, List<DynamicObject>> mapRoleFieldMainTable = Maps.newHashMapWithExpectedSize(16);
        String roleId;
        String roleNumber;
        List<DynamicObject> dynamicObjectList;
        for(DynamicObject entry : roleFieldPermEntryDyn){
            roleNumber = entry.getString("rfield_rolenumber");
            roleId = roleNumberKeyMap.get(roleNumber);
            String appId = entry.getString("rfield_app_id");
            String entityNumber = entry.getString("rfield_entitytype_id");
            if(StringUtils.isEmpty(roleId) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNumber)){
                continue;
            }
            String key = roleId + PermRoleInitHrService.splitStr + appId + PermRoleInitHrService.splitStr + entityNumber;
            dynamicObjectList = mapRoleFieldMainTable.get(key);
            if(CollectionUtils.isEmpty(dynamicObjectList)){
                dynamicObjectList = Lists.newArrayListWithExpectedSize(10);
                mapRoleFieldMainTable.put(key,dynamicObjectList);
            }
            dynamicObjectList.add(entry);
        }
        return mapRoleFieldMainTable;
    }

    /**
     * Returns the view-scope admin group ids minus the edit-scope ids, or null when no view rows
     * exist. A view list entirely covered by edit ids returns an empty set, not null.
     */
    private Set<Long> getOpenScopeViewSet(DynamicObject roleInitDyn) {
        Set<Long> setEditIds = getOpenScopeEditSet(roleInitDyn);
        DynamicObjectCollection openScopeViewColl = roleInitDyn.getDynamicObjectCollection("rbase_openscopeview");
        if(CollectionUtils.isEmpty(openScopeViewColl)){
            return null;
        }
        Set<Long> setViewIds =  openScopeViewColl.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(setViewIds)){
            return null;
        }

        if(!CollectionUtils.isEmpty(setEditIds)){
            setViewIds.removeAll(setEditIds);
        }


        return setViewIds;
    }

    /**
     * Returns the distinct edit-scope admin group ids, or null when there are none.
     */
    private Set<Long> getOpenScopeEditSet(DynamicObject roleInitDyn) {
        DynamicObjectCollection openScopeViewColl = roleInitDyn.getDynamicObjectCollection("rbase_openscopeedit");
        if(CollectionUtils.isEmpty(openScopeViewColl)){
            return null;
        }
        return openScopeViewColl.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }

    /**
     * Removes the data saveData writes for every role id in the map, with one delete per entity in
     * the same order as the saves. Each delete filters only by role id, so it also removes rows
     * for these roles that did not come from saveData. A null argument or empty map returns
     * without deleting.
     */
    public void deleteData(Object paramBO){
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if(roleInitTccParamBO == null){
            return ;
        }

        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if(roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()){
            return;
        }

        // the map is role number -> role id; deletion goes by role id
        Set<String> roleIdSet =  Sets.newHashSet(roleNumberKeyMap.values());
        if(CollectionUtils.isEmpty(roleIdSet)){
            return;
        }
        String[] roleIds = roleIdSet.toArray(new String[0]);
        deleteBaseRoleInfo(roleIds);

        deleteHrBu(roleIds);

        deleteHrBucaFunc(roleIds);

        deleteRoleDimData(roleIds);

        deleteDimValueData(roleIds);

        deleteRoleFieldPerm(roleIds);
    }

    /**
     * Removes the role records by id, then the open and assign scope rows, which reference the
     * role through their roleid field.
     */
    private void deleteBaseRoleInfo(String[] roleIds) {
        HRBaseServiceHelper openServiceHelper;
        HRBaseServiceHelper assignServiceHelper;

        openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        assignServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        RoleDBServiceHelper.deleteByRoleIds(Arrays.asList(roleIds));

        QFilter qFilter = new QFilter("roleid","in",roleIds);
        openServiceHelper.deleteByFilter(new QFilter[]{qFilter});
        assignServiceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * hrcs_rolebu rows reference the role through the role field, as set in saveHrBu.
     */
    private void deleteHrBu(String[] roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebu");
        QFilter qFilter = new QFilter("role","in",roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Clears the role-to-BU-function rows from both sources, those taken from saveHrBu's map and
     * those derived from function entries.
     */
    private void deleteHrBucaFunc(String[] roleIds) {
        QFilter qFilter = new QFilter("role","in",roleIds);
        PermDBServiceHelper.roleBucafuncDBService.deleteByFilter(new QFilter[]{qFilter});
    }

    private void deleteRoleDimData(String[] roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimension");
        QFilter qFilter = new QFilter("role","in",roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Deleting the dimension groups by role also removes their value entry lines, which are stored
     * as entries of each group.
     */
    private void deleteDimValueData(String[] roleIds) {
        QFilter qFilter = new QFilter("role","in",roleIds);
        PermDBServiceHelper.roleDimGrpDBService.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Removes the field permission records, each holding its fieldpermentry lines, for all the
     * given roles.
     */
    private void deleteRoleFieldPerm(String[] roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolefield");
        QFilter qFilter = new QFilter("role","in",roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }
}
