/*
 * Pushes "referenced" permissions onto roles: when a role holds a main permission item, it also
 * receives the permission items configured as related to that item, along with the dimension setup
 * those entities need. The scheduled entry point syncAllRtPermRole reads the relation config
 * through getRelatePermInfoPair, works out per role the missing related items in calcRtPermRole,
 * and hands the result to syncRolePerms. syncRolePerms first adds the missing items to the role's
 * perm_roleperm record, then creates or extends hrcs_roledimension records through addRoleDim and
 * updateRoleDim, and finally clears the permission cache. syncRolePerm is a second entry point
 * that converts raw maps through init before running the same sync.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.RoleDimRelatService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.common.model.RelatePermInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description:
 * 同步引用角色权限至角色
 */
@ExcludeFromJacocoGeneratedReport
public class PermRtSyncService {

    /**
     * Logger for the dimension decisions and the timing figures written during a sync.
     */
    private static final Log LOGGER = LogFactory.getLog(PermRtSyncService.class);
    /**
     * Shared helper for the hrcs_roledimension entity; addRoleDim, updateRoleDim and the record
     * lookup inside syncRolePerms all read and save through it.
     */
    private static final HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");

    /**
     * Creates and saves a new role-dimension record for role, dim and business-unit function bu,
     * holding one enabled entry for the entity and app of rp and the given property key. bu must
     * be a numeric string, because Long.valueOf throws NumberFormatException otherwise.
     */
    public static void addRoleDim(String role, RelatePermInfo rp, Long dim, String propKey, String bu) {
        DynamicObject dy = roleDimHelper.generateEmptyDynamicObject();
        dy.set("role", role);
        dy.set("dimension", dim);
        dy.set("bucafunc", Long.valueOf(bu));
        DynamicObjectCollection collection = dy.getDynamicObjectCollection("entry");
        DynamicObject entry = collection.addNew();
        entry.set("app", rp.getAppId());
        entry.set("entitytype", rp.getEntityNum());
        entry.set("propkey", propKey);
        entry.set("enable", "1");
        roleDimHelper.saveOne(dy);
    }

    /**
     * Turns the raw per-role maps into RelatePermInfo lists under the same role keys. It reads the
     * values by the keys entityNum, appId, permId, mEntityNum, mAppId and mPermId, so each value
     * must be a String or null, or the cast fails.
     */
    private static Map<String, List<RelatePermInfo>> init(LinkedHashMap<String, List<Map<String, Object>>> resultRolePermMap) {
        Map<String, List<RelatePermInfo>> resultRolePerm = Maps.newHashMapWithExpectedSize(resultRolePermMap.size());

        for (Map.Entry<String, List<Map<String, Object>>> entry : resultRolePermMap.entrySet()) {
            List<RelatePermInfo> list = Lists.newArrayListWithExpectedSize(entry.getValue().size());
            for (Map<String, Object> rp : entry.getValue()) {
                RelatePermInfo relatePermInfo = new RelatePermInfo((String) rp.get("entityNum"),
                        (String) rp.get("appId"), (String) rp.get("permId"),
                        (String) rp.get("mEntityNum"), (String) rp.get("mAppId"), (String) rp.get("mPermId"));
                list.add(relatePermInfo);
            }
            resultRolePerm.put(entry.getKey(), list);
        }
        return resultRolePerm;
    }

