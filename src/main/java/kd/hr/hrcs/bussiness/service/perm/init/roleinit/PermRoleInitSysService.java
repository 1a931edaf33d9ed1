/*
 * Creates system roles and their function permissions from a role-init form object, and removes
 * those roles again on rollback. Role creation runs first and writes the id each role received
 * into the role number to id map carried by RoleInitTccParamBO. The permission step then reads
 * that same map to turn rfunc_rolenumber into a role id, so the two steps must run in that order.
 * Permission rows are grouped per role and widened with related permissions from hrcs_permrelat,
 * minus those listed in hrcs_permrelatcfg, then saved role by role. Rollback walks the same map to
 * disable and delete every role it names.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.RoleInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

/**
 * 权限管理-角色-系统角色生成Service类
 *
 */
public class PermRoleInitSysService {
    /**
     * Lazily created singleton; volatile lets the double-checked locking in getInstance publish a
     * fully built instance to other threads.
     */
    private static volatile PermRoleInitSysService service = null;

    /**
     * Separator joining appId, entity number and perm item id into one string key; addRelatePerm
     * splits on it and expects exactly three parts back.
     */
    private static final String splitStr = "####";

    public static PermRoleInitSysService getInstance() {
        if (service == null) {
            synchronized (PermRoleInitSysService.class) {
                if (service == null) {
                    service = new PermRoleInitSysService();
                }
            }
        }
        return service;
    }

    /**
     * Returns false for a null paramBO or when either step reports failure; otherwise true.
     * A paramBO of another type fails at the cast with ClassCastException.
     */
    public boolean saveData(Object paramBO) {
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if (roleInitTccParamBO == null) {
            return false;
        }
        // Must run first: it fills roleNumberKeyMap with the ids of the new roles, which
        // saveRoleFuncInfo looks up by role number.
        if (!saveBaseRoleInfo(roleInitTccParamBO)) {
            return false;
        }
        return saveRoleFuncInfo(roleInitTccParamBO);
    }

    /**
     * 1.1 保存基础角色数据
     *
     * @param roleInitTccParamBO
     */
    private boolean saveBaseRoleInfo(RoleInitTccParamBO roleInitTccParamBO) {
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolebaseentry");
        if (collection == null || collection.size() == 0) {
            return false;
        }
        // The map must arrive already filled, because its value for each role number is the id
        // handed to newRole; a null or empty map stops before any role is created.
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if (roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()) {
            return false;
        }
        // A single processInfo buffer is passed to every newRole call in the loop.
        final StringBuilder processInfo = new StringBuilder();
        for (DynamicObject entry : collection) {
            String roleNumber = entry.getString("rbase_number");
            RoleInfo roleInfo = new RoleInfo();
            String key = roleNumberKeyMap.get(roleNumber);
            // The id from the map is proposed here, and after newRole the id read back from
            // roleInfo replaces the map entry, so later steps and rollback use the id the role
            // actually has.
            roleInfo.setId(key);
            roleInfo.setNum(roleNumber);
            roleInfo.setLocaleName((OrmLocaleValue) entry.get("rbase_name"));
            roleInfo.setEnable(true);
            DynamicObject roleGrp = entry.getDynamicObject("rbase_group");//角色组
            if (Objects.nonNull(roleGrp)) {
                String groupId = roleGrp.getString("id");
                roleInfo.setGroupId(groupId);
            }
            Object remarkObj = entry.get("rbase_remark");
            if (Objects.nonNull(remarkObj)) {
                roleInfo.setRemarkLocale((OrmLocaleValue) remarkObj);
            }
            // Overrides the name set from rbase_name above with its locale string.
            roleInfo.setLocaleName((entry.getLocaleString("rbase_name")));
            roleInfo.setType(",1,");
            roleInfo.setUseScope("0");//使用范围
            DynamicObject createAdminGrp = entry.getDynamicObject("rbase_createadmingrp");
            if (null != createAdminGrp) {
                roleInfo.setCreateAdminGrp(createAdminGrp.getString("id"));
            }
            // Stops at the first role newRole rejects; roles created earlier in the loop are not
            // undone here and keep their map entries.
            if (!PermissionServiceHelper.newRole(roleInfo, processInfo)) {
                return false;
            }
            roleNumberKeyMap.put(roleNumber, roleInfo.getId());
        }
        // Stores the map back so the updated ids travel with the parameter object to the
        // permission step and to rollback.
        roleInitTccParamBO.setRoleNumberKeyMap(roleNumberKeyMap);
        return true;
    }

