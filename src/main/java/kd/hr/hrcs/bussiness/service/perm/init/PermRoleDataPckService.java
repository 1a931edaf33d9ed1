/*
 * Turns the rows of a multi-sheet role import workbook into one PermRoleInitRecord. Rows are split
 * by their sheetKey, and each sheet gets its own builder that copies cell values into a model,
 * runs a required-field check and keeps only the rows that pass. getExcelRowData must be called
 * first. It stores the caller's error maps, role counters and header data in fields that every
 * builder then writes into, so the caller reads row messages, column messages and per-sheet role
 * sets from its own maps afterwards. Three public helpers map localized display labels back to
 * stored codes.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DimInitCheckedBO;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.ExcelCellInfo;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 清理数据和动态字段组装
 */
public class PermRoleDataPckService {

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String HRCS_HRCS_BUSINESS = "hrmp-hrcs-business";

    /**
     * Role numbers whose columns are read on each function item row. The constructor sets it and
     * nothing here changes it.
     */
    private Set<String> roleSet;

    public PermRoleDataPckService(Set<String> roleSet) {
        this.roleSet = roleSet;
    }

    /**
     * 校验出来的错误map
     */
    private Map<String, Map<Integer, String>> logMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 空行角色集合
     */
    private Set<String> errorRoleSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * 功能项列，角色所在列映射关系
     */
    private Map<String, Integer> funcRoleMap;

    /**
     * 出现错误角色map
     */
    private Map<Integer, List<Pair<Integer, String>>> colErrorMap;

    /**
     * Read from the role list header in getExcelRowData. When true, function item row 4 is
     * skipped, role columns are found through roleFunList instead of by role number, and getFunCol
     * adds 5 instead of 4.
     */
    private boolean hasErrorLine = false;

    /**
     * Set of role keys seen per sheet, keyed by sheetKey. Rows without a role number add a running
     * counter value instead, so they still count once.
     */
    private Map<String, Set<String>> roleCountMap;

    /**
     * Maps a row number to a message for dimension cells holding something other than √. Because
     * put overwrites, only one message is kept per row.
     */
    private Map<Integer, String> dimErrorMap;

    /**
     * Header cells of the function item sheet. When hasErrorLine is true they are searched by name
     * to find the column of a role.
     */
    List<ExcelCellInfo> roleFunList;

    /**
     * Receives, per business object number, the names of dimensions flagged as must. It is filled
     * only after the function item sheet has been parsed.
     */
    private Map<String, List<String>> dimMustMap;

    /** 装配数据
     */
    public PermRoleInitRecord getExcelRowData(List<ImportBillData> rowDataList, Long id,
        Map<String, Map<Integer, String>> logMap, Map<String, Integer> funcRoleMap,
        Map<Integer, List<Pair<Integer, String>>> colErrorMap,
        Table<String, Integer, List<ExcelCellInfo>> headerTb,
        Map<String, Set<String>> roleMap, Map<Integer, String> dimErrorMap, List<ExcelCellInfo> roleFunList, Map<String, List<String>> dimMustMap){
        // The caller's maps are kept by reference, so everything the builders below write into
        // them is visible to the caller once this returns.
        PermRoleInitRecord permRoleInitRecord = new PermRoleInitRecord();
        permRoleInitRecord.setId(id);
        this.logMap = logMap;
        this.funcRoleMap = funcRoleMap;
        this.colErrorMap = colErrorMap;
        roleCountMap = roleMap ;
        this.dimErrorMap = dimErrorMap;
        this.roleFunList = roleFunList;
        this.dimMustMap = dimMustMap;
        // Header cell list for row "importRoleList", column 2. The element at index 2 decides
        // hasErrorLine for the whole run.
        List<ExcelCellInfo> excelCellInfos = headerTb.get("importRoleList", 2);
        if (CollectionUtils.isNotEmpty(excelCellInfos)) {
            hasErrorLine = excelCellInfos.get(2).isHasErrorLine();
        }
        // Maps a function sheet column to a message. Role list rows with an empty role number fill
        // it, and the function builder merges it into colErrorMap row 4.
        Map<Integer, String> errRoleMap = Maps.newHashMapWithExpectedSize(16);
        // Rows are split by sheetKey; a row whose key matches none of the five sheets is not used
        // at all.
        List<ImportBillData> roleList = rowDataList.stream()
            .filter(it -> "importRoleList"
                .equals(it.getData().getString("sheetKey"))).collect(Collectors.toList());
        List<ImportBillData> roleFuncPermList = rowDataList.stream()
            .filter(it -> "importRoleFunc"
                .equals(it.getData().getString("sheetKey"))).collect(Collectors.toList());
        List<ImportBillData> roleDimList = rowDataList.stream()
            .filter(it -> "importRoleDim"
                .equals(it.getData().getString("sheetKey"))).collect(Collectors.toList());
        List<ImportBillData> roleDataRangeList = rowDataList.stream()
            .filter(it -> "importRoleDataRange"
                .equals(it.getData().getString("sheetKey"))).collect(Collectors.toList());
        List<ImportBillData> roleFieldList = rowDataList.stream()
            .filter(it -> "importRoleFp"
                .equals(it.getData().getString("sheetKey"))).collect(Collectors.toList());
        // Order matters: the role list builder fills errRoleMap and
        // roleCountMap["importRoleList"], and the function builder reads both right after.
        permRoleInitRecord.setRoleInitModelList(getExcelRoleList(roleList, errRoleMap));
        permRoleInitRecord.setFunctionItemInitModelList(getExcelRoleFuncPerm(roleFuncPermList, errRoleMap));
        permRoleInitRecord.setDimInitModelList(getExcelRoleDim(roleDimList));
        permRoleInitRecord.setDataRangeInitModelList(getExcelRoleDataRange(roleDataRangeList));
        permRoleInitRecord.setFieldPermInitModelList(getExcelRoleField(roleFieldList));
        // errorRoleSet only receives role numbers from dimension rows that fail their required
        // check.
        permRoleInitRecord.setErrorRoleSet(errorRoleSet);
        return permRoleInitRecord;
    }