    /**
     * Tells whether the role-dimension record already has an entry for rp's entity and app with
     * the property key from dimMap. A null record counts as existing; the caller creates a record
     * before asking, when none exists for the bucafunc.
     */
    private static boolean isExistRoleDim(DynamicObject relatDynoArr, RelatePermInfo rp, Map<String, Object> dimMap) {
        if (Objects.isNull(relatDynoArr)) {
            return true;
        }
        String propKey = (String) dimMap.get("propkey");
        DynamicObjectCollection entryColl = relatDynoArr.getDynamicObjectCollection("entry");
        for (DynamicObject entryDyno: entryColl) {
            String relatPropKey = entryDyno.getString("propkey");
            String app = entryDyno.getString("app.id");
            String number = entryDyno.getString("entitytype.number");
            // An entry matches only when all three fields agree, for example entity E, app A and
            // property key k all equal. One mismatch moves on to the next entry.
            if (!HRStringUtils.equals(number, rp.getEntityNum())
                    || !HRStringUtils.equals(app, rp.getAppId())
                    || !HRStringUtils.equals(relatPropKey, propKey)) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }
    /**
     * Entry point for callers that hold role permissions as plain maps. It converts them with init
     * and then runs the same sync as syncRolePerms.
     */
    public static void syncRolePerm(LinkedHashMap<String, List<Map<String, Object>>> rolePermSource) {

        Map<String, List<RelatePermInfo>> resultRolePermMap = init(rolePermSource);

        syncRolePerms(resultRolePermMap);

    }

    /**
     * Takes a map from role id to the related permissions that role lacks and writes them out. It
     * first adds the missing permission items to perm_roleperm, then makes sure the role has
     * dimension records for every dimension the affected entities need, and last clears the
     * permission cache.
     */
    public static void syncRolePerms(Map<String, List<RelatePermInfo>> resultRolePermMap) {
        Set<String> listRoles = Sets.newHashSetWithExpectedSize(16);
        QFilter entityDimQFilter = null;
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(resultRolePermMap.size());
        for (Map.Entry<String, List<RelatePermInfo>> entry : resultRolePermMap.entrySet()) {
            for (RelatePermInfo re : entry.getValue()) {
                listRoles.add(entry.getKey());
                // entityNumSet is shared by all roles, so each entity number adds one OR clause to
                // the entity-dimension filter, whichever role it first appears under.
                if (!entityNumSet.add(re.getEntityNum())) {
                    continue;
                }
                if (entityDimQFilter == null) {
                    entityDimQFilter = new QFilter("entitytype.number", "=", re.getEntityNum());
                } else {
                    entityDimQFilter.or(new QFilter("entitytype.number", "=", re.getEntityNum()));
                }
            }
        }

        Map<String, String> permInfoMap = PermRelateServiceHelper.getPermInfo();

        // perm_roleperm 角色-实体-功能点-应用 对应关系表 更新
        HRBaseServiceHelper roleUpHelper = new HRBaseServiceHelper("perm_roleperm");
        // One perm_roleperm object is collected per role so that every change can be saved in a
        // single batch after the loop.
        DynamicObject[] rolepermDyns = new DynamicObject[resultRolePermMap.size()];
        int index = 0;
        for (Map.Entry<String, List<RelatePermInfo>> entry : resultRolePermMap.entrySet()) {
            String roleID = entry.getKey();
            List<RelatePermInfo> relatePermInfos = entry.getValue();
            DynamicObject obj = roleUpHelper.queryOne("roleid,roleperm.entity,roleperm.permitem,roleperm.bizapp,roleperm.droleid",
                    new QFilter[]{new QFilter("roleid", "=", roleID)});
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("roleperm");
            for (RelatePermInfo rp : relatePermInfos) {
                // An item counts as present when an existing row has the same entity number, perm
                // item number and app id. Only missing items are added, so running the sync again
                // adds no duplicates.
                long count = collection.stream().filter(it ->
                        HRStringUtils.equals(rp.getEntityNum(), it.getString("entity.number"))
                                && HRStringUtils.equals(rp.getPermId(), it.getString("permitem.number"))
                                && HRStringUtils.equals(rp.getAppId(), it.getString("bizapp.id")))
                        .count();
                if (count == 0) {
                    DynamicObject permEntry = collection.addNew();
                    permEntry.set("entity", rp.getEntityNum());
                    // The permitem field takes the value that permInfoMap maps the perm id to, not
                    // the perm id itself.
                    permEntry.set("permitem", permInfoMap.get(rp.getPermId()));
                    permEntry.set("bizapp", rp.getAppId());
                    permEntry.set("droleid", roleID);
                }
            }
            rolepermDyns[index] = obj;
            index++;
        }
        roleUpHelper.save(rolepermDyns);

        // Loads the dimension definitions for the collected entities, keyed by entity number. Each
        // item carries dim, ismust and propkey, which the loop below reads.
        Map<String, List<Map<String, Object>>> entityDimMap = RoleDimRelatService.getEntityDimList(entityDimQFilter);
        LOGGER.info("PermRtSyncService entity dim:{}", entityDimMap);

        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObjectCollection roles = roleHelper.queryOriginalCollection("role,dimension,bucafunc,entry.app,entry.entitytype,entry.enable",
                new QFilter[]{new QFilter("role", "in", listRoles)});

        // Builds a map from role to the set of dimensions the role already has. Rows whose
        // entry.enable is "0" are skipped, so only enabled rows count toward a role's dimensions.
        Map<String, Set<Long>> roleDimMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : roles) {
            if (HRStringUtils.equals("0", dy.getString("entry.enable"))) {
                continue;
            }
            String role = dy.getString("role");
            Long dimension = dy.getLong("dimension");
            roleDimMap.computeIfAbsent(role, key -> new HashSet<>(16)).add(dimension);
        }
        LOGGER.info("PermRtSyncService role dim:{}", roleDimMap);

        for (Map.Entry<String, List<RelatePermInfo>> roleEntry : resultRolePermMap.entrySet()) {
            // entitySet is per role, so an entity number is handled once for each role whose list
            // contains it.
            Set<String> entitySet = Sets.newHashSetWithExpectedSize(16);
            String role = roleEntry.getKey();
            List<RelatePermInfo> roleRelPerm = roleEntry.getValue();
            for (RelatePermInfo rp : roleRelPerm) {
                if (!entitySet.add(rp.getEntityNum())) {
                    LOGGER.debug("PermRtSyncService entity continue:{}", rp.getEntityNum());
                    continue;
                }
                List<Map<String, Object>> entityRp = entityDimMap.get(rp.getEntityNum());
                if (CollectionUtils.isEmpty(entityRp)) {
                    LOGGER.debug("PermRtSyncService entity noDim:{}", rp.getEntityNum());
                    continue;
                }
                Set<Long> dimSet = roleDimMap.get(role);
                List<Map<String, Object>> notMust = Lists.newArrayListWithExpectedSize(16);
                // Starts from the dimensions the entity marks as mandatory. It then adds the
                // optional entries that share a dim with a mandatory one, so every property key of
                // a required dimension is covered. For example, must entry (dim 5, key a) brings
                // in the optional entry (dim 5, key b).
                List<Map<String, Object>> isMust = entityRp.stream().filter(it -> (Boolean) it.get("ismust")).collect(Collectors.toList());

                for (Map<String, Object> dimMap : isMust) {
                    Long dim = (Long) dimMap.get("dim");
                    List<Map<String, Object>> collect = entityRp.stream().filter(it ->
                            dim.equals(it.get("dim")) && !(Boolean) it.get("ismust"))
                            .collect(Collectors.toList());
                    notMust.addAll(collect);
                }
                if (!CollectionUtils.isEmpty(notMust)) {
                    isMust.addAll(notMust);
                }

                // When the entity has no mandatory dimension and the role has no enabled dimension
                // at all, there is nothing to add for this entity.
                if (isMust.size() == 0 && Objects.isNull(roleDimMap.get(role))) {
                    LOGGER.debug("PermRtSyncService entity no need deal dim");
                    continue;
                }

                // For each dimension the role already holds, the first optional entity entry with
                // that dim is added too. This extends existing role dimensions to the new entity
                // even when the entity does not require them.
                if (!CollectionUtils.isEmpty(dimSet)) {
                    for (Long dim : dimSet) {
                        Optional<Map<String, Object>> first = entityRp.stream().filter(it -> it.get("dim").equals(dim) && !(Boolean) it.get("ismust")).findFirst();
                        first.ifPresent(isMust::add);
                    }
                }
                LOGGER.debug("PermRtSyncService entity need deal dim:{}", isMust);
                for (Map<String, Object> dimMap : isMust) {
                    Long dim = (Long) dimMap.get("dim");
                    String propKey = (String) dimMap.get("propkey");
                    // bucafunc is resolved per entity and app; both the record lookup and the
                    // new-record path parse it as a long.
                    String bu = HRBuCaServiceHelper.getBuCaFunc(rp.getEntityNum(), rp.getAppId());
                    // When the role already has the dimension, the existing record for role, dim
                    // and bucafunc gains an entry only if no entry for this entity, app and
                    // property key is present; with no record for this bucafunc, or without the
                    // dimension, a new record is created.
                    if (!CollectionUtils.isEmpty(dimSet) && dimSet.contains(dim)) {
                        DynamicObject relatDynoArr = roleDimHelper.queryOne("role,dimension,bucafunc,entry.app,entry.entitytype,entry.propkey,entry.enable",
                                new QFilter[]{new QFilter("role", "=", role), new QFilter("dimension", "=", dim),
                                        new QFilter("bucafunc", "=", Long.parseLong(bu))});
                        if (relatDynoArr == null) {
                            addRoleDim(role, rp, dim, propKey, bu);
                        } else if (!isExistRoleDim(relatDynoArr, rp, dimMap)) {
                            updateRoleDim(rp, propKey, relatDynoArr);
                        }
                    } else {
                        addRoleDim(role, rp, dim, propKey, bu);
                        // After a new record is made, dim goes into dimSet so that later entries
                        // for the same dim take the update path instead of creating a second
                        // record. When dimSet came from roleDimMap, the addition is also seen by
                        // later entities of the same role. A freshly created set is stored back
                        // into roleDimMap.
                        if (dimSet == null) {
                            dimSet = Sets.newHashSetWithExpectedSize(isMust.size());
                            roleDimMap.put(role, dimSet);
                        }
                        dimSet.add(dim);
                    }
                }
            }
        }

        // Runs only after all perm_roleperm and role-dimension saves, so permission checks read
        // the new data.
        HRPermCacheMgr.clearAllCache();
    }

