/*
 * Supplies lookup and conversion helpers for importing permission initialisation data. Name-to-id
 * maps for business units, data rules, apps and dimensions are cached in instance fields and
 * filled on their first use. getRoleInitInfo is the main path: it joins role properties, preset
 * business units, role dimensions, role-to-unit links and role permission entries into one
 * RoleInfoData per role number, then initEntityInfo adds data rules and field ids for the entities
 * the caller names. The remaining methods parse and check dates written either with localized
 * year/month/day labels or in a fixed list of numeric layouts, trim sheet names, and read users'
 * permission files.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.ObjStatus;
import kd.hr.hrcs.common.model.perminit.RoleInfoData;

/**
 * Each instance keeps its own caches, so a new instance reads the database again while a reused
 * one keeps serving the first results.
 */
public class PermInitImportService {

    private final static Log LOGGER = LogFactory.getLog(PermInitImportService.class);

    /**
     * Business unit name to id, covering every row of hbss_hrbucafunc and filled by getBuId.
     */
    private final Map<String, Long> buMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Data rule number to id, filled by queryDataRuleColByNumber.
     */
    private final Map<String, Long> drMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * App number to app id (held as a string), filled by getAppId.
     */
    private final Map<String, String> appMap = Maps.newHashMapWithExpectedSize(16);

    private final Map<String, String> permMap =
        Maps.newHashMapWithExpectedSize(16);

    /**
     * Trimmed dimension number to id, filled by getDims.
     */
    private final Map<String, Long> dimMap = Maps.newHashMapWithExpectedSize(16);


    /**
     * Loads all business units on the first call; if that table is empty the map stays empty and
     * the query repeats on every call. If two units share a name, the later row wins. Returns null
     * for an unknown name.
     */
    public Long getBuId(String buName) {
        if (buMap.size() == 0) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
            DynamicObjectCollection dys = hrBaseServiceHelper

                .queryOriginalCollection("id,name", null);
            for (DynamicObject obj : dys) {
                buMap.put(obj.getString("name"), obj.getLong("id"));
            }
        }

