/*
 * Builds tree nodes and ancestor paths for the admin organisation tree used by the permission
 * preview. The two list methods delegate to PermLazyOTTreeHelper and map every OrgTeamTreeBean
 * through the transfer function into a TreeNodeBean. getNodeAllParents runs three queries against
 * adminOrgStructDBService. The first reads the requested nodes' structure long numbers. The second
 * loads every ancestor found by cutting those numbers at "!". The third reloads the nodes
 * themselves so each can be appended to the shared ancestor list.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTTreeHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public class OrgTeamServiceImpl implements TreeNodeService {
    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Set<String> structLongNumbers, QFilter extendQFilter, boolean showCompanyName) {
        // Passes the caller's structLongNumbers and extra filter through with a fixed trailing
        // true, then converts each result in the order the helper returned it.
        return PermLazyOTTreeHelper.getHasAdminPermOrgList(parentId, struct, structLongNumbers, extendQFilter, showCompanyName, true).stream().
                map(transfer).collect(Collectors.toList());
    }

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Set<String> structLongNumbers, boolean cascade, boolean showCompanyName) {
        // Unlike the overload above, this one sends an empty set of long numbers, and passes the
        // cascade flag in place of an extra filter.
        return PermLazyOTTreeHelper.getHasAdminPermOrgList(parentId, struct, Collections.emptySet(), cascade, showCompanyName, true).stream().
                map(transfer).collect(Collectors.toList());
    }

    @Override
    public Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView formView, List<Long> nodeIds, List<Long> struct) {
        Set<Long> structProjectIds = new HashSet<>(struct);
        // Zero and LONG_MINUS_ONE ids are dropped before they reach the structproject filters
        // below; all three queries use this same set.
        structProjectIds = structProjectIds.stream().filter(it -> 0L != it && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it)).collect(Collectors.toSet());
        // 获取最小公共业务/行政组织父结构path
        List<QFilter> qFiltersCommon = HRPermCommonUtil.getBaseQFilterList();
        qFiltersCommon.add(new QFilter("adminorg.id", "in", nodeIds));
        qFiltersCommon.add(new QFilter("structproject.id", "in", structProjectIds));

        Set<String> structLongNumberSet = new HashSet<>(16);
        Set<String> adminOrgLongNumberSet = new HashSet<>(16);

        // Every prefix of each long number is collected, e.g. "a!b!c" adds "a!b!c", "a!b" and "a".
        // The loop ends when no "!" is left or the string becomes empty.
        Arrays.stream(PermDBServiceHelper.adminOrgStructDBService.query("structlongnumber", HRPermCommonUtil.listToQFilters(qFiltersCommon))).forEach(item -> {
            String allLongNumber = item.getString("structlongnumber");
            adminOrgLongNumberSet.add(allLongNumber);
            int nextIndex;
            while (HRStringUtils.isNotEmpty(allLongNumber)) {
                structLongNumberSet.add(allLongNumber);
                nextIndex = allLongNumber.lastIndexOf("!");
                if (-1 == nextIndex) {
                    break;
                } else {
                    allLongNumber = allLongNumber.substring(0, nextIndex);
                }
            }
        });
        // Removing the nodes' own long numbers leaves only ancestors, so a requested node that is
        // also an ancestor of another requested node is kept out of the shared list.
        structLongNumberSet.removeAll(adminOrgLongNumberSet);

        List<QFilter> qFilters = HRPermCommonUtil.getBaseQFilterList();
        qFilters.add(new QFilter("structlongnumber", "in", structLongNumberSet));
        qFilters.add(new QFilter("structproject.id", "in", structProjectIds));

        // Sorting by string length puts shallower ancestors first, because each ancestor's long
        // number is a prefix of its descendants'. Equal lengths keep query order.
        List<Pair<Long, String>> structLongNumberFilterCommon = Arrays.stream(
                PermDBServiceHelper.adminOrgStructDBService.query("adminorg.id,structlongnumber", HRPermCommonUtil.listToQFilters(qFilters)))
                .map(it -> Pair.of(it.getLong("adminorg.id"), it.getString("structlongnumber")))
                .sorted(Comparator.comparingInt(it -> it.getRight().length())).collect(Collectors.toList());

        List<QFilter> qFiltersLeaf = HRPermCommonUtil.getBaseQFilterList();
        qFiltersLeaf.add(new QFilter("structlongnumber", "in", adminOrgLongNumberSet));
        qFiltersLeaf.add(new QFilter("structproject.id", "in", structProjectIds));

        // Each node maps to a fresh copy of the one ancestor list built from all requested nodes,
        // with the node itself appended last. If an adminorg id appears twice, the first row is
        // kept.
        return Arrays.stream(
                PermDBServiceHelper.adminOrgStructDBService.query("adminorg.id,structlongnumber", HRPermCommonUtil.listToQFilters(qFiltersLeaf)))
                .collect(Collectors.toMap(item -> item.getLong("adminorg.id"), item -> {
                    List<Pair<Long, String>> allParent = new ArrayList<>(structLongNumberFilterCommon);
                    allParent.add(allParent.size(), Pair.of(item.getLong("adminorg.id"), item.getString("structlongnumber")));
                    return allParent;
                }, (k1, k2) -> k1));
    }

    /**
     * This instance field is initialised at construction, so it exists before any method above
     * runs. It copies the fields one by one and hands the source's labelPara list to setLabelPara
     * without copying it.
     */
    private final Function<OrgTeamTreeBean, TreeNodeBean> transfer = orgTeamTreeBean -> {
        TreeNodeBean treeNodeBean = new TreeNodeBean();
        treeNodeBean.setId(orgTeamTreeBean.getId());
        treeNodeBean.setNumber(orgTeamTreeBean.getNumber());
        treeNodeBean.setName(orgTeamTreeBean.getName());
        treeNodeBean.setParentId(orgTeamTreeBean.getParentId());
        treeNodeBean.setStructNumber(orgTeamTreeBean.getStructNumber());
        treeNodeBean.setStructLongNumber(orgTeamTreeBean.getStructLongNumber());
        treeNodeBean.setLeaf(orgTeamTreeBean.isLeaf());
        treeNodeBean.setHasPerm(orgTeamTreeBean.isHasPerm());
        treeNodeBean.setIncludeSub(orgTeamTreeBean.isIncludesub());
        treeNodeBean.setChecked(orgTeamTreeBean.isChecked());
        treeNodeBean.setCurrentClassify(orgTeamTreeBean.getCurrentClassify());
        treeNodeBean.setCurrentStructProject(orgTeamTreeBean.getStructProject());
        treeNodeBean.setLabelPara(orgTeamTreeBean.getLabelPara());
        return treeNodeBean;
    };

}