    /**
     * Appends an enabled entry for rp's app and entity with propKey to an existing role-dimension
     * record and saves the whole record.
     */
    private static void updateRoleDim(RelatePermInfo rp, String propKey, DynamicObject relatDynoArr) {
        DynamicObjectCollection collection = relatDynoArr.getDynamicObjectCollection("entry");
        DynamicObject entry = collection.addNew();
        entry.set("app", rp.getAppId());
        entry.set("entitytype", rp.getEntityNum());
        entry.set("propkey", propKey);
        entry.set("enable", "1");
        roleDimHelper.saveOne(relatDynoArr);
    }

    /**
     * 任务调度同步引用权限到角色
     */
    public static void syncAllRtPermRole(HRRelatePermTask task) {
        // start is taken once, so each timing log line shows the total elapsed time since the task
        // began, not the time of each step.
        long start = System.currentTimeMillis();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        // Reads every permission-relation record, with no filter, together with its related
        // entries.
        DynamicObject[] permRelates = serviceHelper.query("entitytype,bizapp,mainpermitem,entryentity.entitytypeid,entryentity.app,entryentity.permitemid", null);

        Pair<List<RelatePermInfo>, List<RelatePermInfo>> relatePermInfoPair = PermRtSyncService.getRelatePermInfoPair(permRelates);
        List<RelatePermInfo> relatePermInfoList = relatePermInfoPair.getKey();
        List<RelatePermInfo> mainPermInfoList = relatePermInfoPair.getValue();

        // When no related permission survives the filtering, progress jumps to 99 and nothing is
        // written.
        if (relatePermInfoList.isEmpty()) {
            //同步引用权限到角色任务处理总条数为0
            task.feedbackProgressPub(99, null, null);
            return;
        }
        LOGGER.info("syncAllRtPermRole cost_time_mills 1:" + (System.currentTimeMillis() - start));
        // Progress marks 30, 90 and 99 follow the three phases: reading the config, computing
        // roles, and writing to roles.
        task.feedbackProgressPub(30, null, null);

        Map<String, List<RelatePermInfo>> resultRolePermMap = calcRtPermRole(relatePermInfoList, mainPermInfoList);
        LOGGER.info("syncAllRtPermRole cost_time_mills 2:" + (System.currentTimeMillis() - start));
        task.feedbackProgressPub(90, null, null);

        syncRolePerms(resultRolePermMap);
        LOGGER.info("syncAllRtPermRole cost_time_mills 3:" + (System.currentTimeMillis() - start));
        task.feedbackProgressPub(99, null, null);
    }

