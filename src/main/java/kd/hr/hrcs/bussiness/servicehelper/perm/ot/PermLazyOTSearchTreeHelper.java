/*
 * Builds the organisation tree shown when a user searches a lazily loaded org tree. Matching orgs
 * are filtered down to those the user has permission for, then widened with every org on their
 * structure paths. The result is linked into parent and child nodes under one root. The search
 * query and the ancestor query both start from the shared base filters and are limited to the
 * given structure projects.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * 懒加载-搜索匹配项
 */
@ExcludeFromJacocoGeneratedReport
public class PermLazyOTSearchTreeHelper {
    /**
     * Declared for logging, though no method here writes to it.
     */
    private static final Log LOGGER = LogFactory.getLog(PermLazyOTSearchTreeHelper.class);

    /**
     * Returns the root node with matching orgs and their ancestors attached, or null when no shown
     * org has parent id 0.
     */
    public static TreeNode buildSearchedOrgTreeNode(String searchText, List<Long> structProjects,
                                                    boolean showCompanyName, IFormView formView) {

        // Each space-separated word is tried against both org name and org number, and the words
        // are joined by or. So "sales 1001" matches an org whose name holds "sales" or whose
        // number holds "1001".
        String[] searchTexts = searchText.split(" ");
        QFilter searchFilter = null;
        for (String text : searchTexts) {
            if (searchFilter != null) {
                searchFilter.or(new QFilter("adminorg.name", "ftlike", text));
            } else {
                searchFilter = new QFilter("adminorg.name", "ftlike", text);
            }
            searchFilter.or(new QFilter("adminorg.number", "ftlike", text));
        }

        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        baseQFilterList.add(searchFilter);
        boolean showDisable = (boolean)formView.getModel().getValue("showdisable");
        // Disabled orgs are kept only when the form's showdisable field is true.
        if (!showDisable) {
            baseQFilterList.add(new QFilter("adminorg.enable", "=", "1"));
        }
        baseQFilterList.add(new QFilter("structproject", "in", structProjects));

        List<OrgTeamTreeBean> searchedOrgBeanList =
            PermOTLazyTreeCommonHelper.getOrgTeamTreeBeans(showCompanyName, baseQFilterList, "index, adminorg.number");

        // 获取有基础权限和有行政组织的关联权限的行政组织
        AuthorizedOrgResultWithSub authorizedOrgResult =
            PermLazyOTTreeHelper.getHasPermAdminOrgWithSub(structProjects);
        // When the user has permission on every org, this is the unfiltered search result.
        List<OrgTeamTreeBean> authorizedOrgs = filterAuthorizedOrg(searchedOrgBeanList, authorizedOrgResult);

        // 获取权限行政组织及其所有上级组织
        List<OrgTeamTreeBean> toShowOrgs =
            getPatrilineOrgs(authorizedOrgs, authorizedOrgResult, structProjects, showCompanyName);

        // 构建树组件
        return buildRootNodeWithChildren(toShowOrgs, structProjects);
    }