    /** 动态组装表格角色自定义业务组织范围sheet数据
     */
    private List<DataRangeInitModel> getExcelRoleDataRange(List<ImportBillData> roleDataRangeList) {
        List<DataRangeInitModel> dataRangeInitModelList = Lists.newArrayListWithExpectedSize(16);
        // With no rows the result is empty, and logMap gets no entry for this sheet.
        if (CollectionUtils.isEmpty(roleDataRangeList)) {
            return dataRangeInitModelList;
        }
        int roleCount = 0;
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        // The map is registered before the loop, so failures written by checkEmptyDataRangeRow
        // show up in logMap directly.
        logMap.put("importRoleDataRange", checkEmptyRow);
        for (ImportBillData importBillData : roleDataRangeList) {
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            DataRangeInitModel dataRangeInitModel = new DataRangeInitModel();
            dataRangeInitModel.setRowNum(rowNum);
            dataRangeInitModel.setRoleNumber(data.getString("roleNumber"));
            // A row with an empty role number adds "0", "1" and so on from roleCount, so two such
            // rows add two distinct entries instead of collapsing into one.
            if (HRStringUtils.isNotEmpty(dataRangeInitModel.getRoleNumber())) {
                roleCountMap.computeIfAbsent("importRoleDataRange", key -> Sets.newHashSet()).add(dataRangeInitModel.getRoleNumber());
            } else {
                roleCountMap.computeIfAbsent("importRoleDataRange", key -> Sets.newHashSet()).add(String.valueOf(roleCount++));
            }
            dataRangeInitModel.setRoleName(data.getString("roleName"));
            dataRangeInitModel.setOrgRange(data.getString("orgRange"));
            dataRangeInitModel.setBuCaFuncName(data.getString("buCaFuncName"));
            Map<String, String> dimMap = Maps.newHashMapWithExpectedSize(16);
            JSONArray dim = data.getJSONArray("dim");
            // Each dim entry describes one structure column of the row; a missing dim array leaves
            // structValueMap empty.
            if (Objects.nonNull(dim)) {
                for (Object obj : dim) {
                    HashMap<String, Object> dimCode = (HashMap<String, Object>)obj;
                    String ot = (String)dimCode.get("ot");
                    // When ot is "Y" the key is id#type and the value is read from the oldCode
                    // column; otherwise the key is the id alone and the value comes from the code
                    // column. For example {id:5, type:"org", ot:"Y", oldCode:"c1"} yields key
                    // "5#org" holding the row's "c1" value.
                    if (HRStringUtils.equals("Y", ot)) {
                        String key = dimCode.get("id") + "#" + dimCode.get("type");
                        dimMap.put(key, data.getString((String)dimCode.get("oldCode")));
                    } else {
                        String key = String.valueOf(dimCode.get("id"));
                        dimMap.put(key, data.getString((String)dimCode.get("code")));
                    }
                }
            }
            dataRangeInitModel.setStructValueMap(dimMap);

            // A row missing a role number, function type or org range is left out, and its message
            // is stored under its row number.
            if (checkEmptyDataRangeRow(dataRangeInitModel, checkEmptyRow)) {
                dataRangeInitModelList.add(dataRangeInitModel);
            }
        }
        return dataRangeInitModelList;
    }