        return buMap.get(buName);
    }

    /**
     * Not cached. The ids come back in query order, and codes with no matching org are simply left
     * out, so the list can be shorter than the input set.
     */
    public List<Long> getBuIdByCode(Set<String> buCodeSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        DynamicObjectCollection dys = helper.queryOriginalCollection("id,number",
            new QFilter[] {new QFilter("number", "in", buCodeSet)});
        return dys.stream().map(it -> it.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Duplicate numbers are resolved by keeping the later row. Each value is the whole id/number
     * row, not only the id.
     */
    public Map<String, DynamicObject> getBuIdMapByCode(Set<String> buCodeSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        DynamicObjectCollection dys = helper.queryOriginalCollection("id,number",
            new QFilter[] {new QFilter("number", "in", buCodeSet)});
        return dys.stream().collect(Collectors.toMap(dynamicObj ->
                dynamicObj.getString("number"),
            o -> o, (oldValue, newValue) -> newValue));
    }

    /**
     * Lazily fills drMap with every data rule, keyed by number; returns null when the number is
     * unknown.
     */
    public Long queryDataRuleColByNumber(String drCode) {
        if (drMap.size() == 0) {
            HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_datarule");
            final DynamicObjectCollection dys =
                dataRuleHelper.queryOriginalCollection("id, number, entitynum, enable", null);
            for (DynamicObject obj : dys) {
                drMap.put(obj.getString("number"), obj.getLong("id"));
            }
        }

        return drMap.get(drCode);
    }

    /**
     * Same lazy pattern as getBuId, keyed by app number; returns null for an unknown code.
     */
    public String getAppId(String appCode) {
        if (appMap.size() == 0) {
            HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
            final DynamicObjectCollection dys =
                dataRuleHelper.queryOriginalCollection("id, number", null);
            for (DynamicObject obj : dys) {
                appMap.put(obj.getString("number"), obj.getString("id"));
            }
        }

        return appMap.get(appCode);
    }

    /**
     * isDis only matters on the call that fills the cache: true loads only dimensions with enable
     * = '1', false loads all of them. Later calls return the cached map whatever flag they pass.
     * The field map itself is returned, not a copy, so entries a caller adds (for example through
     * getOtDim) stay for later calls.
     */
    public Map<String, Long> getDims(boolean isDis) {
        if (dimMap.size() == 0) {
            HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_dimension");
            final DynamicObjectCollection dys;
            if (isDis) {
                dys = dataRuleHelper.queryOriginalCollection("id, number",
                    new QFilter[] {new QFilter("enable", "=", Character.valueOf('1'))});
            } else {
                dys = dataRuleHelper.queryOriginalCollection("id, number", null);
            }
            for (DynamicObject obj : dys) {
                // Numbers are trimmed so that keys read from import cells with stray spaces still
                // match.
                dimMap.put(obj.getString("number").trim(), obj.getLong("id"));
            }
        }

        return dimMap;
    }

    /**
     * Matching is exact against the listed spellings of "all" plus the localized "unlimited" label
     * from the resource bundle, so callers should compare cell text to this set without changing
     * its case.
     */
    public Set<String> getAllDimValTip() {
        final Set<String> set = Sets.newHashSet("all", "All", "ALL", "aLL",
            "alL", "aLl", "AlL");
        final String all = ResManager.loadKDString("不限", "PermInitImportService_4",
            "hrmp-hrcs-business", new Object[0]);
        set.add(all);
        return set;
    }

    /**
     * Only roles that have at least one role permission entry appear in the result, keyed by role
     * number. roleNumIdMap values (role ids) drive the property, dimension and unit lookups, while
     * the roles set (role numbers) selects the permission rows. roleEntityMap and roleBdEntityMap,
     * both keyed by role number, choose which entities get data rules and field ids.
     */
    public Map<String, RoleInfoData> getRoleInitInfo(Set<String> roles,
                                                     Map<String, String> roleNumIdMap,
                                                     Map<String, Set<String>> roleEntityMap,
                                                     Map<String, Set<String>> roleBdEntityMap) {

        // Role id to data scope property, later copied into each RoleInfoData through
        // setDataScope.
        final Map<String, String> roleProMap =
            Maps.newHashMapWithExpectedSize(roleNumIdMap.size());
        final DynamicObjectCollection hrRoleDyns =
            RoleDBServiceHelper.queryHrRoleDyns(roleNumIdMap.values());
        for (DynamicObject rid : hrRoleDyns) {
            roleProMap.put(rid.getString("id"), rid.getString("property"));
        }

        // Local map from preset unit id to name, separate from the buMap field; it covers only
        // rows with issyspreset = 1.
        final Map<Long, String> buMap = Maps.newHashMapWithExpectedSize(16);
        final List<String> buList = Lists.newArrayListWithExpectedSize(16);
        final HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        final DynamicObjectCollection budys =
            buHelper.queryOriginalCollection("id,name", new QFilter[] {new QFilter("issyspreset", "=", "1")});
        for (DynamicObject dy : budys) {
            String name = dy.getString("name");
            Long id = dy.getLong("id");
            buList.add(name);
            buMap.put(id, name);
        }

        final HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        final DynamicObjectCollection roleDims =
            roleDimHelper.queryOriginalCollection("role.id,dimension.id,dimension.number,dimension,bucafunc.id",
                new QFilter[] {new QFilter("role.id", "in", roleNumIdMap.values())});
        // Rows are role ids and columns are unit names, so each role's dimensions are grouped by
        // unit name.
        final Table<String, String, List<DimValueBean>> roleBuDimTb = HashBasedTable.create();
        for (DynamicObject dy : roleDims) {
            String roleId = dy.getString("role.id");
            String buName = buMap.get(dy.getLong("bucafunc.id"));
            if (buName == null) {
                continue;
            }
            Long dimId = dy.getLong("dimension.id");
            String dimCode = dy.getString("dimension.number");
            final DimValueBean dimValueBean = new DimValueBean();
            dimValueBean.setDimId(dimId);
            dimValueBean.setDimCode(dimCode);
            // The first bean for a role/unit pair creates and stores the list; later beans are
            // added to the list already stored.
            List<DimValueBean> dimValueBeans = roleBuDimTb.get(roleId, buName);
            if (HRCollUtil.isNotEmpty(dimValueBeans)) {
                dimValueBeans.add(dimValueBean);
            } else {
                dimValueBeans = Lists.newArrayListWithExpectedSize(4);
                dimValueBeans.add(dimValueBean);
                roleBuDimTb.put(roleId, buName, dimValueBeans);
            }
        }


        DynamicObjectCollection roleBu = PermDBServiceHelper.roleBucafuncDBService
            .queryOriginalCollection("hrbucafunc,role", new QFilter[] {new QFilter("role", "in",
                roleNumIdMap.values())});
        // Role id to the names of its linked units, looked up through the local preset-unit map.
        Map<String, List<String>> roleBuMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : roleBu) {
            Long buId = dy.getLong("hrbucafunc");
            String roleId = dy.getString("role");
            roleBuMap.computeIfAbsent(roleId, key -> new ArrayList<>(16)).add(buMap.get(buId));
        }

        HRBaseServiceHelper role = new HRBaseServiceHelper("perm_role");
        final DynamicObjectCollection roleDys =
            role.queryOriginalCollection("id,number",
                new QFilter[] {new QFilter("number", "in", roles)});
        List<String> ids =
            roleDys.stream().map(it -> it.getString("id")).collect(Collectors.toList());
        final Map<String, RoleInfoData> roleExcelData =
            Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_roleperm");
        // query is used here rather than queryOriginalCollection because the roleperm entry
        // collection and referenced properties such as roleid.number and entity.number are read
        // below.
        final DynamicObject[] dyns = roleHelper.query(
            "roleid,roleperm.entity,roleperm.permitem,roleperm.bizapp,roleperm.droleid",
            new QFilter[] {new QFilter("roleid", "in", ids)});
        for (DynamicObject dy : dyns) {
            final DynamicObjectCollection entry = dy.getDynamicObjectCollection("roleperm");
            final String roleNum = dy.getString("roleid.number");
            final String roleId = dy.getString("roleid.id");

            for (DynamicObject entryDy : entry) {
                final String entityNum = entryDy.getString("entity.number");
                final String appNum = entryDy.getString("bizapp.number");
                final String permName = entryDy.getString("permitem.name");
                final String permId = entryDy.getString("permitem.id");
                // Each entry repeats the role-level setters with the same values, so the last
                // write equals the first; only the app set, the entity map and the permission
                // lists grow.
                RoleInfoData excelData = roleExcelData.computeIfAbsent(roleNum, key -> new RoleInfoData());
                excelData.setRoleNum(roleNum);
                excelData.setBuType(buList);
                excelData.setDataScope(roleProMap.get(roleId));
                excelData.getAppSet().add(appNum);
                excelData.setRoleBuType(roleBuMap.get(roleId));
                // row(roleId) gives the table's map of unit name to dimension beans for this role.
                excelData.setDimValuesMap(roleBuDimTb.row(roleId));
                excelData.getEntityNumberMap().computeIfAbsent(appNum, key -> new HashSet<>(16)).add(entityNum);
                // these two permission items are not listed per entity
                if (HRStringUtils.equals("4730fc9f000003ae", permId) ||
                    HRStringUtils.equals("4730fc9f000004ae", permId)) {
                    continue;
                }

                ObjStatus objStatus = new ObjStatus();
                objStatus.setName(permName);
                objStatus.setPermId(permId);
                // Permission items are grouped by entity number. Entities that have only the two
                // skipped items still get recorded in entityNumberMap.
                excelData.getEntityNumPermMap().computeIfAbsent(entityNum, key -> new ArrayList<>(16)).add(objStatus);
            }
        }


        final List<RoleInfoData> data = new ArrayList<>(roleExcelData.values());
        // Runs after all entries are grouped, because it fills each RoleInfoData in place, looked
        // up by its role number.
        initEntityInfo(data, roleEntityMap, roleBdEntityMap);

        return roleExcelData;
    }

    /**
     * A role found in neither map gets no data rules or field ids. An entity that appears in both
     * sets has its data rules appended twice and gets both an entity field set and a base data
     * field set.
     */
    private void initEntityInfo(List<RoleInfoData> data, Map<String, Set<String>>
        roleEntityMap,
                                Map<String, Set<String>> roleBdEntityMap) {
        for (RoleInfoData roleInfoData : data) {
            final String roleNum = roleInfoData.getRoleNum();
            final Set<String> entitySet = roleEntityMap.get(roleNum);
            if (CollectionUtils.isNotEmpty(entitySet)) {
                initEntityDr(entitySet, roleInfoData);
                for (String entityNum : entitySet) {
                    initEntityField(entityNum, roleInfoData, "entity");
                }
            }

            final Set<String> bdEntitySet = roleBdEntityMap.get(roleNum);
            if (CollectionUtils.isNotEmpty(bdEntitySet)) {
                initEntityDr(bdEntitySet, roleInfoData);
                for (String entityNum : bdEntitySet) {
                    initEntityField(entityNum, roleInfoData, "bd");
                }
            }
        }
    }

    /**
     * Reads the entity's properties with the platform's choice-field parser. The "1=1" argument
     * and a null second argument are passed as they stand. Only field_id is kept, with duplicates
     * collapsed into a set. Any failure, such as an unknown entity number, is logged, and that
     * entity simply has no entry in the field map.
     */
    private void initEntityField(String entityNum, RoleInfoData roleInfoData, String type) {
        try {
            final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            final ChoiceFieldPageCustomQuery customQuery = new ChoiceFieldPageCustomQuery();
            final Map<String, Object> customs = new HashMap<>(1);
            final boolean isBd = HRStringUtils.equals("bd", type);
            if (isBd) {
                // Only the "bd" type asks the parser to include base data properties; the result
                // then goes to the separate base data field map.
                customs.put("param_ifShowBaseDataProp", "true");
            }
            final List<Map<String, String>> propertyMap =
                customQuery.parseProperty(mainEntityType, null, customs, "1=1");
            final Set<String> fields = propertyMap.stream().
                map(it -> it.get("field_id")).collect(Collectors.toSet());
            if (isBd) {
                roleInfoData.getEntityBdFieldProMap().put(entityNum, fields);
            } else {
                roleInfoData.getEntityFieldProMap().put(entityNum, fields);
            }
        } catch (Exception ex) {
            LOGGER.error("initEntityField error:", ex);
        }
    }

    /**
     * A single query covers every entity in the set. Rules are appended under the entity number,
     * so calling this again for the same entities adds duplicate entries.
     */
    private void initEntityDr(Set<String> entitySet, RoleInfoData roleInfoData) {
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_datarule");
        final DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(
            "number,name,status,enable,entitynum.number",
            new QFilter[] {new QFilter("entitynum.number", "in", entitySet)});
        for (DynamicObject obj : dynamicObjects) {
            final String entityNum = obj.getString("entitynum.number");
            ObjStatus objStatus = new ObjStatus();
            objStatus.setEnable(obj.getString("enable"));
            objStatus.setStatus(obj.getString("status"));
            objStatus.setNumber(obj.getString("number"));
            objStatus.setName(obj.getString("name"));
            roleInfoData.getEntityDataRuleMap().computeIfAbsent(entityNum,
                key -> new ArrayList<>(16)).add(objStatus);
        }
    }

    /**
     * One ObjStatus per permission file row, so a user with files in several orgs gets several
     * entries. enable holds the user's isforbidden value and status holds permfileenable. Users
     * with no permission file are absent from the map, not mapped to an empty list.
     */
    public Map<String, List<ObjStatus>> getUserPermFile(Set<String> userCodeSet) {
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        final Map<String, List<ObjStatus>> userPermFileMap = Maps.newHashMapWithExpectedSize(userCodeSet.size());
        QFilter numebrQFilter = new QFilter("user.number", "in", userCodeSet);
        final DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(
            "user.number,user.isforbidden,org.id,org.number,permfileenable", new QFilter[] {numebrQFilter});
        for (DynamicObject obj : dynamicObjects) {
            final String userNum = obj.getString("user.number");
            ObjStatus objStatus = new ObjStatus();
            objStatus.setNumber(userNum);
            objStatus.setEnable(obj.getString("user.isforbidden"));
            objStatus.setStatus(obj.getString("permfileenable"));
            objStatus.setOrgNumber(obj.getString("org.number"));
            objStatus.setOrgId(obj.getLong("org.id"));

            userPermFileMap.computeIfAbsent(userNum, key -> new ArrayList<>(16)).add(objStatus);
        }


        return userPermFileMap;
    }

    public String getBdEntity(String entityNum, String bdPro) {
        String targetEntityNumber = null;
        try {
            // Resolves the entity number that the F7 property bdPro on entityNum refers to.
            targetEntityNumber = EntityPropParser.getPropF7EntityNumber(entityNum, bdPro);
        } catch (Exception ex) {
            LOGGER.error("getBdEntity error:", ex);
        }

        // null when resolution failed; the error has already been logged.
        return targetEntityNumber;
    }

    /**
     * These localized year, month and day labels become the literal separators in the pattern that
     * parseDate and checkDate build, for example yyyy + label + MM + label + dd + label.
     */
    public String getYear() {
        return ResManager.loadKDString("年", "PermInitImportService_1",
            "hrmp-hrcs-business", new Object[0]);
    }

    public String getMonth() {
        return ResManager.loadKDString("月", "PermInitImportService_2",
            "hrmp-hrcs-business", new Object[0]);
    }

    public String getDay() {
        return ResManager.loadKDString("日", "PermInitImportService_3",
            "hrmp-hrcs-business", new Object[0]);
    }

    /**
     * A string containing the year label is parsed with the label-based pattern; anything else,
     * including null or empty, goes to HRDateTimeUtils.parseDate. A ParseException is logged and
     * null is returned, so callers must handle null instead of an exception.
     */
    public Date parseDate(String dateString) {
        Date date = null;
        try {
            if (HRStringUtils.isNotEmpty(dateString) && dateString.contains(getYear())) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + getYear() + "MM" + getMonth() + "dd" + getDay());
                date = sdf.parse(dateString);
            } else {
                date = HRDateTimeUtils.parseDate(dateString);
            }
        } catch (ParseException ex) {
            LOGGER.error("parseDate error", ex);
        }

        return date;
    }

    /**
     * Excel limits sheet names to 31 characters, so a 40-character name keeps only its first 31. A
     * null name throws.
     */
    public String dealSheetName(String sheetName) {
        if (sheetName.length() > 31) {
            return sheetName.substring(0, 31);
        }

        return sheetName;
    }

    /**
     * True when any template name contains sheetName as a substring, so a short fragment can match
     * a longer template name.
     */
    public boolean containsValue(String sheetName) {
        long count = PermTemplateFieldMap.getTemplateNames().values().stream().filter(it -> it.contains(sheetName)).count();
        return count > 0;
    }

    /**
     * Tries four layouts in a fixed order and returns the first that parses. The timed yyyy/MM/dd
     * layout is tried before the date-only one with the same separators. Failures are logged only
     * at debug level, and when no layout fits, a ParseException with offset -1 is thrown.
     */
    public static Date parseDateString(String str) throws ParseException {
        try {
            return HRDateTimeUtils.parseDate(str, "MM/dd/yyyy");
        } catch (java.text.ParseException e) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parseDate info:" + str + ",fmt:MM/dd/yyyy");
            }
        }
        try {
            return HRDateTimeUtils.parseDate(str, "yyyy/MM/dd HH:mm:ss");
        } catch (java.text.ParseException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parseDate info:" + str + ",fmt:yyyy/MM/dd HH:mm:ss");
            }
        }

        try {
            return HRDateTimeUtils.parseDate(str, "yyyy/MM/dd");
        } catch (java.text.ParseException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parseDate info:" + str + ",fmt:yyyy/MM/dd");
            }
        }
        try {
            return HRDateTimeUtils.parseDate(str, "yyyy-MM-dd");
        } catch (java.text.ParseException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parseDate info:" + str + ",fmt:yyyy-MM-dd");
            }
        }
        // Reached only after all four attempts have failed; checkDate relies on this exception to
        // return false.
        throw new java.text.ParseException("can not understand your format", -1);
    }

    /**
     * Uses the same label rule as parseDate, but the fallback is the four-layout parseDateString,
     * not the generic parser, so the two methods can disagree on the same string. Returns true
     * only if parsing did not throw ParseException; the parsed value is thrown away.
     */
    public boolean checkDate(String startTime) {
        boolean check;
        try {
            if (HRStringUtils.isNotEmpty(startTime) && startTime.contains(getYear())) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + getYear() + "MM" + getMonth() + "dd" + getDay());
                sdf.parse(startTime);
            } else {
                parseDateString(startTime);
            }
            check = true;
        } catch (ParseException e) {
            check = false;
        }

        return check;
    }

    /**
     * Adds structure project number to id pairs into the caller's map, replacing any entry with
     * the same number. When this map is the one returned by getDims, the cached dimension map
     * grows too.
     */
    public void getOtDim(Map<String, Long> dimMap) {
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        final DynamicObject[] dynamicObjects = helper.queryOriginalArray("id,number", null);
        // Guards against a null array, so no rows means no change to the map.
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                dimMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
        }
    }
}
