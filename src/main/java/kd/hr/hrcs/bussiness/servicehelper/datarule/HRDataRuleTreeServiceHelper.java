/*
 * Builds the left-hand tree and expands it on demand, with three levels below a root: clouds, then
 * apps, then entities. reBuildWholeTree clears the TreeView, puts sorted cloud nodes under a
 * freshly built root, and clicks that root. Later expansions call handleExpandNodeClick with the
 * id of the expanded node. Node ids have the form prefix_split_realId, and the prefix chooses what
 * gets loaded: a "1" node expands into app nodes ("2"), and a "2" node expands into entity leaves
 * ("3"). All nodes go into the one TreeView given to the constructor.
 */
package kd.hr.hrcs.bussiness.servicehelper.datarule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

public class HRDataRuleTreeServiceHelper {
    /**
     * The control every method writes to; it is the only per-instance state, so one instance
     * serves one tree.
     */
    private TreeView treeView;
    private static final Log LOGGER = LogFactory.getLog(HRDataRuleTreeServiceHelper.class);

    public HRDataRuleTreeServiceHelper(TreeView treeView) {
        this.treeView = treeView;
    }

    /**
     * 重新构建左边菜单
     */
    public void reBuildWholeTree() {
        // Clearing first makes a rebuild replace the tree; without it the new root and clouds
        // would sit next to the old ones.
        treeView.deleteAllNodes();
        // 重建根节点以及它的子节点
        TreeNode rootNode = HRDataRuleTreeSearchServiceHelper.buildRootNode();
        // 重建公有云或者私有云的所有云
        addCloudNode(rootNode);
        // 把当前根节点添加到左边tree树中
        this.treeView.addNode(rootNode);
        // 选择根节点
        treeView.focusNode(rootNode);
        // 点击节点
        treeView.treeNodeClick("", rootNode.getId());
    }

    private void addCloudNode(TreeNode rootNode) {
        // Each map needs an "id" that contains "_split_" and a "name"; the comparator reads the
        // part after "_split_" and throws on ids without it.
        List<Map<String, String>> bizCloudNodeList = HRDataRuleServiceHelper.getBizCloud();
        String parentId = rootNode.getId();
//        排序
        sortCloudNodes(bizCloudNodeList);
        for (Map<String, String> bizCloudNode : bizCloudNodeList) {
            String id = bizCloudNode.get("id");
            String name = bizCloudNode.get("name");
            // Clouds are created as parent nodes so they can be expanded, which leads back to
            // handleExpandNodeClick with the cloud id.
            TreeNode cloudNode = new TreeNode(parentId, id, name, true);
            rootNode.addChild(cloudNode);
        }
    }