    /** 动态组装表格角色授权维度sheet数据
     */
    private List<DimInitModel> getExcelRoleDim(List<ImportBillData> roleDimList) {
        List<DimInitModel> dimInitModelList = Lists.newArrayListWithExpectedSize(16);
        // Empty input returns an empty list without touching logMap, dimErrorMap or errorRoleSet.
        if (CollectionUtils.isEmpty(roleDimList)) {
            return dimInitModelList;
        }
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleDim", checkEmptyRow);
        int roleCount = 0;
        // Dimension code to id lookup, fetched once per call and reused for every row. A code it
        // lacks leaves dimId null.
        Map<String, Long> dims = new PermInitImportService().getDims(true);
        for (ImportBillData importBillData : roleDimList) {
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            Map<String, DimInitCheckedBO> dimCheckedMap = Maps.newHashMapWithExpectedSize(16);
            DimInitModel dimInitModel = new DimInitModel();
            dimInitModel.setRowNum(rowNum);
            dimInitModel.setRoleNumber(data.getString("roleNumber"));
            if (HRStringUtils.isNotEmpty(dimInitModel.getRoleNumber())) {
                roleCountMap.computeIfAbsent("importRoleDim", key -> Sets.newHashSet()).add(dimInitModel.getRoleNumber());
            } else {
                roleCountMap.computeIfAbsent("importRoleDim", key -> Sets.newHashSet()).add(String.valueOf(roleCount++));
            }
            dimInitModel.setRoleName(data.getString("roleName"));
            dimInitModel.setBuCaFuncName(data.getString("buCaFuncName"));
            // 各维度所在的列号
            JSONObject column = data.getJSONObject("column");
            // dimExcelName drives the loop, so only its dimension codes are read. column supplies
            // each code's column number, and the row's own value under the code is the cell text.
            JSONObject dimExcelName = data.getJSONObject("dimExcelName");
            for (String dimCode : dimExcelName.keySet()) {
                DimInitCheckedBO dimInitCheckedBO = new DimInitCheckedBO();
                dimInitCheckedBO.setDimName(dimExcelName.getString(dimCode));
                dimInitCheckedBO.setColNum(column.getInteger(dimCode));
                dimInitCheckedBO.setDimId(dims.get(dimCode));
                dimCheckedMap.put(dimCode, dimInitCheckedBO);
                String check = data.getString(dimCode);
                // A non-empty cell other than √ is marked unchecked and records a row message, but
                // the row itself is still kept if its required fields are present.
                if (HRStringUtils.isNotEmpty(check) && !"√".equals(check)) {
                    dimInitCheckedBO.setCheck(false);
                    dimErrorMap.put(rowNum, ResManager.loadKDString("存在错误数据，请按要求打√选择维度列。",
                            "PermRoleDataPckService_24", HRCS_HRCS_BUSINESS, new Object[0]));
                } else {
                    // An empty cell is plain unchecked; only an exact √ counts as checked.
                    dimInitCheckedBO.setCheck(HRStringUtils.isNotEmpty(check) && "√".equals(check));
                }
            }
            // 将所有维度赋值map
            dimInitModel.setDimCheckedMap(dimCheckedMap);
            // 校验数据
            if (checkEmptyDimRow(dimInitModel, checkEmptyRow)) {
                dimInitModelList.add(dimInitModel);
            } else {
                errorRoleSet.add(dimInitModel.getRoleNumber());
            }
        }
        return dimInitModelList;
    }

    /** 动态组装表格角色字段权限sheet数据
     */
    private List<FieldPermInitModel> getExcelRoleField(List<ImportBillData> roleFieldList) {
        List<FieldPermInitModel> fieldPermInitModelList = Lists.newArrayListWithExpectedSize(16);
        // Empty input returns an empty list and adds no logMap entry.
        if (CollectionUtils.isEmpty(roleFieldList)) {
            return fieldPermInitModelList;
        }
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleFp", checkEmptyRow);
        int roleCount = 0;
        for (ImportBillData importBillData : roleFieldList) {
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            FieldPermInitModel fieldPermInitModel = new FieldPermInitModel();
            fieldPermInitModel.setRowNum(rowNum);
            fieldPermInitModel.setRoleNumber(data.getString("roleNumber"));
            if (HRStringUtils.isNotEmpty(fieldPermInitModel.getRoleNumber())) {
                roleCountMap.computeIfAbsent("importRoleFp", key -> Sets.newHashSet()).add(fieldPermInitModel.getRoleNumber());
            } else {
                roleCountMap.computeIfAbsent("importRoleFp", key -> Sets.newHashSet()).add(String.valueOf(roleCount++));
            }
            fieldPermInitModel.setRoleName(data.getString("roleName"));
            fieldPermInitModel.setAppNum(data.getString("appNum"));
            fieldPermInitModel.setAppName(data.getString("appName"));
            fieldPermInitModel.setEntityNum(data.getString("entityNum"));
            fieldPermInitModel.setEntityName(data.getString("entityName"));
            fieldPermInitModel.setFieldNumber(data.getString("fieldNumber"));
            fieldPermInitModel.setFieldName(data.getString("fieldName"));
            // View and edit are kept as the raw cell strings; only their presence is checked here.
            fieldPermInitModel.setView(data.getString("view"));
            fieldPermInitModel.setEdit(data.getString("edit"));
            // 校验数据
            if (checkEmptyFieldRow(fieldPermInitModel, checkEmptyRow)) {
                fieldPermInitModelList.add(fieldPermInitModel);
            }
        }
        return fieldPermInitModelList;
    }