    /**
     * 2 保存基础分配信息
     *
     * @param roleInitTccParamBO
     */
    private boolean saveRoleFuncInfo(RoleInitTccParamBO roleInitTccParamBO) {
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolefuncentry");
        // A record without function rows has nothing to grant, which is no failure.
        if (collection == null || collection.size() == 0) {
            return true;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if (roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()) {
            return false;
        }
        // Groups permission rows by role id. For example, rows for role R1 with items A and B and
        // role R2 with item C give {id(R1): [A, B], id(R2): [C]}. Each row is a map with appId,
        // entityNumber and permItemId.
        Map<String, List<Map<String, String>>> mapData = Maps.newHashMapWithExpectedSize(16);
        // Distinct app ids of all rows; they limit the relation query in getPermRelate to these
        // apps.
        Set<String> appIdSet = Sets.newHashSetWithExpectedSize(collection.size());
        for (DynamicObject entry : collection) {
            String roleNumber = entry.getString("rfunc_rolenumber");
            // A role number missing from the map gives a null roleId, which HashMap accepts as a
            // key.
            String roleId = roleNumberKeyMap.get(roleNumber);
            List<Map<String, String>> dataLists = mapData.get(roleId);
            if (CollectionUtils.isEmpty(dataLists)) {
                dataLists = Lists.newArrayListWithCapacity(10);
                mapData.put(roleId, dataLists);
            }
            String appId = entry.getString("rfunc_app.id");
            appIdSet.add(appId);
            String entityNumber = entry.getString("rfunc_entitytype.number");
            String permItemId = entry.getString("rfunc_permitem.id");
            Map<String, String> mapNest = Maps.newHashMapWithExpectedSize(3);
            mapNest.put("appId", appId);
            mapNest.put("entityNumber", entityNumber);
            mapNest.put("permItemId", permItemId);
            dataLists.add(mapNest);
        }
        // 添加关联权限数据
        addRelatePerm(mapData, appIdSet);
        // Saves each role's list, related permissions included, in one call. It returns false at
        // the first role whose save fails, and roles saved before it keep their permissions.
        for (Map.Entry<String, List<Map<String, String>>> mapEntry : mapData.entrySet()) {
            String roleId = mapEntry.getKey();
            List<Map<String, String>> dataLists = mapEntry.getValue();
            if (CollectionUtils.isEmpty(dataLists)) {
                continue;
            }
            StringBuilder processInfo = new StringBuilder();
            boolean result = SaveRoleServiceHelper.doSaveFuncPerm4New(roleId, dataLists, processInfo);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * 加载已分配C端数据，用于过滤不需要的数据
     *
     */
    private Set<String> getAllAssignRelateCfgData() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        QFilter[] filters = new QFilter[]{new QFilter("isassign", "=", "1")};
        DynamicObject[] dynamicObjects = helper.query("app,entitytype,permitem", filters);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new HashSet<>();
        }
        // Collects keys for every hrcs_permrelatcfg row with isassign = 1; addRelatePerm drops any
        // related permission whose key is in this set.
        Set<String> keys = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String appId = dynamicObject.getString("app.id");
            String entityNumber = dynamicObject.getString("entitytype.number");
            String permItemId = dynamicObject.getString("permitem.id");
            // Same layout as buildKey, so these keys compare directly with the related-permission
            // keys.
            keys.add(appId + splitStr + entityNumber + splitStr + permItemId);
        }
        return keys;
    }

