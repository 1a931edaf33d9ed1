/*
 * Builds a permission dimension tree in a form view and keeps the selected-entries grid
 * "entryentity" and the page cache in step with checks on that tree. buildTree gets a root node
 * and the data rows through PermCommonTreeSupplier, links rows into TreeNodes by parent id, and
 * disables nodes the operator may not assign. It stores two maps in the page cache: "dataInfo"
 * maps a node id to its id, name, number, parentId and haschildren, and "parentMap" maps a parent
 * id to its child ids and their info. handleTreeNodeCheck reads both maps, so buildTree must run
 * first. Checking adds grid rows, with descendants when "cbincludesub" is set, and unchecking
 * removes them, while a JSON copy under "originalEntryValue" is updated alongside; handleClearAll
 * and handleOk finish the flow.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ExpandTreeNodeEventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterExtPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 通用的权限维度树工具类
 */
@ExcludeFromJacocoGeneratedReport
public class PermCommonTreeHelper {
    private static final Log LOG = LogFactory.getLog(PermCommonTreeHelper.class);
    /**
     * Maps an entity number to the entity actually queried for the root node; entity numbers not
     * listed here query themselves.
     */
    private static final Map<String, String> NUMBER_STRUCT_MAP = Maps.newHashMapWithExpectedSize(4);
    /**
     * Maps an entity number to the field that holds the node id in the root query; unlisted
     * entities use "id".
     */
    private static final Map<String, String> NUMBER_ID_MAP = Maps.newHashMapWithExpectedSize(4);
    /**
     * Maps an entity number to the field that holds the node name in the root query; unlisted
     * entities use "name".
     */
    private static final Map<String, String> NUMBER_NAME_MAP = Maps.newHashMapWithExpectedSize(4);
    /**
     * Maps an entity number to the field compared with 0 to find the top-level record; unlisted
     * entities, including bos_org, use "parent".
     */
    private static final Map<String, String> NUMBER_PARENT_MAP = Maps.newHashMapWithExpectedSize(2);
    static {
        // 各个维度需要额外处理的常量
        // 组织数据-结构实体编号
        NUMBER_STRUCT_MAP.put("bos_org", "bos_org_structure");
        NUMBER_STRUCT_MAP.put("haos_adminorgdetail", "haos_adminorgstruct");
        NUMBER_STRUCT_MAP.put("haos_adminorghrf7", "haos_adminorgstruct");

        // 组织数据-组织id字段名
        NUMBER_ID_MAP.put("bos_org", "org.id");
        NUMBER_ID_MAP.put("haos_adminorgdetail", "adminorg.id");
        NUMBER_ID_MAP.put("haos_adminorghrf7", "adminorg.id");

        // 组织数据-组织名称字段
        NUMBER_NAME_MAP.put("bos_org", "org.name");
        NUMBER_NAME_MAP.put("haos_adminorgdetail", "adminorg.name");
        NUMBER_NAME_MAP.put("haos_adminorghrf7", "adminorg.name");

        // 组织数据-上级组织字段
        NUMBER_PARENT_MAP.put("haos_adminorgdetail", "parentorg");
        NUMBER_PARENT_MAP.put("haos_adminorghrf7", "parentorg");
    }

    /**
     * Private so that the holder's single instance is the only one; callers go through
     * getInstance.
     */
    private PermCommonTreeHelper() {
    }

    /**
     * The holder class is initialised on the first call, so the instance is created lazily and
     * exactly once under the JVM's class initialisation rules.
     */
    public static PermCommonTreeHelper getInstance() {
        return PermCommonTreeHandler.INSTANCE;
    }

    /**
     * 单例使用静态内部类来实现
     */
    private static class PermCommonTreeHandler {

        private static final PermCommonTreeHelper INSTANCE = new PermCommonTreeHelper();
    }