    private void sortCloudNodes(List<Map<String, String>> bizCloudNodeList) {
        List<String> orderedCloudIds= HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
        // Orders clouds by the position of their real id in the ascending order list; with list
        // [a, b] and ids 1_split_b, 1_split_x, 1_split_a the result is a, b, x.
        Collections.sort(bizCloudNodeList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                String cloudId1 = o1.get("id").split("_split_")[1];
                String cloudId2 = o2.get("id").split("_split_")[1];
                int index1 = orderedCloudIds.indexOf(cloudId1);
                int index2 = orderedCloudIds.indexOf(cloudId2);
                // Clouds missing from the list go after every listed one; two missing clouds
                // compare equal and keep their input order, because Collections.sort is stable.
                index1 = index1 == -1 ? Integer.MAX_VALUE : index1;
                index2 = index2 == -1 ? Integer.MAX_VALUE : index2;
                // Both indexes lie in 0..Integer.MAX_VALUE, so this subtraction cannot overflow.
                return index1 - index2;
            }
        });
    }

    /**
     * 展开节点：展开左边的云节点或应用节点
     *
     * @param parentId 节点id
     */
    public void handleExpandNodeClick(String parentId) {
        // For 2_split_app the prefix is "2". For the root id the whole id is the prefix, which
        // matches neither branch below, so expanding the root adds nothing here.
        String nodeIdPrefix = parentId.split("_split_")[0];
        String parentTrueId = ""; // 云树的id形如 2_split_appid 实际上需要的是appid

        // The root id is used whole; any other id must contain "_split_", or the index 1 lookup
        // throws.
        if (isRootNode(parentId)){
            parentTrueId = parentId;
        } else {
            parentTrueId = parentId.split("_split_")[1];
        }

        DynamicObject[] load = null;
        // One-slot filter array; the filter helpers fill slot 0 and then replace it with the
        // blacklist-extended array.
        QFilter[] qfArr = new QFilter[1];
        // The language enum name is the key used to pick the app name from its localized name map.
        String localeId = RequestContext.get().getLang().name();
        // A "1" node is a cloud, so its apps are added; a "2" node is an app, so its entities are
        // added; any other prefix, including entity nodes, adds nothing.
        if (HRStringUtils.equals("1", nodeIdPrefix)) {
            load = filterLeftCloud(parentTrueId, qfArr);
            setCloudTreeNode(parentId, localeId, load);
        } else if (HRStringUtils.equals("2", nodeIdPrefix)) {
            load = filterLeftApp(parentTrueId, qfArr);
            setAppTreeNode(parentId,load);
        }
    }

    /**
     * 设置云下的应用节点
     *
     * @param parentId 父节点id
     * @param localeid 本地化
     * @param load     查询结果
     */
    private void setCloudTreeNode(String parentId, String localeid, DynamicObject[] load) {
        // Each loaded app becomes exactly one child, in the query order, which is sorted by
        // sequence.
        List<TreeNode> resultList = Lists.newArrayListWithExpectedSize(load.length);
        for (DynamicObject obj : load) {
//             应用id
            String id = "2" + "_split_" + obj.getString("id");

            //      获取应用的名称
            String name = (String) AppMetadataCache.getAppInfo(obj.getString("id")).getName().get(localeid);
            // App nodes are parents with ids 2_split_<app id>, so expanding one comes back through
            // the "2" branch.
            TreeNode appNode = new TreeNode(parentId, id, name, true);
            resultList.add(appNode);
        }
        treeView.addNodes(resultList);
    }


    /**
     * 设置应用节点下的实体
     *
     * @param parentId 父节点id
     * @param load     查询结果
     */
    private void setAppTreeNode(String parentId, DynamicObject[] load) {
        // A null or empty result adds no children and skips the name lookup and the sorting.
        if (ArrayUtils.isEmpty(load)) {
            return;
        }

        List<String> formIdList = Lists.newArrayListWithExpectedSize(load.length);
        for (DynamicObject obj : load) {
            String formId = obj.getString("form");
            formIdList.add(formId);
        }

        List<TreeNode> resultList = Lists.newArrayListWithExpectedSize(load.length);
        // Nodes come from this map, not from the rows, so a form id listed twice yields one node
        // and a form missing from the map yields none.
        Map<String,String> bizObjectMap = HRDataRuleServiceHelper.getBizObjectName(formIdList);
        for (Map.Entry<String, String> bizObjectEntry:bizObjectMap.entrySet()){
            DynamicObject dynamicObject = new DynamicObject();
//          获取实体id
            String id = "3" + "_split_" + bizObjectEntry.getKey();
//           获取实体名称
            String name = bizObjectEntry.getValue();
            // Entity nodes are leaves; sortEntitySeq looks up the part of their id after the
            // separator.
            TreeNode entityNode = new TreeNode(parentId, id, name, false);
            resultList.add(entityNode);
        }
        LOGGER.info("before sort resultList = {}", resultList);

        // 进行排序
        String appId = parentId.split("_split_")[1];
        sortEntitySeq(appId,resultList);

        LOGGER.info("after sort resultList = {}", resultList);
        treeView.addNodes(resultList);
    }

    /**
     * Orders entity nodes by the app's permission tree sequence when one exists, and otherwise
     * alphabetically by node text for the current language.
     */
    private void sortEntitySeq(String appId, List<TreeNode> nodeList) {

        Map<String, Integer> permTreeSeq = EntityCtrlServiceHelper.getPermTreeSeq(appId);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityobject");
        // Only non-template entities of this exact app are mapped, so entities that came from its
        // extension apps find no number and sort to the end.
        QFilter qFilter = new QFilter("bizappid", "=", appId).and("istemplate", "=", false);
        DynamicObject[] entityInfos = serviceHelper.query("number,dentityid", new QFilter[]{qFilter});

        // Maps entity id to entity number, keyed the same way as node ids after _split_; if an
        // entity id repeats, the later row's number wins instead of throwing.
        Map<String, String> entityMap = Arrays.stream(entityInfos).collect(
                Collectors.toMap(it -> it.getString("dentityid"), it -> it.getString("number"), (oldValue, newValue) -> newValue));

        LOGGER.info("permTreeSeq is {}", permTreeSeq);
        LOGGER.info("entityMap is {}" + entityMap);
        if (permTreeSeq != null) {
            // Example: sequences {A=2, B=1} and nodes A, C, B give B, A, C. Nodes with no number
            // or no sequence share Integer.MAX_VALUE and keep their order, because List.sort is
            // stable.
            nodeList.sort((o1, o2) -> {
                String id1 = o1.getId();
                String id2 = o2.getId();
                Integer index1 = permTreeSeq.get(entityMap.get(id1.split("_split_")[1]));
                Integer index2 = permTreeSeq.get(entityMap.get(id2.split("_split_")[1]));
                if (null == index1) {
                    index1 = Integer.MAX_VALUE;
                }
                if (null == index2) {
                    index2 = Integer.MAX_VALUE;
                }
                return index1.compareTo(index2);
            });
        } else {
            // 本地化比较器
            Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
            // 用本地化比较器排序
            nodeList.sort((o1, o2) -> cltr.compare(o1.getText(), o2.getText()));
        }
    }

    /**
     * 过滤出云下存在可控实体的应用
     *
     * @param parentTrueId 父节点id
     * @param qfArr        查询条件
     * @return 展开的树
     */
    private DynamicObject[] filterLeftCloud(String parentTrueId, QFilter[] qfArr) {
//        是在所有可控单据中找
        List<String> ids = HRDataRuleServiceHelper.findBizappExistsEntity(parentTrueId);
        // Keeps only the apps of this cloud that have a controllable entity; the blacklist call's
        // result replaces qfArr, and that result is what the load uses.
        qfArr[0] = new QFilter("id", "in", ids);
        // 应用id黑名单过滤
        qfArr = RunModeServiceHelper.getAppIdBlacklistFilters(qfArr, "id");
        // Sorting by the sequence field fixes the order of the app nodes.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizapp", "", qfArr,
                // 加一个排序
                "sequence"
        );
        return load;
    }

    /**
     * 通过应用id过滤出应用下可控的实体
     *
     * @param parentTrueId 父节点id
     * @param qfArr        查询条件
     * @return 展开的树
     */
    private DynamicObject[] filterLeftApp(String parentTrueId, QFilter[] qfArr) {
//        获取扩展应用的id
        List<String> allExtAppId = HRDataRuleServiceHelper.getAllExtAppId(parentTrueId);
        // The parent app joins its extension apps, so forms bound to any of them appear under it;
        // the returned list must accept additions.
        allExtAppId.add(parentTrueId);
        qfArr[0] = new QFilter("bizapp", "in", allExtAppId);
        // 单据模型id黑名单过滤
        qfArr = RunModeServiceHelper.getEntityIdBlacklistFilters(qfArr, "form");
        // Only the form field is read; it is the entity id matched against bos_entityinfo below.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_unitrelform", "form", qfArr);
        int loadSize = load.length;
        Set<Object> idSet = Sets.newHashSetWithExpectedSize(loadSize);
        for (DynamicObject dynamicObject : load) {
            idSet.add(dynamicObject.get("form"));
        }
        QFilter[] qFilters = new QFilter[1];
        // Second query: find which of these form ids exist as entities.
        qFilters[0] = new QFilter("dentityid", "in", idSet);

        DynamicObject[] entityArr = BusinessDataServiceHelper.load("bos_entityinfo",
                "id,modeltype,dentityid", qFilters);
        // 只保留在实体信息中存在的表单
        int entitysSize = entityArr.length;
        idSet = Sets.newHashSetWithExpectedSize(entitysSize);
        for (DynamicObject dynamicObject : entityArr) {
            idSet.add(dynamicObject.get("dentityid"));
        }
        // Keeps the relation rows, in load order, whose form exists in entity info; repeated forms
        // survive here and collapse into one node later.
        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(loadSize);
        for (DynamicObject dynamicObject : load) {
            if (idSet.contains(dynamicObject.get("form"))) {
                list.add(dynamicObject);
            }
        }
        load = new DynamicObject[list.size()];
        int index = 0;
        for (DynamicObject dynamicObject : list) {
            load[index++] = dynamicObject;
        }
        return load;
    }

    /**
     * 判断当前节点是否是根节点
     */
    private boolean isRootNode(String nodeId) {
        // The root is recognised only by this exact literal; any other id is treated as
        // prefix_split_id.
        return HRStringUtils.equals(nodeId, "1010");
    }
}