    /** 动态组装表格角色功能项权限sheet数据
     */
    private List<FunctionItemInitModel> getExcelRoleFuncPerm(List<ImportBillData> roleFuncPermList, Map<Integer, String> errRoleMap) {
        List<FunctionItemInitModel> functionItemInitModelList = Lists.newArrayListWithExpectedSize(16);
        // 如果没有模板数据，给一行空数据以校验后续数据
        if (CollectionUtils.isEmpty(roleFuncPermList)) {
            initFuncList(functionItemInitModelList);
            return functionItemInitModelList;
        }
        Set<String> entitySet = Sets.newHashSetWithExpectedSize(16);
        // The function sheet reuses the role list's set object, because roles appear here as
        // columns rather than rows.
        roleCountMap.put("importRoleFunc", roleCountMap.get("importRoleList"));
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleFunc", checkEmptyRow);
        for (ImportBillData importBillData : roleFuncPermList) {
            FunctionItemInitModel functionItemInitModel = new FunctionItemInitModel();
            JSONObject data = importBillData.getData();
            int rowNum;
            rowNum = data.getInteger("rowNum");
            // With the extra header line, row 4 is skipped entirely: it is not checked, not
            // counted and adds nothing to entitySet.
            if (hasErrorLine && rowNum == 4)
                continue;
            // Business object numbers are gathered for every row, including rows later dropped,
            // and feed initDimMap.
            entitySet.add(data.getString("entityNum"));
            functionItemInitModel.setRowNum(rowNum);
            functionItemInitModel.setCloudNum(data.getString("cloudNum"));
            functionItemInitModel.setCloudName(data.getString("cloudName"));
            functionItemInitModel.setAppNum(data.getString("appNum"));
            functionItemInitModel.setAppName(data.getString("appName"));
            functionItemInitModel.setEntityNum(data.getString("entityNum"));
            functionItemInitModel.setEntityName(data.getString("entityName"));
            functionItemInitModel.setName(data.getString("name"));
            functionItemInitModel.setBuCaFuncName(data.getString("buCaFuncName"));
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = Maps.newHashMapWithExpectedSize(16);

            // 各角色所在的列号
            JSONObject column = data.getJSONObject("column");
            // Here each role's column is found by matching its number against the names in
            // roleFunList, and the cell is read by column index. A role with no matching header
            // cell gets no entry in roleCheckedMap.
            if (hasErrorLine) {
                for (String roleNum : roleSet) {
                    Optional<ExcelCellInfo> any =
                            roleFunList.stream().filter(it -> HRStringUtils.isNotEmpty(it.getName()) && it.getName().equals(roleNum)).findAny();
                    if (any.isPresent()) {
                        int colIndex = any.get().getColIndex();
                        String check = data.getString(colIndex + "");
                        // A non-empty mark other than √ adds a (column, message) pair to this
                        // row's list in colErrorMap, creating the list on the first error.
                        if (HRStringUtils.isNotEmpty(check) && !"√".equals(check)) {
                            List<Pair<Integer, String>> pairs = colErrorMap.get(rowNum);
                            if (pairs == null) {
                                pairs = Lists.newArrayList(Pair.of(colIndex, ResManager.loadKDString("存在错误数据，请按要求打√选择权限项。",
                                        "PermRoleDataPckService_23", HRCS_HRCS_BUSINESS, new Object[0])));
                            } else {
                                pairs.add(Pair.of(colIndex, ResManager.loadKDString("存在错误数据，请按要求打√选择权限项。",
                                        "PermRoleDataPckService_23", HRCS_HRCS_BUSINESS, new Object[0])));
                            }
                            colErrorMap.put(rowNum, pairs);
                        } else if ("√".equals(check)) {
                            // 已勾选
                            roleCheckedMap.put(roleNum, Pair.of(colIndex, true));
                        } else {
                            // 未勾选
                            roleCheckedMap.put(roleNum, Pair.of(colIndex, false));
                        }
                    }
                }
            } else {
                // Without the extra header line, the cell is read under the role number itself,
                // and its column number comes from the row's column object.
                for (String roleNum : roleSet) {
                    String check = data.getString(roleNum);
                    Integer integer = column.getInteger(roleNum);
                    // The same mark rule applies here: √ is checked, empty is unchecked, anything
                    // else is recorded as a column error.
                    if (HRStringUtils.isNotEmpty(check) && !"√".equals(check)) {
                        List<Pair<Integer, String>> pairs = colErrorMap.get(rowNum);
                        if (pairs == null) {
                            pairs = Lists.newArrayList(Pair.of(integer, ResManager.loadKDString("存在错误数据，请按要求打√选择权限项。",
                                    "PermRoleDataPckService_23", HRCS_HRCS_BUSINESS, new Object[0])));
                        } else {
                            pairs.add(Pair.of(integer, ResManager.loadKDString("存在错误数据，请按要求打√选择权限项。",
                                    "PermRoleDataPckService_23", HRCS_HRCS_BUSINESS, new Object[0])));
                        }
                        colErrorMap.put(rowNum, pairs);
                    } else if ("√".equals(check)) {
                        // 已勾选
                        roleCheckedMap.put(roleNum, Pair.of(integer, true));
                    } else {
                        // 未勾选
                        roleCheckedMap.put(roleNum, Pair.of(integer, false));
                    }
                }
            }

            // 将所有角色赋值map
            functionItemInitModel.setRoleCheckedMap(roleCheckedMap);

            // 校验数据
            if (checkEmptyFuncRow(functionItemInitModel, checkEmptyRow) && !colErrorMap.containsKey(rowNum)) {
                functionItemInitModelList.add(functionItemInitModel);
            }
            // This runs after every row but only acts while the list is still empty. If the first
            // rows all fail, a row-4 placeholder is added, and it then stays ahead of any later
            // kept rows.
            initFuncList(functionItemInitModelList);
        }

        // Adds the required dimensions of every business object seen on this sheet.
        dimMustMap.putAll(initDimMap(entitySet));
        // Merges role list column errors into row 4 only after all rows are parsed, so it appends
        // to any row-4 errors found above.
        initEmpRoleErr(errRoleMap);
        return functionItemInitModelList;
    }