    /**
     * 绘制维度树
     * 
     * @param formView 表单页面
     * @param text     查询文本，非空时展开节点
     * @return 树对象
     */
    public TreeNode buildTree(IFormView formView, String text) {
        // 当前操作人在组织责任管理/角色管理功能下的有权限的组织
        String currentHrBuFunc =
            (String)formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        // 是否跳过权限控制
        boolean skipPermissionControl = HRStringUtils.equals("1",
            (String)formView.getFormShowParameter().getCustomParam("skipPermissionControl"));
        // 是否显示禁用数据
        boolean showDisable = (boolean)formView.getModel().getValue("showdisable");
        // The root comes from its own query, and its id is the key used later to find its children
        // in parent2Child; rows whose parent id differs from it never hang under the root.
        TreeNode rootNode = getRootNode(formView);
        // 查询数据范围
        DynamicObject[] infos = getDataInfo(formView, text, showDisable);
        // 判断是否是管理员,并获取当前操作人在组织责任管理/角色管理功能下的有权限的组织，用来控制是否可以分配的标志
        Pair<Boolean, List<Long>> permAdminFunc = getHasPermAdminFunc(currentHrBuFunc, skipPermissionControl);
        TreeView treeview = this.getView(formView);
        HRPageCache pageCache = new HRPageCache(formView);
        // All three collections are sized by the row count, since each row yields at most one node
        // and one info map.
        Map<String, Map<String, String>> dataInfo = Maps.newHashMapWithExpectedSize(infos.length);
        Map<String, Map<String, Map<String, String>>> parentMap = Maps.newHashMapWithExpectedSize(infos.length);
        List<TreeNode> nodeList = Lists.newArrayListWithCapacity(infos.length);
        String entityNumber =
            (String)formView.getFormShowParameter().getCustomParam("entityNumber");
        // The grey label text differs by entity: bos_org nodes are labelled from the isfreeze
        // flag, all other entities from an enable value of "0".
        String disabledPrefix;
        if ("bos_org".equals(entityNumber)) {
            disabledPrefix = ResManager.loadKDString("已封存", "PermCommonTreeHelper_4", "hrmp-hrcs-business", new Object[0]);
        } else {
            disabledPrefix = ResManager.loadKDString("已禁用", "PermCommonTreeHelper_3", "hrmp-hrcs-business", new Object[0]);
        }

        for (DynamicObject dynamicObject : infos) {
            // key值, 不同entityNumber情况下，获取对应的值
            Map<String, String> nodeValue = this.getNodeValue(formView, dynamicObject);
            String nodeId = nodeValue.get("id");
            String nodeName = nodeValue.get("name");
            String nodeNumber = nodeValue.get("number");
            String parentId = nodeValue.get("parent");
            // Rows with a repeated id are skipped entirely, so the first row wins and neither the
            // tree nor the cached maps get a second copy.
            if (dataInfo.containsKey(nodeId)) {
                continue;
            }
            // A row with parent "0" or no parent is not turned into a new node; it only gives its
            // number and disabled state to the rootNode from getRootNode, so every such row
            // updates that same root.
            if (HRStringUtils.equals("0", parentId) || HRStringUtils.isEmpty(parentId)) {
                rootNode.setLongNumber(nodeNumber);
                if (!permAdminFunc.getKey()) {
                    // Unless the operator is unrestricted, a node is disabled when its id is
                    // missing from the permitted org ids; Long.parseLong requires node ids to be
                    // numeric strings, or it throws NumberFormatException.
                    rootNode.setDisabled(!permAdminFunc.getValue().contains(Long.parseLong(nodeId)));
                }
                // 根节点添加到树控件上
                treeview.addNode(rootNode);
                treeview.expand(rootNode.getId());
            } else {
                // The first argument is the parent id, which the grouping below uses to attach the
                // node to its parent.
                TreeNode treeNode = new TreeNode(parentId, nodeId, nodeName);
                boolean addLabel;
                if ("bos_org".equals(entityNumber)) {
                    addLabel = dynamicObject.getBoolean("isfreeze");
                } else {
                    addLabel = "0".equals(nodeValue.get("enable"));
                }
                if (addLabel) {
                    // 对已禁用的树节点添加标签
                    List<TreeNodeLabel> labelPara = Lists.newArrayListWithExpectedSize(2);
                    TreeNodeLabel treeNodeLabel = new TreeNodeLabel();
                    treeNodeLabel.setColor("#999999");
                    treeNodeLabel.setLabel(disabledPrefix);
                    labelPara.add(treeNodeLabel);
                    treeNode.setLabelPara(labelPara);
                    // Labels are attached only to frozen or disabled nodes; enabled nodes carry no
                    // label list.
                    treeNode.setLabelShowType(1);
                }
                treeNode.setLongNumber(nodeNumber);
                if (!permAdminFunc.getKey()) {
                    treeNode.setDisabled(!permAdminFunc.getValue().contains(Long.parseLong(nodeId)));
                }
                nodeList.add(treeNode);
                // With search text every returned node is expanded, so matches deep in the tree
                // become visible without manual clicks.
                if (!HRStringUtils.isEmpty(text)) {
                    // 自动展开节点
                    treeview.expand(treeNode.getId());
                }
            }
            // 节点信息
            Map<String, String> tempMap = Maps.newHashMapWithExpectedSize(3);
            // Rows are grouped under their parent id, so root rows land under "0" or under an
            // empty or null key.
            Map<String, Map<String, String>> childrenMap = parentMap.get(parentId);
            // 父节点下的子节点
            if (CollectionUtils.isEmpty(childrenMap)) {
                childrenMap = new HashMap<>(16);
            }
            Map<String, String> tempNode = childrenMap.get(nodeId);
            if (Objects.isNull(tempNode)) {
                childrenMap.put(nodeId, tempMap);
                parentMap.put(parentId, childrenMap);
            }
            // 子节点的信息
            tempMap.put("id", nodeId);
            tempMap.put("name", nodeName);
            tempMap.put("number", nodeNumber);
            tempMap.put("parentId", parentId);
            dataInfo.put(nodeId, tempMap);
        }
        // 把子节点存入父节点的子节点列表
        Map<String, List<TreeNode>> parent2Child =
            nodeList.stream().collect(Collectors.groupingBy(TreeNode::getParentid));
        parent2Child.values().forEach(nodes -> {
            nodes.forEach(node -> node.setChildren(parent2Child.get(node.getId())));
        });

        // 构造树对象
        List<TreeNode> rootChilds = parent2Child.get(rootNode.getId());
        LOG.info("buildTree() rootChilds.length:{}", rootChilds == null ? 0 : rootChilds.size());
        rootNode.setChildren(rootChilds);
        // haschildren is "1" when any non-root node names the key as parent, else "0"; the root
        // row's entry is set the same way since it is keyed by its own id.
        dataInfo.forEach((key, info) -> {
            String previous =
                info.put("haschildren", CollectionUtils.isEmpty(parent2Child.get(key)) ? "0" : "1");
        });
        Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
        treeProMap.put("cpn", Boolean.FALSE);
        // 更新树控件属性
        formView.updateControlMetadata("treeview", treeProMap);
        // Cached under the keys that handleTreeNodeCheck reads back when the user checks or
        // unchecks a node.
        pageCache.put("dataInfo", dataInfo);
        pageCache.put("parentMap", parentMap);
        // An effectively final copy of the root is needed because rootNode is reassigned below and
        // the lambdas must capture a fixed value.
        TreeNode tempFinalTreeNode = rootNode;
        // 返回树之前的后处理
        HRPluginProxy<IRoleDimF7CustomFilterExtPlugin> proxy =
            new HRPluginProxy<>(null, IRoleDimF7CustomFilterExtPlugin.class,
                "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
        ExpandTreeNodeEventArgs eventArgs = new ExpandTreeNodeEventArgs();
        eventArgs.setTreeNodes(Collections.singletonList(tempFinalTreeNode));
        eventArgs.setCustomParams(formView.getFormShowParameter().getCustomParams());
        // The first non-null list returned by the plugins is taken, or the original root alone
        // when there is none; the first node of that list becomes the result, and an empty list
        // also falls back to the original root.
        List<TreeNode> treeNodeList = proxy.callReplace(plugin -> {
            plugin.afterExpandTreeNode(eventArgs);
            return eventArgs.getTreeNodes();
        }).stream().filter(Objects::nonNull).findFirst().orElseGet(() -> Collections.singletonList(tempFinalTreeNode));
        rootNode = treeNodeList.stream().findFirst().orElse(tempFinalTreeNode);
        LOG.info("Complete tree node post process.");
        return rootNode;
    }

    /**
     * 获取根节点
     * 
     * @param formView 表单视图
     * @return 根节点
     */
    public TreeNode getRootNode(IFormView formView) {
        // 获取基础过滤条件
        List<QFilter> baseFilter = PermCommonTreeSupplier.getInstance().getFilter(formView, true);
        String entityNumber =
            (String)formView.getFormShowParameter().getCustomParam("entityNumber");
        LOG.info("getRootNode() entityNumber:{}", entityNumber);
        // 根据维度区分最顶级父维度关联字段
        baseFilter
            .add(new QFilter(NUMBER_PARENT_MAP.getOrDefault(entityNumber, "parent"), "=", 0));
        // 获取实体对象
        HRBaseServiceHelper helper =
            new HRBaseServiceHelper(NUMBER_STRUCT_MAP.getOrDefault(entityNumber, entityNumber));
        String id = NUMBER_ID_MAP.getOrDefault(entityNumber, "id");
        String name = NUMBER_NAME_MAP.getOrDefault(entityNumber, "name");
        // 这里是获取顶级的，可能存在多个树根节点
        DynamicObject org = helper.queryOriginalOne(id + "," + name, HRPermCommonUtil.listToQFilters(baseFilter));
        if (Objects.isNull(org)) {
            LOG.error("getRootNode() is null.");
            // With no top-level record the root falls back to the HR root org id with the text
            // "ALL", and "treeViewRootNodeId" is not written on this path.
            return new TreeNode("", OrgServiceUtil.getHRRootOrgId() + "", "ALL", true);
        }
        TreeNode rootNode = new TreeNode("", org.getString(id), org.getString(name), true);
        LOG.info("getRootNode() rooNode:{}", rootNode);
        // handleTreeNodeCheck reads this id to keep the root out of the grid rows it inserts.
        formView.getPageCache().put("treeViewRootNodeId", rootNode.getId());
        return rootNode;
    }



    /**
     * 获取数据范围
     * 
     * @param formView 表单视图
     * @param text 查询文本
     * @param showDisable 是否显示禁用数据
     * @return 数据范围
     */
    public DynamicObject[] getDataInfo(IFormView formView, String text, boolean showDisable) {
        String entityNumber =
            (String)formView.getFormShowParameter().getCustomParam("entityNumber");
        LOG.info("getDataInfo() entityNumber:{}", entityNumber);
        // Each entity number may have its own supplier; only the chosen one is invoked, and entity
        // numbers without one use the common query.
        Map<String, Supplier<DynamicObject[]>> dataInfoAction =
            PermCommonTreeSupplier.getInstance().getDataInfoAction(formView, text, showDisable);
        Supplier<DynamicObject[]> supplier = dataInfoAction.get(entityNumber);
        DynamicObject[] infos;
        if (Objects.isNull(supplier)) {
            infos = PermCommonTreeSupplier.getInstance().getDataInfoCommon(formView, text, showDisable);
        } else {
            infos = supplier.get();
        }
        return infos;
    }

    /**
     * 判断是否是管理员,并获取当前操作人在组织责任管理/角色管理功能下的有权限的组织，用来控制是否可以分配的标志
     * 
     * @param currentHrBuFunc 当前功能的ID
     * @param skipPermissionControl 是否跳过权限控制
     * @return 不受控时返回true和空集合，否则返回false和有权限的组织
     */
    public static Pair<Boolean, List<Long>> getHasPermAdminFunc(String currentHrBuFunc, boolean skipPermissionControl) {
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // Returns unrestricted when the caller skips permission control, no function id is given,
        // or the user's minimum group level falls in 0 to 2; e.g. level 3 with function "123"
        // instead yields false and the org ids from getAdminGroupFunc(123).
        if (skipPermissionControl || HRStringUtils.isEmpty(currentHrBuFunc) || (level >= 0 && level <= 2)) {
            return Pair.of(true, Collections.emptyList());
        }
        // The function id must be a numeric string, or parseLong throws.
        long currentHRbuCaFunc = Long.parseLong(currentHrBuFunc);
        List<Long> adminGroupOrgIds = HRPermServiceHelper.getAdminGroupFunc(currentHRbuCaFunc);
        return Pair.of(false, adminGroupOrgIds);
    }

    /**
     * 获取字段值
     * 
     * @param formView 表单视图
     * @param dynamicObject 字段值
     * @return 不同实体编号下的目标值
     */
    private Map<String, String> getNodeValue(IFormView formView, DynamicObject dynamicObject) {
        String entityNumber =
            (String)formView.getFormShowParameter().getCustomParam("entityNumber");
        // Same dispatch as getDataInfo: an entity-specific supplier when one exists, otherwise the
        // common mapping; buildTree reads the keys id, name, number, parent and enable from the
        // result.
        Map<String, Supplier<Map<String, String>>> treeNodeValueAction =
            PermCommonTreeSupplier.getInstance().getTreeNodeValueAction(dynamicObject);
        Supplier<Map<String, String>> valueSupplier = treeNodeValueAction.get(entityNumber);
        Map<String, String> nodeValue;
        if (Objects.isNull(valueSupplier)) {
            nodeValue = PermCommonTreeSupplier.getInstance().getNodeValue4Common(dynamicObject);
        } else {
            nodeValue = valueSupplier.get();
        }
        return nodeValue;
    }

    /**
     * 从父节点查询子节点的信息
     * 
     * @param parentMap 父节点对应子节点信息
     * @param nodeList 节点list
     * @param childDataEntry 子节点信息
     * @return 子节点id
     */
    public static String queryChildren(Map<String, Map<String, Map<String, String>>> parentMap, List<TreeNode> nodeList,
        Map.Entry<String, Map<String, String>> childDataEntry) {
        // 子节点id
        String childId = childDataEntry.getKey();
        // 子节点信息
        Map<String, String> childDataInfo = childDataEntry.getValue();
        // A child counts as a parent node when parentMap holds a non-empty child map under its id;
        // the new node is appended to nodeList and its id is returned.
        Map<String, Map<String, String>> tempMap = parentMap.get(childId);
        boolean isParent = !CollectionUtils.isEmpty(tempMap);
        nodeList.add(new TreeNode(childDataInfo.get("parentId"), childDataInfo.get("id"),
            childDataInfo.get("name"), isParent));
        return childId;
    }

    /**
     * 获取子节点
     *
     * @param id 父节点id
     * @param parentMap 父节点和子节点信息
     * @param nodeSet 子节点id集合
     */
    private static void getChildrenNodes(String id, Map<String, Map<String, Map<String, String>>> parentMap, Set<String> nodeSet) {
        // Walks parentMap depth first and adds every descendant id to nodeSet; the recursion runs
        // before the add, so deeper ids are added first, e.g. {A:{B}, B:{C}} from A adds C then B.
        Map<String, Map<String, String>> childrenMap = parentMap.get(id);
        // 没有子节点则是叶子节点
        if (CollectionUtils.isEmpty(childrenMap)) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> tempMap : childrenMap.entrySet()) {
            // 子节点信息
            Map<String, String> child = tempMap.getValue();
            String nodeId = child.get("id");
            getChildrenNodes(nodeId, parentMap, nodeSet);
            nodeSet.add(nodeId);
        }
    }

