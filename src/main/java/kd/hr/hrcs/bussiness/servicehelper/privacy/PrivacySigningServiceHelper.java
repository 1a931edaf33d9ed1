/*
 * Serves privacy statement lookups and signing for users of the system platform and of a
 * non-system platform, and returns every answer as a map with a response code, description, error
 * message and data. Each public entry first runs its parameter map through validate, which checks
 * types before emptiness. getPrivacySigningList finds the newest enabled statement per form and
 * locale, narrowed by the user's country and admin org when those switches are on, and merges in
 * the user's signing state. getNewVersionPrivacy starts from the user's agreed signing records
 * instead. signPrivacy builds signing records, rejects the batch on any already-agreed pair,
 * archives and replaces system rows, saves both sets, then seeds system rows for statements signed
 * elsewhere.
 */
package kd.hr.hrcs.bussiness.servicehelper.privacy;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 隐私声明
 */
public class PrivacySigningServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(PrivacySigningServiceHelper.class);
    /**
     * Entity that holds the statements themselves. The signing records live in userprivacystmt for
     * system users and hbss_privacysigning for others.
     */
    private static final String ENTITY_PRIVACY_STATEMENT = "privacystatement";

    /**
     * 获取隐私声明列表
     */
    public static Map<String, Object> getPrivacySigningList(Map<String, Object> paramMap) {
        LOGGER.info("PrivacySigningServiceHelper getPrivacySigningList paramMap: {}", paramMap);
        // Mode '0' requires a non-empty group map. On any error the caller gets a 500 response
        // with null data and nothing is queried.
        String errMsg = validate(paramMap, '0');
        if (!StringUtils.isEmpty(errMsg)) {
            return getResponseMap(errMsg, null);
        }
        String userId = (String) paramMap.get("user");
        Long userTypeId = (Long) paramMap.get("userType");
        // The group map goes from form id to the set of locale ids wanted for that form, so the
        // two key sets built below are only a loose pre-filter.
        Map<String, Set<Long>> busGroupMap = (Map<String, Set<Long>>) paramMap.get("group");
        Boolean isSystem = (Boolean) paramMap.get("system");
        Set<String> busIdList = busGroupMap.keySet();
        Set<Long> lanIdList =
            busGroupMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // Country and admin org are always looked up, even when both switches are off, and the
        // lookup parses the user id as a long.
        Map<String, Long> countryAndAdminOrgMap = queryCountryAndAdminOrgByUserId(userId, isSystem);
        Long countryId = countryAndAdminOrgMap.get("countryId");
        Long adminOrgId = countryAndAdminOrgMap.get("adminOrgId");
        LOGGER.info("PrivacySigningServiceHelper getPrivacySigningList countryAndAdminOrgMap: {}",
            countryAndAdminOrgMap);
        Boolean openCountrySwitch =
            (Boolean) SystemParamServiceHelper.loadPublicParameterFromCache("privacy_country_switch");
        Boolean openOrgSwitch =
            (Boolean) SystemParamServiceHelper.loadPublicParameterFromCache("privacy_org_switch");
        LOGGER.info(
            "PrivacySigningServiceHelper getPrivacySigningList openCountrySwitch: {}, openOrgSwitch: {}",
            openCountrySwitch, openOrgSwitch);
        // The form and locale "in" filters match every cross pair. With group {A:{1}, B:{2}} the
        // query also returns form A in locale 2, and the stream filter further down drops it.
        QFilter qFilter = new QFilter("form.id", "in", busIdList);
        qFilter.and(new QFilter("locale.id", "in", lanIdList));
        // Only enabled statements whose status is "C" are offered.
        qFilter.and(new QFilter("enable", "=", '1'));
        qFilter.and(new QFilter("status", "=", "C"));
        // When the switch is on, only statements for the user's country are kept. When it is off,
        // statements for every country stay in the result.
        if (openCountrySwitch) {
            qFilter.and(new QFilter("country", "=", countryId));
        }
        if (openOrgSwitch) {
            // The org field is a multi-select base data field, so the filter matches its
            // fbasedataid column against the user's admin org.
            qFilter.and(new QFilter("org.fbasedataid_id", "=", adminOrgId));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_PRIVACY_STATEMENT);
        DynamicObject[] results =
            serviceHelper.load("id,version,content_tag,name,form,locale", new QFilter[] {qFilter});
        // 找出每条业务对应的隐私声明的最新版本
        if (results == null || results.length < 1) {
            String msg =
                ResManager.loadKDString("未获取到隐私声明，请联系系统管理员确认是否已配置隐私声明。", "PrivacySigningServiceHelper_0",
                    "hrmp-hrcs-business");
            return getResponseMap(msg, null);
        }
        // Keeps only rows whose locale is in the set given for their own form, then groups them by
        // the form id with the locale id appended. For example, form "abc" and locale 5 give the
        // key "abc5".
        Map<String, List<DynamicObject>> privacyVersions = Stream.of(results)
            .filter(result -> busGroupMap.get(result.getString("form.id")).contains(result.getLong("locale.id")))
            .collect(Collectors.groupingBy(result -> result.getString("form.id") + result.getLong("locale.id")));
        List<DynamicObject> filteredList = Lists.newArrayListWithExpectedSize(privacyVersions.size());
        privacyVersions.forEach((key, value) -> {
            // Sorts each group newest first. The first character of the version is dropped and the
            // rest is parsed as a double, so "V2.1" compares as 2.1 and ranks above "V1.5" at 1.5.
            value.sort((x1, x2) -> {
                double x1V = Double.parseDouble(x1.getString("version").substring(1));
                double x2V = Double.parseDouble(x2.getString("version").substring(1));
                return Double.compare(x2V, x1V);
            });
            // Only the top version of each form and locale pair is offered to the user.
            filteredList.add(value.get(0));
        });
        Set<Long> privacyIdSet =
            filteredList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        // 当前用户隐私声明签署详情
        DynamicObject[] privacySignings = getPrivacySignings(isSystem, userId, userTypeId, privacyIdSet);
        // If several records point to the same statement, the later one in the array wins.
        Map<Long, DynamicObject> privacySigningMap =
            Arrays.stream(privacySignings).collect(Collectors.toMap(
                privacySigning -> privacySigning.getLong("privacystmt.id"), privacySigning -> privacySigning,
                (oldValue, newValue) -> newValue));
        // 获取隐私声明
        List<Map<String, Object>> dataList = Lists.newArrayListWithExpectedSize(filteredList.size());
        // Builds one response row per newest statement. Version, isAgree and modifyTime appear
        // only when the user already has a record for that exact statement id, so a newer unsigned
        // version comes back without them.
        filteredList.forEach(filteredResult -> {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(filteredList.size());
            long id = filteredResult.getLong("id");
            map.put("id", id);
            String newVersion = filteredResult.getString("version");
            if (privacySigningMap.get(id) != null) {
                DynamicObject newVersionDyn = privacySigningMap.get(id);
                map.put("version", newVersion);
                map.put("isAgree", newVersionDyn.get("isagree"));
                map.put("modifyTime", newVersionDyn.getDate("modifytime"));
            }
            map.put("name", filteredResult.getString("name"));
            map.put("content", filteredResult.getString("content_tag"));
            map.put("form", filteredResult.getString("form.id"));
            map.put("locale", filteredResult.getString("locale.id"));
            dataList.add(map);
        });
        // Here errMsg is empty after validation, so the response is 200 with the built list.
        return getResponseMap(errMsg, dataList);
    }

    /**
     * 隐私声明签名并存入数据库
     */
    public static Map<String, Object> signPrivacy(List<Map<String, Object>> paramMapList) {
        LOGGER.info("PrivacySigningServiceHelper signPrivacy paramMapList: {}", paramMapList);
        // Every entry is validated before any record is built. The first bad entry stops the whole
        // batch with no writes.
        for (Map<String, Object> paramMap : paramMapList) {
            String errMsg = validate(paramMap, '1');
            if (!StringUtils.isEmpty(errMsg)) {
                return getResponseMap(errMsg, null);
            }
        }
        DynamicObjectCollection systemCollection = new DynamicObjectCollection();
        DynamicObjectCollection noSystemCollection = new DynamicObjectCollection();
        // Collects statement ids so all referenced statements load in one query. Entries whose id
        // matches no statement are skipped later without error.
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(paramMapList.size());
        for (Map<String, Object> map : paramMapList) {
            if (map.get("id") != null) {
                idSet.add((Long) map.get("id"));
            }
        }
        HRBaseServiceHelper privacyServiceHelper = new HRBaseServiceHelper(ENTITY_PRIVACY_STATEMENT);
        // 获取指定版本的隐私声明
        DynamicObject[] results = privacyServiceHelper.query("id,version,content_tag,name,form,locale",
            new QFilter[] {new QFilter("id", "in", idSet)});
        LOGGER.info("PrivacySigningServiceHelper signPrivacy query privacystatement count: {}",
            results.length);
        Boolean openOrgSwitch =
            (Boolean) SystemParamServiceHelper.loadPublicParameterFromCache("privacy_org_switch");
        LOGGER.info("PrivacySigningServiceHelper signPrivacy openOrgSwitch: {}", openOrgSwitch);
        // 记录用户和管理组织的关系，便于存储签写入
        Map<String, Long> userIdToAdminOrgIdMap = Maps.newHashMapWithExpectedSize(16);
        // Admin orgs are looked up only when the org switch is on. Otherwise the map stays empty
        // and no record gets an org.
        if (openOrgSwitch) {
            userIdToAdminOrgIdMap = queryAdminOrgByUserIds(paramMapList);
        }
        LOGGER.info("PrivacySigningServiceHelper signPrivacy userIdToAdminOrgIdMap: {}",
            userIdToAdminOrgIdMap);
        Map<Long, DynamicObject> resultMap =
            Stream.of(results).collect(Collectors.toMap(result -> result.getLong("id"),
                result -> result, (oldValue, newValue) -> newValue));
        // Turns each entry into a new signing record in the table for its platform. The system
        // table takes the user id as a long, and the other table also gets user type, version,
        // form, locale, client and country from the statement and the entry.
        for (Map<String, Object> paramMap : paramMapList) {
            Date modifyTime = (Date) paramMap.get("modifyTime");
            Long id = (Long) paramMap.get("id");
            String client = (String) paramMap.get("client");
            Long country = (Long) paramMap.get("country");
            Boolean isSystem = (Boolean) paramMap.get("system");
            String userId = (String) paramMap.get("user");
            Long userTypeId = (Long) paramMap.get("userType");
            DynamicObject privacy = resultMap.get(id);
            if (privacy != null) {
                DynamicObject dynamicObject;
                if (isSystem) {
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("userprivacystmt");
                    dynamicObject = serviceHelper.generateEmptyDynamicObject();
                    systemCollection.add(dynamicObject);
                    dynamicObject.set("user", Long.valueOf(userId));
                } else {
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_privacysigning");
                    dynamicObject = serviceHelper.generateEmptyDynamicObject();
                    dynamicObject.set("user", userId);
                    dynamicObject.set("usertype", userTypeId);
                    dynamicObject.set("version", privacy.getString("version"));
                    dynamicObject.set("form", privacy.getString("form.id"));
                    dynamicObject.set("locale", privacy.getLong("locale.id"));
                    dynamicObject.set("client", client);
                    dynamicObject.set("country", country);
                    noSystemCollection.add(dynamicObject);
                }
                // Both kinds of record point at the statement and are marked agreed with the
                // caller's modify time.
                dynamicObject.set("privacystmt", id);
                dynamicObject.set("isagree", "1");
                dynamicObject.set("modifytime", modifyTime);
                // The map is keyed by the user id string, so an entry gets an org only if its
                // chain of lookups resolved.
                Long adminOrgId = userIdToAdminOrgIdMap.get(userId);
                if (adminOrgId != null) {
                    dynamicObject.set("org", adminOrgId);
                }
            }
        }
        // Any already-agreed pair of statement and user rejects the whole batch before anything is
        // deleted or saved.
        String errMsg = validateDuplicate(systemCollection, noSystemCollection);
        LOGGER.info("PrivacySigningServiceHelper signPrivacy errMsg: {}", errMsg);
        if (StringUtils.isEmpty(errMsg)) {
            // Must run before the save. Matching system rows for the same user and statement are
            // copied to history and removed, so the new row replaces them. Agreed rows would
            // already have caused a rejection, so what gets replaced are rows with other isagree
            // values.
            deletePrivacySigning(systemCollection);
            HRBaseServiceHelper sysServiceHelper = new HRBaseServiceHelper("userprivacystmt");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_privacysigning");
            LOGGER.info("PrivacySigningServiceHelper signPrivacy systemCollection count: {}",
                systemCollection.size());
            sysServiceHelper.save(systemCollection);
            LOGGER.info("PrivacySigningServiceHelper signPrivacy noSystemCollection count: {}",
                noSystemCollection.size());
            serviceHelper.save(noSystemCollection);
            // 将非系统平台的隐私声明签写同步至系统平台
            syncNoSystemPrivacyToSysPlatform(noSystemCollection, sysServiceHelper);
        }
        // The response is 200 with null data when the batch was saved. When a duplicate was found
        // it is 500 with that message.
        return getResponseMap(errMsg, null);
    }

    /**
     * 同步非系统平台的隐私声明签写至系统平台，系统平台中尚不存在的隐私声明每条只存入一条
     *
     * @param noSystemCollection 非系统平台隐私声明签写集合
     * @param sysServiceHelper   系统平台数据库帮助类
     */
    private static void syncNoSystemPrivacyToSysPlatform(DynamicObjectCollection noSystemCollection,
        HRBaseServiceHelper sysServiceHelper) {
        // Avoids a query with an empty id set when only system users signed.
        if (noSystemCollection.isEmpty()) {
            return;
        }
        Set<Long> privacyIdSet =
            noSystemCollection.stream().map(dyn -> dyn.getLong("privacystmt")).collect(Collectors.toSet());
        // Looks for any system row for each statement, whatever its user, so one row per statement
        // is enough to skip it.
        DynamicObject[] existing = sysServiceHelper.queryOriginalArray("id,privacystmt.id",
            new QFilter[] {new QFilter("privacystmt", "in", privacyIdSet)});
        // 已存在的privacyIdSet（系统平台）
        Set<Long> existingPrivacyIds =
            Arrays.stream(existing).map(dyn -> dyn.getLong("privacystmt.id")).collect(Collectors.toSet());
        DynamicObjectCollection toInsert = new DynamicObjectCollection();
        // All inserted rows share the time of this sync, not the caller's modify time.
        Date modifyTime = new Date();
        for (DynamicObject dyn : noSystemCollection) {
            long privacyId = dyn.getLong("privacystmt");
            // Set.add is true only the first time an id is seen. Statements already in the system
            // table are skipped, and two non-system records for the same new statement produce a
            // single system row.
            if (existingPrivacyIds.add(privacyId)) {
                // The new row sets no user, only the statement, agreement flag and time.
                DynamicObject newRecord = sysServiceHelper.generateEmptyDynamicObject();
                newRecord.set("privacystmt", privacyId);
                newRecord.set("isagree", "1");
                newRecord.set("modifytime", modifyTime);
                toInsert.add(newRecord);
            }
        }
        if (!toInsert.isEmpty()) {
            LOGGER.info(
                "PrivacySigningServiceHelper syncNoSystemPrivacyToSysPlatform insert count: {}",
                toInsert.size());
            sysServiceHelper.save(toInsert);
        }
    }

    /**
     * 删除已存在的隐私声明签写
     *
     * @param sysCol 系统平台隐私声明签写
     */
    private static void deletePrivacySigning(DynamicObjectCollection sysCol) {
        // 删除信息存入历史
        if (!sysCol.isEmpty()) {
            // Builds one filter that ORs together a "user AND statement" clause for every record,
            // so a single load and a single delete cover the whole batch.
            QFilter qFilter = null;
            for (DynamicObject dynamicObject : sysCol) {
                Long userId = dynamicObject.getLong("user");
                long id = dynamicObject.getLong("privacystmt");
                QFilter and = new QFilter("user.id", "=", userId).and("privacystmt.id", "=", id);
                // The first clause starts the chain and each later clause is OR-ed onto it.
                if (qFilter == null) {
                    qFilter = and;
                    continue;
                }
                qFilter.or(and);
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("userprivacystmt");
            // Loads the full rows so their fields can be copied into history before they are
            // deleted.
            DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
            HRBaseServiceHelper serviceHelper2 = new HRBaseServiceHelper("userprivacystmthistory");
            DynamicObjectCollection hisCol = new DynamicObjectCollection();
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Each history row keeps the old user, statement, agreement flag and modify time.
                DynamicObject his = serviceHelper2.generateEmptyDynamicObject();
                his.set("user", dynamicObject.get("user"));
                his.set("privacystmt", dynamicObject.get("privacystmt"));
                his.set("isagree", dynamicObject.get("isagree"));
                his.set("modifytime", dynamicObject.get("modifytime"));
                hisCol.add(his);
            }
            // The history is saved before the delete, so the old values are stored before the rows
            // go away.
            serviceHelper2.save(hisCol);
            serviceHelper.deleteByFilter(new QFilter[] {qFilter});
        }
    }

    /**
     * 获取新版本的隐私声明
     */
    public static Map<String, Object> getNewVersionPrivacy(Map<String, Object> paramMap) {
        // Uses mode '0', so the group map must be non-empty, just as for the statement list.
        String errMsg = validate(paramMap, '0');
        if (!StringUtils.isEmpty(errMsg)) {
            return getResponseMap(errMsg, null);
        }
        Boolean isSystem = (Boolean) paramMap.get("system");
        Long userTypeId = (Long) paramMap.get("userType");
        String userId = (String) paramMap.get("user");
        Map<String, Set<Long>> busGroupMap = (Map<String, Set<Long>>) paramMap.get("group");
        // Gathers every locale from every form. As in the list call, the query matches cross pairs
        // that the stream filter below removes.
        Set<Long> lanIdList = Sets.newHashSetWithExpectedSize(busGroupMap.size());
        Set<String> busIdList = busGroupMap.keySet();
        busGroupMap.forEach((key, value) -> lanIdList.addAll(value));
        // Starts from the user's agreed signing records, not from the statements. A form and
        // locale the user never agreed to is absent from the result.
        DynamicObject[] results = getVersionsPrivacy(isSystem, userId, userTypeId, busIdList, lanIdList);
        // System records reach form and locale through the linked statement, while non-system
        // records store them directly. Both the filter and the grouping key pick the matching
        // paths.
        Map<String, List<DynamicObject>> groupMap = Stream.of(results).filter(result -> {
            if (isSystem) {
                return busGroupMap.get(result.getString("privacystmt.form.id"))
                    .contains(result.getLong("privacystmt.locale.id"));
            }
            return busGroupMap.get(result.getString("form.id")).contains(result.getLong("locale.id"));
        }).collect(Collectors.groupingBy(privacySigning -> isSystem
            ? privacySigning.getString("privacystmt.form.id") + privacySigning.getLong("privacystmt.locale.id")
            : privacySigning.getString("form.id") + privacySigning.getLong("locale.id")));
        // 每组按版本降序排序，取最新版本
        Map<Long, DynamicObject> filteredMap = Maps.newHashMapWithExpectedSize(results.length);
        groupMap.forEach((key, value) -> {
            // Orders each group newest first by the same rule as the list call: drop the first
            // character, then compare the rest as a double.
            value.sort((x1, x2) -> {
                String version1;
                String version2;
                if (isSystem) {
                    version1 = x1.getString("privacystmt.version").substring(1);
                    version2 = x2.getString("privacystmt.version").substring(1);
                } else {
                    version1 = x1.getString("version").substring(1);
                    version2 = x2.getString("version").substring(1);
                }
                return Double.compare(Double.parseDouble(version2), Double.parseDouble(version1));
            });
            DynamicObject newestVersion = value.get(0);
            // Keyed by statement id, so two groups whose newest record points at the same
            // statement leave a single entry.
            filteredMap.put(newestVersion.getLong("privacystmt.id"), newestVersion);
        });
        List<Map<String, Object>> dataList = Lists.newArrayListWithExpectedSize(filteredMap.size());
        if (!CollectionUtils.isEmpty(filteredMap)) {
            Set<Long> privacyIdSet = filteredMap.keySet();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_PRIVACY_STATEMENT);
            // Loads the statement details for the chosen ids. A statement that no longer loads is
            // left out of the data list.
            DynamicObject[] privacyResults = serviceHelper.query("id,version,content_tag,name,form,locale",
                new QFilter[] {new QFilter("id", "in", privacyIdSet)});
            Map<Long, DynamicObject> privacyMap =
                Arrays.stream(privacyResults).collect(Collectors.toMap(privacy -> privacy.getLong("id"),
                    privacy -> privacy, (oldValue, newValue) -> newValue));
            filteredMap.forEach((key, value) -> {
                DynamicObject privacy = privacyMap.get(key);
                if (privacy != null) {
                    Map<String, Object> map = Maps.newHashMapWithExpectedSize(filteredMap.size());
                    map.put("content", privacy.getString("content_tag"));
                    map.put("id", key);
                    // System records report the statement's own version, and non-system records
                    // report the version stored on the signing record.
                    if (isSystem) {
                        map.put("version", privacy.getString("version"));
                    } else {
                        map.put("version", value.getString("version"));
                    }
                    map.put("name", privacy.getString("name"));
                    // isAgree and modifyTime come from the signing record, not from the statement.
                    map.put("isAgree", value.get("isagree"));
                    map.put("modifyTime", value.getDate("modifytime"));
                    map.put("form", privacy.getString("form.id"));
                    map.put("locale", privacy.getString("locale.id"));
                    dataList.add(map);
                }
            });
        }
        return getResponseMap(errMsg, dataList);
    }

    /**
     * Type checks run first, and the emptiness checks run only when the types pass. validateNull
     * casts each value, so a wrongly typed value would throw there instead of giving a message.
     */
    private static String validate(Map<String, Object> paramMap, char type) {
        String errMsg = validateType(paramMap);
        if (errMsg.length() == 0) {
            errMsg = validateNull(paramMap, type);
        }
        return errMsg;
    }

    /**
     * Builds a message naming every missing field. For example, system false with no userType and
     * no user gives "userType user can't be empty!".
     */
    private static String validateNull(Map<String, Object> paramMap, char type) {
        Boolean isSystem = (Boolean) paramMap.get("system");
        String userId = (String) paramMap.get("user");
        Long userTypeId = (Long) paramMap.get("userType");
        Map<String, Set<Long>> busGroupMap = (Map<String, Set<Long>>) paramMap.get("group");
        Date modifyTime = (Date) paramMap.get("modifyTime");
        Long id = (Long) paramMap.get("id");
        StringBuilder stringBuilder = new StringBuilder();
        if (isSystem == null) {
            stringBuilder.append("system ");
        } else if (!isSystem && userTypeId == null) {
            stringBuilder.append("userType ");
        }
        if (StringUtils.isEmpty(userId)) {
            stringBuilder.append("user ");
        }
        // Mode '0' (queries) needs the group map, and mode '1' (signing) needs the statement id
        // and modify time. Any other mode checks only the common fields.
        switch (type) {
            case '0':
                if (CollectionUtils.isEmpty(busGroupMap)) {
                    stringBuilder.append("group ");
                }
                break;
            case '1':
                if (id == null) {
                    stringBuilder.append("id ");
                }
                if (modifyTime == null) {
                    stringBuilder.append("modifytime ");
                }
                break;
            default:
                break;
        }
        // An empty result means the map passed these checks.
        if (stringBuilder.length() == 0) {
            return stringBuilder.toString();
        }
        stringBuilder.append("can't be empty!");
        return stringBuilder.toString();
    }

    /**
     * 校验参数类型
     */
    private static String validateType(Map<String, Object> paramMap) {
        Object isSystem = paramMap.get("system");
        Object user = paramMap.get("user");
        Object userType = paramMap.get("userType");
        Object map = paramMap.get("group");
        Object modifyTime = paramMap.get("modifyTime");
        Object id = paramMap.get("id");
        StringBuilder stringBuilder = new StringBuilder();
        if (isSystem != null && !(isSystem instanceof Boolean)) {
            stringBuilder.append("system ");
        }
        if (user != null && !(user instanceof String)) {
            stringBuilder.append("user ");
        }
        if (userType != null && !(userType instanceof Long)) {
            stringBuilder.append("userType ");
        }
        // The group must be a map whose keys are strings and whose values are sets of longs.
        if (map != null) {
            if (map instanceof Map) {
                Map busGroupMap = (Map<String, Set<Long>>)map;
                Iterator iterator = busGroupMap.entrySet().iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Map.Entry next = (Map.Entry)iterator.next();
                    // A key that is not a string stops the scan of the whole map.
                    if (!(next.getKey() instanceof String)) {
                        stringBuilder.append("group ");
                        break;
                    }
                    Set values = (Set<Long>)next.getValue();
                    // A non-long locale ends the scan of only this entry's set, and the scan goes
                    // on with the next entry.
                    for (Object locale : values) {
                        if (!(locale instanceof Long)) {
                            stringBuilder.append("group ");
                            break;
                        }
                    }
                }
            } else {stringBuilder.append("group ");}
        }
        if (modifyTime != null && !(modifyTime instanceof Date)) {
            stringBuilder.append("modifytime ");
        }
        if (id != null && !(id instanceof Long)) {
            stringBuilder.append("id ");
        }
        if (stringBuilder.length() == 0) {
            return stringBuilder.toString();
        }
        stringBuilder.append("args type error!");
        return stringBuilder.toString();
    }

    /**
     * 校验是否有重复签署的数据
     *
     * @param  systemCollection  系统平台的隐私声明签写
     * @param  noSystemCollection  非系统平台（子平台）的隐私声明签写
     */
    private static String validateDuplicate(DynamicObjectCollection systemCollection,
        DynamicObjectCollection noSystemCollection) {
        // The statement and user "in" filters match cross pairs, so each hit is checked against
        // the exact pairs being signed. With new pairs (10,7) and (11,8), an agreed row for
        // statement 10 and user 8 is returned but its key "10.8" is not in the map, so it does not
        // count.
        if (!systemCollection.isEmpty()) {
            HRBaseServiceHelper sysServiceHelper = new HRBaseServiceHelper("userprivacystmt");
            List<Long> privacyIdList =
                systemCollection.stream().map(sysDyn -> sysDyn.getLong("privacystmt"))
                    .collect(Collectors.toList());
            List<Long> userIdList = systemCollection.stream()
                .map(sysDyn -> sysDyn.getLong("user")).collect(Collectors.toList());
            DynamicObject[] results =
                sysServiceHelper.query("id,privacystmt,user", new QFilter[] {
                    new QFilter("privacystmt.id", "in", privacyIdList),
                    new QFilter("user.id", "in", userIdList), new QFilter("isagree", "=", '1')});
            // The key is the statement id, a dot, then the user id.
            Map<String, Long> privacyMap = systemCollection.stream()
                .collect(Collectors.toMap(
                    sysDyn -> sysDyn.getLong("privacystmt") + "." + sysDyn.getLong("user"),
                    sysDyn -> sysDyn.getLong("user"), (oldValue, newValue) -> newValue));
            for (DynamicObject result : results) {
                Long userId = privacyMap
                    .get(result.getLong("privacystmt.id") + "." + result.getLong("user.id"));
                // The first hit returns the localized message, and the caller stops on it.
                if (userId != null) {
                    // 当前声明已经签署
                    return ResManager.loadKDString("当前声明已经签署", "PrivacySigningServiceHelper_1",
                        "hrmp-hrcs-business");
                }
            }
        }
        // Non-system records are matched on statement, user and user type. The key adds the user
        // type id, as in "10.u1.3". This check has no isagree filter, so any existing record
        // counts.
        if (!noSystemCollection.isEmpty()) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_privacysigning");
            List<Long> privacyIdList =
                Lists.newArrayListWithExpectedSize(noSystemCollection.size());
            List<String> userIdList = Lists.newArrayListWithExpectedSize(noSystemCollection.size());
            List<Long> userTypeIdList =
                Lists.newArrayListWithExpectedSize(noSystemCollection.size());
            noSystemCollection.forEach(noSys -> {
                privacyIdList.add(noSys.getLong("privacystmt"));
                userIdList.add(noSys.getString("user"));
                userTypeIdList.add(noSys.getLong("usertype"));
            });
            DynamicObject[] results =
                serviceHelper.query("id,privacystmt,user,usertype", new QFilter[] {
                    new QFilter("privacystmt.id", "in", privacyIdList),
                    new QFilter("user", "in", userIdList),
                    new QFilter("usertype.id", "in", userTypeIdList)});
            Map<String, DynamicObject> privacyMap = noSystemCollection
                .stream()
                .collect(Collectors.toMap(
                    dyn -> dyn.getLong("privacystmt") + "." + dyn.getString("user") + "."
                        + dyn.getLong("usertype"),
                    dyn -> dyn, (oldValue, newValue) -> newValue));
            for (DynamicObject result : results) {
                DynamicObject dyn = privacyMap.get(result.getLong("privacystmt.id") + "."
                    + result.getString("user") + "." + result.getLong("usertype.id"));
                if (dyn != null) {
                    // 当前声明已经签署
                    return ResManager.loadKDString("当前声明已经签署", "PrivacySigningServiceHelper_1",
                        "hrmp-hrcs-business");
                }
            }
        }
        // An empty string tells signPrivacy to go ahead and gives a 200 response.
        return "";
    }

    /**
     * Returns the user's records for the given statements with isagree 1 or 2. System users are
     * matched by user id parsed as a long, and other users by the raw user string plus user type.
     */
    private static DynamicObject[] getPrivacySignings(boolean isSystem, String userId, Long userTypeId,
        Set<Long> privacyIdSet) {
        DynamicObject[] privacySignings;
        if (isSystem) {
            HRBaseServiceHelper hrServiceHelper = new HRBaseServiceHelper("userprivacystmt");
            privacySignings = hrServiceHelper.query("id,privacystmt,privacystmt.version,isagree,modifytime",
                new QFilter[] {new QFilter("user.id", "=", Long.valueOf(userId)),
                    new QFilter("privacystmt.id", "in", privacyIdSet),
                    new QFilter("isagree", "in", new char[] {'1', '2'})});
        } else {
            HRBaseServiceHelper hrServiceHelper = new HRBaseServiceHelper("hbss_privacysigning");
            privacySignings = hrServiceHelper.query("id,privacystmt,version,isagree,modifytime",
                new QFilter[] {new QFilter("user", "=", userId),
                    new QFilter("usertype.id", "=", userTypeId),
                    new QFilter("privacystmt.id", "in", privacyIdSet),
                    new QFilter("isagree", "in", new char[] {'1', '2'})});
        }
        return privacySignings;
    }

    /**
     * Returns the user's agreed records whose statement form and locale fall in the requested
     * sets. The form and locale paths and the user match differ by platform in the same way as
     * getPrivacySignings.
     */
    private static DynamicObject[] getVersionsPrivacy(boolean isSystem, String userId,
        Long userTypeId, Set<String> busIdList, Set<Long> lanIdList) {
        DynamicObject[] results;
        if (isSystem) {
            HRBaseServiceHelper hrServiceHelper = new HRBaseServiceHelper("userprivacystmt");
            results = hrServiceHelper.query(
                "id,privacystmt,privacystmt.version,privacystmt.form,privacystmt.locale,isagree,modifytime",
                new QFilter[] {new QFilter("privacystmt.form.id", "in", busIdList),
                    new QFilter("privacystmt.locale.id", "in", lanIdList),
                    new QFilter("user.id", "=", Long.valueOf(userId)),
                    new QFilter("isagree", "=", '1')});
        } else {
            HRBaseServiceHelper hrServiceHelper = new HRBaseServiceHelper("hbss_privacysigning");
            results = hrServiceHelper.query("id,privacystmt,version,isagree,modifytime,form,locale",
                new QFilter[] {new QFilter("form.id", "in", busIdList),
                    new QFilter("locale.id", "in", lanIdList), new QFilter("user", "=", userId),
                    new QFilter("usertype.id", "=", userTypeId), new QFilter("isagree", "=", "1")});
        }
        return results;
    }

    /**
     * An empty error message gives code "200" and "success", and any text gives "500" and "fail".
     * Data is passed through as given, null included.
     */
    private static Map<String, Object> getResponseMap(String errMsg, List<Map<String, Object>> data) {
        Map<String, Object> responseMap = Maps.newHashMapWithExpectedSize(16);
        responseMap.put("responseCode", errMsg.length() == 0 ? "200" : "500");
        responseMap.put("responseDesc", errMsg.length() == 0 ? "success" : "fail");
        responseMap.put("errMessage", errMsg);
        responseMap.put("data", data);
        return responseMap;
    }

    /**
     * Returns a map with the keys countryId and adminOrgId for one user. getPrivacySigningList
     * reads those two keys.
     */
    private static Map<String, Long> queryCountryAndAdminOrgByUserId(String userId, Boolean isSystem) {
        Map<String, Long> result = Maps.newHashMapWithExpectedSize(2);
        // A system user is followed from user to employee, then to the employee's assignment,
        // which holds the country and admin org.
        if (isSystem != null && isSystem) {
            HRBaseServiceHelper userRelateHelper = new HRBaseServiceHelper("hrpi_personuserrel");
            DynamicObject personUserRelDy = userRelateHelper.queryOriginalOne("employee.id",
                new QFilter[] {new QFilter("user", "=", Long.parseLong(userId))});
            if (personUserRelDy == null) {
                return result;
            }
            long employeeId = personUserRelDy.getLong("employee.id");
            HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
            DynamicObject orgAssignDy = employeeHelper.queryOriginalOne("assignment.id",
                new QFilter[] {new QFilter("id", "=", employeeId)});
            long assignmentId = orgAssignDy.getLong("assignment.id");
            HRBaseServiceHelper assignmentHelper = new HRBaseServiceHelper("hrpi_assignment");
            DynamicObject countryAndDeptDy = assignmentHelper.queryOriginalOne("country.id, adminorg.id",
                new QFilter[] {new QFilter("id", "=", assignmentId)});
            long countryId = countryAndDeptDy.getLong("country.id");
            long adminOrgId = countryAndDeptDy.getLong("adminorg.id");
            result.put("countryId", countryId);
            result.put("adminOrgId", adminOrgId);
        } else {
            // Any other user id is matched as a candidate application file id on the onboarding
            // bill. Country and admin org are read from the bill's fields.
            HRBaseServiceHelper onbrdbillHelper = new HRBaseServiceHelper("hom_onbrdbillbase");
            DynamicObject countryAndDeptDy = onbrdbillHelper.queryOriginalOne(
                "ba_a_country.id, ba_po_adminorg.id",
                new QFilter[] {new QFilter("candidate.appfileid", "=", Long.parseLong(userId))});
            if (countryAndDeptDy != null) {
                result.put("countryId", countryAndDeptDy.getLong("ba_a_country.id"));
                result.put("adminOrgId", countryAndDeptDy.getLong("ba_po_adminorg.id"));
            }
        }
        return result;
    }

    /**
     * Batch form of the org lookup for signPrivacy. It returns a map from user id string to admin
     * org id, and every user id is parsed as a long.
     */
    private static Map<String, Long> queryAdminOrgByUserIds(List<Map<String, Object>> paramMapList) {
        Map<String, Long> userIdToAdminOrgIdMap = Maps.newHashMapWithExpectedSize(16);
        // Splits the users by platform so each group is resolved with one query per step, not one
        // per user.
        List<Long> systemUserIds = Lists.newArrayListWithExpectedSize(10);
        List<Long> notSystemUserIds = Lists.newArrayListWithExpectedSize(10);
        for (Map<String, Object> paramMap : paramMapList) {
            Boolean isSystem = (Boolean) paramMap.get("system");
            long userId = Long.parseLong((String) paramMap.get("user"));
            if (isSystem != null && isSystem) {
                systemUserIds.add(userId);
            } else {
                notSystemUserIds.add(userId);
            }
        }
        if (!systemUserIds.isEmpty()) {
            HRBaseServiceHelper userRelateHelper = new HRBaseServiceHelper("hrpi_personuserrel");
            DynamicObjectCollection personUserRelDys = userRelateHelper.queryOriginalCollection("user,employee.id",
                new QFilter[] {new QFilter("user", "in", systemUserIds)});
            // The chain user to employee, employee to assignment and assignment to org is built as
            // three maps from three "in" queries.
            Map<Long, Long> userIdToEmployeeIdMap =
                personUserRelDys.stream()
                    .collect(Collectors.toMap(personUserRelDy -> personUserRelDy.getLong("user"),
                        personUserRelDy -> personUserRelDy.getLong("employee.id")));
            HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
            DynamicObjectCollection orgAssignDys = employeeHelper.queryOriginalCollection("id, assignment.id",
                new QFilter[] {new QFilter("id", "in", userIdToEmployeeIdMap.values())});
            Map<Long, Long> employeeIdToAssignmentIdMap = orgAssignDys.stream()
                .collect(Collectors.toMap(orgAssignDy -> orgAssignDy.getLong("id"),
                    orgAssignDy -> orgAssignDy.getLong("assignment.id")));
            HRBaseServiceHelper assignmentHelper = new HRBaseServiceHelper("hrpi_assignment");
            DynamicObjectCollection adminOrgDys = assignmentHelper.queryOriginalCollection("id, adminorg.id",
                new QFilter[] {new QFilter("id", "in", employeeIdToAssignmentIdMap.values())});
            Map<Long, Long> assignmentIdToAdminOrgIdMap = adminOrgDys.stream()
                .collect(Collectors.toMap(adminOrgDy -> adminOrgDy.getLong("id"),
                    adminOrgDy -> adminOrgDy.getLong("adminorg.id")));
            // A user whose chain breaks at any step still gets an entry, with a null org.
            // signPrivacy then leaves that record's org unset.
            systemUserIds.forEach(userId -> {
                Long employeeId = userIdToEmployeeIdMap.get(userId);
                Long assignmentId = employeeIdToAssignmentIdMap.get(employeeId);
                userIdToAdminOrgIdMap.put(userId.toString(), assignmentIdToAdminOrgIdMap.get(assignmentId));
            });
        }
        if (!notSystemUserIds.isEmpty()) {
            HRBaseServiceHelper onbrdbillHelper = new HRBaseServiceHelper("hom_onbrdbillbase");
            DynamicObjectCollection adminOrgDys =
                onbrdbillHelper.queryOriginalCollection("candidate.appfileid, ba_po_adminorg.id",
                    new QFilter[] {new QFilter("candidate.appfileid", "in", notSystemUserIds)});
            // Keys are read back as strings from the candidate file id, so they match the string
            // user ids used in signPrivacy.
            Map<String, Long> userToAdminMap = adminOrgDys.stream()
                .collect(Collectors.toMap(adminOrgDy -> adminOrgDy.getString("candidate.appfileid"),
                    adminOrgDy -> adminOrgDy.getLong("ba_po_adminorg.id"), (oldValue, newValue) -> newValue));
            // Non-system results are merged in last, so for an id present in both groups the
            // onboarding value wins.
            userIdToAdminOrgIdMap.putAll(userToAdminMap);
        }
        return userIdToAdminOrgIdMap;
    }

}
