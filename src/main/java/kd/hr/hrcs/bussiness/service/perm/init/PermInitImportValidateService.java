/*
 * Checks the rows of a four-sheet permission-initialization import (user roles, data rules,
 * base-data rules and field permissions) and turns each row that passes into a model object on a
 * PermInitRecord. initExcelData must run first. It fills the public lookup maps, checks every
 * user-role row and stores the accepted user#org#role keys and role data in recordCheckInfo.
 * initParams then checks the other three sheets against those results, marks duplicates and drops
 * every model whose row was logged. Failures go to the ImportLogger of the row's sheet. Progress
 * is stored as JSON in the page cache, and a "terminator" status there stops the row loops early.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.ImportUserBdDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDataRuleModel;
import kd.hr.hrcs.common.model.perminit.ImportUserDimModel;
import kd.hr.hrcs.common.model.perminit.ImportUserFieldModel;
import kd.hr.hrcs.common.model.perminit.ObjStatus;
import kd.hr.hrcs.common.model.perminit.PermInitRecord;
import kd.hr.hrcs.common.model.perminit.RecordCheckInfo;
import kd.hr.hrcs.common.model.perminit.RoleInfoData;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Keeps per-import state shared between the two phases: the lookup maps filled by initUserInfo,
 * the progress counters, and recordCheckInfo. Nothing in the class clears the maps, so entries
 * from earlier calls on the same instance stay visible to later checks.
 */
@ExcludeFromJacocoGeneratedReport
public class PermInitImportValidateService {
    /**
     * Shared logger for the diagnostic info lines and for date parse failures.
     */
    private static final Log LOGGER = LogFactory.getLog(PermInitImportValidateService.class);

    /**
     * Maps user number to user id from bos_user. checkUserRole treats a number missing here as a
     * user that does not exist, and the model builders read the ids from it.
     */
    public Map<String,Long> userIdMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps user number to the raw isforbidden text. checkUserRole rejects a user-role row when the
     * stored text equals "true". initUserInfo decides which record wins when one number has
     * several rows.
     */
    public Map<String,String> userIdStatusMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps role number to role id, kept as a String. The same id strings are the keys of
     * roleBusMap and the input set of getRoleInitInfo and queryRoleBus, so the key type must stay
     * String for those lookups to match.
     */
    public Map<String,String> roleNumIdMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps role number to the role's enable text. checkUserRole rejects rows whose role maps to
     * "0".
     */
    public Map<String,String> roleNumStatusMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps org number to org id for both the HR management org column and every code in the
     * business-org column, because initUserInfo queries bos_org with both sets. checkUserRole uses
     * its key set as the full list of existing org numbers.
     */
    public Map<String,Long> orgNumIdMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps org number to the enable text loaded from bos_org, filled next to orgNumIdMap.
     */
    public Map<String,String> orgNumStatusMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps an org-structure view id to the org numbers from this import found in that view.
     * checkUserRole finds the view through buViewIdMap, using the row's function name, to test
     * whether the listed orgs belong to it. initExcelData has a local variable with the same name
     * but a different type, which hides this field inside that method.
     */
    public Map<Long,Set<String>> buOrgMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps data-rule number to name. Only containsKey is used, to tell whether a rule number
     * exists.
     */
    public Map<String,String> dataRuleMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps the name of each system-preset function to its id. The id is used as the view id when
     * filtering bos_org_structure, so a function name from the butype column leads to its
     * structure view.
     */
    public Map<String,Long> buViewIdMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Sum of all sheet row counts, fixed in the constructor and used as the progress denominator.
     */
    private int totalCount;
    /**
     * Rows processed so far. Only countProgress changes it, once per handled row.
     */
    private int finishCount;
    /**
     * Form view used only to reach its page cache.
     */
    private final IFormView view;
    /**
     * Created by initExcelData. roleLegalValidate and the three sheet handlers read its user-role
     * set, data-scope map and role data, so calling initParams before initExcelData would
     * dereference a null field.
     */
    public RecordCheckInfo recordCheckInfo;

    /**
     * Helper used for role data, permission files, app ids, date parsing, org and function ids,
     * and data-rule ids.
     */
    public PermInitImportService permInitImportService = new PermInitImportService();

    /**
     * Value of the CURRENT_STATUS cache entry that requests a stop.
     */
    private static final String TERMINATOR = "terminator";
    private static final String CURRENT_STATUS = "currentStatus";
    /**
     * Loggers keyed by sheet key: importUserR, importUserDr, importUserBD and importUserFp.
     * feedbackProgress and filterErrorRowData call get on all four without a null check, so each
     * key must be present.
     */
    private final Map<String,ImportLogger> importLoggerMap;

    /**
     * Row count per sheet key, using the same four keys. It gives the progress total and the
     * succeeded counts in the final report.
     */
    private final Map<String,Integer> countMap;

    /**
     * totalCount is computed here from countMap, so countMap must already hold every sheet's
     * count. Changes to the map after construction do not affect progress.
     */
    public PermInitImportValidateService(Map<String,ImportLogger> importLoggerMap,Map<String,Integer> countMap,IFormView view) {
        this.importLoggerMap = importLoggerMap;
        this.countMap = countMap;
        this.totalCount = getTotal();
        this.view = view;
    }

    /**
     * Reads the status string from the page cache on each call. Both row loops call it before
     * every row, so a stop takes effect between rows and rows handled before the stop keep their
     * results.
     */
    public boolean isTerminator() {
        // 获取pageCache 中的数据
        IPageCache cache = this.view.getService(IPageCache.class);
        String status = cache.get(CURRENT_STATUS);
        return HRStringUtils.isNotEmpty(status)&& HRStringUtils.equals(TERMINATOR,status);
    }


    /**
     * Merges progress into the JSON held under Cached_Import_Logger and keeps any other keys
     * already there. The value is finishCount * 100 / totalCount with integer division. Example: 3
     * of 40 rows gives 7, which is above a stored 0 and at most 10, so 25 is written. 39 of 40
     * gives 97 and stays. 40 of 40 without complete gives 100, which is capped to 90. A call with
     * complete set writes 100 plus the per-sheet counts.
     */
    public void feedbackProgress(boolean complete,String errorUrl,String allErrUrl) {
        IPageCache cache = this.view.getService(IPageCache.class);
        String cachedLogStr = cache.get("Cached_Import_Logger");
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();
        // With no rows at all the method returns before writing, so even a completing call leaves
        // the cache as it was.
        if(totalCount == 0){
            return;
        }
        // The multiplication runs in int, which is enough for any count below about twenty million
        // rows.
        int progress = finishCount * 100 / totalCount;
        // 解决没到达50就从10->100的问题
        if(progress > map.getIntValue("progress") && progress <= 10){
            progress = 25;
        }

        // 解决到达100的问题
        if(progress >= 99 && !complete){
            progress = 90;
        }

        // Non-complete values of 99 or more were already set to 90 above, so this branch only
        // changes values on the completing call.
        if(progress >= 99){
            progress = 100;
        }

        if(complete){
            progress = 100;
        }

        // The stored progress only moves forward. A smaller value, such as 25 after 40 is stored,
        // leaves the stored number as it is.
        int oldProgress = map.getIntValue("progress");
        if(progress > oldProgress) {
            map.put("progress", progress);
        }
        // The aggregate succeed and failed counts are always written as 0. The real per-sheet
        // figures are added below, and only on completion.
        map.put("total",totalCount);
        map.put("succeed",0);
        map.put("failed",0);
        map.put("errFileUrl",errorUrl);
        map.put("allErrFileUrl",allErrUrl);
        map.put("complete",complete);
        map.put("userEndTime",String.valueOf(System.currentTimeMillis()));

        // Failures per sheet are the size of each logger's log cache, and successes are that
        // sheet's row count minus failures. Example: 10 user-role rows with 3 cached entries give
        // 7 succeeded and 3 failed.
        if(complete)  {
            int userRoleFailed = importLoggerMap.get("importUserR").getLogCache().size();
            int userRoleSucceed = countMap.get("importUserR") - userRoleFailed;

            int dataRuleFailed = importLoggerMap.get("importUserDr").getLogCache().size();
            int dataRuleSucceed = countMap.get("importUserDr") - dataRuleFailed;

            int bdRuleFailed = importLoggerMap.get("importUserBD").getLogCache().size();
            int bdRuleSucceed = countMap.get("importUserBD") - bdRuleFailed;

            int userFieldFailed = importLoggerMap.get("importUserFp").getLogCache().size();
            int userFieldSucceed = countMap.get("importUserFp") - userFieldFailed;

            map.put("importUserR",userRoleSucceed);
            map.put("importUserDr",dataRuleSucceed);
            map.put("importUserBD",bdRuleSucceed);
            map.put("importUserFp",userFieldSucceed);

            map.put("importUserRF",userRoleFailed);
            map.put("importUserDrF",dataRuleFailed);
            map.put("importUserBDF",bdRuleFailed);
            map.put("importUserFpF",userFieldFailed);

        }

        // saveChanges is needed for the new JSON to be kept in the page cache and seen by the next
        // read.
        cachedLogStr = JSON.toJSONString(map);
        cache.put("Cached_Import_Logger", cachedLogStr);
        cache.saveChanges();

    }


    /**
     * Adds up every value in countMap. An empty map gives 0, which makes feedbackProgress return
     * without writing. A null count would fail when unboxed.
     */
    private int getTotal() {
        int total = 0;
        for(Map.Entry<String,Integer> entry : countMap.entrySet()){
            total += entry.getValue();
        }
        return total;
    }


    /**
     * Runs the user-role phase. It first calls initUserInfo, because every check below reads the
     * lookup maps that method fills. A first pass then gathers role, user and entity numbers for
     * the batch queries. Next it computes the cross-row conditions: mixed data scopes, missing
     * functions, and differing org lists and validity. Finally it checks each user-role row in
     * file order, and checkUserRole adds a model to the record's list for each row that passes.
     */
    public void initExcelData(PermInitRecord permInitRecord, List<ImportBillData> rowDataList ) {
        // The list is attached to the record before it is filled. checkUserRole appends to this
        // same list through dealImportDataJson.
        List<ImportUserDimModel> userDimModelList = Lists.newArrayListWithExpectedSize(16);
        permInitRecord.setUserDimModelList(userDimModelList);

        // 批量初始化用户,角色,组织,规则方案相关数据
        initUserInfo(rowDataList);
        // Holds the user#org#role key of every accepted user-role row. The other sheets accept a
        // row only if its triple is in this set.
        Set<String> userRoleOrgSet = Sets.newHashSetWithExpectedSize(rowDataList.size());

        Set<String> roleSet = Sets.newHashSetWithExpectedSize(rowDataList.size());
        Set<String> userCodeSet = Sets.newHashSetWithExpectedSize(rowDataList.size());
        // roleEntityMap maps a role number to the entities referenced for it by data-rule rows,
        // field rows and base-data target entities. roleBdEntityMap maps it to the owning entities
        // of base-data rows. Both go to getRoleInitInfo.
        Map<String,Set<String>> roleEntityMap = Maps.newHashMapWithExpectedSize(16);
        Map<String,Set<String>> roleBdEntityMap = Maps.newHashMapWithExpectedSize(16);
        // For each accepted triple, the getCustom code of its data scope. roleLegalValidate reads
        // "0" from here and rejects custom-rule rows for that user role.
        Map<String,String> userRoleOrgDataScopeMap = Maps.newHashMapWithExpectedSize(16);

        // 用户角色的excel
        List<ImportBillData> userRoleBillDataList = rowDataList.stream().filter(it -> HRStringUtils.equals(it.getData().getString("sheetKey"), "importUserR")).collect(Collectors.toList());

        // 所有维度值
        Map<String,List<String>> allDimValList = new HashMap<>(16);
        // 组织类--维度值缓存
        Map<Integer, Map<String,List<String>>> dimValList = new HashMap<>(10);
        // 缓存业务组织范围org编码
        Map<String,List<String>> buOrgMap = new HashMap<>(16);
        // These three maps describe all rows of a triple. roleBuInfo gives the triple's function
        // names. roleValidTimeInfo gives its distinct "start-end" strings. roleOrgInfo, keyed by
        // triple#function, gives its distinct sorted org lists.
        Map<String,Set<String>> roleBuInfo = new HashMap<>(16);
        Map<String,Set<String>> roleValidTimeInfo = new HashMap<>(16);
        Map<String,Set<String>> roleOrgInfo = new HashMap<>(16);

        // A new RecordCheckInfo replaces any earlier one, so results from a previous call are not
        // carried over.
        recordCheckInfo = new RecordCheckInfo();
        for (ImportBillData billData : rowDataList) {
            JSONObject importDataJson = billData.getData();
            String sheetKey = importDataJson.getString("sheetKey");
            // Role and user numbers are collected only from user-role rows, so role data and
            // permission files are loaded for the roles and users of that sheet.
            if ("importUserR".equals(sheetKey)) {
                String roleNum = importDataJson.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
                roleSet.add(roleNum);

                String userCode = importDataJson.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
                userCodeSet.add(userCode);
            } else if("importUserBD".equals(sheetKey)) {
                String roleNum = importDataJson.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
                String entityNum = importDataJson.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
                String bdPro = importDataJson.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey());
                String bdEntity = permInitImportService.getBdEntity(entityNum, bdPro);

                if (HRStringUtils.isNotEmpty(bdEntity)) {
                    roleEntityMap.computeIfAbsent(roleNum, key -> new HashSet<>(16)).add(bdEntity);
                }
                if (HRStringUtils.isNotEmpty(entityNum)) {
                    roleBdEntityMap.computeIfAbsent(roleNum, key -> new HashSet<>(16)).add(entityNum);
                }


            }else if("importUserDr".equals(sheetKey) || "importUserFp".equals(sheetKey)) {
                // Data-rule and field rows add their entity without an emptiness check, so a blank
                // entity column adds a null or empty entry.
                String roleNum = importDataJson.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
                String entityNum = importDataJson.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
                roleEntityMap.computeIfAbsent(roleNum,key -> new HashSet<>(16)).add(entityNum);
            }
        }

        // 统计同一用户角色下数据范围属性不一致的记录
        Set<String> rangeInconsistencyRowKeys = countRangeInconsistencyUserRole(userRoleBillDataList);

        // 初始化角色的模板excel
        Map<String,RoleInfoData> roleExcelData = permInitImportService.getRoleInitInfo(roleSet,roleNumIdMap,roleEntityMap,roleBdEntityMap);
        recordCheckInfo.setRoleExcelData(roleExcelData);
        // 查询用户的权限档案
        recordCheckInfo.setUserPermFile(permInitImportService.getUserPermFile(userCodeSet));

        // Filled by analysisURDimValueInfo: row number, then dimension key, then value code mapped
        // to that value's contains-subordinates flag.
        Map<Integer, Map<String, Map<String, String>>> dimValListContainsSubTemp = Maps.newHashMapWithExpectedSize(16);
        // 解析用户角色行的维度值、组织范围、职能及有效期
        analysisURDimValueInfo(userRoleBillDataList, dimValList, allDimValList, buOrgMap, roleBuInfo, roleValidTimeInfo, roleOrgInfo,dimValListContainsSubTemp);

        // Filled by structDimInfoByNumber for organization-type dimensions: dimension id to (left,
        // code, right) triples. getNotExtDv compares the left element with a structure id, and
        // getOtDimValue takes the right element as the value.
        Map<Long,List<Triple<Long,String,Long>>> oTDimValueMap = Maps.newHashMapWithExpectedSize(16);
        // 根据number查询维度值的ID; // 查询所有维度值;
        Map<String, Map<String, String>> allDimValues = PermInitServiceHelper.structDimInfoByNumber(allDimValList, oTDimValueMap);
        //判断值是否为枚举类型,ID等于number
        Map<Long,String> enumMap = initEnum(allDimValList);


        // 查询组织范围
        Map<String, Set<String>> buOrgInfo = queryBuOrgRange(buOrgMap);
        // Dimension id to name for messages. The extra "buorg" entry gives the org-range column a
        // display label.
        Map<String, String> dimIdNameInfo = queryDimNames();

        dimIdNameInfo.put("buorg",ResManager.loadKDString("组织范围","PermInitImportValidateService_61",
            "hrmp-hrcs-business",new Object[0]));
        // key -- 用户编码#HR管理组织编码#roleNum
        Map<String,Set<String>> lackBuInfos = checkRoleLackBu(roleBuInfo);

        // 查询角色的职能
        Map<String,List<Long>> roleBusMap = PermInitServiceHelper.queryRoleBus(Sets.newConcurrentHashSet(roleNumIdMap.values()));
        // Dimension id to the dynamic-range condition numbers allowed for it. checkDimDynaRange
        // uses it once the numbers are known to exist.
        Map<String,List<String>> dimDynaRangeMap = PermInitServiceHelper.getDimDynaRangeMap(allDimValList.keySet());

        // 获取所有动态数据范围编码
        List<String> allDynaCondNumbers = PermInitServiceHelper.getAllDynaCondNumbers();
        Map<String,Long> allDynaCondMap = PermInitServiceHelper.getAllDynaCondMap();

        // 查询维度类型,用于判断维度是否可以包含下级
        Map<String, Pair<String, String>> dimInfoMap = PermInitServiceHelper.getDimTypeMap(allDimValList.keySet());