    /** 该对象下的哪些维度是必填
     */
    private Map<String, List<String>> initDimMap(Set<String> entitySet) {
        Map<String, List<String>> result = Maps.newHashMapWithExpectedSize(16);
        // Returns, per business object number, an object whose entryentity rows list its
        // dimensions.
        Map<String, DynamicObject> dimMap = new PermRoleFuncService().getDimMap(entitySet);

        // A null lookup gives an empty map. Business objects with no must dimension get no key at
        // all.
        if (dimMap != null) {
            for (Map.Entry<String, DynamicObject> entry : dimMap.entrySet()) {
                DynamicObjectCollection dimEntry = entry.getValue().getDynamicObjectCollection("entryentity");
                for (DynamicObject row : dimEntry) {
                    // Only rows flagged ismust add their dimension name, in entry order.
                    boolean isMust = row.getBoolean("ismust");
                    String name = row.getString("dimension.name");
                    if (isMust) {
                        List<String> dimList =
                            result.computeIfAbsent(entry.getKey(), key -> Lists.newArrayListWithExpectedSize(16));
                        dimList.add(name);
                    }
                }
            }
        } else {
            return Maps.newHashMap();
        }
        return result;
    }

    /** 将角色编码为空的错误合并到第4行的列错误中
     */
    private void initEmpRoleErr(Map<Integer, String> errRoleMap) {
        // Each errRoleMap entry is a function sheet column paired with a message about an unknown
        // role.
        if (errRoleMap != null && errRoleMap.size() > 0) {
            errRoleMap.forEach((key, value) -> {
                    // The entry is merged into row 4's column errors. An existing pair for the
                    // same column gets the message appended; otherwise a new pair is added, and
                    // the row-4 list is created if it is missing. Example: row 4 holds (7,"A") and
                    // errRoleMap holds 7→"B", giving (7,"AB").
                    List<Pair<Integer, String>> pairs = colErrorMap.get(4);
                    int matchRowNum = -1;
                    if (pairs != null && pairs.size() > 0) {
                        for (int i = 0; i < pairs.size(); i++) {
                            if (pairs.get(i).getLeft().equals(key)) {
                                matchRowNum = i;
                                break;
                            }
                        }
                        if (matchRowNum > -1) {
                            Pair<Integer, String> matchPair = pairs.get(matchRowNum);
                            // Pair is immutable, so the matching element is replaced in place
                            // instead of edited.
                            pairs.set(matchRowNum, Pair.of(matchPair.getLeft(), matchPair.getRight().concat(value)));
                        } else {
                            pairs.add(Pair.of(key, value));
                        }
                    } else {
                        colErrorMap.put(4, Lists.newArrayList(Pair.of(key, value)));
                    }
                }
            );
        }
    }

