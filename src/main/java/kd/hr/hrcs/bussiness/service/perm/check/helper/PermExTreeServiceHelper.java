/*
 * Computes which nodes of an org or base-data tree stay visible when a permission has include
 * values and exclude values, and returns them as OrgSubInfo entries, each meaning one node with or
 * without its whole subtree. Both public entry points turn dim values into OrgSubInfo items keyed
 * by long structure numbers, where one node lies under another when its long number starts with
 * the other's and a separator. They then repeatedly tidy both lists and take the first remaining exclude,
 * splitting the include that covers it into path nodes and untouched siblings. trimExAdminOrg also
 * stamps the structure id and a 12-character structure number on the result.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.perm.TreeNodeInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 黑名单
 */
@ExcludeFromJacocoGeneratedReport
public class PermExTreeServiceHelper {

    /**
     * Shared logger for the entry, result and error traces of both trimming passes.
     */
    private final static Log LOGGER = LogFactory.getLog(PermExTreeServiceHelper.class);

    /**
     * 排除对象与树节点取交集
     */
    public static List<OrgSubInfo> trimExAdminOrg(List<DimValue> inDimVals, List<DimValue> exDimVals, Map<Long, TreeNodeInfo> structNodeInfos, Long structId, Map<Long, Long> structRootMap) {
        LOGGER.info("HRDataPermService trimExAdminOrg entry,inDimVals:{},exDimVals:{},structId:{},structRootMap:{}", LoggerStrUtil.collectionToStr(inDimVals), LoggerStrUtil.collectionToStr(exDimVals), structId, structRootMap);

        // With neither includes nor excludes nothing is granted. An empty include list on its own
        // is not this case, because it is later widened to the root nodes.
        if (CollectionUtils.isEmpty(inDimVals) && CollectionUtils.isEmpty(exDimVals)) {
            return Lists.newArrayList();
        }

        // Empty lists are replaced so the later steps never see null. An empty include list then
        // reaches inDimValue2OrgSubInfos and is treated as the whole tree.
        inDimVals = CollectionUtils.isEmpty(inDimVals)?Lists.newArrayList():inDimVals;
        exDimVals = CollectionUtils.isEmpty(exDimVals)?Lists.newArrayList():exDimVals;

        //如果是除集为全部，那么传根节点
        Long rootOrgId = structRootMap.get(structId);

        // The root is added with its subtree only when its node is in the map. Otherwise
        // rootOrgInfos stays empty and an "all" include yields no root entry.
        TreeNodeInfo rootNode = structNodeInfos.get(rootOrgId);
        List<OrgSubInfo> rootOrgInfos = Lists.newArrayListWithExpectedSize(16);
        if (!Objects.isNull(rootNode)) {
            rootOrgInfos.add(new OrgSubInfo(rootOrgId, true, rootNode.getLongStructNumber(), rootNode.getLongStructNumber()));
        }

        //处理纳入对象
        List<OrgSubInfo> inSubInfos = inDimValue2OrgSubInfos(inDimVals, structNodeInfos, rootOrgInfos);
        //处理排除对象
        List<OrgSubInfo> exSubInfos = exDimValue2OrgSubInfos(exDimVals, structNodeInfos);

        // step1: 简化排除对象和纳入对象
        // 直接去重,去交换集。除父权限除集子权限问题.
        List<OrgSubInfo>[] tidyLists = tidySubInfos(inSubInfos, exSubInfos);
        // tidySubInfos returns a raw array with the include list at index 0 and the exclude list
        // at index 1. Both may be new list objects, so the locals must be reassigned.
        inSubInfos = tidyLists[0];
        exSubInfos = tidyLists[1];

        // No exclude is left inside any include subtree, so the includes need no splitting.
        if(CollectionUtils.isEmpty(exSubInfos)){
            resetStructNumberAndStructId(inSubInfos, structId);
            return inSubInfos;
        }

        // 对排除对象逐条进行处理
        while (CollectionUtils.isNotEmpty(exSubInfos)){
            // Each round removes this first exclude even when trimSingleExOnTree finds no covering
            // include. The list therefore shrinks every round, and the loop ends after at most as
            // many rounds as there were excludes; the re-tidy may drop more of them.
            OrgSubInfo exSubInfo = exSubInfos.get(0);
            // step2: 裁剪排除的组织；除树的问题
            trimSingleExOnTree(inSubInfos,exSubInfo, structNodeInfos);
            // step3:移除已处理的排除对象
            exSubInfos.remove(exSubInfo);
            // 再次简化，此处可以简化为直接对第一个元素进行比较, 不用计算整个集合的内部关系
            tidyLists = tidySubInfos(inSubInfos,exSubInfos);
            inSubInfos = tidyLists[0];
            exSubInfos = tidyLists[1];
        }

        // The structure id and short number are set only after all splitting, so the nodes added
        // by trimSingleExOnTree get them too.
        resetStructNumberAndStructId(inSubInfos, structId);
        LOGGER.info("HRDataPermService trimExAdminOrg result ,inSubInfos:{}", LoggerStrUtil.collectionToStr(inSubInfos));
        return inSubInfos;
    }

