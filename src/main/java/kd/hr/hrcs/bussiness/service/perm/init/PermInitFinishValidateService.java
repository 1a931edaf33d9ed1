/*
 * Validates a saved permission-initialization record before it is finished. It loads the record's
 * four entry collections (user-role dimension rows, data-rule rows, basic-data rows and field
 * rows) and checks each row against system roles, users, permission files, role grants and data
 * rules. It writes a per-row error message back into each entry and then saves the record. The
 * user-role sheet is checked first and records its failures in a shared map keyed by user, file
 * org and role. The other three sheets read that map, so a row whose user role failed is rejected
 * at once. Lookups are fetched in bulk before each loop, so the loops themselves only read maps.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleFuncInfo;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 完成初始化导入校验
 *
 */
public class PermInitFinishValidateService {
    private static final Log LOGGER = LogFactory.getLog(PermInitFinishValidateService.class);

    /**
     * 点击提交按钮时的校验
     *
     * @param recordId 初始化记录id
     * @return 用户角色、数据规则、基础数据权限、字段权限各自的错误数
     */
    public int[] clickFinishValidate(Long recordId) {
        // The whole record, with its entry collections, is loaded once and changed in place. The
        // error messages set by the check methods only persist because the same object is saved at
        // the end.
        HRBaseServiceHelper permInitRecordHelper = new HRBaseServiceHelper("hrcs_perminitrecord");
        DynamicObject recordDyna = permInitRecordHelper.loadSingle(recordId);
        DynamicObjectCollection userDimEntryColl = recordDyna.getDynamicObjectCollection("userdimentry");
        DynamicObjectCollection userDataRuleEntryColl = recordDyna.getDynamicObjectCollection("userdataruleentry");
        DynamicObjectCollection userBdEntryColl = recordDyna.getDynamicObjectCollection("userbdentry");
        DynamicObjectCollection userFieldEntryColl = recordDyna.getDynamicObjectCollection("userfieldentry");

        // Roles are gathered only from the three dependent sheets, because only those rows are
        // checked against app, entity and permission-item grants. One bulk query then serves all
        // three sheets.
        Set<String> roleIdsSheetBack3 = collectRole(userDataRuleEntryColl, userBdEntryColl, userFieldEntryColl);
        // 获取角色应用授权信息
        Map<String, List<RoleFuncInfo>> roleFuncMap = PermInitServiceHelper.queryRoleFuncInfo(roleIdsSheetBack3);
        // 获取数据规则信息
        Set<Long> dataRuleIds = collectDataRule(userDataRuleEntryColl, userBdEntryColl);
        // Data-rule ids from both the data-rule and basic-data sheets are fetched in one query,
        // and the resulting map is shared by both checks. The user-role sheet is validated before
        // the other sheets because it fills the result map that they read.
        Map<Long, DynamicObject> dataRuleMap = PermInitServiceHelper.queryDataRuleInfo(dataRuleIds);

        // 人员角色校验结果集
                    Map<String, String> userRoleCheckResultMap =
                Maps.newHashMapWithExpectedSize(userDimEntryColl.size());
        // 校验用户角色
        int userRoleErrorNum = checkUserRoleSheet(userDimEntryColl, userRoleCheckResultMap);
        // 数据规则校验
        int dateRuleErrorNum = checkDataRuleSheet(userDataRuleEntryColl, userRoleCheckResultMap, roleFuncMap, dataRuleMap);
        // 基础数据权限校验
        int bdDataRuleErrorNum = checkBdDataRuleSheet(userBdEntryColl, userRoleCheckResultMap, roleFuncMap, dataRuleMap);
        // 字段权限校验
        int fieldErrorNum = checkFieldSheet(userFieldEntryColl, userRoleCheckResultMap, roleFuncMap);

        // The four counts are logged together, in the same order as the returned array.
        LOGGER.info("clickFinishValidate result userRoleErrorNum:{},dateRuleErrorNum:{},bdDataRuleErrorNum:{},fieldErrorNum:{}", userRoleErrorNum, dateRuleErrorNum, bdDataRuleErrorNum, fieldErrorNum);

        // 更新错误信息
        permInitRecordHelper.saveOne(recordDyna);

        // Index 0 is the user-role sheet, 1 the data-rule sheet, 2 the basic-data sheet and 3 the
        // field sheet. Every count is zero only when no row raised an error.
        return new int[] {userRoleErrorNum, dateRuleErrorNum, bdDataRuleErrorNum, fieldErrorNum};
    }