    /**
     * 计算需要同步引用权限的角色和功能点
     */
    public static LinkedHashMap<String, List<RelatePermInfo>> calcRtPermRole(List<RelatePermInfo> relatePermInfoList, List<RelatePermInfo> mainPermInfoList) {
        // Collects the apps, entities and perm ids of both the main and the related permissions,
        // so that a single query can return every role item that could matter.
        Set<String> appSet = Sets.newHashSetWithExpectedSize(relatePermInfoList.size());
        Set<String> entitySet = Sets.newHashSetWithExpectedSize(relatePermInfoList.size());
        Set<String> permIdSet = Sets.newHashSetWithExpectedSize(relatePermInfoList.size());
        Map<String, String> permInfoMap = PermRelateServiceHelper.getPermInfo();
        Map<String, String> permMap = PermRelateServiceHelper.getPermInfoNum();
        for (RelatePermInfo permInfo : mainPermInfoList) {
            appSet.add(permInfo.getmAppId());
            entitySet.add(permInfo.getmEntityNum());
            // Main entries store the permInfoMap value of their main perm id as their perm id, and
            // that value also goes into permIdSet.
            permIdSet.add(permInfoMap.get(permInfo.getmPermId()));
            permInfo.setPermId(permInfoMap.get(permInfo.getmPermId()));
        }
        for (RelatePermInfo relatePermInfo : relatePermInfoList) {
            appSet.add(relatePermInfo.getAppId());
            entitySet.add(relatePermInfo.getEntityNum());
            permIdSet.add(permInfoMap.get(relatePermInfo.getPermId()));
        }

        long start = System.currentTimeMillis();

        // Returns the role permission items that match the collected sets. Their perm ids are then
        // mapped through permMap before being grouped by role in the order they were returned.
        List<RelatePermInfo> permInfoList = UserRoleServiceHelper.queryRoleIdSetByPermItemSet(appSet, entitySet, permIdSet, mainPermInfoList);
        LinkedHashMap<String, List<RelatePermInfo>> targetRolePermMap = new LinkedHashMap<>(permInfoList.size());
        LinkedHashMap<String, List<RelatePermInfo>> resultRolePermMap = new LinkedHashMap<>(permInfoList.size());
        for (RelatePermInfo perm : permInfoList) {
            perm.setPermId(permMap.get(perm.getPermId()));
            targetRolePermMap.computeIfAbsent(perm.getRole(), key -> new ArrayList<>(16)).add(perm);
        }
        for (Map.Entry<String, List<RelatePermInfo>> entry : targetRolePermMap.entrySet()) {
            List<RelatePermInfo> relatePermInfos = entry.getValue();
            for (RelatePermInfo rp : relatePermInfoList) {
                String mEntity = rp.getmEntityNum();
                String mAppId = rp.getmAppId();
                String mPermId = rp.getmPermId();
                String entity = rp.getEntityNum();
                String appId = rp.getAppId();
                String permId = rp.getPermId();
                // A role gets rp when it holds rp's main item (same app, perm and entity as
                // mAppId, mPermId and mEntity) and does not yet hold rp's own item. For example,
                // if role R has (A, P, E) matching rp's main and lacks (A2, P2, E2), then rp is
                // added under R.
                long mainCount = relatePermInfos.stream().filter(it -> it.getAppId().equals(mAppId)
                                && it.getPermId().equals(mPermId) && it.getEntityNum().equals(mEntity))
                        .count();
                long count = relatePermInfos.stream().filter(it -> it.getAppId().equals(appId)
                                && it.getPermId().equals(permId) && it.getEntityNum().equals(entity))
                        .count();
                if (mainCount > 0 && count == 0) {
                    resultRolePermMap.computeIfAbsent(entry.getKey(), key -> new ArrayList<>(16)).add(rp);
                }

            }
        }

        LinkedHashMap<String, List<RelatePermInfo>> rolePermMap = new LinkedHashMap<>(permInfoList.size());
        // Re-keys the result in perm_role order, newest modifytime first. Roles not found in
        // perm_role are dropped, and an empty result stays an empty map.
        if (resultRolePermMap.size() > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_role");
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id",
                    new QFilter[]{new QFilter("id", "in", resultRolePermMap.keySet())}, "modifytime desc");
            for (DynamicObject obj : dynamicObjects) {
                rolePermMap.put(obj.getString("id"), resultRolePermMap.get(obj.getString("id")));
            }
        }