    /**
     * 排除对象与树节点取交集
     */
    public static List<OrgSubInfo> trimExTreeBd(List<DimValue> inDimVals, List<DimValue> exDimVals, Map<Long, TreeNodeInfo> treeNodeInfos) {
        LOGGER.info("HRDataPermService trimExTreeBd entry,inDimVals:{},exDimVals:{}", LoggerStrUtil.collectionToStr(inDimVals), LoggerStrUtil.collectionToStr(exDimVals));

        if (CollectionUtils.isEmpty(inDimVals) && CollectionUtils.isEmpty(exDimVals)) {
            return Lists.newArrayList();
        }

        // Same normalisation as in trimExAdminOrg. Here no structure id or root map is used, and
        // the result keeps no structure number.
        inDimVals = CollectionUtils.isEmpty(inDimVals)?Lists.newArrayList():inDimVals;
        exDimVals = CollectionUtils.isEmpty(exDimVals)?Lists.newArrayList():exDimVals;

        // A base-data tree may have several roots, so every node whose parent is null or 0 becomes
        // an include with subtree for the "all" case.
        List<OrgSubInfo> rootOrgInfos = getRootNodesFromTree(treeNodeInfos);

        // 纳入对象从字符串转成orgsubinfo
        List<OrgSubInfo> inSubInfos = inDimValue2OrgSubInfos(inDimVals, treeNodeInfos, rootOrgInfos);
        //处理排除对象
        List<OrgSubInfo> exSubInfos = exDimValue2OrgSubInfos(exDimVals, treeNodeInfos);

        // step1: 简化排除对象和纳入对象
        // 直接去重,去交换集。除父权限除集子权限问题.
        List<OrgSubInfo>[] tidyLists = tidySubInfos(inSubInfos, exSubInfos);
        inSubInfos = tidyLists[0];
        exSubInfos = tidyLists[1];

        if(CollectionUtils.isEmpty(exSubInfos)){
            return inSubInfos;
        }
        // getOrgSubInfos runs the same first-exclude loop as trimExAdminOrg, without the structure
        // number reset.
        return getOrgSubInfos(treeNodeInfos, inSubInfos, exSubInfos);
    }

    /**
     * Expects lists that are already tidied, so every exclude lies under some include that has a
     * subtree.
     */
    private static List<OrgSubInfo> getOrgSubInfos(Map<Long, TreeNodeInfo> treeNodeInfos, List<OrgSubInfo> inSubInfos, List<OrgSubInfo> exSubInfos) {
        // 对排除对象逐条进行处理
        while (CollectionUtils.isNotEmpty(exSubInfos)){
            OrgSubInfo exSubInfo = exSubInfos.get(0);
            // step2: 裁剪排除的组织；除树的问题
            trimSingleExOnTree(inSubInfos,exSubInfo,treeNodeInfos);
            // step3:移除已处理的排除对象
            exSubInfos.remove(exSubInfo);
            // 再次简化，此处可以简化为直接对第一个元素进行比较, 不用计算整个集合的内部关系
            List<OrgSubInfo>[] tidyLists = tidySubInfos(inSubInfos, exSubInfos);
            inSubInfos = tidyLists[0];
            exSubInfos = tidyLists[1];
        }
        LOGGER.info("HRDataPermService trimExAdminOrg result ,inSubInfos:{}", LoggerStrUtil.collectionToStr(inSubInfos));
        return inSubInfos;
    }