        // Holds triple+function keys of follow-role rows already accepted, so a second identical
        // follow-role row is rejected as a repeat.
        Set<String> rowKeys = Sets.newHashSetWithExpectedSize(rowDataList.size());
        for (ImportBillData billData : rowDataList) {
            JSONObject importDataJson = billData.getData();
            String sheetKey = importDataJson.getString("sheetKey");
            // The stop check runs before the sheet filter, so a stop ends the loop on any row,
            // whatever its sheet.
            if (isTerminator()) {
                break;
            }
            if ("importUserR".equals(sheetKey)) {
                // Only rows that pass every check add their triple, so base-data, data-rule and
                // field rows for a rejected user role later fail roleLegalValidate. Progress
                // advances only for user-role rows here; rows of the other sheets are counted in
                // initParams, so each row is counted once.
                if (checkUserRole(importDataJson, userDimModelList, rowKeys, rangeInconsistencyRowKeys, allDimValues,
                        dimValList, dimIdNameInfo,buOrgInfo,lackBuInfos,roleValidTimeInfo,roleOrgInfo,oTDimValueMap,enumMap,roleBusMap,
                        dimValListContainsSubTemp,dimInfoMap,dimDynaRangeMap,allDynaCondNumbers,
                        allDynaCondMap)) {
                    String roleNum = importDataJson.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
                    String userCode = importDataJson.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
                    String orgCode = importDataJson.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
                    String key = userCode + "#" + orgCode + "#" + roleNum;
                    userRoleOrgSet.add(key);
                    String dataScope = importDataJson.getString(PermTemplateFieldMap.UserRole.data_scope.getKey());
                    // Stores the getCustom code of the data-scope text, not the text itself.
                    // roleLegalValidate compares that code with "0".
                    userRoleOrgDataScopeMap.put(key,PermTemplateFieldMap.getCustom(dataScope));
                }
                // 每行一进度
                countProgress();
            }
        }
        // Written only after the loop. If a stop ended the loop early, the set holds only the rows
        // checked before the stop.
        recordCheckInfo.setUserRoleOrgSet(userRoleOrgSet);
        recordCheckInfo.setUserRoleOrgDataScopeMap(userRoleOrgDataScopeMap);
    }

    /**
     * Keys containing "#" are organization-type dimensions (id#type) and are skipped. The other
     * keys are parsed as Long, so a non-numeric key would throw NumberFormatException. Only ids
     * whose datasource is "enum" are kept.
     */
    private Map<Long, String> initEnum(Map<String, List<String>> allDimValList) {
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        Set<String> dimIdStrs = allDimValList.keySet();
        Set<Long> dimIdSet = dimIdStrs.stream().filter(it -> !it.contains("#")).map(Long::valueOf).collect(Collectors.toSet());
        DynamicObject[] dimArr = dimHelper.load("id,datasource",
                new QFilter[]{new QFilter("id", "in", dimIdSet)});
        for (DynamicObject dim : dimArr) {
            Long dimId = dim.getLong("id");
            String datasource = dim.getString("datasource");
            if (HRStringUtils.equals("enum",datasource)) {
                result.put(dimId,datasource);
            }
        }
        return result;
    }

    /**
     * Loads every dimension without a filter. On a repeated id, Collectors.toMap passes the value
     * already present as the merge function's first argument, and that argument is returned, so
     * the first row wins.
     */
    private Map<String, String> queryDimNames() {
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        return dimHelper.queryOriginalCollection("id,name", new QFilter[0]).stream()
                .collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("name"), (newVal, oldVal) -> newVal));
    }

    /**
     * Compares, for each triple, the functions filled across its rows with the role's required
     * functions. Example: the role requires {A, B} and the rows supply {A}, so the triple maps to
     * {B}. The removeIf calls change the caller's sets and the role's list held in
     * recordCheckInfo. This cleanup also removes the null that analysisURDimValueInfo adds for a
     * blank function cell.
     */
    private Map<String, Set<String>> checkRoleLackBu(Map<String, Set<String>> roleBuInfo) {
        Map<String, RoleInfoData> roleExcelData = recordCheckInfo.getRoleExcelData();
        Map<String, Set<String>> lackBuInfos = new HashMap<>(roleBuInfo.size());
        for (Map.Entry<String, Set<String>> entry : roleBuInfo.entrySet()) {
            String key = entry.getKey();
            // Index 2 of the user#org#role key is the role number.
            String roleNum = key.split("#")[2];
            Set<String> fillInBus = entry.getValue();
            RoleInfoData roleInfoData = roleExcelData.get(roleNum);
            // A triple with no functions, an unknown role or a role without required functions is
            // never reported as lacking one.
            if (CollectionUtils.isEmpty(fillInBus) || ObjectUtils.isEmpty(roleInfoData) ||
                CollectionUtils.isEmpty(roleInfoData.getRoleBuType())) {
                continue;
            }

            // 默认是用户在不同行维护用户角色
            List<String> roleBuTypes = roleInfoData.getRoleBuType();

            LOGGER.info("PermInitImportPlugin: fillInBus = {}, roleBuTypes = {}",fillInBus,roleBuTypes);

            // 去除空值
            fillInBus.removeIf(HRStringUtils::isEmpty);
            roleBuTypes.removeIf(HRStringUtils::isEmpty);

            // The check runs only when both sides still have values after blanks are removed. The
            // missing functions are the role's list minus the filled set.
            if (CollectionUtils.isNotEmpty(fillInBus) && CollectionUtils.isNotEmpty(roleBuTypes)) {
                if (!fillInBus.containsAll(roleBuTypes)) {
                    Set<String> lackBus = Sets.newHashSetWithExpectedSize(16);
                    lackBus.addAll(roleBuTypes);
                    lackBus.removeAll(fillInBus);
                    lackBuInfos.put(key, lackBus);
                }
            }

        }
        return lackBuInfos;
    }

    /**
     * Builds one filter, an OR of (view = function id AND org number in the listed codes) for each
     * function. Functions without a preset id are skipped. Results are grouped by view name, and
     * checkBuOrg later looks them up by function name, so the two must match for the check to run.
     */
    private Map<String, Set<String>> queryBuOrgRange(Map<String, List<String>> buOrgMap) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        QFilter finalFilter = null;
        for(Map.Entry<String, List<String>> entry: buOrgMap.entrySet()){
            Long viewId = buViewIdMap.get(entry.getKey());
            if(null == viewId){
                continue;
            }
            QFilter viewQf = new QFilter("view", "=", viewId);
            QFilter orgQf = new QFilter("org.number", "in", entry.getValue());
            QFilter and = viewQf.and(orgQf);
            // The first clause becomes the base filter and later clauses are joined to it with or.
            if(finalFilter == null){
                finalFilter = and;
            }else{
                finalFilter.or(and);
            }
        }

        DynamicObject[] query = serviceHelper.queryOriginalArray("id,org.number,view.name", new QFilter[]{finalFilter});
        Map<String,Set<String>> buOrgInfo = new HashMap<>(buOrgMap.size());
        for (DynamicObject orgStruct : query) {
            String view = orgStruct.getString("view.name");
            String org = orgStruct.getString("org.number");
            // Groups the returned org numbers by structure view name.
            Set<String> orgNums = buOrgInfo.computeIfAbsent(view, key -> Sets.newHashSetWithExpectedSize(16));
            orgNums.add(org);
        }
        return buOrgInfo;
    }

    // 解析用户角色的维度值、组织范围、职能及有效期
    private void analysisURDimValueInfo(List<ImportBillData> userRoleBillDataList, Map<Integer, Map<String, List<String>>> dimValList,
                                        Map<String,List<String>> allDimValList, Map<String,List<String>> buOrgMap,
                                        Map<String,Set<String>> roleBuInfo,Map<String,Set<String>> roleValidTimeInfo,
                                        Map<String,Set<String>> roleOrgInfo,
                                        Map<Integer, Map<String, Map<String, String>>> dimValListContainsSubTemp) {

        // Works on temporary maps and copies them into the caller's maps only at the end with
        // putAll. Each row adds its dimension values, business-org codes, function name and
        // validity string.
        Map<String, List<String>> allDimValListTemp = new HashMap<>(16);
        // 组织类--维度值缓存
        Map<Integer, Map<String, List<String>>> dimValListTemp = new HashMap<>(10);
        // 缓存业务组织范围org编码
        Map<String, List<String>> buOrgMapTemp = new HashMap<>(16);

        Map<String, Set<String>> roleBuInfoTemp = new HashMap<>(16);
        Map<String, Set<String>> roleValidTimeInfoTemp = new HashMap<>(16);
        Map<String, Set<String>> roleOrgInfoTemp = new HashMap<>(16);

        for (ImportBillData importBillData : userRoleBillDataList) {
            JSONObject importDataJson = importBillData.getData();
            // rowNum is unboxed to int, so a row without it fails here. It keys the per-row
            // dimension maps that checkUserRole reads back.
            int rowNum = importDataJson.getInteger("rowNum");

            String userNum = importDataJson.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
            String roleNum = importDataJson.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
            String orgNum = importDataJson.getString(PermTemplateFieldMap.UserRole.org_num.getKey());

            String startTimeStr = importDataJson.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
            String endTimeStr = importDataJson.getString(PermTemplateFieldMap.UserRole.end_time.getKey());

            // user#org#role: the same triple key used by checkUserRole and the other sheets.
            String userOrgRoleKey = userNum + "#" + orgNum + "#" + roleNum;

            // 含有维度
            String hasDim = importDataJson.getString("hasDim");
            // 维度类-- 缓存
            if("Y".equals(hasDim)) {
                // Each entry of "dim" carries ot, code, id and, for organization types, oldCode
                // and type. An organization-type dimension (ot "Y") reads its cell from the
                // oldCode column and is keyed as id#type. For example, id 12 with type 3 becomes
                // "12#3".
                List<Map<String, Object>> dims = (List<Map<String, Object>>) importDataJson.get("dim");
                Map<String, List<String>> dimValTemp = new HashMap<>(dims.size());
                //  维度数据范围value编码中是否包含下级的
                Map<String, Map<String,String>> dimValContainsSubTemp = new HashMap<>(dims.size());
                // 组织维度取code为oldCode
                for (Map<String, Object> dimInfo : dims) {
                    String ot = (String) dimInfo.get("ot");
                    String dimNum = (String) dimInfo.get("code");
                    String dimId = String.valueOf(dimInfo.get("id"));
                    if (HRStringUtils.equals(ot, "Y")) {
                        dimNum = (String) dimInfo.get("oldCode");
                        dimId = dimId + "#" + dimInfo.get("type");
                    }
                    // The cell is parsed twice: dealValueCode gives the plain codes, and
                    // dealValueCodeContainsSub gives code to contains-subordinates flag for the
                    // later tree check.
                    String dimValStr = importDataJson.getString(dimNum);
                    Set<String> dimValues = dealValueCode(dimValStr);
                    Map<String, String> orgRangeMapContainsSub = PermRoleInitValidateService.dealValueCodeContainsSub(dimValStr);
                    // Collects the codes of every row under each dimension for one batch lookup.
                    // The list can hold repeats.
                    List<String> allDimVals = allDimValListTemp.computeIfAbsent(dimId, key -> new ArrayList<>(10));
                    allDimVals.addAll(dimValues);
                    dimValTemp.put(dimId, Lists.newArrayList(dimValues));
                    dimValContainsSubTemp.put(dimId, orgRangeMapContainsSub);

                }
                dimValListTemp.put(rowNum, dimValTemp);
                dimValListContainsSubTemp.put(rowNum, dimValContainsSubTemp);
            }


            // 缓存业务组织范围org编码
            String buType = importDataJson.getString("butype");
            // Org codes are collected only when both the function and the business-org column are
            // filled.
            String orgStr = importDataJson.getString("buorg");
            if(HRStringUtils.isNotEmpty(buType) && HRStringUtils.isNotEmpty(orgStr)) {
                Set<String> rowOrgNums = dealValueCode(orgStr);
                List<String> orgNums = buOrgMapTemp.computeIfAbsent(buType, key -> Lists.newArrayListWithCapacity(10));
                orgNums.addAll(rowOrgNums);

                // 取不同的,相同组织并且有序
                ArrayList<String> orgList = Lists.newArrayList(rowOrgNums);
                //我们必须确保列表中的元素是可比较的，即它们实现了Comparable接口（这意味着它们有实现compareTo方法）
                Collections.sort(orgList);
                // Sorting makes the same set in a different order compare equal. For example,
                // "B;A" and "A;B" both become "A,B". Two different strings under one key mean the
                // org lists differ, which checkBuOrg reports.
                String orgInfoStr = String.join(",", orgList);
                Set<String> orgRowInfos = roleOrgInfoTemp.computeIfAbsent(userOrgRoleKey + "#" + buType, key -> Sets.newHashSetWithExpectedSize(16));
                orgRowInfos.add(orgInfoStr);
            }

            // 缓存用户角色的职能
            Set<String> bus = roleBuInfoTemp.computeIfAbsent(userOrgRoleKey, key -> Sets.newHashSetWithExpectedSize(16));
            // The function is added even when blank, which puts a null into the set.
            // checkRoleLackBu removes blanks before comparing.
            bus.add(buType);

            // 缓存用户角色的有效期
            try {
                // Each date becomes its epoch milliseconds, or the text "null" when empty. For
                // example, an empty start and an end parsing to 1000 give "null-1000". A
                // ParseException is only logged, so that row adds no validity string; the format
                // check later rejects it when validity checking is on.
                String startStr;
                if (HRStringUtils.isNotEmpty(startTimeStr)) {
                    Date startTime = HRDateTimeUtils.parseDate(startTimeStr);
                    startStr = String.valueOf(startTime.getTime());
                }else{
                    startStr = "null";
                }

                String endStr;
                if (HRStringUtils.isNotEmpty(endTimeStr)) {
                    Date endTime = HRDateTimeUtils.parseDate(endTimeStr);
                    endStr = String.valueOf(endTime.getTime());
                }else{
                    endStr = "null";
                }
                String validTimeStr = startStr +"-" + endStr;

                Set<String> valids = roleValidTimeInfoTemp.computeIfAbsent(userOrgRoleKey, key -> Sets.newHashSetWithExpectedSize(16));
                valids.add(validTimeStr);
            } catch (ParseException exception) {
                LOGGER.error(exception);
            }
        }
        // putAll replaces any key the caller's maps already held with this call's values.
        allDimValList.putAll(allDimValListTemp);
        dimValList.putAll(dimValListTemp);
        buOrgMap.putAll(buOrgMapTemp);
        roleBuInfo.putAll(roleBuInfoTemp);
        roleOrgInfo.putAll(roleOrgInfoTemp);
        roleValidTimeInfo.putAll(roleValidTimeInfoTemp);

    }

    /**
     * Returns the triples whose rows carry more than one distinct data-scope text. A blank cell
     * counts as its own value. For example, one custom row and one follow-role row for the same
     * triple flags it.
     */
    private Set<String> countRangeInconsistencyUserRole(List<ImportBillData> userRoleBillDataList) {
        Map<String,Set<String>> rowRangeMap = new HashMap<>(userRoleBillDataList.size());
        for(ImportBillData importBillData: userRoleBillDataList) {
            JSONObject importDataJson = importBillData.getData();

            String userNum = importDataJson.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
            String roleNum = importDataJson.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
            String orgNum = importDataJson.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
            String dataScope = importDataJson.getString(PermTemplateFieldMap.UserRole.data_scope.getKey());

            String userOrgRoleKey = userNum + "#" + orgNum + "#" + roleNum;
            Set<String> dataScopes = rowRangeMap.computeIfAbsent(userOrgRoleKey,key -> Sets.newHashSetWithExpectedSize(16));
            dataScopes.add(dataScope);
        }
        return rowRangeMap.entrySet().stream().filter(it -> it.getValue().size() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Second phase. Every handler reads recordCheckInfo, so initExcelData must have run first.
     * Each row goes to its sheet's handler, which logs its own errors. Duplicate groups are marked
     * only after all rows are seen, and finally every model whose row was logged is dropped.
     */
    public void initParams(PermInitRecord permInitRecord,List<ImportBillData> rowDataList, Long recordId) {
        List<ImportUserDataRuleModel> userDataRuleModelList = Lists.newArrayListWithExpectedSize(16);
        List<ImportUserBdDataRuleModel> userBdDataRuleModelList = Lists.newArrayListWithExpectedSize(16);
        List<ImportUserFieldModel> userFieldModelList = Lists.newArrayListWithExpectedSize(16);
        permInitRecord.setUserBdDataRuleModelList(userBdDataRuleModelList);
        permInitRecord.setUserDataRuleModelList(userDataRuleModelList);
        permInitRecord.setUserFieldModelList(userFieldModelList);
        // The record's id is set here, alongside the three new model lists.
        permInitRecord.setId(recordId);

        // 声明校验重复数据
        Set<String> userFieldExistProps = Sets.newHashSetWithExpectedSize(16);
        // userFieldPropMap maps a field-row key to its row numbers. userFieldExistProps holds the
        // keys seen more than once.
        Map<String,List<Integer>> userFieldPropMap = Maps.newHashMapWithExpectedSize(16);

        // drExistPerms maps prefix#permission to the first row that named it. duplicatePermRows
        // collects the keys that a later row repeated.
        Map<String,Map<String,Integer>> drExistPerms = Maps.newHashMapWithExpectedSize(16);
        Map<String,Set<String>> duplicatePermRows = Maps.newHashMapWithExpectedSize(16);

        // Base-data row key to every row number that used it. Groups of two or more are marked
        // afterwards.
        Map<String,List<Integer>> bdPropRowMap = Maps.newHashMapWithExpectedSize(16);
        for(ImportBillData bill: rowDataList) {
            // Checked before each row, so rows handled before a stop keep their models.
            if(isTerminator()){
                // 如果被中断,则终止执行
                break;
            }
            JSONObject importDataJson = bill.getData();
            String sheetKey = importDataJson.getString("sheetKey");

            if("importUserDr".equals(sheetKey)) {
                initUserDataRule(importDataJson,userDataRuleModelList,drExistPerms,duplicatePermRows);

                // 每行一进度
                countProgress();
            } else if("importUserBD".equals(sheetKey)) {
                initUserBDRule(importDataJson,userBdDataRuleModelList,bdPropRowMap);

                // 每行一进度
                countProgress();
            } else if("importUserFp".equals(sheetKey)) {
                initUserField(bill,userFieldModelList, userFieldPropMap,userFieldExistProps,importLoggerMap.get("importUserFp"));

                // 每行一进度
                countProgress();
            }
        }

        // 标记重复数据
        signDRDuplicatePermRow(drExistPerms, duplicatePermRows);
        // Marking runs after the loop so every row of a duplicate group fails, including the first
        // one, whose model was already built. filterErrorRowData then removes those models.
        signBDDuplicateFieldRow(bdPropRowMap);
        signDuplicateFieldRow(userFieldPropMap, userFieldExistProps);

        // Must run last, after the duplicate marks, so that the rows marked there lose their
        // models too.
        filterErrorRowData(permInitRecord);
    }

    /**
     * Counts one more finished row and publishes a non-final progress value.
     */
    private void countProgress() {
        finishCount += 1;
        feedbackProgress(false,null,null);
    }

    /**
     * Every row in a group of two or more fails, the first included. For example, rows 4 and 9
     * with the same key are both logged.
     */
    private void signBDDuplicateFieldRow(Map<String,List<Integer>> bdPropRowMap) {
        ImportLogger importLogger = importLoggerMap.get("importUserBD");
        for(Map.Entry<String,List<Integer>> entry: bdPropRowMap.entrySet()){
            List<Integer> rowIndexs = entry.getValue();
            if(rowIndexs.size() <= 1){
                continue;
            }
            for(Integer rowIndex : rowIndexs){
                importLogger.fail();
                importLogger.log(rowIndex,
                    ResManager.loadKDString("字段属性的数据规则方案重复","PermInitImportValidateService_26",
                        "hrmp-hrcs-business",new Object[0]));
            }
        }
    }

    /**
     * Keeps only the models whose row number is not a key in their sheet's log cache. Empty or
     * null lists are left unchanged.
     */
    private void filterErrorRowData(PermInitRecord permInitRecord) {
        List<ImportUserDimModel> userDimModelList = permInitRecord.getUserDimModelList();
        List<ImportUserDataRuleModel> userDataRuleModelList = permInitRecord.getUserDataRuleModelList();
        List<ImportUserBdDataRuleModel> userBdDataRuleModelList = permInitRecord.getUserBdDataRuleModelList();
        List<ImportUserFieldModel> userFieldModelList = permInitRecord.getUserFieldModelList();


        if(CollectionUtils.isNotEmpty(userDimModelList)) {
            permInitRecord.setUserDimModelList(userDimModelList.stream().filter(it -> !importLoggerMap.get("importUserR").getLogCache().containsKey(it.getRowNum())).collect(Collectors.toList()));
        }

        if(CollectionUtils.isNotEmpty(userDataRuleModelList)) {
            permInitRecord.setUserDataRuleModelList(userDataRuleModelList.stream().filter(it -> !importLoggerMap.get("importUserDr").getLogCache().containsKey(it.getRowNum())).collect(Collectors.toList()));
        }

        if(CollectionUtils.isNotEmpty(userBdDataRuleModelList)) {
            permInitRecord.setUserBdDataRuleModelList(userBdDataRuleModelList.stream().filter(it -> !importLoggerMap.get("importUserBD").getLogCache().containsKey(it.getRowNum())).collect(Collectors.toList()));
        }

        if(CollectionUtils.isNotEmpty(userFieldModelList)) {
            permInitRecord.setUserFieldModelList(userFieldModelList.stream().filter(it -> !importLoggerMap.get("importUserFp").getLogCache().containsKey(it.getRowNum())).collect(Collectors.toList()));
        }

    }

    // 字段属性权限
    private void signDuplicateFieldRow(Map<String,List<Integer>> userFieldPropMap,Set<String> userFieldExistProps) {
        // Logs every row of each repeated field key, including the first, so none of them is
        // imported.
        ImportLogger importLogger = importLoggerMap.get("importUserFp");
        for(String rowKey : userFieldExistProps){
            List<Integer> rowIndexs = userFieldPropMap.get(rowKey);
            for(Integer rowIndex: rowIndexs){
                importLogger.fail();
                importLogger.log(rowIndex, ResManager.loadKDString(
                    "字段属性重复",
                    "PermInitImportValidateService_12",
                    "hrmp-hrcs-business",new Object[0]));
            }
        }
    }

    /**
     * For each repeated key, logs the row stored in drExistPerms, which is the first row that
     * named that permission. Later rows with the same key were already logged by initUserDataRule,
     * so the whole group fails. The loop variable holds the full prefix#permission key.
     */
    private void signDRDuplicatePermRow(Map<String,Map<String,Integer>> drExistPerms,Map<String,Set<String>> duplicatePermRows) {
        ImportLogger importLogger = importLoggerMap.get("importUserDr");
        for(Map.Entry<String,Set<String>> entry : duplicatePermRows.entrySet()){
            String entity = entry.getKey();
            Set<String> perms = entry.getValue();
            Map<String,Integer> permRowMap = drExistPerms.get(entity);
            for(String perm: perms){
                Integer rowIndex = permRowMap.get(perm);
                importLogger.fail();
                importLogger.log(rowIndex, ResManager.loadKDString(
                    "存在多条“%s”权限项的数据规则方案，请检查",
                    "PermInitImportValidateService_23",
                    "hrmp-hrcs-business",new Object[]{perm}));

            }
        }
    }

    /**
     * 初始化用户,角色,组织或规则方案名称相关(缓存)
     */
    public void initUserInfo(List<ImportBillData> rowDataList) {
        // Gathers numbers from all sheets and runs one query per kind, so the row checks can use
        // map lookups.
        Set<String> userNumSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> roleNumSet =  Sets.newHashSetWithExpectedSize(16);
        Set<String> orgNumSet =  Sets.newHashSetWithExpectedSize(16);
        Set<String> ruleNumSet =  Sets.newHashSetWithExpectedSize(16);
        for (ImportBillData bill: rowDataList) {
            JSONObject dataJson = bill.getData();
            String sheetKey = dataJson.getString("sheetKey");
            // The same JSON object as dataJson, read a second time.
            JSONObject importDataJson = bill.getData();
            if ("importUserR".equals(sheetKey)){

                userNumSet.add(importDataJson.getString(PermTemplateFieldMap.UserRole.user_num.getKey()));
                roleNumSet.add(importDataJson.getString(PermTemplateFieldMap.UserRole.role_num.getKey()));
                orgNumSet.add(importDataJson.getString(PermTemplateFieldMap.UserRole.org_num.getKey()));
                // Business-org codes join the org query so they resolve through orgNumIdMap, and
                // their structure views load below.
                String orgCodeStr = importDataJson.getString(PermTemplateFieldMap.UserRole.bu_org.getKey());

                if(HRStringUtils.isNotEmpty(orgCodeStr)){
                    Set<String> set = dealValueCode(orgCodeStr);
                    orgNumSet.addAll(set);
                }



            } else if ("importUserDr".equals(sheetKey) || "importUserBD".equals(sheetKey)){
                // Data-rule and base-data rows both read the rule number with the UserBD key. A
                // blank cell adds null.
                String ruleNum = importDataJson.getString(PermTemplateFieldMap.UserBD.rule_num.getKey());
                ruleNumSet.add(ruleNum);
            }
        }


        // Each query runs only when there is something to look up, so an empty sheet causes no
        // query.
        if(!userNumSet.isEmpty()) {
            // 查询用户
            HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
            DynamicObjectCollection userDys = userHelper.queryOriginalCollection("id,number,isforbidden", new QFilter[]{
                    new QFilter("number","in",userNumSet)
            });

            // When a number repeats, a later row replaces the stored one only if the stored status
            // parses as true. Once an enabled record is stored, it stays. For example, forbidden
            // then enabled ends enabled, and enabled then forbidden also ends enabled.
            for (DynamicObject obj : userDys) {
                String number = obj.getString("number");
                if (userIdStatusMap.containsKey(number)) {
                    if (Boolean.parseBoolean(userIdStatusMap.get(number))) {
                        userIdMap.put(number, obj.getLong("id"));
                        userIdStatusMap.put(number, obj.getString("isforbidden"));
                    }
                } else {
                    userIdMap.put(number, obj.getLong("id"));
                    userIdStatusMap.put(number, obj.getString("isforbidden"));
                }
            }
        }

        if(!roleNumSet.isEmpty()) {
            // 查询角色
            HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
            DynamicObjectCollection roles = roleHelper.queryOriginalCollection("id,number,enable", new QFilter[]{
                    new QFilter("number","in",roleNumSet)
            });
            // A role number that appears twice keeps the values of the last row.
            for (DynamicObject obj : roles) {
                roleNumIdMap.put(obj.getString("number"),obj.getString("id"));
                roleNumStatusMap.put(obj.getString("number"),obj.getString("enable"));
            }
        }

        if(!orgNumSet.isEmpty()) {
            // 查询组织
            HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(
                "bos_org");
            // Despite the variable name, this query reads bos_org by number to fill the org maps.
            DynamicObjectCollection roles = roleHelper.queryOriginalCollection("id,number,enable", new QFilter[]{
                    new QFilter("number","in",orgNumSet)
            });
            for (DynamicObject obj : roles) {
                orgNumIdMap.put(obj.getString("number"),obj.getLong("id"));
                orgNumStatusMap.put(obj.getString("number"),obj.getString("enable"));
            }

            // 查询业务组织范围
            HRBaseServiceHelper orgStructHelper = new HRBaseServiceHelper(
                    "bos_org_structure");
            // Loads every structure row of these orgs, in any view, and groups the org numbers by
            // view id into the buOrgMap field.
            DynamicObjectCollection orgStructures = orgStructHelper.queryOriginalCollection("org.number,view.id", new QFilter[]{
                    new QFilter("org.number","in",orgNumSet)
            });

            for (DynamicObject orgStructure : orgStructures) {
                buOrgMap.computeIfAbsent(orgStructure.getLong("view.id"),key -> Sets.newHashSetWithExpectedSize(16))
                        .add(orgStructure.getString("org.number"));
            }
        }

        if(!ruleNumSet.isEmpty()) {
            // 查询规则方案名称
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_datarule");
            // Rule number to name. Only whether a number is present is used later.
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("number,name", new QFilter[]{
                    new QFilter("number","in",ruleNumSet)
            });
            for (DynamicObject dy : dynamicObjects) {
                String number = dy.getString("number");
                String name = dy.getString("name");
                dataRuleMap.put(number,name);
            }
        }

        // 查询系统预置职能
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        // Loaded on every call, whatever the rows contain. A repeated function name keeps the last
        // id.
        DynamicObjectCollection buDyns = buHelper.queryOriginalCollection("id,name", new QFilter[]{
                new QFilter("issyspreset","=","1")
        });

        for(DynamicObject dyn : buDyns){
            String name = dyn.getString("name");
            Long id = dyn.getLong("id");
            buViewIdMap.put(name,id);
        }
    }

    /**
     * Checks one field-permission row in stages and returns after the first stage that logs. The
     * stages are: required columns, the user role accepted in phase one, app/entity/property
     * belonging to the role, the duplicate key, then the view and edit values and their
     * combination. A row that passes adds an ImportUserFieldModel.
     */
    public void initUserField(ImportBillData billData,List<ImportUserFieldModel> userFieldModelList,Map<String,List<Integer>> userFieldPropMap,Set<String> userFieldExistProps,ImportLogger importLogger) {

        JSONObject importDataJson = billData.getData();
        int rowNum = importDataJson.getInteger("rowNum");
        String userNum = importDataJson.getString(PermTemplateFieldMap.UserField.user_num.getKey());
        String roleNum = importDataJson.getString(PermTemplateFieldMap.UserField.role_num.getKey());
        String orgNum = importDataJson.getString(PermTemplateFieldMap.UserField.org_num.getKey());
        String appNum = importDataJson.getString(PermTemplateFieldMap.UserField.app_num.getKey());
        String entityNum = importDataJson.getString(PermTemplateFieldMap.UserField.entity_num.getKey());
        String fieldProp = importDataJson.getString(PermTemplateFieldMap.UserField.field_prop.getKey());


        // 必填项校验
        if (!customRoleRangeValidate(importDataJson, rowNum, importLogger)) {
            return;
        }

        // Looked up before the checks, so these can be null. The role-legality check that follows
        // rejects triples that were not accepted.
        Long userId = userIdMap.get(userNum);
        String roleId = roleNumIdMap.get(roleNum);
        String userOrgRoleId = userNum + "#" + orgNum + "#" + roleNum;

        // 当角色人员已包含自定义规则方案权限，数据范围属性＝跟随角色范围时，给出提示：
        if (roleLegalValidate(importDataJson, rowNum, importLogger)) {
            return;
        }

        // The role-content checks run only when role data exists. For an unknown role they are
        // skipped and the row can still pass.
        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
        // 校验模板内容是否在角色中包含
        if(roleInfoData != null) {
            // The app must be in the role's app set, then the entity in that app's entity set,
            // then the property in that entity's field set.
            Set<String> appSet = roleInfoData.getAppSet();
            if (CollectionUtils.isEmpty(appSet) || !appSet.contains(appNum)) {
                // 应用编码错误或该角色无“%s”应用的权限，请检查数据
                String tip = ResManager.loadKDString("应用编码错误或该角色无“%s”应用的权限，请检查数据",
                    "PermInitImportValidateService_10",
                    "hrmp-hrcs-business",new Object[]{appNum});
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return;
            }

            // 业务对象编码错误，或该角色无“%1$s”权限的“%2$s”，请检查数据
            Set<String> entityNums = roleInfoData.getEntityNumberMap().get(appNum);
            if(CollectionUtils.isEmpty(entityNums) || !entityNums.contains(entityNum)){
                String tip = String.format(ResManager.loadKDString("业务对象编码错误，或该角色无“%1$s”权限的“%2$s”，请检查数据",
                        "PermInitImportValidateService_11",
                        "hrmp-hrcs-business",new Object[0]),appNum,entityNum);
                importLogger.fail();
                importLogger.log(rowNum,tip);
                return;
            }

            //业务对象无“%s”字段属性，请检查数据
            Set<String> props = roleInfoData.getEntityFieldProMap().get(entityNum);
            if(CollectionUtils.isEmpty(props) || !props.contains(fieldProp)) {
                String tip = ResManager.loadKDString("业务对象无“%s”字段属性，请检查数据",
                        "PermInitImportValidateService_60",
                        "hrmp-hrcs-business",new Object[]{fieldProp});
                importLogger.fail();
                importLogger.log(rowNum,tip);
                return;
            }
        }

        // The key is the triple followed directly by app, entity and property, with no separator
        // between them. For example, U1#O1#R1, app A, entity E and property p give "U1#O1#R1AEp".
        // It is recorded before the view and edit checks, so a row that fails those still counts
        // toward a duplicate.
        String rowKey = userOrgRoleId + appNum + entityNum + fieldProp;
        List<Integer> rowIndexs = userFieldPropMap.get(rowKey);
        // The first occurrence starts the list. A second occurrence adds the key to
        // userFieldExistProps, which marks the whole group later.
        if(CollectionUtils.isEmpty(rowIndexs)){
            rowIndexs = Lists.newArrayList(rowNum);
            userFieldPropMap.put(rowKey,rowIndexs);
        } else {
            rowIndexs.add(rowNum);
            userFieldExistProps.add(rowKey);
        }

        // "查看"、"编辑"必须为"允许"或"不允许"
        StringBuilder errorMsg = new StringBuilder();

        // The cells must match these localized allow and deny texts exactly. Any other value,
        // blank included, is a value error.
        String enableVal = ResManager.loadKDString("允许","PermSheetHelper_57",
                "hrmp-hrcs-formplugin",new Object[0]);
        String disableVal = ResManager.loadKDString("不允许","PermSheetHelper_58",
                "hrmp-hrcs-formplugin",new Object[0]);


        String view = importDataJson.getString(PermTemplateFieldMap.UserField.view.getKey());
        String edit = importDataJson.getString(PermTemplateFieldMap.UserField.edit.getKey());
        LOGGER.info("PermInitImportValidateService userField enableVal:{},disableVal:{},view:{},edit:{}",enableVal,disableVal,view,edit);
        // Each bad column appends its label ending in an enumeration mark. The last mark is
        // removed before the value-error text is added, so both columns can appear in one message.
        if(!HRStringUtils.equals(view,enableVal) && !HRStringUtils.equals(view,disableVal)) {
            errorMsg.append(
                ResManager.loadKDString("查看列、","PermInitImportValidateService_15",
                    "hrmp-hrcs-business", new Object[0]));
        }
        if(!HRStringUtils.equals(edit,enableVal) && !HRStringUtils.equals(edit,disableVal)) {
            errorMsg.append(
            ResManager.loadKDString("编辑列、","PermInitImportValidateService_16",
            "hrmp-hrcs-business", new Object[0]));
        }

        if(errorMsg.length() > 0){
            errorMsg.deleteCharAt(errorMsg.length() - 1);
            errorMsg.append(
                ResManager.loadKDString("值错误","PermInitImportValidateService_17",
                "hrmp-hrcs-business", new Object[0]));
            importLogger.fail();
            importLogger.log(rowNum, errorMsg.toString());
            return;
        }

        // Denying view while allowing edit is rejected. Every other pair of valid values is
        // accepted.
        if(HRStringUtils.equals(view,disableVal) && HRStringUtils.equals(edit,enableVal)) {
            importLogger.fail();
            importLogger.log(rowNum,
                //不允许查看时，只能设置为不允许编辑
                ResManager.loadKDString("不允许查看时，只能设置为不允许编辑","PermInitImportValidateService_0",
                    "hrmp-hrcs-business",new Object[0]));
            return;
        }



        // The model is added to the list before its fields are set. It is the same object, so the
        // list sees the later values.
        ImportUserFieldModel importUserFieldModel = new ImportUserFieldModel();
        importUserFieldModel.setRowNum(rowNum);
        userFieldModelList.add(importUserFieldModel);
        importUserFieldModel.setUserId(userId);
        importUserFieldModel.setRoleId(roleId);
        importUserFieldModel.setFileOrgId(orgNumIdMap.get(orgNum));
        importUserFieldModel.setAppId(permInitImportService.getAppId(appNum));
        importUserFieldModel.setEntityNumber(entityNum);
        importUserFieldModel.setPropKey(fieldProp);
        // canRead comes from the view text and canWrite from the edit column, which is read again
        // here.
        importUserFieldModel.setCanRead(PermTemplateFieldMap.getFieldCustomEnable(view));
        importUserFieldModel.setCanWrite(PermTemplateFieldMap.getFieldCustomEnable(importDataJson.getString(PermTemplateFieldMap.UserField.edit.getKey())));
    }

    /**
     * Returns true when all required columns are filled. Otherwise it logs one message that lists
     * every empty column. The user, role and org labels come first, then app, entity and property.
     * startIndex is the row number.
     */
    private boolean customRoleRangeValidate(JSONObject importDataJson,int startIndex,ImportLogger importLogger) {


        String appNum = importDataJson.getString(PermTemplateFieldMap.UserField.app_num.getKey());
        String entityNum = importDataJson.getString(PermTemplateFieldMap.UserField.entity_num.getKey());
        String fieldProp = importDataJson.getString(PermTemplateFieldMap.UserField.field_prop.getKey());

        StringBuilder checkMustInputErrField = new StringBuilder();
        baseColumnValidate(importDataJson, checkMustInputErrField);
        if (HRStringUtils.isEmpty(appNum)){
            checkMustInputErrField.append(
                ResManager.loadKDString("应用、","PermInitImportValidateService_4",
                    "hrmp-hrcs-business",new Object[0]));
        }
        if (HRStringUtils.isEmpty(entityNum)){
            checkMustInputErrField.append(
                ResManager.loadKDString("业务对象、","PermInitImportValidateService_5",
                    "hrmp-hrcs-business",new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldProp)){
            checkMustInputErrField.append(
                ResManager.loadKDString("字段属性、","PermInitImportValidateService_6",
                    "hrmp-hrcs-business",new Object[0]));
        }
        // Each label ends with a one-character separator, so removing the last character leaves a
        // clean list before the suffix.
        if (checkMustInputErrField.length() > 0) {
            checkMustInputErrField.deleteCharAt(checkMustInputErrField.length() -1);
            checkMustInputErrField.append(
                ResManager.loadKDString("为必填项不可为空","PermInitImportValidateService_7",
                    "hrmp-hrcs-business",new Object[0]));
            importLogger.fail();
            importLogger.log(startIndex, checkMustInputErrField.toString());
            return false;
        }
        return true;
    }

    /**
     * Appends a label for each empty user, role or org column. The three non-role sheets share it
     * and read these columns with the UserField keys.
     */
    private void baseColumnValidate(JSONObject importDataJson,StringBuilder checkMustInputErrField) {
        String userNum = importDataJson.getString(PermTemplateFieldMap.UserField.user_num.getKey());
        String roleNum = importDataJson.getString(PermTemplateFieldMap.UserField.role_num.getKey());
        String orgNum = importDataJson.getString(PermTemplateFieldMap.UserField.org_num.getKey());

        if(HRStringUtils.isEmpty(userNum)) {
            checkMustInputErrField.append(
                ResManager.loadKDString("工号、","PermInitImportValidateService_1",
                    "hrmp-hrcs-business",new Object[0]));
        }
        if(HRStringUtils.isEmpty(roleNum)) {
            checkMustInputErrField.append(
            ResManager.loadKDString("角色、","PermInitImportValidateService_2",
            "hrmp-hrcs-business",new Object[0]));
        }
        if(HRStringUtils.isEmpty(orgNum)) {
            checkMustInputErrField.append(
            ResManager.loadKDString("HR管理组织、","PermInitImportValidateService_3",
            "hrmp-hrcs-business",new Object[0]));
        }
    }


    /**
     * Checks one base-data rule row. The stages are: required columns, user-role legality, app and
     * entity belonging to the role, the property being one of the entity's base-data properties,
     * then the rule existing, belonging to the property's target entity and being enabled. Only a
     * row that passes every stage is registered for the duplicate check and gets a model.
     */
    public void initUserBDRule(JSONObject importDataJson,List<ImportUserBdDataRuleModel> userBdDataRuleModelList,
                               Map<String,List<Integer>> bdPropRowMap) {
        ImportLogger importLogger = importLoggerMap.get("importUserBD");
        int rowNum = importDataJson.getInteger("rowNum");
        String userNum = importDataJson.getString(PermTemplateFieldMap.UserBD.user_num.getKey());
        String roleNum = importDataJson.getString(PermTemplateFieldMap.UserBD.role_num.getKey());
        String orgNum = importDataJson.getString(PermTemplateFieldMap.UserBD.org_num.getKey());
        String ruleNum = importDataJson.getString(PermTemplateFieldMap.UserBD.rule_num.getKey());
        String appNum = importDataJson.getString(PermTemplateFieldMap.UserBD.app_num.getKey());
        String entityNum = importDataJson.getString(PermTemplateFieldMap.UserBD.entity_num.getKey());
        String bdPro = importDataJson.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey());

        // A false result means the row was already logged.
        if(!bdRuleRequestedValidate(importDataJson,rowNum,importLogger)){
            return;
        }

        if(roleLegalValidate(importDataJson,rowNum,importLogger)){
            return;
        }


        String errorMsg = "";
        // The role-content and rule checks need role data and are skipped for a role with none.
        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
        // 校验模板内容是否在角色中包含
        if(roleInfoData != null) {
            Set<String> appSet = roleInfoData.getAppSet();
            if (CollectionUtils.isEmpty(appSet) || !appSet.contains(appNum)) {
                // 应用编码错误或该角色无“%s”应用的权限，请检查数据
                String tip = ResManager.loadKDString("应用编码错误或该角色无“%s”应用的权限，请检查数据",
                        "PermInitImportValidateService_10",
                        "hrmp-hrcs-business",new Object[]{appNum});
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return;
            }

            // 业务对象编码错误，或该角色无“%1$s”权限的“%2$s”，请检查数据
            Set<String> entityNums = roleInfoData.getEntityNumberMap().get(appNum);
            if(CollectionUtils.isEmpty(entityNums) || !entityNums.contains(entityNum)){
                String tip = String.format(ResManager.loadKDString("业务对象编码错误，或该角色无“%1$s”权限的“%2$s”，请检查数据",
                        "PermInitImportValidateService_11",
                        "hrmp-hrcs-business",new Object[0]),appNum,entityNum);
                importLogger.fail();
                importLogger.log(rowNum,tip);
                return;
            }

            // 需要判断属性是否在 业务对象中
            //“%s”不属于该业务对象或非基础资料属性，请检查数据
            if (HRStringUtils.isNotEmpty(bdPro)) {
                // The property must be in the entity's set of base-data properties. Otherwise the
                // row is logged and the method returns.
                Set<String> perms = roleInfoData.getEntityBdFieldProMap().get(entityNum);

                LOGGER.info("PermInitImportPlugin: entityNum= {}, bdFieldProps = {}", entityNum, perms);
                if (CollectionUtils.isEmpty(perms) || !perms.contains(bdPro)) {
                    importLogger.log(rowNum,
                        ResManager.loadKDString("“%s”不属于该业务对象或非基础资料属性，请检查数据",
                            "PermInitImportValidateService_54",
                            "hrmp-hrcs-business",new Object[]{bdPro}));
                    return;
                }
            }

        }
        // The rule is checked against the entity the property refers to, not the row's own entity,
        // and this target is saved on the model as PropEntNum.
        String targetEntityNumber = EntityPropParser.getPropF7EntityNumber(entityNum, bdPro);
        // The rule must exist by number, the target entity must have rules in the role data, the
        // rule must be among them, and its enable flag must not be "0". The first failure sets the
        // single message.
        if(HRStringUtils.isNotEmpty(ruleNum) && roleInfoData != null) {
            if(!dataRuleMap.containsKey(ruleNum)){
                errorMsg = ResManager.loadKDString("数据规则方案不存在，请检查数据",
                    "PermInitImportValidateService_20",
                    "hrmp-hrcs-business",new Object[0]);
            }else{
                List<ObjStatus> objStatuses = roleInfoData.getEntityDataRuleMap().get(targetEntityNumber);
                if(CollectionUtils.isEmpty(objStatuses)) {
                    errorMsg = String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”对象的方案，请检查数据",
                        "PermInitImportValidateService_27",
                        "hrmp-hrcs-business",new Object[0]), ruleNum,targetEntityNumber);
                } else {
                    Optional<ObjStatus> first = objStatuses.stream().filter(it -> HRStringUtils.equals(ruleNum, it.getNumber())).findFirst();
                    if(!first.isPresent()){
                        errorMsg = String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”对象的方案，请检查数据",
                            "PermInitImportValidateService_27",
                            "hrmp-hrcs-business",new Object[0]), ruleNum,targetEntityNumber);
                    } else{
                        ObjStatus objStatus = first.get();
                        if(HRStringUtils.equals("0",objStatus.getEnable())){
                            // 数据规则方案已禁用，请检查数据规则
                            errorMsg = ResManager.loadKDString("数据规则方案已禁用，请检查数据规则",
                                "PermInitImportValidateService_21",
                                "hrmp-hrcs-business",new Object[0]);
                        }
                    }
                }
            }
        }

        if(!errorMsg.isEmpty()){
            importLogger.fail();
            importLogger.log(rowNum, errorMsg);
            return;
        }

        String userOrgRoleId = userNum + "#" + orgNum + "#" + roleNum;

        // The key joins the triple, app, entity and property with no separators. It is registered
        // only after every check passes, so only valid rows make a group.
        String rowKey = userOrgRoleId + appNum + entityNum + bdPro;
        List<Integer> rowIndexs = bdPropRowMap.get(rowKey);
        if(CollectionUtils.isEmpty(rowIndexs)){
            rowIndexs = Lists.newArrayList(rowNum);
            bdPropRowMap.put(rowKey,rowIndexs);
        } else {
            rowIndexs.add(rowNum);
        }

        ImportUserBdDataRuleModel importUserBdDataRuleModel = new ImportUserBdDataRuleModel();
        importUserBdDataRuleModel.setRowNum(rowNum);
        userBdDataRuleModelList.add(importUserBdDataRuleModel);
        importUserBdDataRuleModel.setUserId(userIdMap.get(importDataJson.getString(PermTemplateFieldMap.UserBD.user_num.getKey())));
        importUserBdDataRuleModel.setRoleId(roleNumIdMap.get(importDataJson.getString(PermTemplateFieldMap.UserBD.role_num.getKey())));
        importUserBdDataRuleModel.setFileOrgId(orgNumIdMap.get(importDataJson.getString(PermTemplateFieldMap.UserBD.org_num.getKey())));
        importUserBdDataRuleModel.setEntityNumber(importDataJson.getString(PermTemplateFieldMap.UserBD.entity_num.getKey()));
        importUserBdDataRuleModel.setPropEntNum(targetEntityNumber);
        importUserBdDataRuleModel.setAppId(permInitImportService.getAppId(importDataJson.getString(PermTemplateFieldMap.UserBD.app_num.getKey())));
        importUserBdDataRuleModel.setPropKey(importDataJson.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey()));
        // The model keeps the rule's id, looked up by the rule number.
        importUserBdDataRuleModel.setDataRuleId(permInitImportService.queryDataRuleColByNumber(importDataJson.getString(PermTemplateFieldMap.UserBD.rule_num.getKey())));

    }

    /**
     * 校验角色人员非法
     */
    private boolean roleLegalValidate(JSONObject importDataJson,int rowNum, ImportLogger importLogger) {
        // Returns true when the row must be rejected, the opposite sense of the required-column
        // checks. Both conditions can add to the one message: the triple was not accepted in phase
        // one, and the stored scope code is "0" for a role with data.
        String userNum = importDataJson.getString(PermTemplateFieldMap.UserBD.user_num.getKey());
        String roleNum = importDataJson.getString(PermTemplateFieldMap.UserBD.role_num.getKey());
        String orgNum = importDataJson.getString(PermTemplateFieldMap.UserBD.org_num.getKey());
        StringBuilder errorMsg = new StringBuilder();
        // 当角色人员未包含自定义规则方案权限，数据范围属性＝自定义范围时，给出提示：
        String userOrgRoleId = userNum + "#" + orgNum + "#" + roleNum;
        // userRoleOrgSet holds only triples whose user-role row passed every check in
        // initExcelData.
        if (!recordCheckInfo.getUserRoleOrgSet().contains(userOrgRoleId)) {
            errorMsg.append(
                ResManager.loadKDString("“用户角色”不存在用户角色记录，或者“用户角色”的数据校验失败","PermInitImportValidateService_8",
                    "hrmp-hrcs-business",new Object[0]));
        }

        // 当角色人员已包含自定义规则方案权限，数据范围属性＝跟随角色范围时，给出提示：
        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
        // A triple that was never accepted gives null, so only the first condition can fire for
        // it.
        String roleScope = recordCheckInfo.getUserRoleOrgDataScopeMap().get(userOrgRoleId);
        if (roleInfoData != null && HRStringUtils.equals(roleScope,"0")) {
            errorMsg.append(ResManager.loadKDString("该用户的角色数据范围属性为“与角色范围一致”，不允许设置自定义数据规则","PermInitImportValidateService_9",
                "hrmp-hrcs-business",new Object[0]));
        }

        if(errorMsg.length() > 0){
            importLogger.fail();
            importLogger.log(rowNum,errorMsg.toString());
            return true;
        }
        return false;
    }

    /**
     * Base-data rows need app, entity, base-data property and rule, in addition to user, role and
     * org.
     */
    private boolean bdRuleRequestedValidate(JSONObject importDataJson,int rowIndex, ImportLogger importLogger) {
        String appNum = importDataJson.getString(PermTemplateFieldMap.UserBD.app_num.getKey());
        String entityNum = importDataJson.getString(PermTemplateFieldMap.UserBD.entity_num.getKey());
        String bdPropNum = importDataJson.getString(PermTemplateFieldMap.UserBD.bd_prop.getKey());
        String ruleNum = importDataJson.getString(PermTemplateFieldMap.UserBD.rule_num.getKey());

        StringBuilder checkMustInputErrField = new StringBuilder();
        baseColumnValidate(importDataJson, checkMustInputErrField);
        if (HRStringUtils.isEmpty(appNum)){
            checkMustInputErrField.append(
                ResManager.loadKDString("应用、","PermInitImportValidateService_4",
                    "hrmp-hrcs-business",new Object[0]));
        }
        if (HRStringUtils.isEmpty(entityNum)){
            checkMustInputErrField.append(
                ResManager.loadKDString("业务对象、","PermInitImportValidateService_5",
                    "hrmp-hrcs-business",new Object[0]));
        }
        if (HRStringUtils.isEmpty(bdPropNum)){
            checkMustInputErrField.append(
                ResManager.loadKDString("基础资料属性、","PermInitImportValidateService_18",
                    "hrmp-hrcs-business",new Object[0]));
        }
        if(HRStringUtils.isEmpty(ruleNum)) {
            checkMustInputErrField.append(
            ResManager.loadKDString("数据规则方案、","PermInitImportValidateService_19",
            "hrmp-hrcs-business",new Object[0]));
        }
        if (checkMustInputErrField.length() > 0) {
            checkMustInputErrField.deleteCharAt(checkMustInputErrField.length() -1);
            checkMustInputErrField.append(
                ResManager.loadKDString("为必填项不可为空","PermInitImportValidateService_7",
                    "hrmp-hrcs-business",new Object[0]));
            importLogger.fail();
            importLogger.log(rowIndex, checkMustInputErrField.toString());
            return false;
        }
        return true;
    }

    /**
     * Checks one data-rule row. Fatal problems log and return at once. Problems with permission
     * names are all logged and gathered through isRun, so one row can report unknown names,
     * repeated names and an unsupported permission together. Only a row with none of these gets a
     * model.
     */
    public void initUserDataRule(JSONObject importDataJson,List<ImportUserDataRuleModel> userDataRuleModelList,
                                 Map<String,Map<String,Integer>> drExistPerms,Map<String,Set<String>> duplicatePermRows) {
        boolean isRun = true;
        ImportLogger importLogger = importLoggerMap.get("importUserDr");
        int rowNum = importDataJson.getInteger("rowNum");

        String userNum = importDataJson.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
        String roleNum = importDataJson.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
        String orgNum = importDataJson.getString(PermTemplateFieldMap.UserRole.org_num.getKey());

        String ruleNum = importDataJson.getString(PermTemplateFieldMap.UserDr.rule_num.getKey());
        String appNum = importDataJson.getString(PermTemplateFieldMap.UserDr.app_num.getKey());
        String entityNum = importDataJson.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
        String permStr = importDataJson.getString(PermTemplateFieldMap.UserDr.perm.getKey());

        // Returns false after logging when a required column is empty.
        if(!drRequestedValidate(importDataJson,rowNum,importLogger)){
            return;
        }

        if(roleLegalValidate(importDataJson,rowNum,importLogger)){
            return;
        }


        String errorMsg = "";
        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
        // 校验模板内容是否在角色中包含
        if(roleInfoData != null) {
            Set<String> appSet = roleInfoData.getAppSet();
            if (CollectionUtils.isEmpty(appSet) || !appSet.contains(appNum)) {
                // 应用编码错误或该角色无“%s”应用的权限，请检查数据
                String tip = ResManager.loadKDString("应用编码错误或该角色无“%s”应用的权限，请检查数据",
                    "PermInitImportValidateService_10",
                    "hrmp-hrcs-business",new Object[]{appNum});
                importLogger.fail();
                importLogger.log(rowNum, tip);
                return;
            }

            // 业务对象编码错误，或该角色无“%1$s”权限的“%2$s”，请检查数据
            Set<String> entityNums = roleInfoData.getEntityNumberMap().get(appNum);
            if(CollectionUtils.isEmpty(entityNums) || !entityNums.contains(entityNum)){
                String tip = String.format(ResManager.loadKDString("业务对象编码错误，或该角色无“%1$s”权限的“%2$s”，请检查数据",
                        "PermInitImportValidateService_11",
                        "hrmp-hrcs-business",new Object[0]),appNum,entityNum);
                importLogger.fail();
                importLogger.log(rowNum,tip);
                return;
            }
        }
        // Unlike base-data rows, the rule is checked against the row's own entity.
        if(HRStringUtils.isNotEmpty(ruleNum) && roleInfoData != null) {
            if(!dataRuleMap.containsKey(ruleNum)){
                errorMsg = ResManager.loadKDString("数据规则方案不存在，请检查数据",
                    "PermInitImportValidateService_20",
                    "hrmp-hrcs-business",new Object[0]);
            }else{
                List<ObjStatus> objStatuses = roleInfoData.getEntityDataRuleMap().get(entityNum);
                if(CollectionUtils.isEmpty(objStatuses)) {
                    errorMsg = String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”对象的方案，请检查数据",
                        "PermInitImportValidateService_27",
                        "hrmp-hrcs-business",new Object[0]), ruleNum,entityNum);
                } else {
                    Optional<ObjStatus> first = objStatuses.stream().filter(it -> HRStringUtils.equals(ruleNum, it.getNumber())).findFirst();
                    if(!first.isPresent()){
                        errorMsg = String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”对象的方案，请检查数据",
                            "PermInitImportValidateService_27",
                            "hrmp-hrcs-business",new Object[0]), ruleNum,entityNum);
                    } else{
                        ObjStatus objStatus = first.get();
                        if(HRStringUtils.equals("0",objStatus.getEnable())){
                            // 数据规则方案已禁用，请检查数据规则
                            errorMsg = ResManager.loadKDString("数据规则方案已禁用，请检查数据规则",
                                "PermInitImportValidateService_21",
                                "hrmp-hrcs-business",new Object[0]);
                        }
                    }
                }
            }
        }
        if(!errorMsg.isEmpty()){
            importLogger.fail();
            importLogger.log(rowNum, errorMsg);
            return;
        }

        // The five-part key for permission items. Joined with the permission name, it gives one
        // key per user role, entity and permission across all rows.
        String permPrefix = userNum + "#" + orgNum + "#" + roleNum + "#" + appNum + "#" + entityNum;
        // The permission checks run only when the permission column is filled. An empty cell skips
        // them, and the model then covers every permission the role has on the entity.
        if(HRStringUtils.isNotEmpty(roleNum) && roleInfoData != null && HRStringUtils.isNotEmpty(permStr)) {
            List<ObjStatus> perms = roleInfoData.getEntityNumPermMap().get(entityNum);
            // 角色无业务对象的“%s权限项”，请检查数据
            // 存在多条“%s”权限项的数据规则方案，请检查
            List<String> lst = Lists.newArrayListWithExpectedSize(2);
            List<String> duplicatePerms = Lists.newArrayListWithExpectedSize(10);
            boolean hasImportExportPerm = false;
            if (CollectionUtils.isNotEmpty(perms)) {
                // Permission name to id. A repeated name keeps its first id.
                Map<String,String> nameIdMap = perms.stream().collect(Collectors.toMap(ObjStatus :: getName,ObjStatus :: getPermId,(newVal,oldVal) -> newVal));
                // Full-width semicolons become ";" before splitting. For example, "Query；Edit"
                // gives two names.
                String permst = permStr.replaceAll("；", ";").replaceAll("；", ";");
                String[] permNames = permst.split(";");
                for(String permName: permNames){
                    // A name the role does not hold on this entity is collected for one combined
                    // message.
                    if(perms.stream().noneMatch(it -> it.getName().equals(permName))){
                        lst.add(permName);
                    }
                    String rowKey = permPrefix + "#" + permName;
                    // The first row to name a permission is stored. A later row with the same key
                    // is flagged here and listed in duplicatePermRows, so signDRDuplicatePermRow
                    // also flags the first row afterwards.
                    if(drExistPerms.containsKey(rowKey)){
                        duplicatePerms.add(permName);
                        Set<String> duplicatePermNames = duplicatePermRows.computeIfAbsent(rowKey,key -> Sets.newHashSetWithExpectedSize(16));
                        duplicatePermNames.add(permName);
                    } else{
                        Map<String,Integer> permRowMap = drExistPerms.computeIfAbsent(rowKey,key -> Maps.newHashMapWithExpectedSize(16));
                        permRowMap.put(permName,rowNum);
                    }

                    // Two specific permission ids cannot take a data rule. This message is logged
                    // at most once per row.
                    if (!hasImportExportPerm && (HRStringUtils.equals(nameIdMap.get(permName), "4730fc9f000003ae")|| HRStringUtils.equals(nameIdMap.get(permName), "4730fc9f000004ae"))) {
                        String tip = ResManager.loadKDString("导入导出权限项，不支持数据规则方案",
                            "PermInitImportValidateService_25",
                            "hrmp-hrcs-business",new Object[0]);
                        importLogger.log(rowNum, tip);
                        hasImportExportPerm = true;
                        isRun = false;
                    }
                }

                // Unknown names are joined with the enumeration mark into one message and stop the
                // model.
                if (!lst.isEmpty()) {
                    String join = String.join("、", lst);
                    String tip = String.format(Locale.ROOT,
                            ResManager.loadKDString("角色无业务对象的“%s权限项”","PermInitImportValidateService_22",
                                "hrmp-hrcs-business",new Object[0]),join);
                    importLogger.log(rowNum, tip);
                    isRun = false;
                }

                // Repeated names are reported the same way. The first row of each group is marked
                // later by signDRDuplicatePermRow.
                if (!duplicatePerms.isEmpty()) {
                    String duplicatePermStr = String.join("、", duplicatePerms);
                    String tip = String.format(Locale.ROOT,
                            ResManager.loadKDString("存在多条“%s”权限项的数据规则方案，请检查","PermInitImportValidateService_23",
                                "hrmp-hrcs-business",new Object[0]),duplicatePermStr);
                    importLogger.log(rowNum, tip);
                    isRun = false;
                }
            }
        }

        if (!isRun) {
            return;
        }

        // Reached only when isRun is still true. The ids come from the lookup maps filled in phase
        // one.
        ImportUserDataRuleModel importUserDataRuleModel = new ImportUserDataRuleModel();
        importUserDataRuleModel.setRowNum(rowNum);
        userDataRuleModelList.add(importUserDataRuleModel);
        importUserDataRuleModel.setUserId(userIdMap.get(importDataJson.getString(PermTemplateFieldMap.UserDr.user_num.getKey())));
        importUserDataRuleModel.setRoleId(roleNumIdMap.get(importDataJson.getString(PermTemplateFieldMap.UserDr.role_num.getKey())));
        importUserDataRuleModel.setFileOrgId(orgNumIdMap.get(importDataJson.getString(PermTemplateFieldMap.UserDr.org_num.getKey())));
        importUserDataRuleModel.setEntityNumber(entityNum);
        importUserDataRuleModel.setAppId(permInitImportService.getAppId(appNum));

        // With names given, the ids of the matching permissions are kept without repeats. If none
        // match, the list is left unset. For example, permissions X (id 1) and Y (id 2) with a
        // cell of "Y" give [2]. Without role data the list stays empty and nothing is set.
        List<ObjStatus> permList = roleInfoData != null ? roleInfoData.getEntityNumPermMap().get(entityNum) : new ArrayList<>(0);
        if(CollectionUtils.isNotEmpty(permList)){
            if (HRStringUtils.isNotEmpty(permStr)) {
                String permst = permStr.replaceAll("；", ";").replaceAll("；", ";");
                String[] split = permst.split(";");
                List<String> collect = permList.stream().filter(it -> Lists.newArrayList(split).contains(it.getName())).map(ObjStatus::getPermId).collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(collect)){
                    List<String> permItemList = collect.stream().distinct().collect(Collectors.toList());
                    importUserDataRuleModel.setPermItemList(permItemList);
                }
            } else {
                // 存储数据方案对应到权限项
                importUserDataRuleModel.setPermItemList(permList.stream().map(ObjStatus::getPermId).collect(Collectors.toList()));
            }
        }

        // The rule is looked up by number from the UserDr column.
        importUserDataRuleModel.setDataRuleId(permInitImportService.queryDataRuleColByNumber(importDataJson.getString(PermTemplateFieldMap.UserDr.rule_num.getKey())));
    }

    /**
     * Data-rule rows need app, entity and rule. The permission column is optional.
     */
    private boolean drRequestedValidate(JSONObject importDataJson, int rowIndex, ImportLogger importLogger) {
        String appNum = importDataJson.getString(PermTemplateFieldMap.UserDr.app_num.getKey());
        String entityNum = importDataJson.getString(PermTemplateFieldMap.UserDr.entity_num.getKey());
        String ruleNum = importDataJson.getString(PermTemplateFieldMap.UserDr.rule_num.getKey());
        StringBuilder checkMustInputErrField = new StringBuilder();
        baseColumnValidate(importDataJson, checkMustInputErrField);
        if (HRStringUtils.isEmpty(appNum)){
            checkMustInputErrField.append(
                ResManager.loadKDString("应用、","PermInitImportValidateService_4",
                    "hrmp-hrcs-business",new Object[0]));
        }
        if (HRStringUtils.isEmpty(entityNum)){
            checkMustInputErrField.append(
                ResManager.loadKDString("业务对象、","PermInitImportValidateService_5",
                    "hrmp-hrcs-business",new Object[0]));
        }

        if(HRStringUtils.isEmpty(ruleNum)) {
            checkMustInputErrField.append(
                ResManager.loadKDString("数据规则方案、","PermInitImportValidateService_19",
                    "hrmp-hrcs-business",new Object[0]));
        }
        if (checkMustInputErrField.length() > 0) {
            checkMustInputErrField.deleteCharAt(checkMustInputErrField.length() -1);
            checkMustInputErrField.append(
                ResManager.loadKDString("为必填项不可为空","PermInitImportValidateService_7",
                    "hrmp-hrcs-business",new Object[0]));
            importLogger.fail();
            importLogger.log(rowIndex, checkMustInputErrField.toString());
            return false;
        }
        return true;
    }

    /**
     * Checks one user-role row in many stages. Each stage logs one message and returns false:
     * required columns, existence of user, org and role, enabled state, permission file, dates and
     * function, required functions, data scope and repeats, org range, custom-range dimensions,
     * then dimension values. Only a row that passes every stage reaches dealImportDataJson and
     * adds a model.
     */
    private boolean checkUserRole(JSONObject importDataJson, List<ImportUserDimModel> userDimModelList,
                                  Set<String> rowKeys, Set<String> rangeInconsistencyRowKeys,
                                  Map<String,Map<String,String>> allDimValues,Map<Integer, Map<String, List<String>>> dimValList,
                                  Map<String,String> dimIdNameInfo,Map<String,Set<String>> buOrgInfo,
                                  Map<String,Set<String>> lackBuRowKeys,Map<String,Set<String>> roleValidTimeInfo,
                                  Map<String,Set<String>> roleOrgInfo,Map<Long,List<Triple<Long,String,Long>>> oTDimValueMap,
                                  Map<Long,String> enumMap,Map<String,List<Long>> roleBusMap,
                                  Map<Integer,Map<String,Map<String,String>>> dimValListContainsSubTemp,
                                  Map<String,Pair<String,String>> dimInfoMap,Map<String,List<String>> dimDynaRangeMap,
                                  List<String> allDynaCondNumbers,Map<String,Long> allDynaCondMap) {
        ImportLogger importLogger = importLoggerMap.get("importUserR");
        int rowNum = importDataJson.getInteger("rowNum");
        String userNum = importDataJson.getString(PermTemplateFieldMap.UserRole.user_num.getKey());
        String roleNum = importDataJson.getString(PermTemplateFieldMap.UserRole.role_num.getKey());
        String orgNum = importDataJson.getString(PermTemplateFieldMap.UserRole.org_num.getKey());
        String dataScope = importDataJson.getString(PermTemplateFieldMap.UserRole.data_scope.getKey());
        String buTypeStr = importDataJson.getString(PermTemplateFieldMap.UserRole.bu_type.getKey());
        // The triple key shared with every cross-row map built in initExcelData.
        String userOrgRoleKey = userNum + "#" + orgNum + "#" + roleNum;

        StringBuilder msg = new StringBuilder();

        // Each empty required column appends its label with a trailing separator. The start and
        // end dates join the list only when validity checking is on.
        if (HRStringUtils.isEmpty(userNum)) {
            msg.append(ResManager.loadKDString("工号、",
                "PermInitImportValidateService_62",
                "hrmp-hrcs-business",new Object[0]));
        }
        if (HRStringUtils.isEmpty(roleNum)) {
            msg.append(ResManager.loadKDString("角色、","PermInitImportValidateService_63",
                "hrmp-hrcs-business",new Object[0]));
        }
        boolean orgEmpty = HRStringUtils.isEmpty(orgNum);
        if (orgEmpty) {
            msg.append(ResManager.loadKDString("HR管理组织、","PermInitImportValidateService_64",
                "hrmp-hrcs-business",new Object[0]));
        }

        if (HRStringUtils.isEmpty(dataScope)) {
            msg.append(ResManager.loadKDString("数据范围属性、","PermInitImportValidateService_65",
                "hrmp-hrcs-business",new Object[0]));
        }

        if (HRStringUtils.isEmpty(buTypeStr)) {
            msg.append(ResManager.loadKDString("职能、","PermInitImportValidateService_66",
                "hrmp-hrcs-business",new Object[0]));
        }

        // Read once per row. It decides both whether the dates are required and whether their
        // format and content are checked.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            checkValidateTimeIsNull(importDataJson, msg);
        }

        // The last separator is removed before the required-column suffix is added.
        if(msg.length() > 0){
            msg.deleteCharAt(msg.length() -1);
            msg.append(ResManager.loadKDString("为必填项不可为空",
                "PermInitImportValidateService_77",
                "hrmp-hrcs-business",new Object[0]));
            importLogger.log(rowNum,msg.toString());
            return false;
        }

        // 工号、HR组织值不存在
        if(HRStringUtils.isNotEmpty(userNum) && !userIdMap.containsKey(userNum)){
            // msg is empty here because the previous stage returned when it was not. It now
            // gathers the unknown user and org labels for one "value not found" message.
            msg.append(ResManager.loadKDString("工号、",
                "PermInitImportValidateService_1",
                "hrmp-hrcs-business",new Object[0]));
        }

        if(HRStringUtils.isNotEmpty(orgNum) && !orgNumIdMap.containsKey(orgNum)){
            msg.append(ResManager.loadKDString("HR管理组织、","PermInitImportValidateService_3",
                "hrmp-hrcs-business",new Object[0]));
        }

        if(msg.length() > 0){
            msg.deleteCharAt(msg.length() -1);
            // %s的值不存在，请检查
            String errorMsg = ResManager.loadKDString("%s的值不存在，请检查",
                "PermInitImportValidateService_78",
                "hrmp-hrcs-business",new Object[]{msg.toString()} );
            importLogger.log(rowNum, errorMsg);
            return false;
        }
        // Returns true after logging when either date is malformed.
        if (enableValidateTime && checkValidateTimePattern(importDataJson, importLogger, rowNum, msg)) {
            return false;
        }


        // An unknown role has its own message, separate from unknown users and orgs.
        if(HRStringUtils.isNotEmpty(roleNum) &&!roleNumIdMap.containsKey(roleNum)){
            // 该角色不存在，请检查数据
            String tip = ResManager.loadKDString("该角色不存在，请检查数据",
                "PermInitImportValidateService_70",
                "hrmp-hrcs-business",new Object[0]);
            importLogger.log(rowNum, tip);
            return false;
        }

        // 该用户已被禁用，不允许分配角色
        String usrStatus = userIdStatusMap.get(userNum);
        // The isforbidden text "true" means the user cannot be given a role.
        if(HRStringUtils.isNotEmpty(usrStatus) && HRStringUtils.equals("true",usrStatus)){
            String tip = ResManager.loadKDString("该用户已被禁用，不允许分配角色",
                "PermInitImportValidateService_71",
                "hrmp-hrcs-business",new Object[0]);
            importLogger.log(rowNum, tip);
            return false;
        }

        String roleStatus = roleNumStatusMap.get(roleNum);
        // A role whose enable text is "0" cannot be assigned.
        if(HRStringUtils.isNotEmpty(roleStatus) && HRStringUtils.equals(roleStatus,"0")){
            // 该角色已禁用，不允许分配用户
            String tip = ResManager.loadKDString("该角色已禁用，不允许分配用户",
                "PermInitImportValidateService_72",
                "hrmp-hrcs-business",new Object[0]);
            importLogger.log(rowNum, tip);
            return false;
        }

        // 用户必须要有权限档案才可以导入 该用户的“用户状态“为禁用或所属组织的权限档案已失效，不允许分配角色
        List<ObjStatus> permFileList = recordCheckInfo.getUserPermFile().get(userNum);
        // The user needs a permission-file entry for the row's HR org with status "1" and enable
        // "0" or "false". For example, with entries for O1 and O2, a row for O2 passes when O2's
        // entry has status "1" and enable "0". No entry for the org, or no file at all, gives the
        // no-file message.
        if(CollectionUtils.isNotEmpty(permFileList)){
            List<ObjStatus> curOrgObjs = permFileList.stream().filter(it -> HRStringUtils.equals(orgNum,it.getOrgNumber())).collect(Collectors.toList());
            if(!curOrgObjs.isEmpty()) {
                boolean flag = curOrgObjs.stream().anyMatch(ob -> HRStringUtils.equals(ob.getStatus(), "1") &&
                    (HRStringUtils.equals(ob.getEnable(),"0") || HRStringUtils.equals(ob.getEnable(),"false")));
                if(!flag){
                    msg.append(ResManager.loadKDString("该用户的“用户状态“为禁用或所属组织的权限档案已失效，不允许分配角色",
                        "PermInitImportValidateService_73",
                        "hrmp-hrcs-business",new Object[0]));
                }
            }else{
                // 该用户没有HR管理组织的权限档案
                msg.append(ResManager.loadKDString("该用户没有HR管理组织的权限档案",
                    "PermInitImportValidateService_74",
                    "hrmp-hrcs-business",new Object[0]));
            }
        }else{
            // 该用户没有HR管理组织的权限档案
            msg.append(ResManager.loadKDString("该用户没有HR管理组织的权限档案",
                "PermInitImportValidateService_74",
                "hrmp-hrcs-business",new Object[0]));
        }

        if(msg.length() > 0){
            importLogger.log(rowNum, msg.toString());
            return false;
        }

        // 校验用户在相同角色上的有效期必须一致、有效期结束日期应晚于或等于有效开始日期
        if (enableValidateTime) {
            // Appends any date-order or differing-validity message to msg without returning. It is
            // logged together with the function-type message below.
            checkValidateTimeContent(importDataJson, roleValidTimeInfo, userOrgRoleKey, msg);
        }

        RoleInfoData roleInfoData = recordCheckInfo.getRoleExcelData().get(roleNum);
        // The row's function must be one of the role data's function types. roleInfoData is
        // null-checked here, but the function list it returns is not.
        if(roleInfoData != null && !roleInfoData.getBuType().contains(buTypeStr)) {
            // 职能类型的值错误，请参考批注；
            String tip = String.format(Locale.ROOT,
                ResManager.loadKDString("职能类型的值错误，请参考批注；",
                    "PermInitImportValidateService_56",
                    "hrmp-hrcs-business",new Object[0]),buTypeStr);
            msg.append(tip);
        }

        // The last character is removed from the combined message before it is logged.
        if(msg.length() > 0) {
            msg.deleteCharAt(msg.length() -1);
            importLogger.log(rowNum, msg.toString());
            return false;

        }

        if(roleInfoData != null && HRStringUtils.isNotEmpty(buTypeStr)) {
            // 该角色无***职能类型，请检查数据
            List<String> buType = roleInfoData.getRoleBuType();
            // A role with its own function list rejects a function outside that list. A role with
            // an empty list accepts any function.
            if(CollectionUtils.isNotEmpty(buType) && !buType.contains(buTypeStr)) {
                String tip = String.format(Locale.ROOT,
                        ResManager.loadKDString("该角色无“%s”职能类型，请检查数据",
                                "PermInitImportValidateService_55",
                                "hrmp-hrcs-business",new Object[0]),buTypeStr);
                importLogger.log(rowNum, tip);
                return false;
            }
        }

        String separator = ResManager.loadKDString("、","PermInitImportValidateService_37",
            "hrmp-hrcs-business", new Object[0]);
        // 校验用户在相同角色上缺少的职能类型
        if(lackBuRowKeys.containsKey(userOrgRoleKey)){
            // Every row of a triple that lacks required functions fails with the missing names
            // quoted. For example, a role needing A and B, with rows only for A, fails each of
            // those rows naming B.
            Set<String> lackBus = lackBuRowKeys.get(userOrgRoleKey);
            String lackBuStr =lackBus.stream()
                    .map(it -> ResManager.loadKDString("“%s”",
                        "PermInitImportValidateService_36",
                        "hrmp-hrcs-business",new Object[]{it}))
                    .collect(Collectors.joining(separator));
            msg.append(ResManager.loadKDString("该角色缺少%s职能类型，请检查",
                "PermInitImportValidateService_43",
                "hrmp-hrcs-business",new Object[]{lackBuStr}));
            importLogger.log(rowNum,msg.toString());
            return false;
        }

        String orgCodeStr = importDataJson.getString(PermTemplateFieldMap.UserRole.bu_org.getKey());
        String customRange = ResManager.loadKDString("自定义范围","PermInitImportValidateService_28",
            "hrmp-hrcs-business",new Object[0]);

        String roleRef = ResManager.loadKDString("与角色范围一致","PermInitImportValidateService_29",
            "hrmp-hrcs-business",new Object[0]);;
        // The data scope must equal one of two localized texts: custom range, or same as role.
        boolean consistWithRole = HRStringUtils.equals(dataScope, roleRef);
        if(!HRStringUtils.equals(dataScope, customRange) && !consistWithRole) {
            String tip = ResManager.loadKDString("数据范围属性的值错误，请参考示批注","PermInitImportValidateService_30",
                "hrmp-hrcs-business",new Object[0]);
            importLogger.log(rowNum, tip);
            return false;
        }

        // key: userOrgRoleKey+buType
        String uniqueBuRowKey = userOrgRoleKey + buTypeStr;
        // 用户角色组织范围属性为跟随角色范围：已存在相同角色记录，无需导入
        if(consistWithRole) {
            // For follow-role rows only, the first row per triple and function is accepted and
            // later ones are rejected. The key has no separator between role and function.
            if(rowKeys.contains(uniqueBuRowKey)){
                String tip = ResManager.loadKDString("已存在相同角色记录，无需导入",
                    "PermInitImportValidateService_31",
                    "hrmp-hrcs-business",new Object[0]);
                importLogger.log(rowNum, tip);
                return false;
            }
            rowKeys.add(uniqueBuRowKey);
        }

        // Every row of a triple with mixed data scopes fails here.
        if(rangeInconsistencyRowKeys.contains(userOrgRoleKey)){
            String tip = ResManager.loadKDString("用户在相同角色上的数据范围属性需保持一致",
                "PermInitImportValidateService_32",
                "hrmp-hrcs-business",new Object[0]);
            importLogger.log(rowNum, tip);
            return false;
        }

        if(roleInfoData != null) {
            // A role whose data scope is "0" does not allow a custom-range row.
            if(HRStringUtils.equals(roleInfoData.getDataScope(),"0") && HRStringUtils.equals(dataScope, customRange)) {
                String tip = ResManager.loadKDString("该角色的数据范围属性必须设置为“与角色范围一致”，请调整数据",
                    "PermInitImportValidateService_33",
                    "hrmp-hrcs-business",new Object[0]);
                importLogger.log(rowNum, tip);
                return false;
            }

            // A role whose data scope is "1" allows a follow-role row only when roleBusMap, keyed
            // by role id, lists functions for it.
            if(HRStringUtils.equals(roleInfoData.getDataScope(),"1") && consistWithRole &&
                    CollectionUtils.isEmpty(roleBusMap.get(roleNumIdMap.get(roleNum)))){
                String tip = ResManager.loadKDString("该角色的数据范围属性必须设置为“自定义范围”，请调整数据",
                    "PermInitImportValidateService_34",
                    "hrmp-hrcs-business",new Object[0]);
                importLogger.log(rowNum, tip);
                return false;
            }
        }

        String hasDim = importDataJson.getString("hasDim");
        boolean hasDimFlag = "Y".equals(hasDim);
        boolean orgNotEmpty = HRStringUtils.isNotEmpty(orgCodeStr);
        // A follow-role row must leave the business-org column and every dimension column empty.
        // The column is the code for ot "N" and the oldCode otherwise.
        if(consistWithRole) {
            boolean filledDim = false;
            if(hasDimFlag) {
                // 取有值的原始角色维度编码
                List<Map<String, Object>> dims = (List<Map<String, Object>>) importDataJson.get("dim");
                List<String> dimNums = dims.stream().map(it -> HRStringUtils.equals(it.get("ot"),"N")?
                    it.get("code"):it.get("oldCode")).map(String::valueOf).collect(Collectors.toList());
                filledDim = dimNums.stream().anyMatch(dimNum -> HRStringUtils.isNotEmpty(importDataJson.getString(dimNum)));
            }

            if(orgNotEmpty || filledDim){
                // 数据范围属性为“与角色范围一致”，无需设置“组织范围”和“角色维度”，请检查数据范围属性
                String tip = ResManager.loadKDString("数据范围属性为“与角色范围一致”，无需设置“组织范围”和“角色维度”，请检查数据范围属性",
                    "PermInitImportValidateService_35",
                    "hrmp-hrcs-business",new Object[0]);
                importLogger.log(rowNum, tip);
                return false;
            }
        }

        String unlimited = ResManager.loadKDString("不限",
            "PermInitImportValidateService_38",
            "hrmp-hrcs-business",new Object[0]);
        // The localized unlimited text plus these spellings of "all". dealValueCode keeps the same
        // spellings as they are, so a cell value matches this set directly.
        Set<String> unlimitedSet = Sets.newHashSet(unlimited, "all", "All", "ALL", "aLL", "alL", "aLl","AlL");
        Set<String> allOrgNums = orgNumIdMap.keySet();
        // Entries for which isRightContainsSub returns true are removed from the parsed codes and
        // reported as not found or wrongly entered with contains-subordinates.
        Set<String> orgNums = dealValueCode(orgCodeStr);
        Iterator<String> iterator = orgNums.iterator();
        HashSet<String> containsSubNotRightSet = Sets.newHashSetWithExpectedSize(16);
        while (iterator.hasNext()){
            String next = iterator.next();
            if (PermInitServiceHelper.isRightContainsSub(next)){
                containsSubNotRightSet.add(next);
                iterator.remove();
            }
        }

        if (CollectionUtils.isNotEmpty(containsSubNotRightSet)){
            String containsSubNotRight = containsSubNotRightSet.stream().map(it -> ResManager.loadKDString("“%s”","PermInitImportValidateService_36",
                    "hrmp-hrcs-business",new Object[]{it})).collect(Collectors.joining(separator));
            msg.append(String.format(ResManager.loadKDString("“业务组织范围”：%s编码值不存在或包含下级录入错误，请检查；","PermRoleInitValidateService_54",
                    "hrmp-hrcs-business",new Object[0]),containsSubNotRight));
        }

        if (CollectionUtils.isNotEmpty(orgNums)) {
            // Dynamic-range entries are rejected for business orgs. The other codes must exist in
            // orgNumIdMap and, when all do, must appear in buOrgMap under the view of the row's
            // function. For example, function F maps to a view holding {O1, O2}, and a row with
            // "O1;O3", where O3 exists, reports O3 as not belonging to F.
            Set<String> orgNumWithDynaRange = orgNums.stream().filter(orgNumStr -> orgNumStr.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)).collect(Collectors.toSet());
            Set<String> orgNumWithOutDynaRange = orgNums.stream().filter(orgNumStr -> !orgNumStr.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(orgNumWithDynaRange)) {
                String notApplyDynaRange = orgNumWithDynaRange.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36",
                    "hrmp-hrcs-business", new Object[]{it})).collect(Collectors.joining(separator));
                msg.append(ResManager.loadKDString("动态数据范围%s不适用于业务组织，请检查；",
                    "PermInitImportValidateService_81",
                    "hrmp-hrcs-business",new Object[]{notApplyDynaRange}));
            }
            HashSet<String> orgNumCopy = Sets.newHashSet(orgNumWithOutDynaRange);
            orgNumCopy.removeIf(allOrgNums::contains);
            if (CollectionUtils.isNotEmpty(orgNumCopy)) {
                LOGGER.info("PermInitImportPlugin : orgNumIdMap.key = {} , orgNums = {}", allOrgNums, orgNums);
                String notExistOrg = orgNumCopy.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36",
                    "hrmp-hrcs-business", new Object[]{it})).collect(Collectors.joining(separator));
                msg.append(ResManager.loadKDString("“组织范围”的值“%s”不存在，请检查",
                        "PermInitImportValidateService_39",
                        "hrmp-hrcs-business",new Object[]{notExistOrg}));
            }
            if (orgNumCopy.isEmpty()) {
                Long viewId = buViewIdMap.get(buTypeStr);
                // A function with no preset id gives a null view id, which finds no set, so every
                // listed org is reported.
                Set<String> buOrgNums = buOrgMap.get(viewId);
                if (CollectionUtils.isEmpty(buOrgNums)) {
                    String notExistOrg = orgNumWithOutDynaRange.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36",
                    "hrmp-hrcs-business", new Object[]{it})).collect(Collectors.joining(separator));
                    msg.append(String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”，请检查",
                        "PermInitImportValidateService_59",
                        "hrmp-hrcs-business",new Object[0]),notExistOrg,buTypeStr));
                } else {
                    orgNumWithOutDynaRange.removeIf(buOrgNums::contains);
                    if (CollectionUtils.isNotEmpty(orgNumWithOutDynaRange)) {
                        String notBuExistOrg = orgNumWithOutDynaRange.stream().map(it -> ResManager.loadKDString("“%s”", "PermInitImportValidateService_36",
                        "hrmp-hrcs-business", new Object[]{it})).collect(Collectors.joining(separator));
                        msg.append(String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”，请检查",
                            "PermInitImportValidateService_59",
                            "hrmp-hrcs-business",new Object[0]),notBuExistOrg,buTypeStr));
                    }
                }
            }
        }


        // Both per-row maps are keyed by row number and are null when the row has no dimensions.
        Map<String,List<String>> dimInfo = dimValList.get(rowNum);
        Map<String, Map<String, String>> dimInfoWithContainsSub = dimValListContainsSubTemp.get(rowNum);
        // 对于已填维度，不允许同时录入“不限”与具体某个维度值
        if(MapUtils.isNotEmpty(dimInfo)){
            for(Map.Entry<String,List<String>> entry : dimInfo.entrySet()) {
                List<String> dimVals = entry.getValue();
                String dimKey = entry.getKey();
                // 组织类维度的key为 维度ID#类型
                if(dimKey.contains("#")) {
                    // Organization-type keys are id#type. The type part is dropped so the name
                    // lookup uses the plain id.
                    dimKey = Long.valueOf(dimKey.split("#")[0]).toString();
                }
                // A dimension holding an unlimited value and any other value is rejected. A single
                // unlimited value is allowed.
                if(dimVals.stream().anyMatch(unlimitedSet::contains) && dimVals.size() > 1) {
                    msg.append(ResManager.loadKDString("“%s”：“不限”与具体的维度值不允许同时录入，请检查",
                        "PermInitImportValidateService_40",
                        "hrmp-hrcs-business",new Object[]{dimIdNameInfo.get(dimKey)}));
                }
            }
        }

        if(msg.length() > 0){
            importLogger.log(rowNum,msg.toString());
            return false;
        }

        // Checks that the row's org list matches the triple's other rows and lies inside the
        // function's structure view.
        if(checkBuOrg(userOrgRoleKey, roleOrgInfo, buOrgInfo, importLogger, rowNum, buTypeStr, msg, separator, orgNums)){
            return false;
        }

        // For custom-range rows, checks that the org range and the role's dimensions are filled
        // and that no extra dimensions are.
        if (checkCustomRange(importDataJson, dimIdNameInfo, importLogger, rowNum, dataScope, buTypeStr, msg, roleInfoData, separator, customRange, hasDimFlag, orgNotEmpty, unlimitedSet)) {
            return false;
        }

        // 校验维度值是否存在、是否可以包含下级及动态数据范围是否适用
        if (checkDimValue(allDimValues, dimIdNameInfo, oTDimValueMap, dimInfoMap, dimDynaRangeMap, allDynaCondNumbers, importLogger, rowNum, msg, separator, unlimitedSet, dimInfo,dimInfoWithContainsSub)) {
            return false;
        }


        // Reached only when every check passed. The model is added here, so the caller records the
        // triple only for rows that have a model.
        dealImportDataJson(importDataJson, userDimModelList, allDimValues, oTDimValueMap, enumMap, allDynaCondMap,
                rowNum, userNum, roleNum, orgNum, dataScope, buTypeStr, orgCodeStr, hasDim, orgNotEmpty);

        return true;
    }

    /**
     * Builds the ImportUserDimModel: ids from the lookup maps, validity when the columns are
     * present, the custom flag, the function id, org-range ids with their contains-subordinates
     * flags, and one DimValueBean per dimension value.
     */
    private void dealImportDataJson(JSONObject importDataJson, List<ImportUserDimModel> userDimModelList, Map<String, Map<String, String>> allDimValues, Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap, Map<Long, String> enumMap, Map<String, Long> allDynaCondMap, int rowNum, String userNum, String roleNum, String orgNum, String dataScope, String buTypeStr, String orgCodeStr, String hasDim, boolean orgNotEmpty) {
        ImportUserDimModel importUserDimModel = new ImportUserDimModel();
        importUserDimModel.setRowNum(rowNum);
        userDimModelList.add(importUserDimModel);
        importUserDimModel.setUserId(userIdMap.get(userNum));
        importUserDimModel.setRoleId(roleNumIdMap.get(roleNum));
        importUserDimModel.setFileOrgId(orgNumIdMap.get(orgNum));
        // Only key presence is tested, so a present but empty date cell is still passed to
        // parseDate.
        if(importDataJson.containsKey(PermTemplateFieldMap.UserRole.start_time.getKey())) {
            importUserDimModel.setValidStart(permInitImportService.parseDate(
                importDataJson.getString(PermTemplateFieldMap.UserRole.start_time.getKey())));
        }
        if(importDataJson.containsKey(PermTemplateFieldMap.UserRole.end_time.getKey())) {
            importUserDimModel.setValidEnd(permInitImportService.parseDate(
                importDataJson.getString(PermTemplateFieldMap.UserRole.end_time.getKey())));
        }

        importUserDimModel.setCustomEnable(PermTemplateFieldMap.getCustomEnable(dataScope));

        // 组织范围
        Long buType = permInitImportService.getBuId(buTypeStr);
        importUserDimModel.setBucaFuncId(buType);
        // The org-range flags are re-keyed from org code to org id string. For example, code O1
        // with id 501 and flag "1" becomes "501" to "1". Codes with no DynamicObject are left out.
        if(orgNotEmpty){
            Set<String> buCodeSet = dealValueCode(orgCodeStr);
            Map<String, String> orgRangeMapContainsSub = PermRoleInitValidateService.dealValueCodeContainsSub(orgCodeStr);
            importUserDimModel.setOrgRangeList(permInitImportService.getBuIdByCode(buCodeSet));
            Map<String, DynamicObject> buIdMapByCode = permInitImportService.getBuIdMapByCode(buCodeSet);
            Map<String,String> objectObjectHashMap = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<String,DynamicObject> buIdMap : buIdMapByCode.entrySet()){
                DynamicObject value = buIdMap.getValue();
                if (value != null){
                    objectObjectHashMap.put(String.valueOf(value.getLong("id")),orgRangeMapContainsSub.get(buIdMap.getKey()));
                }
            }
            importUserDimModel.setOrgRangeMapContainsSub(objectObjectHashMap);
        }

        // 维度 设置值
        if("Y".equals(hasDim)) {
            List<Map<String, Object>> dim = (List<Map<String, Object>>) importDataJson.get("dim");
            List<DimValueBean> dimValues = Lists.newArrayListWithExpectedSize(dim.size());
            for (Map<String, Object> map : dim) {
                // Entries with exactly five keys are handled as organization-type dimensions and
                // read their cell from oldCode. All other entries read from code.
                if(map.size() == 5) {
                    // 组织类
                    String dimVal = importDataJson.getString((String) map.get("oldCode"));
                    if(HRStringUtils.isEmpty(dimVal)) {
                        continue;
                    }
                    Long dimId = (Long) map.get("id");
                    Long otClassifyId = Long.parseLong(String.valueOf(map.get("type")));
                    // The same normalizing as dealValueCode: newlines are dropped, full-width
                    // semicolons and brackets become ASCII, the code is the text before "[", and
                    // any contains-subordinates suffix is cut off. For example, "D01【Name】"
                    // becomes "D01".
                    String dimValStr = dimVal.replaceAll("\\n","");
                    String dotStr = dimValStr.replaceAll("；", ";").replaceAll("【", "[");
                    String[] val = dotStr.split(";");
                    for (String dv : val) {
                        String[] dvs = dv.split("\\[");
                        String dimCode = dvs[0];
                        dimCode = getDimValCode(dimCode);

                        // Values that getOtDimValue cannot resolve give null and are skipped.
                        DimValueBean dimValueBean = getOtDimValue(oTDimValueMap, dimId, dimCode, otClassifyId);
                        if (dimValueBean != null) {
                            // A dynamic-range value gets type "2", its condition id, and that id
                            // as text, or "" when unknown. A plain value gets type "1" and a
                            // contains-subordinates flag taken from the raw entry.
                            if (dv.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)){
                                dimValueBean.setValueType("2");
                                dimValueBean.setDynacondId(allDynaCondMap.get(dimCode));
                                dimValueBean.setDimVal(allDynaCondMap.get(dimCode) == null ? "" : allDynaCondMap.get(dimCode).toString());
                                dimValueBean.setDimVal(allDynaCondMap.get(dimCode) == null ? "" : allDynaCondMap.get(dimCode).toString());
                            } else {
                                dimValueBean.setValueType("1");
                                dimValueBean.setContainsSub(dv.contains(PermInitServiceHelper.getContainsSubText()));
                            }
                        }

                        if(Objects.nonNull(dimValueBean)){
                            dimValues.add(dimValueBean);
                        }
                    }
                } else {
                    // 普通
                    Long dimId = (Long) map.get("id");

                    String dimVal = importDataJson.getString((String) map.get("code"));
                    if(HRStringUtils.isEmpty(dimVal)) {
                        continue;
                    }
                    String dimValStr = dimVal.replaceAll("\\n","");
                    String dotStr = dimValStr.replaceAll("；", ";").replaceAll("【", "[");
                    String[] val = dotStr.split(";");
                    for (String dv : val) {
                        String[] dvs = dv.split("\\[");
                        String dimCode = dvs[0];
                        dimCode = getDimValCode(dimCode);

                        DimValueBean dimValueBean;
                        // 全量
                        if(permInitImportService.getAllDimValTip().contains(dimCode)){
                            // Codes listed by getAllDimValTip give an all-values bean with no
                            // value. Dynamic-range codes give a bean to be filled below. Other
                            // codes are looked up by number.
                            dimValueBean = new DimValueBean(dimId,null,true);
                        } else if (dv.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)) {
                            dimValueBean = new DimValueBean(dimId,null,false);
                        } else {
                            dimValueBean = getDimValue(allDimValues, dimId, dimCode, enumMap);
                        }

                        if (dimValueBean != null) {
                            if (dv.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)){
                                dimValueBean.setValueType("2");
                                dimValueBean.setDynacondId(allDynaCondMap.get(dimCode));
                                dimValueBean.setDimVal(allDynaCondMap.get(dimCode) == null ? "" : allDynaCondMap.get(dimCode).toString());
                            } else {
                                dimValueBean.setValueType("1");
                                dimValueBean.setContainsSub(dv.contains(PermInitServiceHelper.getContainsSubText()));
                            }
                        }

                        dimValues.add(dimValueBean);
                    }
                }
            }
            importUserDimModel.setDimValues(dimValues);
        }
    }

    /**
     * Checks the row's dimension values and reports every problem in msg. Plain dimensions are
     * checked against allDimValues, and organization-type dimensions (id#type keys) against the
     * triples. Both kinds are checked for malformed contains-subordinates entries and dynamic
     * ranges. Returns true after logging when anything was found.
     */
    private boolean checkDimValue(Map<String, Map<String, String>> allDimValues, Map<String, String> dimIdNameInfo, Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap, Map<String, Pair<String, String>> dimInfoMap, Map<String, List<String>> dimDynaRangeMap, List<String> allDynaCondNumbers, ImportLogger importLogger, int rowNum, StringBuilder msg, String separator, Set<String> unlimitedSet, Map<String, List<String>> dimInfo, Map<String, Map<String, String>> dimInfoWithContainsSub) {
        Map<String,List<String>> otDim = Maps.newHashMapWithExpectedSize(16);
        if(MapUtils.isNotEmpty(dimInfo)) {
            for (Map.Entry<String, List<String>> entry : dimInfo.entrySet()) {
                String dimKey = entry.getKey();
                if (dimKey.contains("#")) {
                    otDim.put(entry.getKey(), entry.getValue());
                    continue;
                }
                Pair<String, String> dimInfoWithType = dimInfoMap.get(dimKey);
                List<String> dimVals = entry.getValue();
                // Removes malformed contains-subordinates entries from the row's own list in
                // dimValList and adds one message for each.
                setContainsSubNotRightMsg(dimIdNameInfo, msg, dimKey, dimVals);

                List<String> dimValsWithDynaRange = dimVals.stream()
                        .filter(dimVal -> dimVal.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX))
                        .collect(Collectors.toList());
                List<String> dimValsWithOutDynaRange = dimVals.stream()
                        .filter(dimVal -> !dimVal.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX))
                        .collect(Collectors.toList());

                List<String> noLimitedDimVals = dimValsWithOutDynaRange.stream().filter(it ->
                        !unlimitedSet.contains(it)).collect(Collectors.toList());

                // Only values that are neither dynamic nor unlimited must exist. If the dimension
                // has no known values at all, every such value is reported.
                Map<String, String> existDimVals = allDimValues.get(dimKey);
                Map<String, String> dimInfoValWithContainsSub = dimInfoWithContainsSub.get(dimKey);
                if(MapUtils.isEmpty(existDimVals)) {
                    if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
                        checkContainsSubOrExist(dimIdNameInfo, msg, separator, dimKey, noLimitedDimVals);
                    }
                } else {
                    Set<String> existDimValNums = existDimVals.keySet();
                    noLimitedDimVals.removeIf(existDimValNums::contains);
                    if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
                        checkContainsSubOrExist(dimIdNameInfo, msg, separator, dimKey, noLimitedDimVals);
                    }

                    // 判断数据范围属性是否可以包含下级
                    existDimValNums.removeIf(noLimitedDimVals::contains);
                    List<String> dimContainsSub = Lists.newArrayListWithCapacity(16);
                    // When the helper returns true for this dimension's type, an existing value
                    // flagged "1" for contains-subordinates is reported as not supported.
                    if (PermInitServiceHelper.checkBaseDataTreeContainsSub(dimInfoWithType)) {
                        for (Map.Entry<String, String> dimValWithContainsSub : dimInfoValWithContainsSub.entrySet()) {
                            String key = dimValWithContainsSub.getKey();
                            String value = dimValWithContainsSub.getValue();

                            if (existDimValNums.contains(key) && HRStringUtils.equals("1", value)) {
                                dimContainsSub.add(key);
                            }
                        }
                    }

                    if (CollectionUtils.isNotEmpty(dimContainsSub)) {
                        msg.append(String.format(ResManager.loadKDString("“%s”维度不支持包含下级，请检查；",
                                        "PermInitImportValidateService_80",
                                        "hrmp-hrcs-business", new Object[0]),
                                dimIdNameInfo.get(dimKey)));
                    }
                }
                // Dynamic-range entries are checked for existence first, then for whether they
                // apply to this dimension.
                checkDimDynaRange(dimIdNameInfo, dimDynaRangeMap, allDynaCondNumbers, msg, separator, dimKey, dimValsWithDynaRange,Long.parseLong(dimKey));
            }
        }


        if(MapUtils.isNotEmpty(otDim)){
            for(Map.Entry<String,List<String>> entry : otDim.entrySet()) {
                String dimKey = entry.getKey();
                // The key holds the dimension id and the structure id. The structure id decides
                // which triples count as a match.
                Long dimId = Long.valueOf(dimKey.split("#")[0]);
                Long structProId = Long.valueOf(dimKey.split("#")[1]);
                List<String> dimVals = entry.getValue();
                setContainsSubNotRightMsg(dimIdNameInfo, msg, dimId.toString(), dimVals);
                List<String> dimValsWithDynaRange = dimVals.stream().filter(dimVal -> dimVal.startsWith(
                        PermInitServiceHelper.DYNA_CONDE_PREFIX)).collect(Collectors.toList());
                List<String> dimValsWithOutDynaRange = dimVals.stream().filter(dimVal -> !dimVal.startsWith(
                        PermInitServiceHelper.DYNA_CONDE_PREFIX)).collect(Collectors.toList());
                List<String> noLimitedDimVals = dimValsWithOutDynaRange.stream().filter(it -> !unlimitedSet.contains(it)).collect(Collectors.toList());
                List<Triple<Long,String,Long>> triples = oTDimValueMap.get(dimId);
                if(!CollectionUtils.isEmpty(triples)){
                    // Values that getNotExtDv finds are removed, and the rest are reported as not
                    // found.
                    noLimitedDimVals.removeIf(it -> getNotExtDv(triples,it,structProId));
                }
                if(CollectionUtils.isNotEmpty(noLimitedDimVals)){
                    checkContainsSubOrExist(dimIdNameInfo, msg, separator, String.valueOf(dimId), noLimitedDimVals);
                }
                checkDimDynaRange(dimIdNameInfo, dimDynaRangeMap, allDynaCondNumbers, msg, separator, dimKey, dimValsWithDynaRange,dimId);
            }
        }

        // The last character, the closing mark of the last message, is removed before logging.
        if(msg.length() > 0){
            msg.deleteCharAt(msg.length() -1);
            importLogger.log(rowNum,msg.toString());
            return true;
        }
        return false;
    }

    /**
     * Applies only to custom-range rows and returns true after logging. The org range must be
     * filled. When the row has dimensions, each dimension the role defines for this function must
     * be filled, and no other dimension may be filled. Organization-type dimensions may not be
     * unlimited.
     */
    private boolean checkCustomRange(JSONObject importDataJson, Map<String, String> dimIdNameInfo, ImportLogger importLogger, int rowNum, String dataScope, String buTypeStr, StringBuilder msg, RoleInfoData roleInfoData, String separator, String customRange, boolean hasDimFlag, boolean orgNotEmpty, Set<String> unlimitedSet) {
        boolean roleCustom = HRStringUtils.equals(dataScope, customRange);
        List<String> roleDimEmpty = new ArrayList<>(10);
        if(roleCustom) {
            // A missing org range is listed first among the empty items, so it appears in the same
            // message as missing dimensions.
            if(!orgNotEmpty){
                roleDimEmpty.add(ResManager.loadKDString("组织范围","PermInitImportValidateService_61",
                    "hrmp-hrcs-business", new Object[0]));
            }
            if(hasDimFlag) {
                // 数据范围属性也为“自定义范围”
                List<DimValueBean> dimValueBeans = roleInfoData != null ? roleInfoData.getDimValuesMap().get(buTypeStr)
                        : new ArrayList<>(0);
                // Without role data, or without dimensions for this function, the required list is
                // empty.
                dimValueBeans = CollectionUtils.isEmpty(dimValueBeans) ?
                        Lists.newArrayListWithExpectedSize(10) : dimValueBeans;
                List<Long> dimIds = dimValueBeans.stream().map(DimValueBean::getDimId)
                    .collect(Collectors.toList());
                List<Map<String, Object>> dims = (List<Map<String, Object>>) importDataJson.get("dim");
                // 角色存在但用户不存在
                List<String> roleNoDim = new ArrayList<>(dims.size());
                // Starts with the role's dimensions marked unfilled. Each dimension of the row is
                // then marked filled when its cell is non-empty, so a row dimension unknown to the
                // role also gets an entry.
                Map<Long,Boolean> dimFilled = new HashMap<>(dims.size());
                dimIds.forEach(dimId -> dimFilled.put(dimId,Boolean.FALSE));
                for(Map<String, Object> dim : dims){
                    Long dimId = (Long) dim.get("id");
                    String dimIdStr = String.valueOf(dimId);
                    String ot = (String) dim.get("ot");
                    String dimNum = (String) dim.get("code");
                    if (HRStringUtils.equals(ot,"Y")) {
                        dimNum = (String) dim.get("oldCode");
                    }

                    String dimValStr = importDataJson.getString(dimNum);
                    Set<String> dimVals = dealValueCode(dimValStr);
                    if(HRStringUtils.isNotEmpty(dimValStr)){
                        dimFilled.put(dimId,Boolean.TRUE);
                    }
                    // Organization-type dimensions may not hold an unlimited value.
                    if(HRStringUtils.equals("Y", ot) && dimVals.stream().anyMatch(unlimitedSet::contains)){
                        msg.append(ResManager.loadKDString("“%s”不允许设置不限；",
                                "PermInitImportValidateService_49",
                                "hrmp-hrcs-business",new Object[]{dimIdNameInfo.get(dimIdStr)}));
                    }
                }

                for(Map.Entry<Long,Boolean> entry : dimFilled.entrySet()) {
                    Long dimId = entry.getKey();
                    String dimIdStr = String.valueOf(dimId);
                    Boolean filled = entry.getValue();
                    // 数据范围属性为“自定义范围”，且已维护角色维度，己填必须要有值！！！
                    if(dimIds.contains(dimId) && !filled) {
                        // A dimension the role requires but the row left empty.
                        roleDimEmpty.add(dimIdNameInfo.get(dimIdStr));
                    }

                    // 角色不存在且本次用户excel存在
                    if(!dimIds.contains(dimId) && filled){
                        // A dimension the row filled that the role does not define for this
                        // function.
                        roleNoDim.add(dimIdNameInfo.get(dimIdStr));
                    }
                }

                boolean dimEmpty = CollectionUtils.isNotEmpty(roleDimEmpty);
                boolean excessiveDim = CollectionUtils.isNotEmpty(roleNoDim);
                // When the role has no dimensions for this function, only filled extra dimensions
                // are reported. A missing org range falls through to the message below.
                if(CollectionUtils.isEmpty(dimValueBeans)) {
                    // 该角色无需设置“角色维度”
                    if(excessiveDim){
                        msg.append(ResManager.loadKDString("该角色无需设置“角色维度”",
                                "PermInitImportValidateService_46",
                                "hrmp-hrcs-business",new Object[0]));
                    }
                } else {
                    String roleDimEmptyStr = roleDimEmpty.stream()
                        .map(it -> ResManager.loadKDString("“%s”",
                            "PermInitImportValidateService_47",
                            "hrmp-hrcs-business",new Object[]{it}))
                        .collect(Collectors.joining(separator));
                    String roleNoDimStr = roleNoDim.stream()
                        .map(it -> ResManager.loadKDString("“%s”",
                            "PermInitImportValidateService_47",
                            "hrmp-hrcs-business",new Object[]{it}))
                        .collect(Collectors.joining(separator));

                    // 数据范围属性为“自定义范围”。请设置%1$s，无需设置%2$s
                    if (dimEmpty && excessiveDim) {
                        // The three branches report missing-only, extra-only or both in one
                        // message. The empty list still includes the org-range label.
                        String tip = String.format(
                                ResManager.loadKDString("数据范围属性为“自定义范围”。请设置%1$s，无需设置%2$s",
                                        "PermInitImportValidateService_50",
                                        "hrmp-hrcs-business",new Object[0]),
                            roleDimEmptyStr,roleNoDimStr);
                        msg.append(tip);
                    }

                    // 数据范围属性为“自定义范围”时，需设置%s
                    if (dimEmpty && !excessiveDim) {
                        msg.append(
                                ResManager.loadKDString("数据范围属性为“自定义范围”时，需设置%s",
                                        "PermInitImportValidateService_51",
                                        "hrmp-hrcs-business",new Object[]{roleDimEmptyStr}));
                    }

                    // 该角色只需设置“%s”，无需设置其他角色维度
                    if (!dimEmpty && excessiveDim) {
                        String roleDimStr = dimIds.stream().map(String::valueOf)
                            .map(dimIdNameInfo::get)
                            .map(it -> ResManager.loadKDString("“%s”",
                                "PermInitImportValidateService_47",
                                "hrmp-hrcs-business",new Object[]{it}))
                            .collect(Collectors.joining(separator));
                        msg.append(
                                ResManager.loadKDString("该角色只需设置“%s”，无需设置其他角色维度",
                                        "PermInitImportValidateService_58",
                                        "hrmp-hrcs-business",new Object[]{roleDimStr}));
                    }

                    // The empty items were already reported above, so the list is cleared to stop
                    // the generic message below from repeating them.
                    roleDimEmpty.clear();
                }
            }
        }

        // 数据范围属性为“自定义范围” 但是维度值未填写
        if (!roleDimEmpty.isEmpty()) {
            // Reached when the row has no dimensions or the role defines none for this function.
            // It reports the missing org range.
            String roleDimEmptyStr = roleDimEmpty.stream()
                    .map(it -> ResManager.loadKDString("“%s”",
                            "PermInitImportValidateService_47",
                            "hrmp-hrcs-business", new Object[]{it}))
                    .collect(Collectors.joining(separator));
            msg.append(
                    ResManager.loadKDString("数据范围属性为“自定义范围”时，需设置%s",
                            "PermInitImportValidateService_51",
                            "hrmp-hrcs-business", new Object[]{roleDimEmptyStr}));
        }


        if(msg.length() > 0){
            importLogger.log(rowNum,msg.toString());
            return true;
        }

        return false;
    }

    private static boolean checkBuOrg(String userOrgRoleKey, Map<String, Set<String>> roleOrgInfo, Map<String, Set<String>> buOrgInfo, ImportLogger importLogger, int rowNum, String buTypeStr, StringBuilder msg, String separator, Set<String> orgNums) {
        // More than one distinct sorted org list for a triple and function fails every row of that
        // group.
        String buRowKey = userOrgRoleKey + "#" + buTypeStr;
        if(CollectionUtils.isNotEmpty(roleOrgInfo.get(buRowKey)) && roleOrgInfo.get(buRowKey).size() > 1){
            // 用户在相同角色、相同职能下，应保持“组织范围”一致。
            msg.append(ResManager.loadKDString("用户在相同角色、相同职能下，应保持“组织范围”一致。",
                "PermInitImportValidateService_53",
                "hrmp-hrcs-business",new Object[0]));
        }

        // orgNums意思 判断业务组织范围包含组织范围的编码能否在业务组织范围中找到
        Set<String> existOrgs = buOrgInfo.get(buTypeStr);
        // Org membership is checked only when the function's view has orgs and the row lists some.
        // removeIf changes the caller's code set.
        if(CollectionUtils.isNotEmpty(existOrgs) && CollectionUtils.isNotEmpty(orgNums)){
            orgNums.removeIf(existOrgs::contains);
            if (CollectionUtils.isNotEmpty(orgNums)) {
                String notExistOrg = orgNums.stream()
                    .map(it -> ResManager.loadKDString("“%s”","PermInitImportValidateService_36",
                        "hrmp-hrcs-business",new Object[]{it}))
                    .collect(Collectors.joining(separator));
                msg.append(
                        String.format(ResManager.loadKDString("“%1$s”不属于“%2$s”的组织，请调整数据",
                                        "PermInitImportValidateService_41",
                                        "hrmp-hrcs-business",new Object[0]),
                                notExistOrg, buTypeStr));
            }
        }

        if(msg.length() > 0){
            importLogger.log(rowNum, msg.toString());
            return true;
        }

        return false;
    }

    /**
     * Appends two possible messages: the start date is after the end date, and the triple's rows
     * have more than one distinct validity string. For example, rows for one triple ending at 200
     * and at 300 milliseconds give two strings, so every one of those rows gets the message.
     */
    private void checkValidateTimeContent(JSONObject importDataJson, Map<String, Set<String>> roleValidTimeInfo, String userOrgRoleKey, StringBuilder msg) {
        // 角色有效期开始时间
        String startTime = importDataJson.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
        // 角色结束时间
        String endTime = importDataJson.getString(PermTemplateFieldMap.UserRole.end_time.getKey());

        Date startTimeDt = permInitImportService.parseDate(startTime);
        Date endTimeDt = permInitImportService.parseDate(endTime);
        // Equal dates pass. Only a start strictly after the end is reported.
        if (startTimeDt.after(endTimeDt)) {
            // 有效结束日期应晚于或等于有效开始日期
            msg.append(ResManager.loadKDString("有效结束日期应晚于或等于有效开始日期，请检查数据；",
                "PermInitImportValidateService_75",
                "hrmp-hrcs-business",new Object[0]));
        }

        Set<String> valids = roleValidTimeInfo.get(userOrgRoleKey);
        if(CollectionUtils.isNotEmpty(valids) && valids.size() > 1) {
            //请检查数据，用户在角色上的有效期不一致；
            msg.append(ResManager.loadKDString("请检查数据，用户在角色上的有效期不一致；",
                "PermInitImportValidateService_76",
                "hrmp-hrcs-business",new Object[0]));
        }
    }

    /**
     * Returns true after logging when either date fails checkDate. msg is empty on entry because
     * the earlier stages returned whenever it was not.
     */
    private boolean checkValidateTimePattern(JSONObject importDataJson, ImportLogger importLogger, int rowNum, StringBuilder msg) {
        // 角色有效期开始时间
        String startTime = importDataJson.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
        // 角色结束时间
        String endTime = importDataJson.getString(PermTemplateFieldMap.UserRole.end_time.getKey());

        // 导入日期格式是否固定
        if (!permInitImportService.checkDate(startTime)) {
           msg.append(ResManager.loadKDString("有效开始日期、",
               "PermInitImportValidateService_67",
               "hrmp-hrcs-business",new Object[0]));
        }
        if (!permInitImportService.checkDate(endTime)) {
            msg.append(ResManager.loadKDString("有效结束日期、",
                "PermInitImportValidateService_68",
                "hrmp-hrcs-business",new Object[0]));
        }

        if (msg.length() > 0) {
            // The trailing separator of the last label is removed before the format-error suffix.
            msg.deleteCharAt(msg.length() -1);
            msg.append(
                ResManager.loadKDString("格式错误，请参考批注",
            "PermInitImportValidateService_69",
            "hrmp-hrcs-business",new Object[0]));
            importLogger.log(rowNum, msg.toString());
            return true;
        }

        return false;
    }

    /**
     * Adds the start and end labels to the required-column list when those cells are blank.
     */
    private static void checkValidateTimeIsNull(JSONObject importDataJson, StringBuilder msg) {
        // 角色有效期开始时间
        String startTime = importDataJson.getString(PermTemplateFieldMap.UserRole.start_time.getKey());
        // 角色结束时间
        String endTime = importDataJson.getString(PermTemplateFieldMap.UserRole.end_time.getKey());
        if (HRStringUtils.isEmpty(startTime)){
            msg.append(ResManager.loadKDString("有效开始日期、",
                "PermInitImportValidateService_67",
                "hrmp-hrcs-business",new Object[0]));
        }
        if (HRStringUtils.isEmpty(endTime)){
            msg.append(ResManager.loadKDString("有效结束日期、",
                "PermInitImportValidateService_68",
                "hrmp-hrcs-business",new Object[0]));
        }
    }

    private void checkContainsSubOrExist(Map<String, String> dimIdNameInfo, StringBuilder msg, String separator, String dimKey, List<String> noLimitedDimVals) {
        // Quotes each missing value, joins them with the separator, and names the dimension in one
        // message.
        String notExistDimVal = noLimitedDimVals.stream()
                .map(it -> ResManager.loadKDString("“%s”","PermInitImportValidateService_36",
            "hrmp-hrcs-business",new Object[]{it}))
                .collect(Collectors.joining(separator));
        // 该维度的值 xxx不存在，请检查数据
        msg.append(
                String.format(ResManager.loadKDString("“%1$s”的值%2$s不存在，请检查数据；",
                                "PermInitImportValidateService_42",
                                "hrmp-hrcs-business",new Object[0]),
                        dimIdNameInfo.get(dimKey),notExistDimVal));
    }

    private void setContainsSubNotRightMsg(Map<String, String> dimIdNameInfo, StringBuilder msg, String dimKey, List<String> dimVals) {
        // Changes the caller's list by removing each entry for which isRightContainsSub returns
        // true, and adds one message naming the dimension and entry for each.
        Iterator<String> iteratorVals = dimVals.iterator();
        List<String> containsSubNotRightList = Lists.newArrayListWithCapacity(16);
        while (iteratorVals.hasNext()){
            String next = iteratorVals.next();
            if (PermInitServiceHelper.isRightContainsSub(next)){
                containsSubNotRightList.add(next);
                iteratorVals.remove();
            }
        }

        for(String containsSubNotRight:containsSubNotRightList){
            msg.append(String.format(ResManager.loadKDString("“%1$s”：“%2$s”编码值不存在或包含下级录入错误，请检查；",
                            "PermRoleInitValidateService_52",
                            "hrmp-hrcs-business",new Object[0]),
                    dimIdNameInfo.get(dimKey),
                    containsSubNotRight));
        }
    }

    private String getDimValCode(String dimCode) {
        // Cuts from the last occurrence of the contains-subordinates marker. For example, "D01"
        // followed by the marker becomes "D01". Codes without the marker are unchanged.
        if(dimCode.contains(PermInitServiceHelper.getContainsSubText())){
            dimCode = dimCode.substring(0,dimCode.lastIndexOf(PermInitServiceHelper.getContainsSubText()));
        }
        return dimCode;
    }

    private void checkDimDynaRange(Map<String, String> dimIdNameInfo, Map<String, List<String>> dimDynaRangeMap, List<String> allDynaCondNumbers, StringBuilder msg, String separator, String dimKey, List<String> dimValsWithDynaRange, Long dimId) {
        // First, every dynamic entry must exist. Only when all exist are they checked against the
        // conditions allowed for this dimension. The copy keeps the full list because removeIf
        // empties the original during the first step.
        if (CollectionUtils.isNotEmpty(dimValsWithDynaRange)){
            List<String> dimValsWithDynaRangeCopy = Lists.newArrayList(dimValsWithDynaRange);
            dimValsWithDynaRange.removeIf(allDynaCondNumbers::contains);
            if (CollectionUtils.isNotEmpty(dimValsWithDynaRange)){
                String notExistDimDynaCond = dimValsWithDynaRange.stream()
                        .map(it -> ResManager.loadKDString("“%s”","PermInitImportValidateService_36",
                                "hrmp-hrcs-business",new Object[]{it}))
                        .collect(Collectors.joining(separator));
                msg.append(String.format(ResManager.loadKDString("“%1$s”中的动态数据范围%2$s值不存在，请检查；",
                                "PermInitImportValidateService_83",
                                "hrmp-hrcs-business",new Object[0]),
                        dimIdNameInfo.get(dimId.toString()),notExistDimDynaCond));
            } else {
                List<String> existDimDynas = dimDynaRangeMap.get(dimKey);
                dimValsWithDynaRangeCopy.removeIf(existDimDynas::contains);
                if (CollectionUtils.isNotEmpty(dimValsWithDynaRangeCopy)){
                    String notApplyDimDynaCond = dimValsWithDynaRangeCopy.stream()
                            .map(it -> ResManager.loadKDString("“%s”","PermInitImportValidateService_36",
                                    "hrmp-hrcs-business",new Object[]{it}))
                            .collect(Collectors.joining(separator));
                    msg.append(String.format(ResManager.loadKDString("动态数据范围%1$s不适用于”%2$s”维度，请检查；",
                                    "PermInitImportValidateService_82",
                                    "hrmp-hrcs-business",new Object[0]),
                            notApplyDimDynaCond, dimIdNameInfo.get(dimId.toString())));
                }
            }
        }
    }

    private boolean getNotExtDv(List<Triple<Long, String, Long>> triples, String number, Long structProId) {
        // Returns true when a triple's middle equals the code and either its left equals the row's
        // structure id, or its left is 1010 while the row's structure id is not. For example, the
        // triple (3, "O1", x) matches code O1 for structure 3.
        for(Triple<Long,String,Long> triple : triples){
            if(structProId.equals(triple.getLeft()) && number.equals(triple.getMiddle())){
                return true;
            } else if(!structProId.equals(PermOrgConst.ADMIN_STRUCT_PROJECT_ID) && triple.getLeft().equals(PermOrgConst.ADMIN_STRUCT_PROJECT_ID)
                    && number.equals(triple.getMiddle())){
                return true;
            }
        }
        return false;
    }

    private DimValueBean getDimValue(Map<String, Map<String, String>> allDimValues, Long dimId, String dimCode, Map<Long, String> enumMap) {
        // Returns null when the dimension has no loaded values or the code is not found. Enum
        // dimensions skip the lookup and use the code itself.
        DimValueBean dimValueBean = null;
        Map<String, String> valueMap = allDimValues.get(String.valueOf(dimId));
        if(valueMap == null){
            return null;
        }
        String dimValue;

        // 枚举类维度的值即为编码
        if(enumMap.containsKey(dimId)){
            dimValue = dimCode;
        } else {
            dimValue = valueMap.get(dimCode);
        }
        if(HRStringUtils.isNotEmpty(dimValue)){
            dimValueBean = new DimValueBean(dimId, dimValue);
        }
        return dimValueBean;
    }

    // 如果属于错误数据,其dimValue设置为null
    private DimValueBean getOtDimValue(Map<Long, List<Triple<Long, String, Long>>> allDimValues, Long dimId, String dimCode, Long otClassifyId) {
        // Matches on the code alone, takes the first matching triple, and uses its right element
        // as the value. A dynamic-range code that has no match, or whose dimension has no triples,
        // still gets a bean with no value.
        DimValueBean dimValueBean = null;
        List<Triple<Long, String, Long>> triples = allDimValues.get(dimId);
        if(triples == null){
            if (dimCode.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)){
                return new DimValueBean(dimId,null,false, otClassifyId);
            }
            return null;
        }
        String dimValue = null;
        for (Triple<Long,String,Long> triple : triples) {
            if(triple.getMiddle().equals(dimCode)) {
                dimValue = String.valueOf(triple.getRight());
                break;
            }
        }
        if(HRStringUtils.isNotEmpty(dimValue)){
            dimValueBean = new DimValueBean(dimId, dimValue,  false, otClassifyId);
        } else if (dimCode.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)) {
            dimValueBean = new DimValueBean(dimId,null,  false, otClassifyId);
        }
        return dimValueBean;
    }

    /**
     * Splits a cell into a set of codes after dropping newlines and converting full-width
     * semicolons and brackets. Blank input gives an empty mutable set. Dynamic entries keep the
     * text before "[". Bracketed entries drop a contains-subordinates suffix. Plain entries drop
     * the suffix only when it is not at the start.
     */
    private Set<String> dealValueCode(String orgCodeStr){
        if(HRStringUtils.isEmpty(orgCodeStr)) {
            return Sets.newHashSet();
        }

        String unlimited = ResManager.loadKDString("不限","PermInitImportValidateService_38",
            "hrmp-hrcs-business",new Object[0]);

        String codeStr = orgCodeStr.replaceAll("\\n","");
        String dotStr = codeStr.replaceAll("；", ";").replaceAll("【","[");
        String[] val = dotStr.split(";");

        Set<String> codeSet = Sets.newHashSetWithExpectedSize(val.length);
        for (String dv : val) {
            // A dynamic-range entry keeps the text before its first "[".
            if(dv.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)){
                String[] dvs = dv.split("\\[");
                String code = dvs[0];
                codeSet.add(code);
            }else if (dv.contains("[")) {
                String[] dvs = dv.split("\\[");
                String code = dvs[0];
                String name = dvs[1];
                if(code.contains(PermInitServiceHelper.getContainsSubText())){
                    code = code.substring(0,code.lastIndexOf(PermInitServiceHelper.getContainsSubText()));
                    codeSet.add(code);
                }else if ((name.contains("<") || name.contains(">"))
                        && !name.contains(PermInitServiceHelper.getContainsSubText())) {
                    String replaceAll = dv.replaceAll("】", "]");
                    if(replaceAll.contains("]")) {
                        String codePre = replaceAll.substring(0, replaceAll.indexOf("["));
                        String codeSuf = replaceAll.substring(replaceAll.indexOf("]") + 1);
                        String originalCode = codePre + codeSuf;
                        codeSet.add(originalCode);
                    } else {
                        codeSet.add(code);
                    }
                } else {
                    codeSet.add(code);
                }
            } else {
                // The unlimited spellings are kept as they are, so they still match unlimitedSet
                // in the callers.
                if (dv.equals("all")
                        || dv.equals(unlimited)
                        || dv.equals("All")
                        || dv.equals("ALL")
                        || dv.equals("aLL")
                        || dv.equals("alL")
                        || dv.equals("AlL")
                        || dv.equals("aLl")) {
                    String[] dvs = dv.split("\\[");
                    String code = dvs[0];
                    codeSet.add(code);
                } else {
                    int index = dv.lastIndexOf(PermInitServiceHelper.getContainsSubText());
                    // A marker at index 0 or not present keeps the whole entry as the code.
                    if(index > 0) {
                        String code = dv.substring(0,index);
                        codeSet.add(code);
                    } else {
                        codeSet.add(dv);
                    }
                }
            }
        }

        return codeSet;
    }
}
