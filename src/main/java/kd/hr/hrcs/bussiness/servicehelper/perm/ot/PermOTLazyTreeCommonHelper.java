/*
 * Builds and loads a lazily expanded administrative-organization tree for permission dialogs, and
 * reads back which organizations a role has already selected. Selected values come from the form's
 * "checkValue" custom parameter, parsed into a RoleDataPermModel and narrowed by dimension group,
 * dimension number and structure, and are then turned into org ids and OrgTeamTreeBean rows. Tree
 * data comes from the admin-org structure entity, where each row's structlongnumber is a
 * "!"-separated path from the root. That path drives the common-ancestor root lookup, descendant
 * queries by "path!%" prefix, and permission matching. Root selectability depends on the user
 * group's minimum level: levels 0 to 2 see everything, other levels only the orgs granted to the
 * admin group.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

import org.apache.commons.lang3.StringEscapeUtils;

@ExcludeFromJacocoGeneratedReport
public class PermOTLazyTreeCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(PermOTLazyTreeCommonHelper.class);
    /**
     * 行政组织图标
     */
    public static final String MAIN_STRUCT_PROJECT = "kdfont kdfont-shitizuzhi";

    /**
     * Reads the role permission JSON from the "checkValue" custom parameter and delegates to the
     * two-argument overload, so it returns the same filtered map or an empty one.
     */
    public static Map<String, Map<String, Object>> getSelectedAdminOrgValueMap(IFormView formView) {
        JSONObject jsonValue = (JSONObject) formView.getFormShowParameter().getCustomParam("checkValue");
        return getSelectedAdminOrgValueMap(formView, jsonValue);
    }

    /**
     * Returns an empty map whenever the JSON, the dimension group or the dimension cannot be
     * resolved. Otherwise it returns the dimension's value map keyed by "orgId#structId", filtered
     * to the current structure.
     */
    public static Map<String, Map<String, Object>> getSelectedAdminOrgValueMap(IFormView formView, JSONObject jsonValue) {

        Map<String, Map<String, Object>> nullValueMap = Maps.newHashMapWithExpectedSize(16);
        RoleDataPermModel permModel = JSONObject.toJavaObject(jsonValue, RoleDataPermModel.class);
        if (Objects.isNull(permModel)) {
            return nullValueMap;
        }
        Map<String, DimGrpModel> dimGroupMap;
        String isRe = (String) formView.getFormShowParameter().getCustomParam("isRe");
        // The "isRe" parameter must be exactly the string "true" to use the re-dimension groups.
        // Any other value, including null, falls back to the normal group map.
        if (Boolean.TRUE.toString().equals(isRe)) {
            dimGroupMap = permModel.getReDimGroupMap();
        } else {
            dimGroupMap = permModel.getDimGroupMap();
        }
        // 这里使用字段的ControlId
        String controlId = (String) formView.getFormShowParameter().getCustomParam("controlId");
        // controlId is expected to hold at least three "#"-separated parts: the third names the
        // dimension group and the last names the structure. For example, "a#b#G#S" selects group
        // "G" and structure "S". A controlId with fewer parts makes split[2] throw.
        String[] split = controlId.split("#");
        DimGrpModel dimGrpModel = dimGroupMap.get(split[2]);
        if (Objects.isNull(dimGrpModel)) {
            return nullValueMap;
        }

        String dimNumber = (String) formView.getFormShowParameter().getCustomParam("dimensionNumber");
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        DimModel dimModel = dimMap.get(dimNumber);
        if (Objects.isNull(dimModel)) {
            return nullValueMap;
        }
        // Takes the text after the last "#"; for "a#b#G#S" this gives "S", which is then matched
        // against the end of each value key.
        String struct = controlId.substring(controlId.lastIndexOf("#") + 1);

        // 只保留当前结构的维度值，并排除valueType为2的值
        Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
        // Filters in place the map returned by getDimValues. It drops keys not ending with the
        // structure id and entries whose valueType is "2", so the returned map is that same, now
        // smaller, map.
        dimValues.entrySet().removeIf(dimValue -> !dimValue.getKey().endsWith(struct) || HRStringUtils.equals("2", (String) dimValue.getValue().get("valueType")));
        return dimValues;
    }

    /**
     * Returns an empty list when nothing is selected; otherwise parses the org ids out of the
     * value keys.
     */
    public static List<Long> getSelectedOrgIds(IFormView formView, JSONObject jsonValue) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView, jsonValue);
        if (CollectionUtils.isEmpty(selectedValueMap)){
            return Lists.newArrayListWithExpectedSize(0);
        }
        return getSelectedOrgIds(selectedValueMap);
    }

    public static List<Long> getSelectedOrgIds(IFormView formView) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView);
        if (CollectionUtils.isEmpty(selectedValueMap)){
            return Lists.newArrayListWithExpectedSize(0);
        }
        return getSelectedOrgIds(selectedValueMap);
    }

    /**
     * Each key is either "orgId#structId" or a bare "orgId". For example, "123#456" gives 123 and
     * "789" gives 789, while "#456" maps to 0 and is filtered out. A non-numeric id makes
     * Long.parseLong throw NumberFormatException.
     */
    public static List<Long> getSelectedOrgIds(Map<String, Map<String, Object>> selectedValueMap) {
        return selectedValueMap.keySet().stream().filter(HRStringUtils::isNotEmpty).
                map(it -> {
                    int index = it.indexOf("#");
                    if (index != -1) {
                        // orgId#structId
                        String tempId = it.substring(0, it.indexOf("#"));
                        if (HRStringUtils.isEmpty(tempId)) {
                            return 0L;
                        }
                        return Long.parseLong(tempId);
                    }
                    if (HRStringUtils.isEmpty(it)) {
                        return 0L;
                    }
                    return Long.parseLong(it);
                }).filter(it -> 0 != it).collect(Collectors.toList());
    }

    /**
     * Builds the entry rows for the current selection. It queries the selected orgs in the given
     * structure and copies each one's "includeSub" flag from its selected value onto the bean.
     */
    public static List<OrgTeamTreeBean> buildEntryData(IFormView formView, String struct, boolean showCompanyName) {
        Map<String, Map<String, Object>> selectedValueMap = getSelectedAdminOrgValueMap(formView);
        // 新控件的keyValue是由orgId和structId组成
        Map<String, Map<String, Object>> newSelectedValueMap = new HashMap<>();
        // Keys are reduced to the org id before the "#" so they can later be looked up by
        // orgBean.getId().toString(). If two keys share an org id under different structures, the
        // later one overwrites the earlier.
        selectedValueMap.forEach((key, value) -> {
            int index = key.indexOf("#");
            if (index != -1) {
                key = key.substring(0, key.indexOf("#"));
            }
            newSelectedValueMap.put(key, value);
        });
        if (CollectionUtils.isEmpty(newSelectedValueMap)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<Long> selectedIds = getSelectedOrgIds(newSelectedValueMap);
        List<OrgTeamTreeBean> selectedOrgInfos = getAdminOrgInfoByIds(selectedIds, struct, showCompanyName);
        for (OrgTeamTreeBean orgBean : selectedOrgInfos) {
            Map<String, Object> orgEntryInfo = newSelectedValueMap.get(orgBean.getId().toString());
            // Skips query results with no matching selected entry, leaving their includesub
            // untouched.
            if (orgEntryInfo == null) {
                continue;
            }
            orgBean.setIncludesub((Boolean) orgEntryInfo.get("includeSub"));
        }
        return selectedOrgInfos;
    }

    /**
     * 获取最小公共结构的组织根节点
     * @param structProjects 结构方案ID
     */
    public static TreeNode buildRootNode(List<Long> structProjects, IFormView formView) {
        // Chooses the tree root: the single visible structure row, or else the deepest
        // structlongnumber shared by all visible rows. With no visible rows it shows a tip (when a
        // view is given) and returns an empty TreeNode.
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        // 管理员组最小层级不在0到2之间时，只查询管理员组授权的组织
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // Levels 0 to 2 are not restricted. Any other minimum level limits the query to
        // organizations granted to the admin group within the given structure projects.
        if (level < 0L || level > 2L) {
            List<Long> otIds = HRPermServiceHelper.getAdminGroupOrgTeams(structProjects);
            baseQFilterList.add(new QFilter("adminorg.id", "in", otIds));
        }
        baseQFilterList.add(new QFilter("structproject.id", "in", structProjects));
        DynamicObjectCollection otDyns = PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection("id,structlongnumber,adminorg.id,adminorg.name,isroot", HRPermCommonUtil.listToQFilters(baseQFilterList));
        if (otDyns.isEmpty()) {
            if (null != formView) {
                formView.showTipNotification(ResManager.loadKDString("请联系上级管理员，分配组织架构范围。", "PermOTLazyTreeCommonHelper_2", "hrmp-hrcs-business", new Object[0]));
            }
            LOGGER.error("buildRootNode() is null.");
            return new TreeNode();
        }
        DynamicObject rootOTDyn;
        //如果有且只有一个，那么认为这个就是，如果多个就找最小公用的
        if (otDyns.size() == 1) {
            rootOTDyn = otDyns.get(0);
        } else {
            List<QFilter> rootBaseQFilterList = HRPermCommonUtil.getBaseQFilterList();
            // With several rows, the common path is looked up as a row of its own. For example,
            // "1!2!3" and "1!2!4" give "1!2", and that org becomes the root.
            String structLongNumber = getLongestCommonStructLongNumber("!", otDyns.toArray(new DynamicObject[0]));
            rootBaseQFilterList.add(new QFilter("structlongnumber", "=", structLongNumber));
            rootOTDyn = PermDBServiceHelper.adminOrgStructDBService.queryOriginalOne(
                    "adminorg.id,adminorg.name",
                    HRPermCommonUtil.listToQFilters(rootBaseQFilterList));
            if (rootOTDyn == null) {
                LOGGER.error("buildRootNode() common root not found: {}", structLongNumber);
                return new TreeNode();
            }
        }
        // The node's id is the admin org id as a string, which is why it is parsed back with
        // Long.parseLong for the permission check below.
        TreeNode rootNode = new TreeNode("", rootOTDyn.getString("adminorg.id"), rootOTDyn.getString("adminorg.name"), true);
        rootNode.setChildren(new ArrayList<>());
        rootNode.setIsOpened(true);

        // 根节点是否可选由管理员组的组织权限决定
        rootNode.setDisabled(!hasRootNodePerm(structProjects, Long.parseLong(rootNode.getId())));
        rootNode.setIcon(MAIN_STRUCT_PROJECT);
        LOGGER.info("buildRootNode() rooNode:{}", rootNode);
        return rootNode;
    }

    /**
     * struct must be a numeric structure-project id string; Long.parseLong throws otherwise.
     * Results are unordered because no order-by is passed.
     */
    public static List<OrgTeamTreeBean> getAdminOrgInfoByIds(List<Long> orgIds, String struct, boolean showCompanyName) {
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        baseQFilterList.add(new QFilter("adminorg.id", "in", orgIds));
        baseQFilterList.add(new QFilter("structproject.id", "=", Long.parseLong(struct)));
        return getOrgTeamTreeBeans(showCompanyName, baseQFilterList, null);
    }

    /**
     * Returns null when the org has no row in that structure; if several rows match, the first one
     * is used.
     */
    public static OrgTeamTreeBean getAdminOrgInfoById(Long orgId, String struct, boolean showCompanyName) {
        List<OrgTeamTreeBean> list = getAdminOrgInfoByIds(Collections.singletonList(orgId), struct, showCompanyName);
        if (HRCollUtil.isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }


    /**
     * Appends labels to any existing label list, so calling it twice on the same bean adds labels
     * twice. With showCompanyName, it adds a black company-name label (when non-empty) and a grey
     * "disabled" label driven by structEnable. Without it, only the grey label is added, driven by
     * enable. A value of "0" means disabled.
     */
    public static void addLabel(OrgTeamTreeBean orgTeamTreeBean, String companyName, String enable, String structEnable, boolean showCompanyName) {
        String disabledPrefix = ResManager.loadKDString("已停用", "PermOTLazyTreeCommonHelper_4", "hrmp-hrcs-business", new Object[0]);
        List<TreeNodeLabel> labelPara = orgTeamTreeBean.getLabelPara();
        if (labelPara == null) {
            labelPara = Lists.newArrayListWithExpectedSize(2);
        }
        if (showCompanyName) {
            if (HRStringUtils.isNotEmpty(companyName)) {
                TreeNodeLabel treeNodeLabel = new TreeNodeLabel();
                treeNodeLabel.setColor("#000000");
                treeNodeLabel.setLabel(companyName);
                labelPara.add(treeNodeLabel);
            }
            if ("0".equals(structEnable)) {
                TreeNodeLabel treeNodeLabel = new TreeNodeLabel();
                treeNodeLabel.setColor("#999999");
                treeNodeLabel.setLabel(disabledPrefix);
                labelPara.add(treeNodeLabel);
            }
        } else {
            if ("0".equals(enable)) {
                TreeNodeLabel treeNodeLabel = new TreeNodeLabel();
                treeNodeLabel.setColor("#999999");
                treeNodeLabel.setLabel(disabledPrefix);
                labelPara.add(treeNodeLabel);
            }
        }

        orgTeamTreeBean.setLabelPara(labelPara);
    }

    /**
     * Collects the "id" field of every row in the "entryentity" entry grid, in row order.
     */
    public static List<Long> getOrgIdsByEntry(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        return collection.stream().map(dyno -> dyno.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 判断根节点是否有权限
     *
     * @param orgId 根节点组织ID
     */
    public static boolean hasRootNodePerm(List<Long> structProjectIds, Long orgId) {
        // The same level rule as buildRootNode: levels 0 to 2 always have root permission. Any
        // other level needs orgId in the admin group's orgs for those structure projects.
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (level >= 0L && level <= 2L) {
            return true;
        }
        List<Long> adminGroupOrgIds = HRPermServiceHelper.getAdminGroupOrgTeams(structProjectIds);
        return adminGroupOrgIds.contains(orgId);
    }

    /**
     * Returns every descendant of parentId at any depth, not only direct children. The parent's
     * structlongnumber is found first and then matched with "longNumber!%"; the trailing "!"
     * excludes the parent itself. It returns an empty list when the parent has no row in these
     * structures.
     */
    public static List<OrgTeamTreeBean> getAllChildrenByParentId(Long parentId, List<Long> struct, boolean showCompanyName, IFormView formView) {
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        baseQFilterList.add(new QFilter("adminorg.id", "=", parentId));
        baseQFilterList.add(new QFilter("structproject.id", "in", struct));
        List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);
        DynamicObject dynamicObject = PermDBServiceHelper.adminOrgStructDBService.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(baseQFilterList));
        if (dynamicObject == null) {
            return result;
        }
        String longNumber = dynamicObject.getString("structlongnumber");
        baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        baseQFilterList.add(new QFilter("structlongnumber", "like", longNumber + "!" + "%"));
        baseQFilterList.add(new QFilter("structproject.id", "in", struct));
        //如果不显示停用行政组织时，过滤停用组织数据
        boolean showDisable = (Boolean) formView.getModel().getValue("showdisable");
        if (!showDisable) {
            baseQFilterList.add(new QFilter("adminorg.enable", "=", "1"));
        }
        return getOrgTeamTreeBeans(showCompanyName, baseQFilterList, null);
    }

    /**
     * 获取总的子节点数
     */
    public static int getAllChildrenCountByParentId(Long parentId, List<Long> struct) {
        int count = 0;
        List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        baseQFilterList.add(new QFilter("adminorg.id", "=", parentId));
        baseQFilterList.add(new QFilter("structproject.id", "in", struct));
        DynamicObject dynamicObject = PermDBServiceHelper.adminOrgStructDBService.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(baseQFilterList));
        if (dynamicObject == null) {
            return count;
        }
        String longNumber = dynamicObject.getString("structlongnumber");
        baseQFilterList = HRPermCommonUtil.getBaseQFilterList();
        baseQFilterList.add(new QFilter("structproject.id", "in", struct));
        baseQFilterList.add(new QFilter("structlongnumber", "like", longNumber + "!" + "%"));
        return PermDBServiceHelper.adminOrgStructDBService.count(PermDBServiceHelper.adminOrgStructDBService.getEntityName(),
                HRPermCommonUtil.listToQFilters(baseQFilterList));
    }

    /**
     * Reduces the items to their deepest shared structlongnumber path. If any item is flagged
     * isroot, that item's path is returned at once, because the root's path is a prefix of all
     * others. Otherwise the common prefix is folded pairwise, starting from items[0]. items must
     * be non-empty.
     */
    public static String getLongestCommonStructLongNumber(String splitString, DynamicObject[] items) {

        String structLongNumber = items[0].getString("structlongnumber");
        // splitString is passed to String.split as a regex inside commonPrefix, but is appended
        // literally as the separator. The unescaped form here is what the trailing-separator check
        // compares against.
        String splitTarget = StringEscapeUtils.unescapeJava(splitString);
        try {
            if (Boolean.TRUE.equals(items[0].getBoolean("isroot"))) {
                return structLongNumber;
            }
            // 根节点不保证是数组第一个
            Optional<DynamicObject> isRootOptional = Arrays.stream(items).filter(item -> item.getBoolean("isroot")).findFirst();
            if (isRootOptional.isPresent()) {
                DynamicObject isRootDyn = isRootOptional.get();
                return isRootDyn.getString("structlongnumber");
            }
        } catch (Exception e) {
        }

        // Folds the paths one at a time. For "1!2!3", "1!2!4", "1!2!3!5", this gives "1!2!" after
        // the second item and stays "1!2!".
        for (int i = 1; i < items.length; i++) {
            String structLongNumberNext = items[i].getString("structlongnumber");
            structLongNumber = commonPrefix(splitString, structLongNumber, structLongNumberNext);
        }

        // commonPrefix always leaves a trailing separator after each kept segment; one character
        // is dropped, turning "1!2!" into "1!2" to match stored paths. With no shared segment, the
        // result stays "".
        if (structLongNumber.endsWith(splitTarget)) {
            structLongNumber = structLongNumber.substring(0, structLongNumber.length() - 1);
        }
        return structLongNumber;
    }

    /**
     * Compares whole segments, not characters, so "1!20" and "1!2" share only "1!". Walking the
     * shorter string's segments keeps the index within the longer one for any matching run.
     */
    public static String commonPrefix(String splitString, String str1, String str2) {
        String longStr;
        String shortStr;
        if (str1.length() > str2.length()) {
            longStr = str1;
            shortStr = str2;
        } else {
            longStr = str2;
            shortStr = str1;
        }
        StringBuilder result = new StringBuilder();

        String[] longItems = longStr.split(splitString);
        String[] shortItems = shortStr.split(splitString);

        for (int i = 0; i < shortItems.length; i++) {
            if (!shortItems[i].equals(longItems[i])) {
                break;
            }
            result.append(shortItems[i]).append(StringEscapeUtils.unescapeJava(splitString));
        }
        return result.toString();
    }

    /**
     * Loads structure rows matching the filters and maps each to an OrgTeamTreeBean, using
     * "parentorg" as the parent id. Company names are fetched in one batch for all returned org
     * ids. A blank orderBys uses the unordered query.
     */
    public static List<OrgTeamTreeBean> getOrgTeamTreeBeans(boolean showCompanyName, List<QFilter> baseQFilterList, String orderBys) {
        String selectFields = "adminorg.id, parentorg parentid, adminorg.number, adminorg.name, adminorg.structnumber, structlongnumber, adminorg.otclassify, structproject.id, adminorg.enable";
        DynamicObjectCollection dyns = HRStringUtils.isBlank(orderBys) ? PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList))
                : PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList), orderBys);

        Set<Long> orgTeamIdSet = dyns.stream().map(it -> it.getLong("adminorg.id")).collect(Collectors.toSet());
        // <adminorg.id,company.name>
        Map<Long, String> companyMap = HRPermServiceHelper.getCompanyMapOfAreaOrDept(orgTeamIdSet);
        return dyns.stream().map(dyn -> {
            OrgTeamTreeBean orgTeamTreeBean = new OrgTeamTreeBean(dyn.getLong("adminorg.id"),
                    dyn.getLong("parentid"),
                    dyn.getString("adminorg.number"),
                    dyn.getString("adminorg.name"),
                    dyn.getString("adminorg.structnumber"),
                    dyn.getString("structlongnumber"),
                    dyn.getLong("adminorg.otclassify"),
                    dyn.getLong("structproject.id")
            );
            String companyName = companyMap.get(dyn.getLong("adminorg.id"));
            // adminorg.enable is passed as both the org and the structure enable flag, so the grey
            // label reflects the org's enable state in either mode.
            addLabel(orgTeamTreeBean, companyName, dyn.getString("adminorg.enable"), dyn.getString("adminorg.enable"), showCompanyName);
            return orgTeamTreeBean;
        }).collect(Collectors.toList());
    }

    /**
     * 查询组织树节点，并标记每个节点是否有权限
     */
    public static List<OrgTeamTreeBean> getOrgTeamTreeBeans(boolean showCompanyName, List<QFilter> baseQFilterList,
                                                            String orderBys, AuthorizedOrgResultWithSub authorizedOrgResult) {
        List<OrgTeamTreeBean> orgTeamTreeBeans = getOrgTeamTreeBeans(showCompanyName, baseQFilterList, orderBys);
        for (OrgTeamTreeBean orgTeamTreeBean : orgTeamTreeBeans) {
            // 有全部组织权限时直接标记为有权限，否则按有权限的组织判断
            if (authorizedOrgResult.isHasAllOrgPerm()) {
                orgTeamTreeBean.setHasPerm(true);
            } else {
                orgTeamTreeBean.setHasPerm(judgeHasOrgPerm(orgTeamTreeBean, authorizedOrgResult.getHasPermOrgsWithSub()));
            }
        }
        return orgTeamTreeBeans;
    }

    /**
     * 判断加载的组织是否有权限
     *
     * @param orgBean       加载的组织信息
     * @param hasPermOrgList 当前用户有权限的包含下级的组织信息
     * @return 判断结果
     */
    public static boolean judgeHasOrgPerm(OrgTeamTreeBean orgBean, List<OrgSubInfo> hasPermOrgList) {
        if (CollectionUtils.isEmpty(hasPermOrgList)) {
            return false;
        }
        String orgLongNumber = orgBean.getStructLongNumber();
        for (OrgSubInfo orgInfo : hasPermOrgList) {
            // 只有本级权限时，结构长码相同才有权限
            // 包含下级权限时，结构长码以有权限组织的结构长码开头即有权限
            if ((!orgInfo.isContainsSub() && HRStringUtils.equals(orgLongNumber, orgInfo.getLongStructNumber()))
                    || orgInfo.isContainsSub() && HRStringUtils.startsWithIgnoreCase(orgLongNumber + "!", orgInfo.getLongStructNumber() + "!")) {
                return true;
            }
        }
        return false;
    }

}