    /**
     * Changes the given items in place. Example: a 36-character long number keeps its last 12
     * characters, from index 24, as the structure number. A number shorter than 12 leaves the
     * structure number as it was, but the project id is still set.
     */
    private static void resetStructNumberAndStructId(List<OrgSubInfo> inSubInfos, Long structId) {
        // 取12位长度的structnumber
        int structNumberSize = 12;
        for (OrgSubInfo orgSubInfo : inSubInfos) {
            orgSubInfo.setStructProjectId(structId);
            String structLongNumber = orgSubInfo.getLongStructNumber();
            if (structLongNumber.length() < structNumberSize) {
                continue;
            } else {
                String structNumber = structLongNumber.substring(structLongNumber.length() - structNumberSize);
                orgSubInfo.setStructNumber(structNumber);
            }
        }
    }

    private static List<OrgSubInfo> getRootNodesFromTree(Map<Long, TreeNodeInfo> treeNodeInfos) {
        List<OrgSubInfo> rootOrgInfos = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<Long, TreeNodeInfo> nodeInfoEntry : treeNodeInfos.entrySet()) {
            TreeNodeInfo node = nodeInfoEntry.getValue();
            // A parent id of null or 0 both mark a root.
            if(Objects.isNull(node.getParentId()) || Objects.equals(node.getParentId(), 0L)){
                OrgSubInfo rootOrgSubInfo = new OrgSubInfo(node.getId(), true);
                rootOrgSubInfo.setLongStructNumber(node.getLongStructNumber());
                rootOrgInfos.add(rootOrgSubInfo);
            }
        }
        return rootOrgInfos;
    }

    /**
     * step2: 裁剪排除的组织
     *
     * @param inSubInfos 纳入对象
     * @param exSubInfo 单个排除对象
     * @param treeNodeInfos 树节点集
     */
    private static void trimSingleExOnTree(List<OrgSubInfo> inSubInfos, OrgSubInfo exSubInfo, Map<Long, TreeNodeInfo> treeNodeInfos) {
        // S3.1: 定位纳入对象中模糊匹配的对象
        OrgSubInfo inPatOrgInfo = findInPatOrgInfo(inSubInfos, exSubInfo);

        // No include covers this exclude with a subtree, so there is nothing to split and the
        // lists stay as they are.
        if (Objects.isNull(inPatOrgInfo)) {
            return;
        }

        // If the parent chain does not reach the include node, findCentrePatOrgIds throws. The
        // error is logged and the include is kept whole, and the caller then drops this exclude.
        List<Long> patOrgIds;
        try {
            // S3.2 定位中间姐妹 节点
            patOrgIds = findCentrePatOrgIds(inPatOrgInfo, exSubInfo, treeNodeInfos);
        } catch (Exception ex) {
            LOGGER.error("trimSingleExOnTree error.", ex);
            return;
        }

        // Collects what replaces the covering include: the path nodes without subtree, their other
        // children and, for a node-only exclude, the excluded node's children.
        List<OrgSubInfo> toAddOrgSubInfos = Lists.newArrayListWithExpectedSize(16);
        // S3.3 逐个节点处理姐妹节点间的关系
        dealPatOrgIds(exSubInfo, treeNodeInfos, patOrgIds, toAddOrgSubInfos);

        // S3.4: 处理兄弟节点,
        if (!exSubInfo.isContainsSub()) {
            // The exclude covers only its own node, so each of its children is granted back, with
            // its subtree when it has children of its own.
            TreeNodeInfo exOrgNode = treeNodeInfos.get(exSubInfo.getOrgId());
            for (TreeNodeInfo nodeInfo : exOrgNode.getChildren()) {
                boolean isContainSub = !(CollectionUtils.isEmpty(nodeInfo.getChildren()));
                OrgSubInfo brotherOrgInfo = treeNodeInfo2OrgSubInfo(nodeInfo, isContainSub);
                toAddOrgSubInfos.add(brotherOrgInfo);
            }
        }

        // 处理完毕，模糊权限已经被破解
        inSubInfos.remove(inPatOrgInfo);
        // The covering include is removed before its pieces are added. The caller then re-tidies,
        // and later excludes under a piece are split against that piece.
        inSubInfos.addAll(toAddOrgSubInfos);
    }

    /**
     * Example: include A with subtree, tree A→B→{C,D}, exclude C. patOrgIds is [B, A], so B and A
     * are added without subtree. D is added as C's sibling, and B is skipped as A's child because
     * it is on the path.
     */
    private static void dealPatOrgIds(OrgSubInfo exSubInfo, Map<Long, TreeNodeInfo> treeNodeInfos, List<Long> patOrgIds, List<OrgSubInfo> toAddOrgSubInfos) {
        for (Long patOrgId : patOrgIds) {
            TreeNodeInfo patOrgNode = treeNodeInfos.get(patOrgId);
            // 中间节点本身，不含下级
            OrgSubInfo patOrgInfo = treeNodeInfo2OrgSubInfo(patOrgNode, false);

            toAddOrgSubInfos.add(patOrgInfo);

            // 处理子节点
            List<TreeNodeInfo> children = patOrgNode.getChildren();
            for (TreeNodeInfo nodeInfo : children) {
                // Skips the excluded node and any path node, since those are handled elsewhere.
                // Every other child keeps its whole subtree when it has children.
                if (!Objects.equals(exSubInfo.getOrgId(), nodeInfo.getId()) && !patOrgIds.contains(nodeInfo.getId())) {
                    boolean isContainSub = !(CollectionUtils.isEmpty(nodeInfo.getChildren()));
                    OrgSubInfo brotherOrgInfo = treeNodeInfo2OrgSubInfo(nodeInfo, isContainSub);
                    toAddOrgSubInfos.add(brotherOrgInfo);
                }
            }
        }
    }

    /**
     * 简化，实现部分去交换集
     *
     * @param inSubInfos 纳入对象
     * @param exSubInfos 排除对象
     * @return 数组
     */
    private static List<OrgSubInfo>[] tidySubInfos(List<OrgSubInfo> inSubInfos, List<OrgSubInfo> exSubInfos) {
        // inSubInfos & exSubInfos 逐个去重
        // 以 inSubInfos 为准，在 exSubInfos 中去掉 inSubInfos 的内部数据
        inSubInfos = PermTreeDimServiceHelper.trimRepeatedSubOrgSingleStruct(inSubInfos);
        exSubInfos = PermTreeDimServiceHelper.trimRepeatedSubOrgSingleStruct(exSubInfos);

        // Copies the includes before removeAll, so excludes equal to an original include are still
        // removed after the include list has changed.
        List<OrgSubInfo> oriInSubInfos = Lists.newArrayList(inSubInfos);

        // Exact matches, as decided by OrgSubInfo equality, cancel out and leave both lists.
        inSubInfos.removeAll(exSubInfos);
        exSubInfos.removeAll(oriInSubInfos);

        List<OrgSubInfo> finalExSubInfos = exSubInfos;
        // An include that lies under an exclude with a subtree is wholly denied, so it is dropped.
        inSubInfos = inSubInfos.stream().filter(info -> !isExistParent(info, finalExSubInfos)).collect(Collectors.toList());
        List<OrgSubInfo> finalInSubInfos = inSubInfos;
        // Only excludes under some remaining include with subtree can take anything away. The
        // others are dropped, which lets the main loops end.
        exSubInfos = exSubInfos.stream().filter(info -> isExistParent(info, finalInSubInfos)).collect(Collectors.toList());

        return new List[]{inSubInfos, exSubInfos};
    }

    /**
     * S3.1: 定位纳入对象中模糊匹配的对象
     *
     * @param inSubInfos 纳入对象
     * @param exSubInfo  单个排除对象
     * @return 模糊匹配的对象，匹配规则：排除对象为纳入对象的子孙
     */
    private static OrgSubInfo findInPatOrgInfo(List<OrgSubInfo> inSubInfos, OrgSubInfo exSubInfo) {
        for (OrgSubInfo orgSubInfo : inSubInfos) {
            String structLongNumber = orgSubInfo.getLongStructNumber();
            // The first match wins. The test also matches an include with the same long
            // number as the exclude, and findCentrePatOrgIds handles that by returning no path.
            if (PermTreeDimServiceHelper.isSelfOrUnder(exSubInfo.getLongStructNumber(), structLongNumber) && orgSubInfo.isContainsSub()) {
                return orgSubInfo;
            }
        }
        return null;
    }

    /**
     * S3.2 定位中间姐妹 节点
     * 找出模糊匹配的纳入对象与排除对象间需要分解的中间节点
     *
     * @param inPatOrgInfo  模糊匹配的纳入对象
     * @param exSubInfo     排除对象
     * @param structNodeInfos  树节点集
     * @return  中间节点
     */
    private static List<Long> findCentrePatOrgIds(OrgSubInfo inPatOrgInfo, OrgSubInfo exSubInfo, Map<Long, TreeNodeInfo> structNodeInfos){
        // 找出 inPatOrgInfo 与 exSubInfo 之间的所有祖先节点,包括 inPatOrgInfo 本身
        List<Long> centreOrgIds = Lists.newArrayListWithExpectedSize(16);
        // Include and exclude are the same node, so no path nodes are split off. Only the
        // exclude's children may be re-added by the caller.
        if (Objects.equals(inPatOrgInfo.getOrgId(), exSubInfo.getOrgId())) {
            // (父+包含子) - (父+组织) == 父+无子
            return centreOrgIds;
        }
        TreeNodeInfo currentNodeInfo = structNodeInfos.get(exSubInfo.getOrgId());
        Long parentId = currentNodeInfo.getParentId();
        // The walk starts at the exclude's parent and adds each parent id up to and including the
        // include's own id. For A→B→C with exclude C, the result is [B, A].
        centreOrgIds.add(parentId);
        while (!Objects.equals(parentId, inPatOrgInfo.getOrgId())){
            TreeNodeInfo nodeInfo = structNodeInfos.get(parentId);
            if(Objects.isNull(nodeInfo)){
                LOGGER.debug("HRDataPermService findCentrePatOrgIds parentid_not_exist.inPatOrgInfo:{},exSubInfo:{},parentId:{}", inPatOrgInfo, exSubInfo,parentId);
                // The chain reached a parent missing from the map before it met the include node.
                // trimSingleExOnTree catches this.
                throw new KDBizException("findCentrePatOrgIds parentId is null");
            }
            parentId = nodeInfo.getParentId();
            centreOrgIds.add(parentId);
        }
        LOGGER.info("HRDataPermService findCentrePatOrgIds result inPatOrgInfo:{},exSubInfo:{},centreOrgIds:{}", inPatOrgInfo, exSubInfo, centreOrgIds);
        return centreOrgIds;
    }

    /**
     * 树节点转成订阅节点
     */
    private static OrgSubInfo treeNodeInfo2OrgSubInfo(TreeNodeInfo nodeInfo, Boolean isContainSub){
        // Callers pass true only for nodes that have children, so leaves become single-node
        // entries.
        OrgSubInfo orgSubInfo = new OrgSubInfo(nodeInfo.getId(), isContainSub);
        String structLongNumber = nodeInfo.getLongStructNumber();
        orgSubInfo.setLongStructNumber(structLongNumber);
        return orgSubInfo;
    }

    /**
     * 纳入对象转成权限树
     */
    private static List<OrgSubInfo> inDimValue2OrgSubInfos(List<DimValue> dimValues, Map<Long, TreeNodeInfo> nodeInfos, List<OrgSubInfo> rootOrgInfos){
        List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(dimValues.size());
        // An empty list, or one that hasAllOrNotNullDimValue flags, is read as the whole tree and
        // replaced by the root entries.
        if (CollectionUtils.isEmpty(dimValues) || PermTreeDimServiceHelper.hasAllOrNotNullDimValue(dimValues)) {
            result.addAll(rootOrgInfos);
            // 默认走全集，补充0节点
            if(PermCheckService.containDynaCondNotNull(dimValues)){
                // Only the first value equal to "0" adds a zero org, which HRAdminOrgServiceHelper
                // builds from that value's structure project id.
                for (DimValue dimValue : dimValues) {
                    if (Objects.equals("0", dimValue.getDimVal())){
                        Long structId = dimValue.getStructProjectId();
                        OrgSubInfo orgSubInfo = HRAdminOrgServiceHelper.buildZeroOrg(structId);
                        result.add(orgSubInfo);
                        break;
                    }
                }
            }
            return result;
        }

        for (DimValue dimValue : dimValues) {
            // Each dim value must hold a numeric id, because Long.parseLong throws on anything
            // else.
            Long orgId = Long.parseLong(dimValue.getDimVal());
            OrgSubInfo orgSubInfo = new OrgSubInfo(orgId, dimValue.isContainsSub());
            // 获取结构化编码
            orgSubInfo.setStructProjectId(dimValue.getStructProjectId());
            TreeNodeInfo nodeInfo = nodeInfos.get(orgId);
            // A value that is missing from the tree is kept with the marker long number instead of
            // being dropped.
            if (!Objects.isNull(nodeInfo)) {
                String structLongNumber = nodeInfo.getLongStructNumber();
                orgSubInfo.setLongStructNumber(structLongNumber);
            } else {
                // 维度值不在指定人员结构或已经失效
                orgSubInfo.setLongStructNumber("UNKNOWN");
            }
            result.add(orgSubInfo);
        }

        return result;
    }

    /**
     * 排除对象转成权限树
     */
    private static List<OrgSubInfo> exDimValue2OrgSubInfos(List<DimValue> dimValues, Map<Long, TreeNodeInfo> nodeInfos){
        // Unlike includes, excludes have no "all" case and always take their long number from the
        // tree node map.
        List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(dimValues.size());

        for (DimValue dimValue : dimValues) {
            Long orgId = Long.parseLong(dimValue.getDimVal());
            OrgSubInfo orgSubInfo = new OrgSubInfo(orgId, dimValue.isContainsSub());

            TreeNodeInfo nodeInfo = nodeInfos.get(orgId);
            if (Objects.isNull(nodeInfo)) {
                // 维度值不在指定人员结构或已经失效
                continue;
            }
            String structLongNumber = nodeInfo.getLongStructNumber();
            orgSubInfo.setLongStructNumber(structLongNumber);
            orgSubInfo.setStructProjectId(dimValue.getStructProjectId());

            result.add(orgSubInfo);
        }

        return result;
    }

    /**
     * Returns true when some item in the list has a subtree and a long number that is the given
     * item's own or an ancestor's. It is used both to find includes under excludes and to find excludes under
     * includes.
     */
    private static boolean isExistParent(OrgSubInfo exSubInfo, List<OrgSubInfo> inSubInfos){
        String exLongNumber = exSubInfo.getLongStructNumber();
        for (OrgSubInfo inSubInfo : inSubInfos) {
            if(PermTreeDimServiceHelper.isSelfOrUnder(exLongNumber, inSubInfo.getLongStructNumber()) && inSubInfo.isContainsSub()){
                return true;
            }
        }
        return false;
    }
}
