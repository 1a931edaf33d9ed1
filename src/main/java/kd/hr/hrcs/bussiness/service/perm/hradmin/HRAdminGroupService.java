/*
 * Builds the administrator-group tree for the scheme-binding page, sorts classified records,
 * writes operation and permission logs, and finds permission rows that sub-groups hold but a given
 * group lacks. The tree builder loads groups, adds them to the TreeView under a synthetic or
 * selected root, and restores checked and focused nodes from the page cache. It then writes node
 * info, parent links and child lists back to that cache and clears the search keys, so later
 * searches on the page work from the fresh tree. The logging helpers only assemble records and
 * pass them to the platform log services. getExcessData builds one NOT EXISTS query per data type
 * and flattens the rows into sets.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.common.constants.perm.HRAdminConstant;

public class HRAdminGroupService implements HRAdminConstant {
    /**
     * Fixed id of the synthetic top node; every level-2 group is attached to it in the tree even
     * when its stored parent differs.
     */
    private static final String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final Log logger = LogFactory.getLog(HRAdminGroupService.class);

    /**
     * 方案绑定-初始化 分组树 数据
     *
     * @param tv 分组树
     * @param pageCache pageCache
     */
    public static TreeNode initAdminGroupTreeForScheme(TreeView tv, IPageCache pageCache) {
        // The page cache is the only input besides the database: justSub and adminGroupLongNumber
        // switch on the scoped mode, and curNodeId and toCheckNodeIds restore the previous focus
        // and check state.
        String justSub = pageCache.get("justSub");
        String adminGroupLongNumber = pageCache.get("adminGroupLongNumber");
        String adminGroupId = pageCache.get("adminGroupId");
        String curNodeIdStr = pageCache.get("curNodeId");
        QFilter filter = HRRolePermHelper.buildHRAdminGroupFilter();
        TreeNode root = new TreeNode();
        // Scoped mode needs both values: only groups whose longnumber starts with the selected
        // group's longnumber are loaded, and the root shows that group itself, expanded and
        // disabled.
        if (HRStringUtils.isNotEmpty(justSub) && HRStringUtils.isNotEmpty(adminGroupLongNumber)) {
            filter = filter.and(new QFilter("longnumber", "like", adminGroupLongNumber + "%"));
            root.setId(adminGroupId);
            root.setText(pageCache.get("adminGroupName"));
            root.setExpend(true);
            root.setDisabled(true);
        } else {
            root.setId(ROOT_NODE);
            root.setText(ResManager.loadKDString("管理员分组", "AdminGroupService_1", "bos-mservice-permission", new Object[0]));
        }
        QFilter[] filters = new QFilter[] {filter};
        // Ordering by longnumber puts an ancestor's number, which is a prefix of its descendants'
        // numbers, before them, so parents reach the TreeView ahead of their children.
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup",
            "id, name, parent, longnumber, level", filters, "longnumber,level");
        // The tree is rebuilt from scratch on every call, so nodes from a previous load never stay
        // behind.
        tv.deleteAllNodes();
        root.setParentid("");
        root.setIsOpened(true);
        root.setLongNumber("");
        tv.addNode(root);
        // 当前包含的节点
        List<String[]> treeNodeInfos = new ArrayList<>(30);
        // parentNodeMap is keyed by the node id as a string, and childNodeMap is keyed by the
        // numeric parent id; both are sized for every loaded group.
        Map<String, Long> parentNodeMap = Maps.newHashMapWithExpectedSize(adminGroups.length);
        Map<Long, List<Long>> childNodeMap = Maps.newHashMapWithExpectedSize(adminGroups.length);

        List<TreeNode> toCheckNodes = Lists.newArrayListWithExpectedSize(10);
        List<Long> toCheckNodeIds = Lists.newArrayListWithExpectedSize(10);
        String toCheckNodeIdStr = pageCache.get("toCheckNodeIds");
        if (HRStringUtils.isNotEmpty(toCheckNodeIdStr)) {
            // The previously checked ids are read back from the JSON the page stored; without this
            // entry no node is checked.
            toCheckNodeIds = (List<Long>) SerializationUtils.fromJsonString(toCheckNodeIdStr, List.class);
        }
        // Focus falls back to the root when no loaded group matches curNodeId.
        TreeNode focusNode = root;
        for (DynamicObject adminGroup : adminGroups) {
            final Long id = (Long)adminGroup.get("id");
            final long parent = adminGroup.getLong("parent.id");
            final String longNumber = (String)adminGroup.get("longnumber");
            final Integer level = (Integer)adminGroup.get("level");
            TreeNode node = new TreeNode();
            // 如果不是顶层, 则重新设置他们的parent
            final String parentIdStr = parent + "";
            // A group whose longnumber equals the selected one is skipped, because in scoped mode
            // the root already stands for it.
            if (!HRStringUtils.equals(longNumber, adminGroupLongNumber)) {
                // Level-2 groups are drawn under ROOT_NODE, while deeper groups keep their real
                // parent id as the tree parent.
                if (level == 2) {
                    node.setParentid(ROOT_NODE);
                } else {
                    node.setParentid(parentIdStr);
                }
                final String idStr = id.toString();
                node.setId(idStr);
                ILocaleString nameLoc = (ILocaleString)adminGroup.get("name");
                String name = nameLoc.getLocaleValue();
                // When the name has no value for the current locale, the GLang entry is used
                // instead.
                if (name == null) {
                    name = (String)nameLoc.get("GLang");
                }
                node.setText(name);
                node.setIsOpened(true);
                node.setLongNumber(longNumber);
                tv.addNode(node);
                // 记录父子关系
                parentNodeMap.put(idStr, parent);
                List<Long> childIds = childNodeMap.computeIfAbsent(parent, (key) -> Lists.newArrayListWithExpectedSize(10));
                childIds.add(id);

                // Each entry is [text, id, parentId], the same values shown in the tree, kept for
                // the page's later lookups.
                String[] treeNodeInfo = new String[] {node.getText(), node.getId(), node.getParentid()};
                treeNodeInfos.add(treeNodeInfo);
                if (toCheckNodeIds.contains(id)) {
                    toCheckNodes.add(node);
                }
                if (HRStringUtils.equals(idStr, curNodeIdStr)) {
                    focusNode = node;
                }
            }
        }
        // Checking and focusing happen only after all nodes are added, because the nodes must
        // already exist in the TreeView.
        tv.checkNodes(toCheckNodes);
        tv.focusNode(focusNode);
        tv.treeNodeClick(root.getParentid(), root.getId());
        tv.getView().updateView("treeview");

        // 子节点列表中补充子节点的子节点
        Map<Long, List<Long>> childNodeMapCopy = Maps.newHashMapWithExpectedSize(adminGroups.length);
        for (Map.Entry<Long, List<Long>> entry : childNodeMap.entrySet()) {
            Long parentId = entry.getKey();
            List<Long> childIds = entry.getValue();
            List<Long> childIdsCopy = new ArrayList<>(childIds);
            for (Long childId : childIds) {
                if (childNodeMap.containsKey(childId)) {
                    childIdsCopy.addAll(childNodeMap.get(childId));
                }
            }
            childNodeMapCopy.put(parentId, childIdsCopy);
        }

        // All three maps go into the page cache as JSON and replace whatever an earlier load
        // stored there.
        pageCache.put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
        pageCache.put("parentNodeMap", SerializationUtils.toJsonString(parentNodeMap));
        // 添加补充后的子节点
        pageCache.put("childNodeMap", SerializationUtils.toJsonString(childNodeMapCopy));
        // Cached search state refers to the old tree, so it is dropped here and the next search
        // starts over.
        pageCache.remove("searchResult");
        pageCache.remove("lastSearchText");
        pageCache.remove("searchIndex");
        return root;
    }

    /**
     * 排序
     *
     * @param dynList
     */
    public static void sorted(List<DynamicObject> dynList) {
        // Records in these two classifications are ordered by classification id, not by
        // classification number.
        final Set<Long> idSet = Sets.newHashSet(1010L, 1020L);
        // 先按分类排序
        dynList.sort((x1, x2) -> compareClassify(x1, x2, idSet));
        // 再按预置排前
        dynList.sort((x1, x2) -> {
            long sortId = x1.getLong("otclassify.id");
            long sortId2 = x2.getLong("otclassify.id");
            String number = x1.getString("number");
            String number2 = x2.getString("number");
            boolean isSys = x1.getBoolean("issyspreset");
            boolean isSys2 = x2.getBoolean("issyspreset");
            if (sortId == sortId2) {
                if (isSys && !isSys2) {
                    // 预置排前
                    return -1;
                } else if (!isSys && isSys2) {
                    // 预置排前
                    return 1;
                } else {
                    // 都是预置或者都是普通,按编号排序
                    return number.compareTo(number2);
                }
            } else {
                // Records of different classifications keep the first-pass classification order.
                return compareClassify(x1, x2, idSet);
            }
        });
    }

    private static int compareClassify(DynamicObject x1, DynamicObject x2, Set<Long> idSet) {
        long sortId = x1.getLong("otclassify.id");
        long sortId2 = x2.getLong("otclassify.id");
        boolean special = idSet.contains(sortId);
        boolean special2 = idSet.contains(sortId2);
        if (!special && !special2) {
            // 其它分类按分类编号排序
            int result = x1.getString("otclassify.number").compareTo(x2.getString("otclassify.number"));
            return result != 0 ? result : Long.compare(sortId, sortId2);
        } else if (special && special2) {
            return Long.compare(sortId, sortId2);
        } else {
            // The two special classifications come before all others.
            return special ? -1 : 1;
        }
    }

    /**
     * 记录操作日志
     *
     * @param isSuccess
     * @param isAddNew
     * @param number
     * @param appId
     */
    public static void writeOpLog(boolean isSuccess, String isAddNew, String number, String appId) {
        ILogService service = ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        final String opName;
        // Any non-empty isAddNew, whatever its content, logs the operation as "new"; an empty or
        // null value logs it as "modify".
        if (HRStringUtils.isEmpty(isAddNew)) {
            opName = ResManager.loadKDString("修改", "AdminGroupPermEdit_31", "hrmp-hrcs-formplugin", new Object[0]);
            appLogInfo.setOpName("modify", "");
        } else {
            opName = ResManager.loadKDString("新增", "AdminGroupPermEdit_32", "hrmp-hrcs-formplugin", new Object[0]);
            appLogInfo.setOpName("new", "");
        }
        // On success the description names the record number and the operation; on failure it
        // carries only the operation name, passed as the resource argument.
        if (isSuccess) {
            appLogInfo.setOpDescription(String.format(
                ResManager.loadKDString("编号%1$s，%2$s成功", "AdminGroupPermEdit_33", "hrmp-hrcs-formplugin", new Object[0]),
                number, opName));
        } else {
            appLogInfo.setOpDescription(
                ResManager.loadKDString("%s操作执行失败。", "AdminGroupPermEdit_34", "hrmp-hrcs-formplugin", new Object[] {opName}));
        }
        appLogInfo.setBizObjID("perm_admingroup");
        // appId may be an app number or an id; the helper turns it into the app id that is stored
        // on the log.
        appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(appId));
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        // The log always names perm_admingroup as the business object and the current request user
        // as the actor.
        service.addLog(appLogInfo);
    }

    /**
     * 记录 管理员分组权限日志
     *
     * @param appId 应用Id
     * @param op 操作标识
     * @param opbtn 按钮标识
     * @param opItemId 操作项Id
     * @param opItemNumber 操作项对应的唯一标识
     * @param opItemName 操作项名称
     * @param preData 操作前数据
     * @param afterData 操作后数据
     * @param busiFrom 调用来源
     * @param enumPermBusiType 日志类型
     */
    public static void adminEvent2PermLog(String appId, String op, String opbtn, String opItemId, String opItemNumber,
        String opItemName, String preData, String afterData, String busiFrom,
        EnumPermBusiType enumPermBusiType) {
        // Every failure, including a missing app for appId, is caught and only logged, so
        // permission logging never stops the caller's operation.
        try {
            // appId is used only to find the cloud id; the app_id field below comes from the fixed
            // form number instead.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            String formNum = "perm_useradmingroup";
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", busiFrom);
            map.put("busi_type", enumPermBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method",
                "kd.hr.hrcs.formplugin.web.perm.hradmin.HRAdminGroupTreeListPlugin.adminEvent2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            // The log holds a single record built from the map above.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);

            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("HRAdminGroupTreeListPlugin.adminEvent2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * 查询多余的数据
     *
     * @param dataType 数据类型：1 功能权限，2 业务单元，3 组织，4 应用
     * @param adminGroupId 当前分组id
     * @param subAdminGroups 子集分组id集合
     * @return 多余的数据
     */
    public static Map<String, Object> getExcessData(int dataType, Long adminGroupId, List<Long> subAdminGroups) {
        // subAdminGroups must not be empty, because deleteCharAt below removes the last trailing
        // comma and would fail on an empty builder.
        StringBuilder adminGroupIdsBf = new StringBuilder();
        for (Long subAdminGroup : subAdminGroups) {
            adminGroupIdsBf.append(subAdminGroup).append(',');
        }
        // [11, 12] becomes "11,12" for the IN clause.
        adminGroupIdsBf.deleteCharAt(adminGroupIdsBf.length() - 1);
        String adminGroupIds = adminGroupIdsBf.toString();

        String table = "";
        String field1 = "";
        String field2 = "";

        // Each type picks a table, the selected columns, and the correlation that decides when a
        // sub-group row counts as already held by adminGroupId.
        switch (dataType) {
            case 1:
                table = "t_perm_admingroupfunperm ";
                field1 = "t1.fusergroupid, t1.fappid, t1.fentitynum, t1.fpermitemid ";
                field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fentitynum = t1.fentitynum AND t2.fpermitemid = t1.fpermitemid AND t2.fusergroupid = ";
                break;
            case 2:
                table = "t_perm_admingroupbizunit ";
                field1 = "t1.fusergroupid, t1.forgid ";
                field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
                break;
            case 3:
                table = "t_perm_admingrouporg ";
                field1 = "t1.fusergroupid, t1.forgid ";
                field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
                break;
            case 4:
                table = "t_perm_admingroupapp ";
                field1 = "t1.fusergroupid, t1.fappid ";
                field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fusergroupid =";
                break;
            default:
                break;
        }

        // For type 2 with sub-groups [11,12] and adminGroupId 5, this produces: SELECT
        // t1.fusergroupid, t1.forgid FROM t_perm_admingroupbizunit t1 WHERE t1.fusergroupid IN
        // (11,12) AND NOT EXISTS (SELECT 1 FROM t_perm_admingroupbizunit t2 WHERE t2.forgid =
        // t1.forgid AND t2.fusergroupid = 5).
        StringBuilder sql = new StringBuilder().append("SELECT ").append(field1).append("FROM ").append(table)
            .append("t1 WHERE t1.fusergroupid IN (").append(adminGroupIds)
            .append(") AND NOT EXISTS (SELECT 1 FROM ")
            .append(table).append(field2)
            .append(adminGroupId)
            .append(")");
        // 查询
        return DB.query(DBRoute.permission, sql.toString(),
            new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {
                Map<String, Object> result = new HashMap<>(16);
                // Each column goes into its own set, so the result holds distinct values per
                // column and no longer tells which group held which value.
                switch (dataType) {
                    case 1:
                        Set<Long> sysGroupFilter = new HashSet<>(16);
                        result.put("key_group", sysGroupFilter);
                        Set<String> sysAppFilter = new HashSet<>(100);
                        result.put("key_bizapp", sysAppFilter);
                        Set<String> sysEntityFilter = new HashSet<>(100);
                        result.put("key_entity", sysEntityFilter);
                        Set<String> sysPermFilter = new HashSet<>(100);
                        result.put("key_permitem", sysPermFilter);
                        while (rs.next()) {
                            sysGroupFilter.add(rs.getLong("fusergroupid"));
                            sysAppFilter.add(rs.getString("fappid"));
                            sysEntityFilter.add(rs.getString("fentitynum"));
                            sysPermFilter.add(rs.getString("fpermitemid"));
                        }
                        break;
                    // Business units and organizations share columns and result keys and differ
                    // only in the table queried above.
                    case 2:
                    case 3:
                        Set<Long> orgGroupFilter = new HashSet<>(16);
                        result.put("key_group", orgGroupFilter);
                        Set<Long> orgOrgFilter = new HashSet<>(100);
                        result.put("key_org", orgOrgFilter);
                        while (rs.next()) {
                            orgGroupFilter.add(rs.getLong("fusergroupid"));
                            orgOrgFilter.add(rs.getLong("forgid"));
                        }
                        break;
                    // Applications yield key_group and key_bizapp; with no matching rows, every
                    // set is present but empty.
                    case 4:
                        Set<Long> appGroupFilter = new HashSet<>(16);
                        result.put("key_group", appGroupFilter);
                        Set<String> appFilter = new HashSet<>(100);
                        result.put("key_bizapp", appFilter);
                        while (rs.next()) {
                            appGroupFilter.add(rs.getLong("fusergroupid"));
                            appFilter.add(rs.getString("fappid"));
                        }
                        break;
                    default:
                        break;
                }
                return result;
            }
        });
    }
}