    /**
     * 将子节点加入分录和勾选节点列表
     * 
     * @param model 数据模型
     * @param index 子节点在分录中的下标
     * @param id 父节点id
     * @param parentMap 父节点和子节点信息
     * @param nodeList 勾选的树节点
     * @param rootNodeId 根结点ID
     * @param existedIds 已选择的节点ID
     */
    private static void buildCheckNodes(IDataModel model, int index, String id,
        Map<String, Map<String, Map<String, String>>> parentMap, List<TreeNode> nodeList, String rootNodeId,
        Set<String> existedIds) {
        // Inserts grid rows for all descendants of id and collects their tree nodes, stopping at
        // leaves that have no entry in parentMap.
        Map<String, Map<String, String>> childrenMap = parentMap.get(id);
        // 没有子节点则是叶子节点
        if (CollectionUtils.isEmpty(childrenMap)) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> tempMap : childrenMap.entrySet()) {
            // 子节点信息
            Map<String, String> child = tempMap.getValue();
            String parentId = child.get("parentId");
            String childId = child.get("id");
            String name = child.get("name");
            // A child already in the grid is skipped together with its whole subtree, since the
            // recursion below is not reached for it.
            if (existedIds.contains(childId)) {
                continue;
            }
            // index is an int passed by value, so the recursive call inserts descendant rows at
            // this level's current index, and the insert for the child at that same index pushes
            // them down, leaving the child's row above its descendants.
            buildCheckNodes(model, index, childId, parentMap, nodeList, rootNodeId, existedIds);
            Map<String, Map<String, String>> tempChilrenMap = parentMap.get(childId);
            // 子节点下有子节点，则不是叶子节点
            boolean isParent = !CollectionUtils.isEmpty(tempChilrenMap);
            // The root never gets a grid row, but its tree node is still collected so the tree
            // control checks it.
            if (!HRStringUtils.equals(rootNodeId, childId)) {
                model.insertEntryRow("entryentity", index);
                model.setValue("id", childId, index);
                model.setValue("name", name, index);
                model.setValue("number", child.get("number"), index);
                model.setValue("haschildren", isParent ? "1" : "0", index);
                index++;
            }
            TreeNode treeNode = new TreeNode(parentId, childId, name, isParent);
            // The number goes into longNumber because updateMemoryEntry reads it back from there
            // as the entry's number.
            treeNode.setLongNumber(child.get("number"));
            nodeList.add(treeNode);
        }
    }

    /**
     * 树节点悬浮多选框checkbox选中事件
     * 
     * @param formView 表单视图
     * @param treeNodeCheckEvent 树控件选中事件
     * @param notHasRightIds 不可编辑的分录ID
     */
    public void handleTreeNodeCheck(IFormView formView, TreeNodeCheckEvent treeNodeCheckEvent,
        List<String> notHasRightIds) {
        IPageCache cache = formView.getPageCache();
        // While the page cache holds a non-empty "deleteEntry" flag, check events are ignored
        // completely.
        String deleteEntryFlag = cache.get("deleteEntry");
        if (HRStringUtils.isNotEmpty(deleteEntryFlag)) {
            return;
        }
        TreeView treeView = (TreeView)treeNodeCheckEvent.getSource();
        IDataModel model = formView.getModel();
        // 是否已勾选
        boolean checked = treeNodeCheckEvent.getChecked();
        String nodeid = (String)treeNodeCheckEvent.getNodeId();
        treeNodeCheckEvent.getExpandedNode();
        // 是否包含下级
        boolean includeSub = (boolean)model.getValue("cbincludesub");

        HRPageCache pageCache = new HRPageCache(formView);
        // 根结点ID
        String rootNodeId = pageCache.get("treeViewRootNodeId", String.class);
        // 已选择列表
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        // Both cached maps come from buildTree, so this handler only works after the tree has been
        // built in the same page.
        Map<String, Map<String, Map<String, String>>> parentMap = pageCache.get("parentMap", Map.class);
        if (checked) {
            // New rows are appended after the rows already in the grid.
            int index = collection.size();
            List<TreeNode> nodeList = new ArrayList<>();
            // All inserts and setValue calls happen between beginInit and endInit, and the grid is
            // refreshed once by updateView at the end.
            model.beginInit();
            Map<String, Map<String, String>> dataInfoMap = pageCache.get("dataInfo", Map.class);
            // nodeid must be a key of the cached dataInfo; the lookup below assumes the info map
            // is present.
            Map<String, String> dataInfo = dataInfoMap.get(nodeid);
            String id = dataInfo.get("id");
            // Ids already in the grid, used both to skip the checked node itself and, in
            // buildCheckNodes, to skip children already chosen.
            Set<String> existedIds =
                collection.stream().map(dyno -> dyno.getString("id")).collect(Collectors.toSet());
            // If the node is already selected nothing is inserted and the memory copy is
            // unchanged, but the read-only pass below still runs.
            if (!existedIds.contains(dataInfo.get("id"))) {
                model.insertEntryRow("entryentity", index);
                model.setValue("id", dataInfo.get("id"), index);
                model.setValue("name", dataInfo.get("name"), index);
                model.setValue("number", dataInfo.get("number"), index);
                model.setValue("haschildren", dataInfo.get("haschildren"), index);
                index++;
                // 如果包含下级则添加子级数据
                if (includeSub) {
                    // index has already moved past the node's own row, so its descendants are
                    // inserted below it, and the collected nodes are then checked in the tree.
                    buildCheckNodes(model, index, id, parentMap, nodeList, rootNodeId, existedIds);
                    treeView.checkNodes(nodeList);
                }
                // 更新缓存中的分录值
                this.updateMemoryEntry(formView, dataInfo, includeSub, nodeList);
            }
            // 无权限的分录设为只读
            DynamicObjectCollection entities = model.getEntryEntity("entryentity");
            // Runs only when there are restricted ids; for each matching row the includesub and
            // haschildren cells are made non-editable.
            for (int tmpIndex = 0; !notHasRightIds.isEmpty() && tmpIndex < entities.size(); tmpIndex++) {
                if (notHasRightIds.contains(entities.get(tmpIndex).getString("id"))) {
                    formView.setEnable(Boolean.FALSE, tmpIndex,
                        new String[] {"includesub", "haschildren"});
                }
            }
            model.endInit();
            formView.updateView("entryentity");
        } else {
            // 未勾选状态
            List<Integer> collectionIndex = Lists.newArrayList();
            List<String> uncheckList = Lists.newArrayList();
            Set<String> childrenNodes = Sets.newHashSet();
            // The unchecked node is always removed; with includeSub every descendant found through
            // parentMap is removed as well.
            childrenNodes.add(nodeid);
            // 判断是否包含子节点
            if (includeSub) {
                getChildrenNodes(nodeid, parentMap, childrenNodes);
            }
            // Collects the grid indexes to delete and the ids found at them, so only ids actually
            // in the grid are unchecked afterwards.
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject item = collection.get(i);
                String nodeId = item.getString("id");
                if (childrenNodes.contains(nodeId)) {
                    collectionIndex.add(i);
                    uncheckList.add(nodeId);
                }

            }
            if (!CollectionUtils.isEmpty(collectionIndex)) {
                int[] resultArr = collectionIndex.stream().mapToInt(value -> value).toArray();
                // pagecache放入取消勾选标记
                pageCache.put("uncheck", "1");
                model.deleteEntryRows("entryentity", resultArr);
                pageCache.remove("uncheck");
            }
            // 包含下级或为根节点时取消勾选对应树节点
            if (includeSub || HRStringUtils.equals(rootNodeId, nodeid)) {
                treeView.uncheckNodes(uncheckList);
            }
            // 删除缓存中对应的分录
            this.deleteMemoryEntry(formView, uncheckList);
        }
    }

    /**
     * 更新缓存中的分录值
     * 
     * @param formView 表单视图
     * @param dataInfo 已选节点信息
     * @param includeSub 是否包含下级
     * @param nodeList 树节点
     */
    private void updateMemoryEntry(IFormView formView, Map<String, String> dataInfo, boolean includeSub,
        List<TreeNode> nodeList) {
        // 原分录值
        String originalEntryValue = formView.getPageCache().get("originalEntryValue");
        // The memory copy is only maintained when one already exists in the page cache; this
        // method never creates it.
        if (HRStringUtils.isEmpty(originalEntryValue)) {
            return;
        }
        // 获取缓存中的分录值
        List<PermDimTreeEntryModel> memoryEntry = getMemoryEntry(formView);
        PermDimTreeEntryModel parentModel = new PermDimTreeEntryModel();
        parentModel.setId(dataInfo.get("id"));
        parentModel.setNumber(dataInfo.get("number"));
        parentModel.setName(dataInfo.get("name"));
        parentModel.setHaschildren("1".equals(dataInfo.get("haschildren")));
        memoryEntry.add(parentModel);
        // 如果包含下级加入所有子级数据
        if (includeSub) {
            nodeList.forEach(node -> {
                PermDimTreeEntryModel model = new PermDimTreeEntryModel();
                model.setId(node.getId());
                // The entry number is read from longNumber, which buildCheckNodes filled with the
                // child's number.
                model.setNumber(node.getLongNumber());
                model.setName(node.getText());
                // haschildren here follows whether the node has a children list, not the isParent
                // flag given when the node was built.
                model.setHaschildren(!Objects.isNull(node.getChildren()));
                memoryEntry.add(model);
            });
        }
        // The whole list is written back as JSON, replacing the previous value.
        formView.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
    }

    /**
     * 删除缓存中对应的分录值
     * 
     * @param formView 表单视图
     * @param uncheckList 取消勾选的树节点集合
     */
    private void deleteMemoryEntry(IFormView formView, List<String> uncheckList) {
        // 原分录值
        String originalEntryValue = formView.getPageCache().get("originalEntryValue");
        if (HRStringUtils.isEmpty(originalEntryValue)) {
            return;
        }
        List<PermDimTreeEntryModel> memoryEntry = getMemoryEntry(formView);
        // Removes every cached entry whose id was unchecked; ids not in the cache are ignored.
        memoryEntry.removeIf(model -> uncheckList.contains(model.getId()));
        formView.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
    }

    /**
     * 获取缓存中的分录值
     * 
     * @param formView 表单视图
     * @return 按序号排序的分录值
     */
    public List<PermDimTreeEntryModel> getMemoryEntry(IFormView formView) {
        // Parses the JSON under "originalEntryValue"; an empty or missing result becomes a new
        // empty list so callers can add to it.
        List<PermDimTreeEntryModel> memoryEntryTemp = SerializationUtils
            .fromJsonStringToList(formView.getPageCache().get("originalEntryValue"), PermDimTreeEntryModel.class);
        if (CollectionUtils.isEmpty(memoryEntryTemp)) {
            return Lists.newArrayListWithExpectedSize(1);
        }
        // Entries are returned in ascending seq order as a new list, so changes to it reach the
        // cache only when the caller writes it back.
        return memoryEntryTemp.stream().sorted(Comparator.comparing(PermDimTreeEntryModel::getSeq))
            .collect(Collectors.toList());
    }

    /**
     * 清空已选择
     * 
     * @param formView 表单视图
     */
    public static void handleClearAll(IFormView formView) {
        EntryGrid eg = formView.getControl("entryentity");
        int[] selectRows = eg.getSelectRows();
        // With no grid rows selected the user gets a tip and nothing changes.
        if (selectRows.length == 0) {
            formView.showTipNotification(
                ResManager.loadKDString("请选择需要清空的数据。", "PermCommonTreeHelper_2", "hrmp-hrcs-business", new Object[0]));
            return;
        }
        TreeView treeView = formView.getControl("treeview");
        // Ids are read before the delete because deleting rows shifts the remaining row indexes.
        List<String> selectRowIds = Lists.newArrayListWithExpectedSize(selectRows.length);
        for (int selectRow : selectRows) {
            String nodeId = (String)formView.getModel().getValue("id", selectRow);
            selectRowIds.add(nodeId);
        }
        // The tree nodes are unchecked by the ids of the selected rows.
        treeView.uncheckNodes(selectRowIds);
        formView.getModel().deleteEntryRows("entryentity", selectRows);
        eg.selectRows(-1);
        // The memory copy, when present, drops the same ids as the grid.
        if (!HRStringUtils.isEmpty(formView.getPageCache().get("originalEntryValue"))) {
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(formView);
            memoryEntry.removeIf(model -> selectRowIds.contains(model.getId()));
            formView.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
        }
    }

    /**
     * 树节点多选OK事件
     * 
     * @param formView 表单视图
     */
    public static void handleOk(IFormView formView) {
        // 获取已选择的分录
        DynamicObjectCollection collection = formView.getModel().getEntryEntity("entryentity");
        String controlId =
            (String)formView.getFormShowParameter().getCustomParam("controlId");
        String dimensionNumber = (String)formView.getFormShowParameter().getCustomParam("dimensionNumber");
        String dimId = (String)formView.getFormShowParameter().getCustomParam("dimId");
        String htmlControlKey =
            (String)formView.getFormShowParameter().getCustomParam("htmlControlKey");
        // The map gets seven keys; the size passed to the factory is only a capacity hint.
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        returnData.put("controlId", controlId);
        returnData.put("dimensionNumber", dimensionNumber);
        returnData.put("dimId", dimId);
        // The entry collection is passed as is, carrying every selected row with its id, name,
        // number and haschildren values.
        returnData.put("collection", collection);
        returnData.put("htmlControlKey", htmlControlKey);
        returnData.put("treeListEntityId", formView.getEntityId());
        // Data is handed to the parent form before the view closes.
        formView.returnDataToParent(returnData);
        formView.close();
    }

    /**
     * 获取树控件
     * 
     * @param formView 表单对象
     * @return 树控件对象
     */
    private TreeView getView(IFormView formView) {
        // The same "treeview" key whose metadata buildTree updates.
        return formView.getControl("treeview");
    }
}