    /**
     * Maps each main permission key (app id, entity number, main perm item id) to the keys of its
     * related permissions. Relation rows store perm items by number, so it first collects every
     * main and related number and resolves their ids from perm_functionperm. It then rewrites both
     * sides as id-based keys. Returns null when no relation rows exist or no ids resolve.
     */
    private Map<String, List<String>> getPermRelate(Set<String> appIdSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permrelat");
        QFilter[] filters = new QFilter[]{new QFilter("bizapp", "in", appIdSet)};
        DynamicObject[] dynamicObjects = helper.query("bizapp,entitytype,mainpermitem," +
                "entryentity.entitytypeid,entryentity.app,entryentity.permitemid", filters);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        Set<String> relatePermItemNumberSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            relatePermItemNumberSet.add(dynamicObject.getString("mainpermitem"));
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject relateDy : entry) {
                String relatePermItemNumber = relateDy.getString("permitemid");
                // permitemid may hold several numbers separated by commas; for example "a,b" adds
                // both a and b.
                String[] relatePermItemNumbers = relatePermItemNumber.split(",");
                relatePermItemNumberSet.addAll(Arrays.asList(relatePermItemNumbers));
            }
        }
        if (CollectionUtils.isEmpty(relatePermItemNumberSet)) {
            return null;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
        // 加载权限节点ID数据
        DynamicObject[] permItemDys = serviceHelper.queryOriginalArray("entitytype.number,permitem.id,permitem.number",
                new QFilter[]{new QFilter("permitem.number", "in", relatePermItemNumberSet)});
        Map<String, String> permIdNumberMap = Maps.newHashMapWithExpectedSize(permItemDys.length);
        for (DynamicObject dynamicObject : permItemDys) {
            String entityNumber = dynamicObject.getString("entitytype.number");
            String permId = dynamicObject.getString("permitem.id");
            String permNum = dynamicObject.getString("permitem.number");
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(permId)) {
                continue;
            }
            // Entity number and perm item number are joined with no separator to form the lookup
            // key; for example, entity E1 with item N2 is stored under "E1N2".
            permIdNumberMap.put(entityNumber + permNum, permId);
        }
        if (permIdNumberMap.isEmpty()) {
            return null;
        }
        Map<String, List<String>> mapPermRelate = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String appId = dynamicObject.getString("bizapp.id");
            String entityNumber = dynamicObject.getString("entitytype.number");
            String permItemNumber = dynamicObject.getString("mainpermitem");
            // A main item number with no resolved id gives null, which string concatenation turns
            // into "null" in the key.
            String permItemId = permIdNumberMap.get(entityNumber + permItemNumber);
            String key = buildKey(appId, entityNumber, permItemId);
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entry)) {
                continue;
            }
            // Relation rows with the same main key share one list, so their related keys are
            // appended together.
            List<String> relateData = mapPermRelate.computeIfAbsent(key, k -> Lists.newArrayListWithCapacity(entry.size()));
            for (DynamicObject relateDy : entry) {
                String relateAppId = relateDy.getString("app_id");
                String relateEntityNumber = relateDy.getString("entitytypeid_id");
                String relatePermItemNumber = relateDy.getString("permitemid");
                if (StringUtils.isEmpty(relateAppId) || StringUtils.isEmpty(relateEntityNumber) || StringUtils.isEmpty(relatePermItemNumber)) {
                    continue;
                }
                String[] relatePermItemNumbers = relatePermItemNumber.split(",");
                for (String relateItemNumber : relatePermItemNumbers) {
                    String relateItemId = permIdNumberMap.get(relateEntityNumber + relateItemNumber);
                    // One key per comma-separated number; an unresolved number is skipped.
                    if (relateItemId == null) {
                        continue;
                    }
                    relateData.add(buildKey(relateAppId, relateEntityNumber, relateItemId));
                }
            }
        }
        return mapPermRelate;
    }

    /**
     * 添加关联权限数据
     *
     * @param mapData
     * @param appIdSet
     */
    public void addRelatePerm(Map<String, List<Map<String, String>>> mapData, Set<String> appIdSet) {
        // When no relations exist for these apps, mapData is left unchanged.
        Map<String, List<String>> mapPermRelate = getPermRelate(appIdSet);
        if (mapPermRelate == null || mapPermRelate.isEmpty()) {
            return;
        }
        // 已分配权限
        Set<String> allAssignRelateCfgDataKeys = getAllAssignRelateCfgData();
        // For each role, first collect the keys the role already has, then append the related
        // permissions of its rows that are neither already present nor in the assigned-config set.
        for (Map.Entry<String, List<Map<String, String>>> mapEntry : mapData.entrySet()) {
            List<Map<String, String>> dataLists = mapEntry.getValue();
            if (CollectionUtils.isEmpty(dataLists)) {
                continue;
            }
            // Related rows are gathered separately and appended after the loop, so the list being
            // iterated is not changed mid-loop; relations are followed one level only, never from
            // the added rows.
            List<Map<String, String>> relateDataLists = Lists.newArrayListWithCapacity(10);
            // Keys of the role's own rows, used to skip a related permission the role already
            // holds.
            Set<String> keys = Sets.newHashSetWithExpectedSize(dataLists.size());
            for (Map<String, String> mapPermItem : dataLists) {
                String appId = mapPermItem.get("appId");
                String entityNumber = mapPermItem.get("entityNumber");
                String permItemId = mapPermItem.get("permItemId");
                String key = buildKey(appId, entityNumber, permItemId);
                keys.add(key);
            }
            for (Map<String, String> mapPermItem : dataLists) {
                String appId = mapPermItem.get("appId");
                String entityNumber = mapPermItem.get("entityNumber");
                String permItemId = mapPermItem.get("permItemId");
                String key = buildKey(appId, entityNumber, permItemId);
                List<String> relatePermList = mapPermRelate.get(key);
                if (CollectionUtils.isEmpty(relatePermList)) {
                    continue;
                }
                for (String value : relatePermList) {
                    if (StringUtils.isEmpty(value) || allAssignRelateCfgDataKeys.contains(value)
                            || keys.contains(value)) {
                        continue;
                    }
                    // Turns a key back into its three parts; for example, "100####bd_x####200"
                    // gives appId 100, entity bd_x and perm item 200. Keys that split into any
                    // other count are skipped.
                    String[] values = value.split(splitStr);
                    if (values.length != 3) {
                        continue;
                    }
                    String relateAppId = values[0];
                    String relateEntityNumber = values[1];
                    String relatePermItemId = values[2];
                    Map<String, String> relateMap = Maps.newHashMapWithExpectedSize(3);
                    relateMap.put("appId", relateAppId);
                    relateMap.put("entityNumber", relateEntityNumber);
                    relateMap.put("permItemId", relatePermItemId);
                    relateDataLists.add(relateMap);
                }
            }
            dataLists.addAll(relateDataLists);
        }
    }

    /**
     * Concatenates the three parts with splitStr; null parts appear as "null".
     */
    private String buildKey(String appId, String entityNumber, String permItemId) {
        return appId + splitStr + entityNumber + splitStr + permItemId;
    }

    /**
     * 回滚删除角色信息
     *
     * @param paramBO
     */
    public void deleteSysRoleInit(Object paramBO) {
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if (roleInitTccParamBO == null) {
            return;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if (roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()) {
            return;
        }
        // Each map value is taken as a role id; roles not found in perm_role are skipped.
        for (Map.Entry<String, String> entry : roleNumberKeyMap.entrySet()) {
            String key = entry.getValue();
            RoleInfo roleInfo = new RoleInfo();
            roleInfo.setId(key);
            HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper("perm_role");
            DynamicObject bosRole = bosRoleHelper.queryOne(roleInfo.getId());
            // 角色未创建成功时跳过
            if (bosRole == null) {
                continue;
            }
            // The role is first disabled and saved through the standard save operation, then
            // removed through the permission service; the result of deleteRole is not checked.
            bosRole.set("enable", "0");
            OperationServiceHelper.executeOperate("save", "perm_role", new DynamicObject[]{bosRole}, OperateOption.create());
            PermissionServiceHelper.deleteRole(roleInfo, new StringBuilder());
        }
    }
}