        LOGGER.info(" calcRtPermRole cost time:{}", System.currentTimeMillis() - start);
        return rolePermMap;
    }

    /**
     * 写操作日志
     */
    public static void writeOpLog(boolean isSuccess, String appId, String entityNum, MultiLangEnumBridge opTName, MultiLangEnumBridge sycOpT, MultiLangEnumBridge sycOpf, String opKey) {
        // Builds one operation log entry for the current user. The name is set only when opTName
        // is given, and the description comes from sycOpT on success or sycOpf on failure, each
        // only when non-null.
        ILogService service = ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        if (opTName != null)
            appLogInfo.setOpName(opKey, opTName);
        if (isSuccess) {
            if (sycOpT != null)
                appLogInfo.setOpDesc(sycOpT, new String[0]);
        } else {
            if (sycOpf != null)
                appLogInfo.setOpDesc(sycOpf, new String[0]);
        }

        appLogInfo.setBizObjID(entityNum);
        // appId may be an app number or an id; PermCommonUtil resolves it to the app id stored on
        // the log.
        appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(appId));
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        service.addLog(appLogInfo);
    }

    /**
     * 获取权限关系信息
     * part1 List<RelatePermInfo> relatePermInfoList 需要配置权限的权限功能点等信息
     * part2 List<RelatePermInfo> mainPermInfoList 主功能点信息
     */
    public static Pair<List<RelatePermInfo>, List<RelatePermInfo>> getRelatePermInfoPair(DynamicObject[] permRelates) {
        // Each relation record gives at most one main entry and one related entry per perm item in
        // its rows. The two lists do not share items.
        List<RelatePermInfo> relatePermInfoList = Lists.newArrayListWithExpectedSize(permRelates.length);
        List<RelatePermInfo> mainPermInfoList = Lists.newArrayListWithExpectedSize(permRelates.length);

        Set<String> appSet = Sets.newHashSet();
        Set<String> entityNumSet = Sets.newHashSet();
        Set<String> permItemIdSet = Sets.newHashSet();
        Set<String> uniqueKeySet = Sets.newHashSet();

        Arrays.stream(permRelates).forEach(it -> {
            // A main entry is recorded only when entity number, app id and main perm item are all
            // non-empty. Its own entity, app and perm fields stay null.
            if (!HRStringUtils.isEmpty(it.getString("entitytype.number"))
                    && !HRStringUtils.isEmpty(it.getString("bizapp.id")) && !HRStringUtils.isEmpty(it.getString("mainpermitem")))
                mainPermInfoList.add(new RelatePermInfo(null, null, null, it.getString("entitytype.number"), it.getString("bizapp.id"), it.getString("mainpermitem")));
            DynamicObjectCollection entryEntity = it.getDynamicObjectCollection("entryentity");
            entryEntity.forEach(itm -> {
                String appId = itm.getString("app.id");
                String entityNum = itm.getString("entitytypeid.number");
                String perm = itm.getString("permitemid");
                appSet.add(appId);
                entityNumSet.add(entityNum);

                // permitemid may list several items separated by commas. "p1, p2" becomes two
                // entries with ids "p1" and "p2" after trimming, each keeping the record's main
                // entity, app and perm item.
                if (perm.contains(",")) {
                    String[] split = perm.split(",");
                    for (String permStr : split) {
                        RelatePermInfo relatePermInfo = new RelatePermInfo(entityNum, appId, permStr.trim(),
                                it.getString("entitytype.number"), it.getString("bizapp.id"), it.getString("mainpermitem"));
                        permItemIdSet.add(relatePermInfo.getPermId());
                        // The unique key is plain concatenation of app id, entity number and perm
                        // id. It is matched below against the same concatenation built from the
                        // config rows.
                        uniqueKeySet.add(appId + entityNum + relatePermInfo.getPermId());
                        relatePermInfoList.add(relatePermInfo);
                    }
                } else {
                    RelatePermInfo relatePermInfo = new RelatePermInfo(entityNum, appId, perm.trim(),
                            it.getString("entitytype.number"), it.getString("bizapp.id"), it.getString("mainpermitem"));
                    permItemIdSet.add(relatePermInfo.getPermId());
                    uniqueKeySet.add(appId + entityNum + relatePermInfo.getPermId());
                    relatePermInfoList.add(relatePermInfo);
                }
            });
        });
        HRBaseServiceHelper authHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        DynamicObject[] rows = authHelper.query("id,app.id,entitytype.number,permitem.number,isassign",
                new QFilter[]{
                        new QFilter("app", "in", appSet),
                        new QFilter("entitytype", "in", entityNumSet),
                        new QFilter("permitem.number", "in", permItemIdSet)
                });
        // Config rows with isassign "1" mark items that are granted on their own. Their app,
        // entity and perm triples are removed from the related list, so those items are never
        // pushed to roles automatically.
        List<RelatePermInfo> alonePermsList = Arrays.stream(rows).filter(it -> HRStringUtils.equals(it.getString("isassign"), "1") && uniqueKeySet.contains(it.getString("app.id") + it.getString("entitytype.number") + it.getString("permitem.number")))
                .map(it -> new RelatePermInfo(it.getString("entitytype.number"), it.getString("app.id"), it.getString("permitem.number"), null))
                .collect(Collectors.toList());
        //过滤部分单独授权的功能点
        relatePermInfoList.removeIf(it ->
                alonePermsList.stream().anyMatch(elm -> elm.getPermId().equals(it.getPermId()) && elm.getAppId().equals(it.getAppId()) && elm.getEntityNum().equals(it.getEntityNum()))
        );
        // 过滤权限表没有的功能点
        Map<String, String> permInfoMap = PermRelateServiceHelper.getPermInfo();
        // Items whose perm id has no permInfoMap value are dropped too, so every remaining perm id
        // maps to a value when syncRolePerms writes permitem.
        relatePermInfoList.removeIf(it -> permInfoMap.get(it.getPermId()) == null);

        return Pair.of(relatePermInfoList, mainPermInfoList);
    }
}