    /** 如果没有功能项数据，置顶行初始化默认值
     */
    private void initFuncList(List<FunctionItemInitModel> functionItemInitModelList) {
        // Acts only on an empty list, so it adds at most one placeholder.
        if (functionItemInitModelList.size() == 0) {
            FunctionItemInitModel funcInitModel = new FunctionItemInitModel();
            Map<String, Pair<Integer, Boolean>> roleCheckedMap = Maps.newHashMapWithExpectedSize(16);
            // Every role column from funcRoleMap is present and unchecked, so later checks see
            // each role on row 4.
            funcRoleMap.forEach((key, value) -> {
                roleCheckedMap.put(key, Pair.of(value, false));
            });
            funcInitModel.setRoleCheckedMap(roleCheckedMap);
            funcInitModel.setRowNum(4);
            functionItemInitModelList.add(funcInitModel);
        }
    }

    /** 动态组装表格角色信息sheet数据
     */
    private List<RoleInitModel> getExcelRoleList(List<ImportBillData> roleList,
        Map<Integer, String> errRoleMap) {
        List<RoleInitModel> roleInitModelList = Lists.newArrayListWithExpectedSize(16);
        // Empty input returns an empty list; errRoleMap and roleCountMap["importRoleList"] then
        // stay unset, and the function builder copies that absence.
        if (CollectionUtils.isEmpty(roleList)) {
            return roleInitModelList;
        }
        InteServiceImpl intService = new InteServiceImpl();
        // Enabled languages decide which name and remark columns are collected into mulLangMap.
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        Lang lang = RequestContext.get().getLang();
        Map<Integer, String> checkEmptyRow = Maps.newHashMapWithExpectedSize(16);
        logMap.put("importRoleList", checkEmptyRow);
        int roleCount = 0;
        for (ImportBillData importBillData : roleList) {
            Map<String, String> mulLangMap = Maps.newHashMapWithExpectedSize(4);
            RoleInitModel roleInitModel = new RoleInitModel();
            JSONObject data = importBillData.getData();
            int rowNum = data.getInteger("rowNum");
            roleInitModel.setRowNum(rowNum);
            roleInitModel.setRoleNumber(data.getString("roleNumber"));
            // The name and remark models use the column for the current request language only,
            // read as "roleName_" plus the language's enum name.
            roleInitModel.setRoleName(new LocaleString(data.getString("roleName_" + lang.name())));
            dealExcelMulLangValue(enabledLangList, mulLangMap, data);
            roleInitModel.setRoleRemark(new LocaleString(data.getString("roleRemark_" + lang.name())));
            roleInitModel.setMulLangMap(mulLangMap);
            roleInitModel.setRoleGroupNumber(data.getString("roleGroupNumber"));
            // Blank role numbers add counter values, so every role row counts once toward the role
            // list total.
            if (HRStringUtils.isNotEmpty(roleInitModel.getRoleNumber())) {
                roleCountMap.computeIfAbsent("importRoleList", key -> Sets.newHashSet()).add(roleInitModel.getRoleNumber());
            } else {
                roleCountMap.computeIfAbsent("importRoleList", key -> Sets.newHashSet()).add(String.valueOf(roleCount++));
            }
            roleInitModel.setRoleGroupName(data.getString("roleGroupName"));
            roleInitModel.setRoleProperty(data.getString("roleProperty"));
            roleInitModel.setRoleCBisIntersection(data.getString("roleCBisIntersection"));
            roleInitModel.setUseScope(data.getString("useScope"));
            roleInitModel.setCreateAdminGrpNumber(data.getString("createAdminGrpNumber"));
            roleInitModel.setCreateAdminGrpName(data.getString("createAdminGrpName"));
            roleInitModel.setOpenRangeWithView(data.getString("openRangeWithView"));
            roleInitModel.setOpenRangeWithEdit(data.getString("openRangeWithEdit"));

            // 校验数据
            if (checkEmptyRoleListRow(roleInitModel, checkEmptyRow, errRoleMap)) {
                roleInitModelList.add(roleInitModel);
            }
        }
        return roleInitModelList;
    }

    /** 角色行号对应功能项权限sheet中的列号
     */
    private int getFunCol(int roleRowNum) {
        // Role rows map one-to-one onto function sheet columns. A role on row 3 maps to column 7,
        // or column 8 when hasErrorLine is true.
        if (hasErrorLine) {
            return roleRowNum + 5;
        } else {
            return roleRowNum + 4;
        }
    }