    private static TreeNode buildRootNodeWithChildren(List<OrgTeamTreeBean> toShowOrgs, List<Long> structProjects) {
        // The root is taken from the first shown org whose parent id is 0; any later orgs with
        // parent id 0 are skipped in both loops.
        List<TreeNode> toShowNodeList = Lists.newArrayListWithExpectedSize(16);
        TreeNode rootNode = null;
        // An org counts as a parent only if another shown org names it as parent, so leaf nodes
        // are created without an expand arrow.
        Set<Long> parentIds = toShowOrgs.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
        for (OrgTeamTreeBean orgBean : toShowOrgs) {
            if (0 != orgBean.getParentId()) {
                continue;
            }
            rootNode = PermOTLazyTreeCommonHelper.buildRootNode(structProjects, null);
            rootNode.setLabelPara(orgBean.getLabelPara());
            rootNode.setLabelShowType(1);
            toShowNodeList.add(rootNode);
            break;
        }

        // 创建所有的树节点
        for (OrgTeamTreeBean orgBean : toShowOrgs) {
            if (0 == orgBean.getParentId()) {
                continue;
            }
            // Skips an org whose id matches the root node's id, so the root is not added twice.
            if ((null != rootNode) && HRStringUtils.equalsIgnoreCase(rootNode.getId(), String.valueOf(orgBean.getId()))) {
                continue;
            }
            boolean isParent = parentIds.contains(orgBean.getId());
            TreeNode node = new TreeNode(orgBean.getParentId().toString(), orgBean.getId().toString(), orgBean.getName(), isParent);
            node.setIcon("kdfont kdfont-shitizuzhi");
            // Ancestors pulled in only to complete the path can lack permission; they are still
            // shown, but disabled.
            node.setDisabled(!orgBean.isHasPerm());
            node.setLabelPara(orgBean.getLabelPara());
            node.setLabelShowType(1);
            if (isParent) {
                node.setIsOpened(Boolean.TRUE);
            }
            toShowNodeList.add(node);
        }

        // 设置父子关系
        Map<String, TreeNode> nodeMap = toShowNodeList.stream()
            .collect(Collectors.toMap(TreeNode::getId, Function.identity(), (oldValue, newValue) -> oldValue));
        for (TreeNode node : toShowNodeList) {
            String parentId = node.getParentid();
            TreeNode parentNode = nodeMap.get(parentId);
            // A node whose parent id is empty or not among the shown nodes stays unattached and
            // does not appear under the root.
            if (HRStringUtils.isNotEmpty(parentId) && parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return rootNode;
    }

    private static List<OrgTeamTreeBean> getPatrilineOrgs(List<OrgTeamTreeBean> authorizedOrgs,
            AuthorizedOrgResultWithSub authorizedOrgResult, List<Long> structProjects, boolean showCompanyName) {
        // 收集权限行政组织长编码路径上的所有组织编码
        Set<String> structNumberSet = Sets.newHashSetWithExpectedSize(16);
        // A structure long number such as "A!B!C" adds A, B and C, so the query returns the org
        // itself and all orgs above it on its path.
        for (OrgTeamTreeBean orgBean : authorizedOrgs) {
            String structLongNumber = orgBean.getStructLongNumber();
            String[] structNumberArr = structLongNumber.split("!");
            structNumberSet.addAll(Arrays.stream(structNumberArr).collect(Collectors.toSet()));
        }
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        QFilter toShowOrgFilter = new QFilter("adminorg.structnumber", "in", structNumberSet);
        baseQFilterList.add(toShowOrgFilter);
        // This query filters on structproject.id, while the search query used structproject.
        baseQFilterList.add(new QFilter("structproject.id", "in", structProjects));
        // The permission result is passed on here; the tree later reads each org's permission flag
        // to decide whether its node is disabled.
        return PermOTLazyTreeCommonHelper.getOrgTeamTreeBeans(showCompanyName, baseQFilterList, "index, adminorg.number",
                authorizedOrgResult);
    }

    private static List<OrgTeamTreeBean> filterAuthorizedOrg(List<OrgTeamTreeBean> searchedOrgBeanList,
            AuthorizedOrgResultWithSub authorizedOrgResult) {
        // 如果有所有行政组织的查看权限，直接返回
        if (authorizedOrgResult.isHasAllOrgPerm()) {
            return searchedOrgBeanList;
        }
        List<OrgTeamTreeBean> authorizedOrgs = Lists.newArrayListWithExpectedSize(16);
        List<OrgSubInfo> hasPermOrgList = authorizedOrgResult.getHasPermOrgsWithSub();
        for (OrgTeamTreeBean orgBean : searchedOrgBeanList) {
            // Keeps only the searched orgs that judgeHasOrgPerm accepts against the permitted orgs
            // with their sub-org info, in search order.
            if (PermOTLazyTreeCommonHelper.judgeHasOrgPerm(orgBean, hasPermOrgList)) {
                authorizedOrgs.add(orgBean);
            }
        }
        return authorizedOrgs;
    }
}
