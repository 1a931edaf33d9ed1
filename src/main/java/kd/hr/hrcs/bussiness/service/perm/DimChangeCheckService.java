/*
 * Reports whether a role's data-permission assignment on a form differs from the copy it started
 * with, and returns the first kind of difference found as an int code. The original and current
 * maps both come from the page cache and are keyed by business unit. Checks run in a fixed order:
 * business-unit keys, then per unit its org keys, dimension-group count, a flattened string of
 * dimension values, and a flattened string of data-rule ids. The first mismatch returns at once,
 * so a later kind of difference stays hidden behind an earlier one.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/**
 * @desc 判断角色分配维度数据是否发生变化
 */
@ExcludeFromJacocoGeneratedReport
public class DimChangeCheckService {

    private static final Log LOG = LogFactory.getLog(DimChangeCheckService.class);
    /**
     * Result codes run in the order the checks are made. Only SAME means nothing differed.
     */
    public static final int SAME = 0;

    public static final int HRBU = 1;

    public static final int ORG = 2;

    public static final int DIM_GROUP = 3;

    public static final int DIM_VALUE = 4;

    public static final int DATA_RULE = 5;

    /**
     * Builds the cache helper with false, reads the original and the current permission maps from
     * it, and compares them.
     */
    public static int checkDimDiff(IFormView formView) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView, false);
        Map<String, RoleDataPermModel> originalPermDataMap = permPageCacheUtil.getOriginalDataPermMap();
        Map<String, RoleDataPermModel> permDataMap = permPageCacheUtil.getAllDataPerm();
        return compare(originalPermDataMap, permDataMap);
    }

    private static int compare(Map<String, RoleDataPermModel> originalPermDataMap,
                               Map<String, RoleDataPermModel> permDataMap) {
        // A non-empty symmetric difference means at least one business unit was added or removed.
        // Because the key sets match past this point, the lookup in the loop always finds a model.
        if (!Sets.symmetricDifference(originalPermDataMap.keySet(), permDataMap.keySet()).isEmpty()) {
            LOG.info("Hrbu is different.");
            return HRBU;
        }
        for (Map.Entry<String, RoleDataPermModel> entry : originalPermDataMap.entrySet()) {
            String buKey = entry.getKey();
            RoleDataPermModel originalRoleDataPermModel = entry.getValue();
            RoleDataPermModel roleDataPermModel = permDataMap.get(buKey);
            // Only org keys are compared. An org kept under the same key with changed content does
            // not count here.
            if (!Sets.symmetricDifference(originalRoleDataPermModel.getOrgMap().keySet(),
                    roleDataPermModel.getOrgMap().keySet()).isEmpty()) {
                LOG.debug("Org is different.");
                return ORG;
            }
            Map<String, DimGrpModel> originalDimGrpModelMap = originalRoleDataPermModel.getDimGroupMap();
            Map<String, DimGrpModel> dimGrpModelMap = roleDataPermModel.getDimGroupMap();
            // A cheap size check runs before building strings. Equal sizes still fall through to
            // the value comparison.
            if (originalDimGrpModelMap.size() != dimGrpModelMap.size()) {
                LOG.debug("Dim group size is different.");
                return DIM_GROUP;
            }
            // The strings follow the maps' iteration order, so the same content in a different
            // order also counts as DIM_VALUE.
            String originalDimStr = stringifyDim(originalDimGrpModelMap.values());
            String dimStr = stringifyDim(dimGrpModelMap.values());
            if (!HRStringUtils.equals(originalDimStr, dimStr)) {
                LOG.debug("Dim value is different.");
                return DIM_VALUE;
            }
            String originalDataRuleStr = stringifyDataRule(originalRoleDataPermModel.getAppEntity2DataRules().values());
            String dataRuleStr = stringifyDataRule(roleDataPermModel.getAppEntity2DataRules().values());
            if (!HRStringUtils.equals(originalDataRuleStr, dataRuleStr)) {
                LOG.debug("Data rule is different.");
                return DATA_RULE;
            }
        }
        // Reached only when every business unit passed all four checks.
        LOG.info("Dim is same.");
        return SAME;
    }

    /**
     * Each dimension becomes number + limit + id + includeSub for each value. Groups are joined by
     * "#". For example, dim "A", limit "1" and value id "x" with includeSub true give "A1xtrue".
     * Every dim value must carry includeSub, because toString is called on it.
     */
    private static String stringifyDim(Collection<DimGrpModel> dimGrpModels) {
        // Null and empty both give "", so they compare equal to each other.
        if (null == dimGrpModels || dimGrpModels.isEmpty()) {
            return "";
        } else {
            return dimGrpModels.stream()
                    .map(dimGrpModel -> dimGrpModel.getDimMap().values().stream()
                            .map(dimModel -> {
                                String dimNumber = dimModel.getDimNumber();
                                String limit = dimModel.getLimit();
                                String values = dimModel.getDimValues().values().stream()
                                        .map(dimValue -> dimValue.getOrDefault("id", "") + dimValue.get("includeSub").toString())
                                        .collect(Collectors.joining());
                                return dimNumber + limit + values;
                            }).collect(Collectors.joining())
                    ).collect(Collectors.joining("#"));
        }
    }

    /**
     * Keeps only rule entries that are non-null and whose perm-item list contains the fixed item
     * id. A null list counts as empty. The kept rule ids are concatenated with no separator inside
     * a group, and groups are joined by "#".
     */
    private static String stringifyDataRule(Collection<RoleDataRuleMainModel> roleDataRuleMainModels) {
        if (null == roleDataRuleMainModels || roleDataRuleMainModels.isEmpty()) {
            return "";
        } else {
            return roleDataRuleMainModels.stream()
                    .map(roleDataRuleMainModel -> roleDataRuleMainModel.getDataRuleMap().values().stream()
                            .filter(Objects::nonNull)
                            .filter(roleDataRuleEntryModel -> Optional.ofNullable(roleDataRuleEntryModel.getPermItem())
                                    .orElseGet(Collections::emptyList).contains("47150e89000000ac"))
                            .map(roleDataRuleEntryModel -> roleDataRuleEntryModel.getDataRuleId())
                            .collect(Collectors.joining())
                    ).collect(Collectors.joining("#"));
        }
    }
}
