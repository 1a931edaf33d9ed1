/*
 * Builds one level of a lazily loaded admin-organization tree and limits it to what the current
 * user's admin groups grant. Each public entry first queries the children of parentId in the given
 * structure projects. It then gets the user's authorized orgs from getHasPermAdminOrgWithSub and
 * decides whether the parent's whole subtree is covered. If it is, every child is marked
 * permitted; if not, a child is kept only when its struct number appears inside some authorized
 * org's long struct number. Leaf flags come either from one extra query for grandchildren or from
 * a set of descendant long numbers gathered beforehand, and the OrgTeamTreeBean objects are
 * changed in place and returned.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * Stateless: every method is static, and the returned beans are the same objects built from the
 * queries, with hasPerm and leaf set on them afterwards.
 */
@ExcludeFromJacocoGeneratedReport
public class PermLazyOTTreeHelper {

    private static final Log LOGGER = LogFactory.getLog(PermLazyOTTreeHelper.class);

    /**
     * Shortcut with no long-number restriction and no extra filter; getFirstLevelData ignores the
     * empty set.
     */
    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> structs,
                                                               boolean showCompanyName, boolean showDisable) {
        return getHasAdminPermOrgList(parentId, structs, Collections.emptySet(), null, showCompanyName, showDisable);
    }

    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> structs,
                                                               Set<String> structLongNumbers, QFilter extentQFilter,
                                                               boolean showCompanyName, boolean showDisable) {
        List<OrgTeamTreeBean> firstLevelList = getFirstLevelData(parentId, structs, structLongNumbers,
                extentQFilter, showCompanyName, showDisable);
        List<Long> firstLevelIdList = firstLevelList.stream()
                .map(OrgTeamTreeBean::getId)
                .collect(Collectors.toList());

        // The permission lookup does not depend on the first-level rows, and the second-level
        // query runs without extentQFilter, so leaf status counts every child in the projects,
        // including children extentQFilter would hide.
        AuthorizedOrgResultWithSub permOrgResult = getHasPermAdminOrgWithSub(structs);
        List<OrgSubInfo> orgsWithSub = permOrgResult.getHasPermOrgsWithSub();
        List<OrgTeamTreeBean> secondLevelList = getSecondLevelData(firstLevelIdList, structs, null);
        boolean hasAll;
        if (permOrgResult.isHasAllOrgPerm()) {
            hasAll = true;
        } else {
            // Without global permission, full coverage is decided from the parent node's own long
            // struct number in each project.
            hasAll = hasAllCurrentNodePerm(parentId, orgsWithSub, structs);
        }
        if (hasAll) {
            return getFirstLevelWithAllPerm(firstLevelList, secondLevelList);
        }
        return getFirstLevelWithoutAllPerm(firstLevelList, secondLevelList, orgsWithSub);
    }

    /**
     * Variant that gathers long struct numbers before filtering. With cascade, the set holds the
     * parent and all its descendants. Without cascade, it holds only the direct children of the
     * first-level nodes. The set then decides which first-level nodes are shown and which are
     * leaves.
     */
    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> struct, Set<String> structLongNumbers, boolean cascade, boolean showCompanyName, boolean showDisable) {
        List<OrgTeamTreeBean> firstLevelList = getFirstLevelData(parentId, struct, structLongNumbers, null, showCompanyName, showDisable);
        Set<Long> structProjectIds = new HashSet<>(struct);
        // 当前层级以及子节点的所有 structLongNumber
        Set<String> structLongNumberSet = new HashSet<>();
        for (Long structProjectId : structProjectIds) {
            // Projects 0 and -1 are skipped here, as in hasAllCurrentNodePerm and
            // getOTStructBeansByIds.
            if (0 == structProjectId || HRCSBaseConstants.LONG_MINUS_ONE.equals(structProjectId)) {
                continue;
            }
            if (cascade) {
                // The parent's long number in this project is the prefix for a like query. If the
                // parent has no row in this project, the project adds nothing.
                String structLongNumber = getStructLongNumber(parentId, structProjectId);
                if (HRStringUtils.isEmpty(structLongNumber)) {
                    continue;
                }
                // The prefix match returns the parent's own row as well as every row below it.
                // Rows from all supplied projects are returned, not only the current one.
                List<OrgTeamTreeBean> children = getDataWithStructLongNumber(structLongNumber, structProjectIds);
                structLongNumberSet.addAll(children.stream()
                        .map(OrgTeamTreeBean::getStructLongNumber).collect(Collectors.toSet()));
            } else {
                // This branch does not use the loop variable, so every valid project adds the same
                // children's long numbers to the set.
                List<Long> firstLevelIdList = firstLevelList.stream()
                        .map(OrgTeamTreeBean::getId)
                        .collect(Collectors.toList());
                Set<Long> tempStructProjectIds = struct.stream().filter(it -> 0 != it && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it)).collect(Collectors.toSet());
                List<OrgTeamTreeBean> secondLevelList = getSecondLevelData(firstLevelIdList, new ArrayList<>(tempStructProjectIds), null);
                structLongNumberSet.addAll(secondLevelList.stream().map(OrgTeamTreeBean::getStructLongNumber).collect(Collectors.toSet()));
            }
        }
        AuthorizedOrgResultWithSub permOrgResult = getHasPermAdminOrgWithSub(struct);
        List<OrgSubInfo> orgsWithSub = permOrgResult.getHasPermOrgsWithSub();
        boolean hasAll;
        if (permOrgResult.isHasAllOrgPerm()) {
            hasAll = true;
        } else {
            hasAll = hasAllCurrentNodePerm(parentId, orgsWithSub, struct);
        }
        if (hasAll) {
            return getFirstLevelWithAllPermAndFilter(firstLevelList, structLongNumberSet, cascade);
        }
        return getFirstLevelWithoutAllPermAndFilter(firstLevelList, structLongNumberSet, orgsWithSub, cascade);
    }

    /**
     * Used when the parent subtree is not fully covered. It keeps the first-level nodes that are
     * authorized orgs or their ancestors, and takes leaf status from the second-level rows.
     */
    private static List<OrgTeamTreeBean> getFirstLevelWithoutAllPerm(List<OrgTeamTreeBean> firstLevelList, List<OrgTeamTreeBean> secondLevelList,
                                                                     List<OrgSubInfo> orgsWithSub) {
        //因为加了包含下级，导致只要有权限的，其所有父节点都是有权限的，所以根据有权限的编码做包含，可加快判断速度
        Set<String> hasPermAllParentStructNumber = getAllParentStructNumber(orgsWithSub);
        Set<Long> parentIdSet = secondLevelList.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
        Set<Long> hasPermOrgIds = orgsWithSub.stream().map(OrgSubInfo::getOrgId).collect(Collectors.toSet());
        List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);
        for (OrgTeamTreeBean orgBean : firstLevelList) {
            // Example: an authorized org with long number "A!B!C" gives {A, B, C}. A child with
            // struct number B is kept, and a child with struct number D is dropped.
            if (!hasPermAllParentStructNumber.contains(orgBean.getStructNumber())) {
                continue;
            }
            result.add(orgBean);
            // hasPerm is true only for an exact authorized id. Ancestors kept just for navigation
            // get false.
            orgBean.setHasPerm(hasPermOrgIds.contains(orgBean.getId()));
            // A node is a leaf when no second-level row names it as parentId.
            orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
        }
        return result;
    }

    /**
     * Unions the segments of every authorized long struct number. An empty list gives an empty
     * set, so every node is then filtered out.
     */
    private static Set<String> getAllParentStructNumber(List<OrgSubInfo> orgsWithSub) {
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        for (OrgSubInfo orgSubInfo : orgsWithSub) {
            result.addAll(splitLongNumber(orgSubInfo.getLongStructNumber()));
        }
        return result;
    }

    /**
     * Full coverage: nothing is removed, every node is permitted, and leaf status comes only from
     * the child query.
     */
    private static List<OrgTeamTreeBean> getFirstLevelWithAllPerm(List<OrgTeamTreeBean> firstLevelList, List<OrgTeamTreeBean> secondLevelList) {
        Set<Long> parentIdSet = secondLevelList.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
        for (OrgTeamTreeBean orgBean : firstLevelList) {
            orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
            orgBean.setHasPerm(true);
        }
        return firstLevelList;
    }

    /**
     * Same ancestor test as getFirstLevelWithoutAllPerm, but visibility and leaf status come from
     * structLongNumberSet rather than from a child query.
     */
    private static List<OrgTeamTreeBean> getFirstLevelWithoutAllPermAndFilter(List<OrgTeamTreeBean> firstLevelList,
                                                                              Set<String> structLongNumberSet,
                                                                              List<OrgSubInfo> orgsWithSub, boolean cascade) {
        Set<String> hasPermAllParentStructNumber = getAllParentStructNumber(orgsWithSub);
        Set<Long> hasPermOrgIds = orgsWithSub.stream().map(OrgSubInfo::getOrgId).collect(Collectors.toSet());
        List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);
        for (OrgTeamTreeBean orgBean : firstLevelList) {
            if (!hasPermAllParentStructNumber.contains(orgBean.getStructNumber())) {
                continue;
            }
            if (cascade) {
                // Example with cascade: for node "A!B" and set {"A!B", "A!B!C"}, show is true and
                // hasChildren is true, so leaf is false. With set {"A!B"} alone, the node shows as
                // a leaf. The leaf flag is set even on nodes that are then skipped.
                boolean show = structLongNumberSet.stream().anyMatch(structLongNumber -> structLongNumber.startsWith(orgBean.getStructLongNumber()));
                boolean hasChildren = structLongNumberSet.stream().anyMatch(structLongNumber -> !HRStringUtils.equals(structLongNumber, orgBean.getStructLongNumber()) &&
                        structLongNumber.startsWith(orgBean.getStructLongNumber()));
                orgBean.setLeaf(!hasChildren);
                if (!show) {
                    continue;
                }
            } else if (HRStringUtils.equals("1010", String.valueOf(orgBean.getCurrentClassify()))) {
                boolean show = structLongNumberSet.stream().anyMatch(structLongNumber -> structLongNumber.startsWith(orgBean.getStructLongNumber()));
                orgBean.setLeaf(!show);
                if (!show) {
                    continue;
                }
            } else {
                orgBean.setLeaf(true);
            }
            // As in the unfiltered variant, hasPerm is true only for ids that were authorized
            // directly.
            orgBean.setHasPerm(hasPermOrgIds.contains(orgBean.getId()));
            result.add(orgBean);
        }
        return result;
    }

    /**
     * The filter predicate sets hasPerm and leaf as side effects. This relies on the stream being
     * sequential, so each bean is visited exactly once. The show and leaf rules match
     * getFirstLevelWithoutAllPermAndFilter.
     */
    private static List<OrgTeamTreeBean> getFirstLevelWithAllPermAndFilter(List<OrgTeamTreeBean> firstLevelList, Set<String> structLongNumberSet, boolean cascade) {
        return firstLevelList.stream().filter(it -> {
            it.setHasPerm(true);
            if (cascade) {
                boolean show = structLongNumberSet.stream().anyMatch(structLongNumber -> structLongNumber.startsWith(it.getStructLongNumber()));
                boolean hasChildren = structLongNumberSet.stream().anyMatch(structLongNumber -> !HRStringUtils.equals(structLongNumber, it.getStructLongNumber()) &&
                        structLongNumber.startsWith(it.getStructLongNumber()));
                it.setLeaf(!hasChildren);
                return show;
            }
            if (HRStringUtils.equals("1010", String.valueOf(it.getCurrentClassify()))) {
                boolean show = structLongNumberSet.stream().anyMatch(structLongNumber -> structLongNumber.startsWith(it.getStructLongNumber()));
                it.setLeaf(!show);
                return show;
            }
            it.setLeaf(true);
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * 判断父级的 structlongnumber 是否都有当前的授权
     */
    private static boolean hasAllCurrentNodePerm(Long parentId, List<OrgSubInfo> orgsWithSub, List<Long> structs) {
        // Returns true as soon as any project's parent long number equals, or starts with "!" after,
        // the long number of an authorized org that includes sub-orgs. Example: authorized "A!B"
        // and parent "A!B!C" gives true. An authorized parent matches itself.
        // If the parent has no row in any valid project, the result is false.
        List<Long> structProjectIds = new ArrayList<>(structs);

        for (Long structProjectParamId : structProjectIds) {
            // 跳过 0 和 -1 的结构方案
            if (0 == structProjectParamId || HRCSBaseConstants.LONG_MINUS_ONE.equals(structProjectParamId)) {
                continue;
            }
            String structLongNumber = getStructLongNumber(parentId, structProjectParamId);
            // A null or blank long number cannot be prefix-tested, so that project is skipped.
            if (null == structLongNumber || "".equals(structLongNumber.trim())) {
                continue;
            }
            // 遍历所有有权限级次key，结构字符串开始一样，就表示有权限
            for (OrgSubInfo orgSubInfo : orgsWithSub) {
                if (HRStringUtils.isEmpty(orgSubInfo.getLongStructNumber())){
                    // An authorized org without a long number would match every parent as an empty
                    // prefix, so it is logged and ignored.
                    LOGGER.error("hasAllCurrentNodePerm org has not longstructnumber:"+orgSubInfo);
                    continue;
                }
                // Entries built by getHasPermAdminOrgWithSub always have containsSub true, so for
                // that source this check skips nothing.
                if (!orgSubInfo.isContainsSub()) {
                    continue;
                }
                if (structLongNumber.equals(orgSubInfo.getLongStructNumber())
                        || structLongNumber.startsWith(orgSubInfo.getLongStructNumber() + "!")) {
                    return true;
                }
            }
        }
        return false;
    }

    // 获取当前层级的 structLongNumber
    private static String getStructLongNumber(Long id, Long structProjectId) {
        // Null means no row for this org in the project; callers treat that the same as an empty
        // value.
        DynamicObject item = getDynamicObject(id, structProjectId);
        if (null == item) {
            return null;
        }
        return item.getString("structlongnumber");
    }

    // 查询当前层级的组织结构数据
    private static DynamicObject getDynamicObject(Long id, Long structProjectId) {
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        QFilter idFilter = new QFilter("adminorg.id", "=", id);
        QFilter structProjectFilter = new QFilter("structproject.id", "=", structProjectId);
        baseQFilterList.add(idFilter);
        baseQFilterList.add(structProjectFilter);
        // Only structlongnumber is read from the row; the other selected fields are unused by
        // getStructLongNumber.
        return PermDBServiceHelper.adminOrgStructDBService.queryOriginalOne("structlongnumber, adminorg.id, adminorg.otclassify", HRPermCommonUtil.listToQFilters(baseQFilterList));
    }

    private static List<OrgTeamTreeBean> getDataWithStructLongNumber(String structLongNumber, Set<Long> struct) {
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        // The trailing % makes this a prefix match, so the row with exactly this long number is
        // returned too.
        baseQFilterList.add(new QFilter("structlongnumber", "like", structLongNumber + "%"));
        baseQFilterList.add(new QFilter("structproject.id", "in", struct));
        // 查询结构
        String selectFields = "adminorg.id, parentorg parentid, structlongnumber longnumber, adminorg.otclassify otclassify, structproject.id";
        DynamicObjectCollection secondLevelColl = PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
        List<OrgTeamTreeBean> orgBeans = Lists.newArrayListWithCapacity(secondLevelColl.size());
        for (DynamicObject dyno : secondLevelColl) {
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(dyno.getLong("adminorg.id"), dyno.getLong("parentid"));
            orgBean.setStructLongNumber(dyno.getString("longnumber"));
            orgBean.setCurrentClassify(dyno.getLong("otclassify"));
            orgBean.setStructProject(dyno.getLong("structproject.id"));
            orgBeans.add(orgBean);
        }
        return orgBeans;
    }


    /**
     * Returns the children of the given parents. Callers use these rows only for their parentId
     * and long number.
     */
    private static List<OrgTeamTreeBean> getSecondLevelData(List<Long> firstLevelIdList, List<Long> structs, QFilter extendQFilter) {
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        baseQFilterList.add(new QFilter("parentorg", "in", firstLevelIdList));
        baseQFilterList.add(new QFilter("structproject.id", "in", structs));
        // extendQFilter is added even when it is null.
        baseQFilterList.add(extendQFilter);
        // 查询结构
        String selectFields = "adminorg.id, parentorg parentid, structlongnumber longnumber, adminorg.otclassify otclassify";
        DynamicObjectCollection secondLevelColl = PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
        List<OrgTeamTreeBean> orgBeans = Lists.newArrayListWithCapacity(secondLevelColl.size());
        for (DynamicObject dyno : secondLevelColl) {
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(dyno.getLong("adminorg.id"), dyno.getLong("parentid"));
            orgBean.setStructLongNumber(dyno.getString("longnumber"));
            orgBean.setCurrentClassify(dyno.getLong("otclassify"));
            orgBeans.add(orgBean);
        }
        return orgBeans;
    }

    /**
     * Filters on parent, project, the optional long-number set and the optional extra filter.
     * Unless showDisable is set, it also keeps only rows whose adminorg.enable is "1".
     */
    private static List<OrgTeamTreeBean> getFirstLevelData(Long parentId, List<Long> structs, Set<String> structLongNumbers, QFilter extendQFilter,
                                                           boolean showCompanyName, boolean showDisable) {
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        baseQFilterList.add(new QFilter("parentorg", "=", parentId));
        baseQFilterList.add(new QFilter("structproject.id", "in", structs));
        if (null != structLongNumbers && !structLongNumbers.isEmpty()) {
            baseQFilterList.add(new QFilter("structlongnumber", "in", structLongNumbers));
        }
        if (null != extendQFilter) {
            baseQFilterList.add(extendQFilter);
        }
        if (!showDisable){
            baseQFilterList.add(new QFilter("adminorg.enable", "=", "1"));
        }

        // Building the beans, including the showCompanyName handling, is left to
        // PermOTLazyTreeCommonHelper.
        return PermOTLazyTreeCommonHelper.getOrgTeamTreeBeans(showCompanyName, baseQFilterList, "structlongnumber");
    }

    /**
     * Returns either the all-org marker or the user's admin-group orgs, each with its struct
     * number and long struct number. Every org is flagged as including its sub-orgs.
     */
    public static AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(List<Long> struct) {
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // 用户组为 0，1, 2 表示给了全部组织
        if (level >= 0 && level <= 2) {
            return AuthorizedOrgResultWithSub.allOrg();
        }
        // 查询管理员组授权的组织
        List<Long> adminGroupOrgIds = HRPermServiceHelper.getAdminGroupOrgTeams(struct);
        // Admin-group org ids with no structure row in a valid project get no bean and are dropped
        // from the result.
        List<OrgTeamTreeBean> orgBeans = getOTStructBeansByIds(adminGroupOrgIds, struct);
        LOGGER.info("GotHasPermAdminOrgWithSub struct: {}, adminGroupOrgIds: {}, orgBeans: {}.", struct, adminGroupOrgIds, orgBeans);
        // The same org can appear in several projects. The merge function keeps the first bean, so
        // toMap does not throw on a duplicate key.
        Map<Long, OrgTeamTreeBean> orgBeanMap = orgBeans.stream().collect(Collectors.toMap(OrgTeamTreeBean::getId, bean -> bean, (oldValue, newValue) -> oldValue));
        List<OrgSubInfo> orgSubInfos = Lists.newArrayListWithCapacity(adminGroupOrgIds.size());
        for (Long orgId : adminGroupOrgIds) {
            // 默认都是包含下级的
            OrgTeamTreeBean orgBean = orgBeanMap.get(orgId);
            if (orgBean != null) {
                orgSubInfos.add(new OrgSubInfo(orgId, true, orgBean.getStructNumber(), orgBean.getStructLongNumber()));
            }
        }
        return new AuthorizedOrgResultWithSub(false, orgSubInfos);
    }

    /**
     * Loads struct and long numbers for the given org ids in all valid projects, with 0 and -1
     * removed first.
     */
    private static List<OrgTeamTreeBean> getOTStructBeansByIds(List<Long> orgIds, List<Long> structProjectIds) {
        List<Long> structProjectParams = new ArrayList<>(structProjectIds);
        structProjectParams = structProjectParams.stream().filter(it -> 0 != it && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it)).collect(Collectors.toList());
        // 查询结构
        String selectFields = "adminorg.id,structlongnumber longnumber,adminorg.structnumber structnumber,adminorg.otclassify otclassify";
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        QFilter idsQFilter = new QFilter("adminorg.id", "in", orgIds);
        baseQFilterList.add(new QFilter("structproject.id", "in", structProjectParams));
        baseQFilterList.add(idsQFilter);
        DynamicObjectCollection orgColl = PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));

        // distinct removes only beans that OrgTeamTreeBean.equals treats as equal, so one org can
        // still yield several beans with different long numbers.
        return orgColl.stream()
                .map(dyno -> new OrgTeamTreeBean(dyno.getLong("adminorg.id"), dyno.getString("structnumber"), dyno.getString("longnumber"), dyno.getLong("otclassify")))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 將行政長編碼轉爲行政編碼集合
     *
     * @param longNumber 行政長編碼
     * @return 行政編碼子項集合
     */
    private static Set<String> splitLongNumber(String longNumber) {
        // Example: "A!B!C" becomes {A, B, C}. A null or empty input gives an empty set, which adds
        // nothing to getAllParentStructNumber.
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isEmpty(longNumber)) {
            return result;
        }
        String[] structNumberArr = longNumber.split("!");
        Collections.addAll(result, structNumberArr);
        return result;
    }

}