    /**
     * 校验用户角色的sheet页面
     *
     * @param userDimEntryColl      用户角色页面的明细实体
     * @param userRoleCheckResultMap 用户角色校验结果
     * @return 错误数
     */
    private int checkUserRoleSheet(DynamicObjectCollection userDimEntryColl,
                                   Map<String, String> userRoleCheckResultMap) {

        // Counts failures, not rows. In the second phase, one row can add more than once, because
        // each failing org-team key adds one and the dynamic-range check after it can add again.
        int errorNum = 0;
        // Role and user ids are collected as sets so each bulk query below runs once, however many
        // rows repeat the same role or user.
        Set<String> roleIds =
            userDimEntryColl.stream().map(dyna -> dyna.getString("dim_role.id")).collect(Collectors.toSet());
        Set<Long> userIds =
            userDimEntryColl.stream().map(dyna -> dyna.getLong("dim_user.id")).collect(Collectors.toSet());
        Map<String, DynamicObject> sysRoleMap = PermInitServiceHelper.querySysRoleInfo(roleIds);
        Map<Long, DynamicObject> sysUserMap = PermInitServiceHelper.querySysUserInfo(userIds);
        Map<String, DynamicObject> permFileMap = PermInitServiceHelper.queryPermFileInfo(userIds);
        // The record-side map groups function ids per role across every row in this record,
        // whatever the user. It is compared later with the database-side map from the next line.
        Map<String, Set<Long>> roleBucaFuncMapFromRecord = collectRoleBucaFromRecord(userDimEntryColl);
        Map<String, Set<Long>> roleBucaFuncMapFromDb = PermInitServiceHelper.queryRoleBucaFuncInfo(roleIds);
        Map<Long, String> bucaFuncNameMap = PermInitServiceHelper.queryBucaFuncInfo();
        Map<String, List<Long>> roleBusMap = PermInitServiceHelper.queryRoleBus(roleIds);
        Map<String, DynamicObject> hrRoleDynaMap = PermInitServiceHelper.queryHrRoleInfo(roleIds);
        Map<String, Set<Long>> roleBucaDimMap = PermInitServiceHelper.queryRoleDimensionInfo(roleIds);
        Map<Long, String> dimNameMap = PermInitServiceHelper.queryDimNameInfo();
        // The same localized separator joins every multi-error message for a row, so several
        // failures appear in one dim_errormsg value.
        String separator = ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business");
        // 获取所有的动态数据范围
        Map<Long, String> allDynaCondNameMap = PermInitServiceHelper.getAllDynaCondNameMap();
        Map<Long, String> allDynaCondMapIdNumber = PermInitServiceHelper.getAllDynaCondMapIdNumber();

        // 单据校验有效的数据，然后进行缓存数据校验
        DynamicObjectCollection successCol = new DynamicObjectCollection();
        for (DynamicObject userRoleEntry : userDimEntryColl) {
            // Resets the message to a single space so a message from an earlier run is cleared.
            // Any failure below overwrites it.
            userRoleEntry.set("dim_errormsg", " ");

            Long userId = userRoleEntry.getLong("dim_user.id");
            Long fileOrgId = userRoleEntry.getLong("dim_fileorg.id");
            String roleId = userRoleEntry.getString("dim_role.id");
            Long bucaFuncId = userRoleEntry.getLong("dim_bucafunc.id");

            // The key is built from user, file org and role, in that order. The other sheets
            // rebuild the same key from their own columns to find this row's result.
            String checkResultKey = PermInitServiceHelper.joinToKey(userId, fileOrgId, roleId);

            List<String> errorStrList = Lists.newArrayListWithExpectedSize(10);
            DynamicObject sysRoleDyna = sysRoleMap.get(roleId);
            // Role checks: a missing role and a disabled role are mutually exclusive messages.
            if (sysRoleDyna == null) {
                errorStrList.add(ResManager.loadKDString("该角色不存在，请检查数据", "PermInitFinishValidateService_7", "hrmp-hrcs-business"));
            } else if (!sysRoleDyna.getBoolean("enable")) {
                errorStrList.add(ResManager.loadKDString("该角色已禁用，不允许分配用户", "PermInitFinishValidateService_8", "hrmp-hrcs-business"));
            }
            // The user must be enabled. The result is gathered with the other basic errors instead
            // of returning early, so the row lists every basic fault at once.
            if (sysUserMap.get(userId).getBoolean("isforbidden")) {
                errorStrList.add(ResManager.loadKDString("该用户已被禁用，不允许分配角色", "PermInitFinishValidateService_9", "hrmp-hrcs-business"));
            }
            // The permission file is keyed by user plus file org. A missing file and an expired
            // file are separate messages.
            DynamicObject fileDyna = permFileMap
                .get(PermInitServiceHelper.joinToKey(userId, userRoleEntry.getLong("dim_fileorg.id")));
            if (fileDyna == null) {
                errorStrList.add(ResManager.loadKDString("该用户没有HR管理组织的权限档案", "PermInitFinishValidateService_10", "hrmp-hrcs-business"));
            } else if (!fileDyna.getBoolean("permfileenable")) {
                errorStrList.add(ResManager.loadKDString("该用户所属的组织的权限档案已失效，不允许分配角色", "PermInitFinishValidateService_11", "hrmp-hrcs-business"));
            }

            // Basic failures end this row's checks here, so function-type and range checks only
            // run for rows whose role, user and file are all valid.
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userRoleEntry.set("dim_errormsg", String.join(separator, errorStrList));
                userRoleCheckResultMap.put(checkResultKey, "fail");
                errorNum++;
                continue;
            } else {
                // 检验角色中的职能类型是否存在
                Set<Long> roleBucaFuncListFromRecord = roleBucaFuncMapFromRecord.get(roleId);
                Set<Long> roleBucaFuncListFromDb = roleBucaFuncMapFromDb.get(roleId);
                roleBucaFuncListFromRecord = nullGuard(roleBucaFuncListFromRecord);
                roleBucaFuncListFromDb = nullGuard(roleBucaFuncListFromDb);

                // Database set minus record set gives the function types the role has but no row
                // assigns. For example, a database set of {1,2,3} and a record set of {1,3} leave
                // {2}, which is reported by name.
                Set<Long> roleBucaFuncListNoExist = Sets.difference(roleBucaFuncListFromDb, roleBucaFuncListFromRecord);
                if (CollectionUtils.isNotEmpty(roleBucaFuncListNoExist)) {
                    List<String> bucaNames =
                        roleBucaFuncListNoExist.stream().map(bucaId -> bucaFuncNameMap.get(bucaId))
                            .collect(Collectors.toList());
                    String roleBucaNameNoExist = String.join(
                        ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"),
                        bucaNames);
                    errorStrList.add(ResManager.loadKDString("该角色缺少“%s”职能类型，请检查数据", "PermInitFinishValidateService_12", "hrmp-hrcs-business",
                        roleBucaNameNoExist));
                }
                // 角色中无该职能类型
                if (!roleBucaFuncListFromDb.contains(bucaFuncId)) {
                    errorStrList.add(ResManager.loadKDString("该角色无“%s”职能类型，请检查数据", "PermInitFinishValidateService_13", "hrmp-hrcs-business",
                        bucaFuncNameMap.get(bucaFuncId)));
                }

            }

            // 判断数据范围属性
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userRoleEntry.set("dim_errormsg", String.join(separator, errorStrList));
                userRoleCheckResultMap.put(checkResultKey, "fail");
                errorNum++;
            } else {
                DynamicObject hrRoleDyna = hrRoleDynaMap.get(roleId);
                // The HR role's property flag says whether a custom range is allowed. If it is not
                // allowed, the row must not be custom.
                boolean isAllowCustom = hrRoleDyna.getBoolean("property");
                boolean isCustom = userRoleEntry.getBoolean("dim_customenable");
                if (!isAllowCustom && isCustom) {
                    errorStrList.add(ResManager.loadKDString("该角色的数据范围属性必须设置为“与角色范围一致”，请调整数据", "PermInitFinishValidateService_14", "hrmp-hrcs-business"));
                }
                // If a custom range is allowed but the role has no entries in roleBusMap, the row
                // must be custom.
                if (isAllowCustom && CollectionUtils.isEmpty(roleBusMap.get(roleId)) && !isCustom) {
                    errorStrList.add(ResManager.loadKDString("该角色的数据范围属性必须设置为“自定义范围”，请调整数据", "PermInitFinishValidateService_19", "hrmp-hrcs-business"));
                }

                if (CollectionUtils.isNotEmpty(errorStrList)) {
                    userRoleEntry.set("dim_errormsg", String.join(separator, errorStrList));
                    userRoleCheckResultMap.put(checkResultKey, "fail");
                    errorNum++;
                } else {
                    // A row reaches the second phase only when no error was found above.
                    successCol.add(userRoleEntry);
                }
            }
        }

        // 从动态维度中拿出每个维度对应的维度值进行校验,单独出来，便于进行后续的批量处理和查询
        // 普通维度的动态数据范围
        Map<Long, List<Long>> dynacondMap = Maps.newHashMapWithExpectedSize(16);
        // 组织团队维度的动态数据范围，键为 维度id#专项项目id
        Map<String, List<Long>> orgTeamDynacondMap = Maps.newHashMapWithExpectedSize(16);
        // 批量获取维值，比较用的键值对
        Pair<Map<Long, List<String>>, Map<String, List<String>>> dimValPair = collectDimVals(successCol, dynacondMap,
            orgTeamDynacondMap);
        // collectDimVals also fills dynacondMap and orgTeamDynacondMap as side effects. The left
        // map sends a dimension id to its values. The right map sends a "dimId#projectId" key to
        // its values.
        Map<Long, List<String>> allDimValMap = dimValPair.getLeft();
        Map<String, List<String>> otDimtMap = dimValPair.getRight();
        // 组织团队维值，比较用的键值对
        Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap = Maps.newHashMapWithExpectedSize(16);
        // structDimInfo resolves the collected values into a name map per dimension and fills
        // oTDimValueMap with triples for org-team dimensions. A value missing from the result is
        // treated as not existing.
        Map<Long, Map<String, Pair<String, String>>> dimValNameResult =
            PermInitServiceHelper.structDimInfo(allDimValMap, otDimtMap, oTDimValueMap);

        // 获取维度参与的所有动态数据范围
        HashSet<String> allDimIdList = Sets.newHashSetWithExpectedSize(16);
        // The id set mixes plain dimension ids, as strings, with "dimId#projectId" keys. This
        // matches how the range map is read at 253 and 352.
        for (Long aLong : dynacondMap.keySet()) {
            allDimIdList.add(aLong.toString());
        }
        allDimIdList.addAll(orgTeamDynacondMap.keySet());
        Map<String, List<String>> dimDynaRangeMap = PermInitServiceHelper.getDimDynaRangeMap(allDimIdList);

        // The checks below read the record-wide maps built from every row in successCol, not this
        // row's own sub-entries. So the outcome for a dimension is the same for every row in this
        // loop.
        for (DynamicObject userRoleEntry : successCol) {

            Set<Long> notExistValDims = Sets.newHashSetWithExpectedSize(16);

            // 普通维度判断
            // 动态数据范围判断
            StringBuilder notRightDynaStringBuilder = new StringBuilder();
            StringBuilder notRightStructDynaStringBuilder = new StringBuilder();
            // Org-team dimensions are left out of the plain existence check, because their values
            // are checked against project triples instead. The id is the part of the key before
            // '#', so "100#7" gives 100.
            List<Long> otDimIds = Lists.newArrayListWithExpectedSize(otDimtMap.size());
            for (String otDimId : otDimtMap.keySet()) {
                otDimIds.add(Long.valueOf(otDimId.split("#")[0]));
            }
            for (Map.Entry<Long, List<String>> entry : allDimValMap.entrySet()) {
                Long dimId = entry.getKey();
                List<String> dimVals = entry.getValue();
                if (otDimIds.contains(dimId)) {
                    continue;
                }

                // A value counts as missing when its dimension has no name map at all, or when the
                // value is not a key in that map.
                for (String dimVal : dimVals) {
                    Map<String, Pair<String, String>> dimValInfoMap = dimValNameResult.get(dimId);
                    if (dimValInfoMap == null) {
                        notExistValDims.add(dimId);
                    } else if (dimValInfoMap.get(dimVal) == null) {
                        notExistValDims.add(dimId);
                    }
                }
            }

            // Each dynamic condition used by a plain dimension must exist, and it must fit the
            // dimension's allowed ranges.
            Set<Long> allDynaCondId = allDynaCondNameMap.keySet();
            for (Map.Entry<Long, List<Long>> dynacond : dynacondMap.entrySet()) {
                List<String> notRightDynas = Lists.newArrayListWithCapacity(16);
                Long dimId = dynacond.getKey();
                List<String> dynaRanges = dimDynaRangeMap.get(dimId.toString());
                List<Long> value = dynacond.getValue();
                // One unknown condition id marks the whole dimension as having missing values, and
                // its range check is skipped.
                if (!allDynaCondId.containsAll(value)) {
                    notExistValDims.add(dimId);
                    continue;
                }
                for (Long dynaid : value) {
                    // An empty or absent range list allows every condition. Otherwise, each
                    // condition's number must be one of the listed ranges.
                    if (CollectionUtils.isNotEmpty(dynaRanges) && !dynaRanges.contains(allDynaCondMapIdNumber.get(dynaid))) {
                        notRightDynas.add(allDynaCondNameMap.get(dynaid));
                    }
                }
                // Wrong conditions are joined per dimension into one message, and the messages for
                // several dimensions are appended one after another.
                if (CollectionUtils.isNotEmpty(notRightDynas)) {
                    String dynaNotRightErrMsg =
                        ResManager.loadKDString("%s；", "PermInitFinishValidateService_22", "hrmp-hrcs-business",
                            String.join("、", notRightDynas));
                    String validateService_23 = String.format(ResManager.loadKDString("动态数据范围“%1$s”不适用于”%2$s”，请检查。",
                            "PermInitFinishValidateService_23", "hrmp-hrcs-business"),
                        dynaNotRightErrMsg,
                        dimNameMap.get(dimId));
                    notRightDynaStringBuilder.append(validateService_23);
                }
            }

            Long userId = userRoleEntry.getLong("dim_user.id");
            Long fileOrgId = userRoleEntry.getLong("dim_fileorg.id");
            String roleId = userRoleEntry.getString("dim_role.id");
            Long bucaFuncId = userRoleEntry.getLong("dim_bucafunc.id");

            String checkResultKey = PermInitServiceHelper.joinToKey(userId, fileOrgId, roleId);
            // 用户角色表的错误信息
            if (CollectionUtils.isNotEmpty(notExistValDims)) {
                Set<String> dimNames =
                    notExistValDims.stream().map(dimId -> dimNameMap.get(dimId)).collect(Collectors.toSet());
                String notExistValDimName = String.join(
                    ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), dimNames);
                String errorMsg =
                    ResManager.loadKDString("【*%s*】的部分值不存在，请检查数据", "PermInitFinishValidateService_20", "hrmp-hrcs-business", notExistValDimName);
                LOGGER.info("notExistValDims:{},notExistValDimName:{}", notExistValDims, notExistValDimName);
                userRoleEntry.set("dim_errormsg", errorMsg);
                userRoleCheckResultMap.put(checkResultKey, "fail");
                errorNum++;
            } else if (HRStringUtils.isNotEmpty(notRightDynaStringBuilder.toString())) {
                //动态数据范围不正确
                userRoleEntry.set("dim_errormsg", notRightDynaStringBuilder.toString());
                userRoleCheckResultMap.put(checkResultKey, "fail");
                errorNum++;

            } else {
                // 组织团队维值判断
                String unlimited = ResManager.loadKDString("不限", "PermInitImportValidateService_38",
                    "hrmp-hrcs-business");
                // Values in this set are skipped as meaning "no limit". Matching is exact, so only
                // the spellings listed here are ignored.
                Set<String> unlimitedSet = Sets.newHashSet(unlimited, "all", "All", "ALL", "aLL", "alL", "aLl", "AlL");
                if (MapUtils.isNotEmpty(otDimtMap)) {
                    for (Map.Entry<String, List<String>> entry : otDimtMap.entrySet()) {
                        String dimKey = entry.getKey();
                        // The key "dimId#projectId" is split into the dimension id and the project
                        // id that the triples are matched against.
                        Long dimId = Long.valueOf(dimKey.split("#")[0]);
                        Long structProId = Long.valueOf(dimKey.split("#")[1]);
                        List<String> dimVals = entry.getValue();

                        List<String> noLimitedDimVals =
                            dimVals.stream().filter(it -> !unlimitedSet.contains(it)).collect(Collectors.toList());

                        // These are the triples that structDimInfo produced for this dimension.
                        // The project id is on the left and the value on the right.
                        List<Triple<Long, String, Long>> triples = oTDimValueMap.get(dimId);

                        // With no triples for the dimension, any value other than the no-limit
                        // ones fails the row. Values that are all "no limit" pass, and the next
                        // key is checked.
                        if (CollectionUtils.isEmpty(triples)) {
                            if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
                                String dimName = dimNameMap.get(dimId);
                                String errorMsg = ResManager.loadKDString("【*%s*】的部分值不存在，请检查数据",
                                        "PermInitFinishValidateService_20" , "hrmp-hrcs-business", dimName);
                                LOGGER.debug("triples:{},dimKey:{},dimVals:{},noLimitedDimVals:{}", triples, dimKey, dimVals, noLimitedDimVals);
                                // 如果查出无此类，则有误
                                userRoleEntry.set("dim_errormsg", errorMsg);
                                userRoleCheckResultMap.put(checkResultKey, "fail");
                                errorNum++;
                            }

                            continue;
                        }
                        // Removes every value found in a triple with the same project id. For key
                        // "100#7", the triple (7, name, 555) removes the value "555". Whatever
                        // remains does not exist.
                        noLimitedDimVals.removeIf(dimVal -> getNotExtDv(triples, dimVal, structProId));

                        if (CollectionUtils.isNotEmpty(noLimitedDimVals)) {
                            String dimName = dimNameMap.get(dimId);
                            String errorMsg = ResManager.loadKDString("【*%s*】的部分值不存在，请检查数据",
                                    "PermInitFinishValidateService_20" , "hrmp-hrcs-business", dimName);
                            LOGGER.debug("triples:{},dimKey:{},dimVals:{},noLimitedDimVals:{}", triples, dimKey, dimVals, noLimitedDimVals);
                            // 如果查出无此类，则有误
                            userRoleEntry.set("dim_errormsg", errorMsg);
                            userRoleCheckResultMap.put(checkResultKey, "fail");
                            // This increments once per failing org-team key, so a row with two
                            // failing keys adds two, and its message is that of the last key.
                            errorNum++;
                        }
                    }
                }

                // 通过维度id+专项项目id，获取所有数据范围
                Set<Long> notExistDynaconds = Sets.newHashSetWithExpectedSize(16);
                for (Map.Entry<String, List<Long>> entry : orgTeamDynacondMap.entrySet()) {
                    String dimKey = entry.getKey();
                    Long dimId = Long.valueOf(dimKey.split("#")[0]);
                    List<String> notRightDynas = Lists.newArrayListWithCapacity(16);
                    List<String> dynaRanges = dimDynaRangeMap.get(dimKey);
                    List<Long> value = entry.getValue();
                    if (!allDynaCondId.containsAll(value)) {
                        notExistDynaconds.add(dimId);
                        continue;
                    }
                    for (Long dynaid : value) {
                        if (CollectionUtils.isNotEmpty(dynaRanges) && !dynaRanges.contains(allDynaCondMapIdNumber.get(dynaid))) {
                            notRightDynas.add(allDynaCondNameMap.get(dynaid));
                        }
                    }
                    if (CollectionUtils.isNotEmpty(notRightDynas)) {
                        String dynaNotRightErrMsg =
                            ResManager.loadKDString("%s；", "PermInitFinishValidateService_22", "hrmp-hrcs-business",
                                String.join("、", notRightDynas));
                        String validateService_23 = String.format(ResManager.loadKDString("动态数据范围“%1$s”不适用于”%2$s”，请检查。",
                                "PermInitFinishValidateService_23", "hrmp-hrcs-business"),
                            dynaNotRightErrMsg,
                            dimNameMap.get(dimId));
                        notRightStructDynaStringBuilder.append(validateService_23);
                    }

                }
                // Missing conditions take priority over wrong ranges. Both are reported by
                // dimension name.
                if (CollectionUtils.isNotEmpty(notExistDynaconds)) {
                    Set<String> dimNames =
                        notExistDynaconds.stream().map(dimId -> dimNameMap.get(dimId)).collect(Collectors.toSet());
                    String notExistValDimName = String.join(
                        ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), dimNames);
                    String errorMsg =
                        ResManager.loadKDString("【*%s*】的部分值不存在，请检查数据", "PermInitFinishValidateService_20", "hrmp-hrcs-business",
                            notExistValDimName);
                    LOGGER.info("notExistValDims:{},notExistValDimName:{}", notExistDynaconds, notExistValDimName);
                    userRoleEntry.set("dim_errormsg", errorMsg);
                    userRoleCheckResultMap.put(checkResultKey, "fail");
                    errorNum++;
                } else if (HRStringUtils.isNotEmpty(notRightStructDynaStringBuilder.toString())) {
                    //动态数据范围不正确
                    userRoleEntry.set("dim_errormsg", notRightStructDynaStringBuilder.toString());
                    userRoleCheckResultMap.put(checkResultKey, "fail");
                    errorNum++;
                } else {
                    // 判断开始和结束日期是否存在，
                    boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
                    if (enableValidateTime) {
                        Date validStart = userRoleEntry.getDate("dim_validstart");
                        Date validEnd = userRoleEntry.getDate("dim_validend");
                        if (validStart == null || validEnd == null) {
                            String errorMsg = ResManager.loadKDString("有效期不能为空，请检查数据", "PermInitFinishValidateService_17", "hrmp-hrcs-business");
                            userRoleEntry.set("dim_errormsg", errorMsg);
                            userRoleCheckResultMap.put(checkResultKey, "fail");
                            errorNum++;
                            continue;
                        }
                    }

                    // 判断多余的维度是否存在。只需要判断自定义的
                    boolean isCustom = userRoleEntry.getBoolean("dim_customenable");
                    if (isCustom) {
                        DynamicObjectCollection dimValSubEntryColl = userRoleEntry.getDynamicObjectCollection("userdimvalueentry");
                        Set<Long> dimIdsFromRecord = Sets.newHashSetWithExpectedSize(16);
                        dimValSubEntryColl.forEach(dimValDyna -> dimIdsFromRecord.add(dimValDyna.getLong("dim_dimension.id")));
                        // The required dimensions are keyed by role plus function type, so one
                        // role can need different dimensions under different function types.
                        Set<Long> dimIdsFromDb = roleBucaDimMap.get(PermInitServiceHelper.joinToKey(roleId, bucaFuncId));
                        dimIdsFromDb = nullGuard(dimIdsFromDb);
                        // The role needs no dimensions for this function type, yet the row sets
                        // some, so every dimension the row sets is named as not needed.
                        if (CollectionUtils.isEmpty(dimIdsFromDb) && CollectionUtils.isNotEmpty(dimIdsFromRecord)) {
                            Set<String> dimNamesFromRecord =
                                dimIdsFromRecord.stream().map(id -> dimNameMap.get(id)).collect(Collectors.toSet());
                            String redundantDimName = String.join(
                                ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), dimNamesFromRecord);
                            String errorMsg = ResManager.loadKDString("该角色无需设置“%s”角色维度", "PermInitFinishValidateService_15", "hrmp-hrcs-business",
                                redundantDimName);
                            userRoleEntry.set("dim_errormsg", errorMsg);
                            userRoleCheckResultMap.put(checkResultKey, "fail");
                            errorNum++;
                        } else {
                            // Otherwise the two sets must be equal. For example, a database set of
                            // {A,B} and a record set of {A,C} leave C extra and B missing, and the
                            // message lists A and B as the only ones required. Two empty sets
                            // pass.
                            Set<Long> redundantDims = Sets.difference(dimIdsFromRecord, dimIdsFromDb);
                            Set<Long> lackDims = Sets.difference(dimIdsFromDb, dimIdsFromRecord);
                            if (CollectionUtils.isNotEmpty(redundantDims) || CollectionUtils.isNotEmpty(lackDims)) {
                                Set<String> dimNamesFromDb =
                                    dimIdsFromDb.stream().map(id -> dimNameMap.get(id)).collect(Collectors.toSet());
                                String needDimName = String.join(
                                    ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), dimNamesFromDb);
                                String errorMsg = ResManager.loadKDString("该角色只需设置“%s”，无需设置其他角色维度",
                                        "PermInitFinishValidateService_16", "hrmp-hrcs-business", needDimName);
                                userRoleEntry.set("dim_errormsg", errorMsg);
                                userRoleCheckResultMap.put(checkResultKey, "fail");
                                errorNum++;
                            }
                        }
                    }
                }

            }

        }

        // Rows without a "fail" entry in userRoleCheckResultMap are treated as passed by the other
        // three sheets.
        return errorNum;
    }

    /**
     * Returns true when some triple has the given project id on the left and the value, as a
     * string, on the right. The middle element is ignored. removeIf at 331 uses this to drop
     * values that were found.
     */
    private boolean getNotExtDv(List<Triple<Long, String, Long>> triples, String dimVal, Long structProId) {
        for (Triple<Long, String, Long> triple : triples) {
            if (structProId.equals(triple.getLeft())
                && dimVal.equals(String.valueOf(triple.getRight()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验数据规则的sheet
     *
     * @param userDataRuleEntryColl 用户数据规则的实体
     * @param userRoleCheckResultMap  用户角色的校验结果
     * @return 错误数
     */
    private int checkDataRuleSheet(DynamicObjectCollection userDataRuleEntryColl,
                                   Map<String, String> userRoleCheckResultMap, Map<String, List<RoleFuncInfo>> roleFuncMap,
                                   Map<Long, DynamicObject> dataRuleMap) {

        // Each row is checked in stages, and a failing stage stops the later ones: user-role
        // result, then grants and rule existence, then rule enabled, then permission items.
        int errorNum = 0;
        String separator = ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business");
        for (DynamicObject userDataRuleEntry : userDataRuleEntryColl) {
            // The single-space reset clears an earlier message. Only a failure overwrites it.
            userDataRuleEntry.set("dr_errormsg", " ");
            String roleId = userDataRuleEntry.getString("dr_role.id");
            String appId = userDataRuleEntry.getString("dr_app.id");
            String entityNum = userDataRuleEntry.getString("dr_entitytype.number");
            // The same user, file org and role key as the user-role sheet, built from this sheet's
            // columns, so the row finds its user-role result.
            String userRoleKey = PermInitServiceHelper.joinToKey(userDataRuleEntry.getLong("dr_user.id"),
                userDataRuleEntry.getLong("dr_fileorg.id"), roleId);
            // 该人员角色在用户角色表中校验不通过，就不再校验下面的逻辑
            if (isUserRoleCheckFail(userRoleCheckResultMap, userRoleKey)) {
                // The row fails with a fixed message and skips all other checks when its user role
                // was marked "fail".
                String errorMsg = ResManager.loadKDString("“用户角色”不存在用户角色记录，或者“用户角色”的数据校验失败", "PermInitFinishValidateService_1",
                    "hrmp-hrcs-business");
                userDataRuleEntry.set("dr_errormsg", errorMsg);
                errorNum++;
                continue;
            }
            // 判断角色/角色组是否有该数据对象是否有授权
            List<RoleFuncInfo> roleFuncInfos = roleFuncMap.get(roleId);
            // Missing app grant, missing entity grant and missing data rule are collected
            // together, so a row can report all three in one message.
            List<String> errorStrList = Lists.newArrayListWithExpectedSize(10);
            // The app check matches any grant with the same app id. The entity check needs app and
            // entity to match in the same grant.
            if (!roleFuncHasApp(roleFuncInfos, appId)) {
                errorStrList.add(ResManager.loadKDString("角色无应用的权限，请检查数据", "PermInitFinishValidateService_2",
                    "hrmp-hrcs-business"));
            }

            if (!roleFuncHasEntity(roleFuncInfos, appId, entityNum)) {
                errorStrList.add(ResManager.loadKDString("角色无业务对象权限，请检查数据", "PermInitFinishValidateService_3",
                    "hrmp-hrcs-business"));
            }

            // 判断数据规则存不存在，以及是否禁用
            DynamicObject dataRuleDyna = dataRuleMap.get(userDataRuleEntry.getLong("dr_datarule.id"));
            // The data rule is looked up by id in the map shared with the basic-data sheet.
            if (dataRuleDyna == null) {
                errorStrList.add(ResManager.loadKDString("数据规则方案不存在，请检查数据", "PermInitFinishValidateService_4",
                    "hrmp-hrcs-business"));
            }
            // Any of these errors ends the row here, so the enabled and permission-item checks
            // only run on an existing rule with valid grants.
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userDataRuleEntry.set("dr_errormsg", String.join(separator, errorStrList));
                errorNum++;
                continue;
            }
            // 判断数据规则是否禁用
            if (Objects.nonNull(dataRuleDyna)) {
                // A disabled rule fails the row on its own message, ahead of the permission-item
                // check.
                boolean dataRuleEnable = dataRuleDyna.getBoolean("enable");
                if (!dataRuleEnable) {
                    String errorMsg = ResManager.loadKDString("数据规则方案已禁用，请检查数据规则", "PermInitFinishValidateService_5",
                        "hrmp-hrcs-business");
                    userDataRuleEntry.set("dr_errormsg", errorMsg);
                    errorNum++;
                    continue;
                }
            }

            // 判断角色/角色组是否有授权--check权限项
            DynamicObjectCollection permItemColl = userDataRuleEntry.getDynamicObjectCollection("dr_permitemmulti");
            // 角色权限项在存表里面不在就报错
            List<String> permItemList = permItemColl.stream().map(dyna -> dyna.getString("fbasedataid_id")).collect(Collectors.toList());
            // Each selected permission item must appear in a grant with the same app and entity.
            // The returned ids keep the selection order.
            List<String> notPermItemIdList = roleNotPermItemList(roleFuncInfos, appId, entityNum, permItemList);
            if (CollectionUtils.isNotEmpty(notPermItemIdList)) {
                // The missing ids are turned into display names from the row's own permission-item
                // entries.
                List<String> notPermItemNameList = getPermItemName(permItemColl, notPermItemIdList);
                String nameStr = String.join(
                    ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business"), notPermItemNameList);
                String errorMsg =
                    ResManager.loadKDString("角色无业务对象的“%s权限项”", "PermInitFinishValidateService_6", "hrmp-hrcs-business",
                        nameStr);
                userDataRuleEntry.set("dr_errormsg", errorMsg);
                errorNum++;
            }
        }
        return errorNum;
    }

    /**
     * Same stages as the data-rule sheet, on the bd_ columns, but with no permission-item check. A
     * disabled rule is the last error a row can get.
     */
    private int checkBdDataRuleSheet(DynamicObjectCollection userBdEntryColl,
                                     Map<String, String> userRoleCheckResultMap, Map<String, List<RoleFuncInfo>> roleFuncMap,
                                     Map<Long, DynamicObject> dataRuleMap) {

        int errorNum = 0;
        String separator = ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business");
        for (DynamicObject userBdDataRuleEntry : userBdEntryColl) {
            userBdDataRuleEntry.set("bd_errormsg", " ");
            String roleId = userBdDataRuleEntry.getString("bd_role.id");
            String appId = userBdDataRuleEntry.getString("bd_app.id");
            String entityNum = userBdDataRuleEntry.getString("bd_entitytype.number");
            String userRoleKey = PermInitServiceHelper.joinToKey(userBdDataRuleEntry.getLong("bd_user.id"),
                userBdDataRuleEntry.getLong("bd_fileorg.id"), roleId);
            // 该人员角色在用户角色表中校验不通过，就不再校验下面的逻辑
            if (isUserRoleCheckFail(userRoleCheckResultMap, userRoleKey)) {
                String errorMsg = ResManager.loadKDString("“用户角色”不存在用户角色记录，或者“用户角色”的数据校验失败", "PermInitFinishValidateService_1",
                    "hrmp-hrcs-business");
                userBdDataRuleEntry.set("bd_errormsg", errorMsg);
                errorNum++;
                continue;
            }
            // 判断角色/角色组是否有该数据对象是否有授权
            List<RoleFuncInfo> roleFuncInfos = roleFuncMap.get(roleId);
            List<String> errorStrList = Lists.newArrayListWithExpectedSize(10);
            if (!roleFuncHasApp(roleFuncInfos, appId)) {
                errorStrList.add(ResManager.loadKDString("角色无应用的权限，请检查数据", "PermInitFinishValidateService_2",
                    "hrmp-hrcs-business"));
            }
            if (!roleFuncHasEntity(roleFuncInfos, appId, entityNum)) {
                errorStrList.add(ResManager.loadKDString("角色无业务对象权限，请检查数据", "PermInitFinishValidateService_3",
                    "hrmp-hrcs-business"));
            }

            // 判断数据规则存不存在，以及是否禁用
            DynamicObject dataRuleDyna = dataRuleMap.get(userBdDataRuleEntry.getLong("bd_datarule.id"));
            if (dataRuleDyna == null) {
                errorStrList.add(ResManager.loadKDString("数据规则方案不存在，请检查数据", "PermInitFinishValidateService_4",
                    "hrmp-hrcs-business"));
            }
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userBdDataRuleEntry.set("bd_errormsg", String.join(separator, errorStrList));
                errorNum++;
                continue;
            }
            // 判断数据规则是否禁用
            if (Objects.nonNull(dataRuleDyna)) {
                boolean dataRuleEnable = dataRuleDyna.getBoolean("enable");
                if (!dataRuleEnable) {
                    String errorMsg = ResManager.loadKDString("数据规则方案已禁用，请检查数据规则", "PermInitFinishValidateService_5",
                        "hrmp-hrcs-business");
                    userBdDataRuleEntry.set("bd_errormsg", errorMsg);
                    errorNum++;
                }
            }
        }
        return errorNum;
    }

    /**
     * Field rows only need a passing user role and app and entity grants. No data rule is
     * involved.
     */
    private int checkFieldSheet(DynamicObjectCollection userFieldEntryColl,
                                Map<String, String> userRoleCheckResultMap, Map<String, List<RoleFuncInfo>> roleFuncMap) {
        int errorNum = 0;
        String separator = ResManager.loadKDString(";", "PermInitFinishValidateService_18", "hrmp-hrcs-business");
        for (DynamicObject userFieldEntry : userFieldEntryColl) {
            userFieldEntry.set("field_errormsg", " ");
            String roleId = userFieldEntry.getString("field_role.id");
            String appId = userFieldEntry.getString("field_app.id");
            String entityNum = userFieldEntry.getString("field_entitytype.number");
            String userRoleKey = PermInitServiceHelper.joinToKey(userFieldEntry.getLong("field_user.id"),
                userFieldEntry.getLong("field_fileorg.id"), roleId);
            // 该人员角色在用户角色表中校验不通过，就不再校验下面的逻辑
            if (isUserRoleCheckFail(userRoleCheckResultMap, userRoleKey)) {
                String errorMsg = ResManager.loadKDString("“用户角色”不存在用户角色记录，或者“用户角色”的数据校验失败", "PermInitFinishValidateService_1",
                    "hrmp-hrcs-business");
                userFieldEntry.set("field_errormsg", errorMsg);
                errorNum++;
                continue;
            }
            // 判断角色/角色组是否有该数据对象是否有授权
            List<RoleFuncInfo> roleFuncInfos = roleFuncMap.get(roleId);
            List<String> errorStrList = Lists.newArrayListWithExpectedSize(10);
            if (!roleFuncHasApp(roleFuncInfos, appId)) {
                errorStrList.add(ResManager.loadKDString("角色无应用的权限，请检查数据", "PermInitFinishValidateService_2",
                    "hrmp-hrcs-business"));
            }
            if (!roleFuncHasEntity(roleFuncInfos, appId, entityNum)) {
                errorStrList.add(ResManager.loadKDString("角色无业务对象权限，请检查数据", "PermInitFinishValidateService_3",
                    "hrmp-hrcs-business"));
            }
            if (CollectionUtils.isNotEmpty(errorStrList)) {
                userFieldEntry.set("field_errormsg", String.join(separator, errorStrList));
                errorNum++;
            }
        }
        return errorNum;
    }

    /**
     * Only an exact "fail" counts. A key that is absent from the map is treated as not failed.
     */
    private boolean isUserRoleCheckFail(Map<String, String> userRoleCheckResultMap, String userRoleKey) {
        String userRoleCheckResult = userRoleCheckResultMap.get(userRoleKey);
        if (userRoleCheckResult == null || !HRStringUtils.equals(userRoleCheckResult,
            "fail")) {
            return false;
        }
        return true;
    }

    /**
     * Gives an empty set in place of null, so Sets.difference and contains can be called on role
     * sets that have no map entry.
     */
    private Set<Long> nullGuard(Set<Long> list) {
        if (list == null) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        return list;
    }

    // 按角色id分组
    private Map<String, Set<Long>> collectRoleBucaFromRecord(DynamicObjectCollection userDimEntryColl) {

        // Groups function ids by role across all rows. The set collapses repeats, so it reflects
        // which function types the record assigns to each role.
        Map<String, Set<Long>> roleBucaFuncMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject userDimEntry : userDimEntryColl) {
            String roleId = userDimEntry.getString("dim_role.id");
            Set<Long> bucaList = roleBucaFuncMap.get(roleId);
            if (bucaList == null) {
                bucaList = Sets.newHashSetWithExpectedSize(16);
                roleBucaFuncMap.put(roleId, bucaList);
            }
            bucaList.add(userDimEntry.getLong("dim_bucafunc.id"));
        }
        return roleBucaFuncMap;
    }

    /**
     * Maps ids to names in the order of notPermItemIdList, matching each id against the id of
     * fbasedataid. An id with no matching entry adds no name.
     */
    private List<String> getPermItemName(DynamicObjectCollection permItemColl, List<String> notPermItemIdList) {

        List<String> notPermItemNameList = Lists.newArrayListWithExpectedSize(16);
        for (String permItemId : notPermItemIdList) {
            for (DynamicObject dyna : permItemColl) {
                DynamicObject permItemDyna = dyna.getDynamicObject("fbasedataid");
                if (HRStringUtils.equals(permItemDyna.getString("id"), permItemId)) {
                    notPermItemNameList.add(permItemDyna.getString("name"));
                    break;
                }
            }
        }

        return notPermItemNameList;
    }

    /**
     * True when any grant of the role has the same app id, whatever the entity.
     */
    private boolean roleFuncHasApp(List<RoleFuncInfo> roleFuncInfos, String appId) {
        for (RoleFuncInfo roleFuncInfo : roleFuncInfos) {
            if (HRStringUtils.equals(roleFuncInfo.getAppId(), appId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when one grant matches both app and entity. A match on each in separate grants is
     * not enough.
     */
    private boolean roleFuncHasEntity(List<RoleFuncInfo> roleFuncInfos, String appId, String entityNum) {
        for (RoleFuncInfo roleFuncInfo : roleFuncInfos) {
            if (HRStringUtils.equals(roleFuncInfo.getAppId(), appId)
                && HRStringUtils.equals(roleFuncInfo.getEntityNum(), entityNum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the order of the input and any repeated ids. Each id is tested on its own with
     * roleFuncHasPermItem.
     */
    private List<String> roleNotPermItemList(List<RoleFuncInfo> roleFuncInfos, String appId, String entityNum,
                                             List<String> permItemIds) {
        List<String> notPermItemList = Lists.newArrayListWithExpectedSize(16);
        for (String permItemId : permItemIds) {
            if (!roleFuncHasPermItem(roleFuncInfos, appId, entityNum, permItemId)) {
                notPermItemList.add(permItemId);
            }
        }
        return notPermItemList;
    }

    /**
     * A grant must match app, entity and permission item together to count.
     */
    private boolean roleFuncHasPermItem(List<RoleFuncInfo> roleFuncInfos, String appId, String entityNum,
                                        String permItemId) {
        for (RoleFuncInfo roleFuncInfo : roleFuncInfos) {
            if (HRStringUtils.equals(roleFuncInfo.getAppId(), appId)
                && HRStringUtils.equals(roleFuncInfo.getEntityNum(), entityNum)
                && HRStringUtils.equals(roleFuncInfo.getPermItemId(), permItemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Role ids from all three dependent sheets go into one set, so a role shared by several sheets
     * is queried once.
     */
    private Set<String> collectRole(DynamicObjectCollection userDataRuleEntryColl,
                                    DynamicObjectCollection userBdEntryColl, DynamicObjectCollection userFieldEntryColl) {
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);
        userDataRuleEntryColl.forEach(dyna -> roleIds.add(dyna.getString("dr_role.id")));
        userBdEntryColl.forEach(dyna -> roleIds.add(dyna.getString("bd_role.id")));
        userFieldEntryColl.forEach(dyna -> roleIds.add(dyna.getString("field_role.id")));
        return roleIds;
    }

    /**
     * Data-rule ids from both rule sheets are merged in one set for a single lookup.
     */
    private Set<Long> collectDataRule(DynamicObjectCollection userDataRuleEntryColl,
                                      DynamicObjectCollection userBdEntryColl) {
        Set<Long> dataRuleIds = Sets.newHashSetWithExpectedSize(16);
        userDataRuleEntryColl.forEach(dyna -> dataRuleIds.add(dyna.getLong("dr_datarule.id")));
        userBdEntryColl.forEach(dyna -> dataRuleIds.add(dyna.getLong("bd_datarule.id")));
        return dataRuleIds;
    }

    /**
     * Sorts each sub-entry of the given rows into one of the maps. Entries with value type "2"
     * give dynamic-condition ids. Entries marked "all" are skipped. The rest give dimension
     * values. A value with a project id goes into both result maps, which is why the plain check
     * skips dimensions that appear among the org-team keys.
     */
    private Pair<Map<Long, List<String>>, Map<String, List<String>>> collectDimVals(DynamicObjectCollection userRoleEntryCol,
                                                                                    Map<Long, List<Long>> dynacondMap,
                                                                                    Map<String, List<Long>> orgTeamDynacondMap) {
        Map<Long, List<String>> allDimValMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, List<String>> allDimStructProjectMap = Maps.newHashMapWithExpectedSize(16);

        for (DynamicObject userRoleEntry : userRoleEntryCol) {
            DynamicObjectCollection dimValSubEntryColl = userRoleEntry.getDynamicObjectCollection("userdimvalueentry");

            for (DynamicObject dimValDyna : dimValSubEntryColl) {
                String dim_valtype = dimValDyna.getString("dim_valtype");
                // The dynamic-condition id is filed under "dimId#projectId" when the project id is
                // non-zero, and under the bare dimension id otherwise. The entry then adds no
                // dimension value.
                if(HRStringUtils.equals("2",dim_valtype)){
                    Long dimensionId = dimValDyna.getLong("dim_dimension.id");
                    // 专项id
                    long structProjectId = dimValDyna.getLong("dim_structproject.id");
                    // A project id of zero means the sub-entry has no project, so it is a plain
                    // dimension.
                    if(structProjectId!=0L){
                        //设置组织团队的数据
                        String otDimId = dimensionId+"#"+structProjectId;
                        // 这里需要为空设置进去，到时候后要查不存在的
                        List<Long> otDynaCondIdList = orgTeamDynacondMap.computeIfAbsent(otDimId,
                                k -> Lists.newArrayListWithExpectedSize(16));
                        // The list is created even when it stays short, so every org-team key that
                        // takes part is later checked against the existing conditions.
                        otDynaCondIdList.add(dimValDyna.getLong("dim_dynacond.id"));
                    }else{
                        //设置普通维度的动态数据范围，后续获取方式不同
                        List<Long> dynaCondIdList = dynacondMap.computeIfAbsent(dimensionId,
                                k -> Lists.newArrayListWithExpectedSize(16));
                        dynaCondIdList.add(dimValDyna.getLong("dim_dynacond.id"));
                    }
                    continue;
                }
                // Entries marked "all" are left out, so they are never checked for existence.
                if (dimValDyna.getBoolean("dim_isall")) {
                    continue;
                }

                Long dimensionId = dimValDyna.getLong("dim_dimension.id");
                // 专项id
                long structProjectId = dimValDyna.getLong("dim_structproject.id");
                // The key stays empty for plain dimensions, and that empty value is what keeps
                // them out of the project map below.
                String otDimId = "";
                if (structProjectId != 0L) {
                    // 最后格式：【维度id -》维值】+【维度id+专项项目id -〉维值】
                    otDimId = dimensionId + "#" + structProjectId;
                }

                List<String> dimValList = allDimValMap.computeIfAbsent(dimensionId,
                    k -> Lists.newArrayListWithExpectedSize(16));

                // 非组织团队的时候为空
                if (HRStringUtils.isNotEmpty(otDimId)) {
                    List<String> otDimValList = allDimStructProjectMap.computeIfAbsent(otDimId,
                            k -> Lists.newArrayListWithExpectedSize(16));
                    otDimValList.add(dimValDyna.getString("dim_dimval"));
                }
                // Every non-dynamic value is also added under its bare dimension id, including
                // org-team values. Repeats are kept.
                dimValList.add(dimValDyna.getString("dim_dimval"));
            }
        }
        // The left map is keyed by dimension id and the right map by "dimId#projectId". The two
        // dynamic-condition maps were filled in place through the parameters.
        return Pair.of(allDimValMap, allDimStructProjectMap);
    }

}