    /** 校验空行
     */
    private boolean checkEmptyRoleListRow(RoleInitModel roleInitModel, Map<Integer, String> checkEmptyRow, Map<Integer, String> errRoleMap) {
        // Attached to the role's function sheet column when its role number is empty, and later
        // merged into row 4 there.
        String errMsg = ResManager.loadKDString("“角色基本信息”中不存在当前角色，或导入失败，请检查；", "PermRoleInitValidateService_21", HRCS_HRCS_BUSINESS, new Object[0]);
        StringBuilder msg = new StringBuilder();
        // Each missing field appends a label ending in a separator; all missing fields are listed
        // in one message.
        if (HRStringUtils.isEmpty(roleInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10", HRCS_HRCS_BUSINESS, new Object[0]));
            errRoleMap.put(getFunCol(roleInitModel.getRowNum()), errMsg);
        }
        if (Objects.isNull(roleInitModel.getRoleName().getLocaleValue())) {
            msg.append(ResManager.loadKDString("角色名称、", "PermRoleDataPckService_11", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(roleInitModel.getRoleProperty())) {
            msg.append(ResManager.loadKDString("角色成员范围属性、", "PermRoleDataPckService_12", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(roleInitModel.getUseScope())) {
            msg.append(ResManager.loadKDString("公开状态、", "PermRoleDataPckService_14", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        boolean result = true;
        if (msg.length() > 0) {
            // Removes the last separator before the common suffix is appended.
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("必填项不可为空。", "PermRoleDataPckService_15", HRCS_HRCS_BUSINESS, new Object[0]));
            result = false;
        }
        // Length limits are checked even when the required fields pass, so a 31-character role
        // number alone is enough to fail the row.
        if (HRStringUtils.isNotEmpty(roleInitModel.getRoleNumber()) && roleInitModel.getRoleNumber().length() > 30) {
            msg.append(ResManager.loadKDString("角色编码超过30个字符，请检查。", "PermRoleDataPckService_21", HRCS_HRCS_BUSINESS, new Object[0]));
            result = false;
        }
        if (HRStringUtils.isNotEmpty(roleInitModel.getRoleName().getLocaleValue()) && roleInitModel.getRoleName().getLocaleValue().length() > 50) {
            msg.append(ResManager.loadKDString("角色名称超过50个字符，请检查；", "PermRoleDataPckService_22", HRCS_HRCS_BUSINESS, new Object[0]));
            result = false;
        }
        // Only failing rows get an entry, and the entry holds all of that row's messages joined.
        if (!result) {
            checkEmptyRow.put(roleInitModel.getRowNum(), msg.toString());
        }
        return result;
    }

    /** 校验功能项是否有错误
     */
    private boolean checkEmptyFuncRow(FunctionItemInitModel functionItemInitModel, Map<Integer, String> checkEmptyRow) {
        // Only app, business object and permission item name are required; cloud fields and
        // function type are not checked here.
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(functionItemInitModel.getAppNum())) {
            msg.append(ResManager.loadKDString("应用编码、", "PermRoleDataPckService_16", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(functionItemInitModel.getEntityNum())) {
            msg.append(ResManager.loadKDString("业务对象编码、", "PermRoleDataPckService_17", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(functionItemInitModel.getName())) {
            msg.append(ResManager.loadKDString("权限项、", "PermRoleDataPckService_18", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("必填项不可为空。", "PermRoleDataPckService_0", HRCS_HRCS_BUSINESS, new Object[0]));
            checkEmptyRow.put(functionItemInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /** 校验维度是否有错误
     */
    private boolean checkEmptyDimRow(DimInitModel dimInitModel, Map<Integer, String> checkEmptyRow) {
        // Dimension rows need a role number and a function type; the dimension marks themselves
        // are judged earlier, in getExcelRoleDim.
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(dimInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(dimInitModel.getBuCaFuncName())) {
            msg.append(ResManager.loadKDString("职能类型、", "PermRoleDataPckService_19", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("必填项不可为空。", "PermRoleDataPckService_0", HRCS_HRCS_BUSINESS, new Object[0]));
            checkEmptyRow.put(dimInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /** 校验数据范围是否有错误
     */
    private boolean checkEmptyDataRangeRow(DataRangeInitModel dataRangeInitModel, Map<Integer, String> checkEmptyRow) {
        // Data range rows need a role number, a function type and an org range; structure values
        // are not checked.
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(dataRangeInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(dataRangeInitModel.getBuCaFuncName())) {
            msg.append(ResManager.loadKDString("职能类型、", "PermRoleDataPckService_19", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(dataRangeInitModel.getOrgRange())) {
            msg.append(ResManager.loadKDString("业务组织范围、", "PermRoleDataPckService_20", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("必填项不可为空。", "PermRoleDataPckService_0", HRCS_HRCS_BUSINESS, new Object[0]));
            checkEmptyRow.put(dataRangeInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /** 校验字段权限是否有错误
     */
    private boolean checkEmptyFieldRow(FieldPermInitModel fieldPermInitModel, Map<Integer, String> checkEmptyRow) {
        // Every listed field is required, so a row with blank view or edit is dropped, not
        // defaulted.
        StringBuilder msg = new StringBuilder();
        if (HRStringUtils.isEmpty(fieldPermInitModel.getRoleNumber())) {
            msg.append(ResManager.loadKDString("角色编码、", "PermRoleDataPckService_10", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getAppNum())) {
            msg.append(ResManager.loadKDString("应用编码、", "PermRoleDataPckService_16", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getEntityNum())) {
            msg.append(ResManager.loadKDString("业务对象编码、", "PermRoleDataPckService_17", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getFieldNumber())) {
            msg.append(ResManager.loadKDString("字段属性、", "PermRoleDataPckService_13", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getView())) {
            msg.append(ResManager.loadKDString("查看、", "PermRoleDataPckService_25", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (HRStringUtils.isEmpty(fieldPermInitModel.getEdit())) {
            msg.append(ResManager.loadKDString("编辑、", "PermRoleDataPckService_26", HRCS_HRCS_BUSINESS, new Object[0]));
        }
        if (msg.length() > 0) {
            msg.deleteCharAt(msg.length() - 1);
            msg.append(ResManager.loadKDString("必填项不可为空。", "PermRoleDataPckService_0", HRCS_HRCS_BUSINESS, new Object[0]));
            checkEmptyRow.put(fieldPermInitModel.getRowNum(), msg.toString());
            return false;
        }
        return true;
    }

    /** 处理多语言值
     */
    private void dealExcelMulLangValue(List<EnabledLang> enabledLangList, Map<String, String> mulLangMap,
        JSONObject data) {
        // Each enabled language adds a name and a remark entry keyed by its number; a missing
        // column stores null under that key.
        for (EnabledLang enabledLang : enabledLangList) {
            String roleNameKey = "roleName_" + enabledLang.getNumber();
            String remarkKey = "roleRemark_" + enabledLang.getNumber();
            mulLangMap.put(roleNameKey, data.getString(roleNameKey));
            mulLangMap.put(remarkKey, data.getString(remarkKey));
        }
    }

    /** 转换公开状态
     */
    public String getUseScope(String useScope){
        // Maps the localized label to "0", "1" or "2". An unknown label, or a label in another
        // language, returns null. The map is rebuilt on every call.
        Map<String, String> useScopeMap = Maps.newHashMapWithExpectedSize(4);
        useScopeMap.put(ResManager.
                loadKDString("私有", "PermRoleDataPckService_1", HRCS_HRCS_BUSINESS, new Object[0]), "0");
        useScopeMap.put(ResManager.
                loadKDString("分配", "PermRoleDataPckService_2", HRCS_HRCS_BUSINESS, new Object[0]), "1");
        useScopeMap.put(ResManager.
                loadKDString("公开", "PermRoleDataPckService_3", HRCS_HRCS_BUSINESS, new Object[0]), "2");
        return useScopeMap.get(useScope);
    }

    /**
     * Maps the localized label to "0" or "1" and returns null for any other text.
     */
    public String getRoleProperty(String pro) {
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put(ResManager.
                loadKDString("不允许自定义", "PermRoleDataPckService_4", HRCS_HRCS_BUSINESS, new Object[0]), "0");
        resultMap.put(ResManager.
                loadKDString("允许自定义", "PermRoleDataPckService_5", HRCS_HRCS_BUSINESS, new Object[0]), "1");
        return resultMap.get(pro);
    }

    /**
     * Maps one of four localized labels to "0" through "3". Any other text returns null.
     */
    public String getRoleBc(String pro) {
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put(ResManager.
                loadKDString("自定义范围不受角色限制", "PermRoleDataPckService_6", HRCS_HRCS_BUSINESS, new Object[0]), "0");
        resultMap.put(ResManager.
                loadKDString("自定义范围受角色限制", "PermRoleDataPckService_7", HRCS_HRCS_BUSINESS, new Object[0]), "1");
        resultMap.put(ResManager.
                loadKDString("仅自定义数据范围受角色限制", "PermRoleDataPckService_8", HRCS_HRCS_BUSINESS, new Object[0]), "2");
        resultMap.put(ResManager.
                loadKDString("仅自定义字段权限受角色限制", "PermRoleDataPckService_9", HRCS_HRCS_BUSINESS, new Object[0]), "3");
        return resultMap.get(pro);
    }
}
