/*
 * Static helpers behind the HR role-permission forms: they read and check role data, delete a
 * permission file's grants, lock role records, and build the data-permission tabs, trees and
 * embedded forms that a role page shows. Most UI helpers keep state in the form's page cache under
 * fixed keys such as editStatus, functionChanged, tabPageIds, controlHRbufuncMap and
 * originFieldCache, so one method writes a key that another reads later. reloadDataPermContainer
 * builds one tab and one container form per assigned function and records the tab ids, so the next
 * reload can delete them first. checkPermDataComplete then reads the cached data permissions back
 * and decides whether the role's data scope is complete. Deletion runs in two separate new
 * transactions, platform rows first and HR rows second.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.PermTreeUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Stateless utility holder: every member is static, and only the synchronized handleRoleAssignLock
 * uses the class monitor.
 */
@ExcludeFromJacocoGeneratedReport
public class RoleServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(RoleServiceHelper.class);
    /**
     * Page-cache key for the edit flag; setEditStatus writes "1" only when the key is absent, so
     * repeated calls keep one flag, and removeEditStatus clears it.
     */
    private static final String KEY_EDIT_STATUS = "editStatus";
    /**
     * Resource project name passed with every ResManager.loadKDString call here, so the message
     * keys are looked up in that project.
     */
    private static final String HRMP_HRCS_BUSINESS = "hrmp-hrcs-business";
    private static final String ENTITY_PERM_ROLE = "perm_role";
    public static final String CLOUD_ENTRYENTITY = "cloudentryentity";

    /**
     * These aliases must match the column aliases in the SQL of getRolePermDS, getCloudAppDS and
     * buildEntitySql, because the joins and row reads in doGetRolePerms address columns by these
     * names.
     */
    private static final String ROLEPD_APPID = "rolepd_appid";
    private static final String APP_ID = "app_id";
    private static final String ROLEPD_ENTNUM = "rolepd_entnum";
    private static final String ROLEPD_PERMITEMID = "rolepd_permitemid";
    private static final String CLOUDL_ID = "cloudl_id";
    private static final String CLOUDL_NAME = "cloudl_name";
    private static final String APP_NUM = "app_num";
    private static final String APP_INDUSTRY = "app_industry";
    private static final String ENTD_ID = "entd_id";
    private static final String ENTD_NUM = "entd_num";
    /**
     * Suffixes appended to the algo key prefix, so each DataSet query in doGetRolePerms gets its
     * own key.
     */
    private static final String CLOUD_APP_DS = "cloudAppDS";
    private static final String ENTITY_DS = "entityDS";

    /**
     * 获取应用的默认智能功能
     *
     * @param appIds
     * @return
     */
    public static Map<String, Map<String, String>> getAppBuCaFuncMap(Set<String> appIds) {
        // Each value holds at least buCaFuncId, name and a set of app ids; the apps written to the
        // result come from that set, not from the map key.
        Map<String, Map<String, Object>> hrBuCaFuncMap = HrbuCaControlHelper.getHRBuCaFuncByAppId(appIds);
        Map<String, Map<String, String>> buCaFuncMap = Maps.newHashMapWithExpectedSize(hrBuCaFuncMap.size());
        // Tracks apps already written, so an app listed under several functions keeps the first
        // function met while iterating the returned map.
        Set<String> alreadySet = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Object>> appBusinessType : hrBuCaFuncMap.entrySet()) {
            Map<String, Object> value = appBusinessType.getValue();
            String buCaFuncId = (String)value.get("buCaFuncId");
            Set<String> appIdSet = (Set<String>)value.get("appId");
            // Functions with no apps add nothing to the result.
            if (CollectionUtils.isEmpty(appIdSet)) {
                continue;
            }
            // 一个功能可能对应多个应用
            appIdSet.forEach(appId ->{
                // return leaves only the lambda for this app, acting as a continue for apps
                // already written.
                if (alreadySet.contains(appId)) {
                    return;
                }
                Map<String, String> businessMap = new HashMap<>(3);
                businessMap.put("buCaFuncId", buCaFuncId);
                businessMap.put("name", (String)value.get("name"));
                businessMap.put("appId", appId);
                buCaFuncMap.put(appId, businessMap);
                alreadySet.add(appId);
            });
        }
        return buCaFuncMap;
    }

    /**
     * 获取界面缓存
     *
     * @param view
     * @return
     */
    public static Map<String, String> getPageCache(IFormView view) {
        // Returns every entry of the view's page cache as a key-value map.
        IPageCache pageCache = view.getService(IPageCache.class);
        return pageCache.getAll();
    }

    /**
     * 设置编辑状态
     *
     * @param cache
     */
    public static void setEditStatus(IPageCache cache) {
        String editStatus = cache.get(KEY_EDIT_STATUS);
        // Only the first call writes the flag; an existing value, even one other than "1", is left
        // as it is.
        if (HRStringUtils.isEmpty(editStatus)) {
            cache.put(KEY_EDIT_STATUS, "1");
        }
    }

    /**
     * 移除编辑状态
     *
     * @param cache
     */
    public static void removeEditStatus(IPageCache cache) {
        cache.remove(KEY_EDIT_STATUS);
    }

    /**
     * 获取指定角色成员
     *
     * @param roleIds
     * @return
     */
    public static Map<String, Map<String, Object>> getRoleMembers(List<String> roleIds) {
        // Roles not found in perm_role are absent from the result, so any SQL count for them is
        // dropped later.
        QFilter[] roleFilters = {new QFilter("id", "in", roleIds)};
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        DynamicObjectCollection roleColl = roleHelper.queryOriginalCollection("id,number,enable,issystem", roleFilters);
        Map<String, Map<String, Object>> roleMap = Maps.newHashMapWithExpectedSize(roleColl.size());
        for (DynamicObject role : roleColl) {
            // Each role starts with memberCount 0, which stays when the role has no rows in
            // t_perm_userrole.
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            tempMap.put("enable", role.getString("enable"));
            tempMap.put("number", role.getString("number"));
            tempMap.put("issyspreset", role.getBoolean("issystem"));
            tempMap.put("memberCount", 0);
            roleMap.put(role.getString("id"), tempMap);
        }
        // Returns before building the SQL, since an empty list would produce "in ()", which is not
        // valid SQL.
        if (roleIds.isEmpty()) {
            return roleMap;
        }
        // 参数占位符
        String idStr = String.join(",", Collections.nCopies(roleIds.size(), "?"));

        // One placeholder per role keeps the ids as bind parameters; for two ids idStr is "?,?"
        // and the query reads froleid in (?,?).
        StringBuilder sbSql = new StringBuilder();
        sbSql.append("select froleid id ,count(fid) count ")
            .append("from t_perm_userrole ")
            .append("where froleid in (").append(idStr).append(") ")
            .append("group by froleid");
        String sql = sbSql.toString();
        // Counts rows per role in t_perm_userrole on the permission route; each count replaces the
        // default 0 in the matching role's map, e.g. three rows for role 10 give memberCount 3.
        DB.query(DBRoute.permission, sql, roleIds.toArray(), rs -> {
            while (rs.next()) {
                String id = rs.getString("id");
                Integer count = rs.getInt("count");
                Map<String, Object> tempMap = roleMap.get(id);
                if (Objects.nonNull(tempMap)) {
                    tempMap.put("memberCount", count);
                    roleMap.put(id, tempMap);
                }
            }
            // The callback's return value is not used; the counts land in roleMap as a side
            // effect.
            return null;
        });
        return roleMap;
    }

    /**
     * 清理权限缓存
     *
     */
    public static void removePermCache() {
        // 清理字段权限缓存
        FieldPermissionCache.removeAllCache();
        // 清理数据权限缓存
        DataPermissionCache.removeAllCache();
        // 清理业务操作规则缓存
        removeOperationRuleCache();
    }

    /**
     * Clears each CacheMrg type separately: data permission and its objects, data rules and their
     * objects, user apps, user menus, users, user roles, and the objects with dimension
     * permissions.
     */
    public static void clearUserRolePermCache() {
        CacheMrg.clearCache(CacheMrg.getType4DataPerm());
        CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
        CacheMrg.clearCache(CacheMrg.getType4DataRule());
        CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
        CacheMrg.clearCache(CacheMrg.getType4UserApp());
        CacheMrg.clearCache(CacheMrg.getType4UserMenu());
        CacheMrg.clearCache(CacheMrg.getType4User());
        CacheMrg.clearCache(CacheMrg.getType4UserRole());
        CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
    }

    /**
     * 清理业务操作规则缓存
     */
    public static void removeOperationRuleCache() {
        // Operation-rule objects are cached apart from field and data permissions, so
        // removePermCache calls this as its third step.
        OperationRuleObjCache.removeAllCache();
    }

    /**
     * 校验名称是否有效
     *
     * @param roleId 角色ID
     * @param name 权限名称
     *
     * @return boolean 名称是否可用
     */
    public static boolean checkNameExist(String roleId, String name) {
        // Returns true when the name is free: no role has it, or only the role with roleId has it.
        // Example: a name held by both role 5 and role 7 gives false for any roleId.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        QFilter[] filters = {new QFilter("name", "=", name)};
        DynamicObjectCollection dyColl = helper.queryOriginalCollection("id,name", filters);
        return !checkDuplicateResult(roleId, dyColl);
    }

    /**
     * Deletes the role grants of each permission file; the hrcs_userpermfile records themselves
     * are not changed here.
     */
    public static void disablePermfile(List<Object> permfileIds) {
        deletePerm(permfileIds);
    }

    private static void deletePerm(List<Object> permfileIds) {
        // Files are processed one by one, each with its own pair of transactions.
        DynamicObject[] permfiles = getUserByPermfile(permfileIds);
        for (DynamicObject permfile : permfiles) {
            deletePerm(permfile);
        }
    }

    private static DynamicObject[] getUserByPermfile(final List<Object> idList) {
        // Reads the hrcs_userpermfile rows for the given ids with their id, user and org.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        QFilter qFilter = new QFilter("id", "in", idList);
        return serviceHelper.queryOriginalArray("id,user.id,org.id", new QFilter[]{qFilter});
    }

    private static void deletePerm(DynamicObject permfile) {
        // Collects every user-role relation of this file; the same id set drives both deletion
        // steps.
        Long permfileId = permfile.getLong("id");
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObjectCollection userRoleRelateCol = userRoleRelateHelper.queryOriginalCollection("id",
            new QFilter[] {new QFilter("permfile", "=", permfileId)});
        Set<Long> userRoleRelateIdSet =
            userRoleRelateCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Platform user-role rows are deleted first, in their own new transaction, because
        // deleteBosRolePerm finds them through hrcs_userrole rows that deleteHrRolePerm removes
        // next; in the reverse order the perm_userrole ids could no longer be found.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                deleteBosRolePerm(userRoleRelateIdSet);
            } catch (Exception ex) {
                // markRollback undoes only this inner transaction; the error is rethrown with the
                // cause's message in the localized text.
                txHandle.markRollback();
                throw new KDException(BosErrorCode.render, ResManager.loadKDString("删除权限异常。%s",
                    "RoleServiceHelper_4", HRMP_HRCS_BUSINESS, ex.getMessage()));
            }
        }
        // Runs in a second, separate new transaction, so it commits independently of the platform
        // deletion above.
        deleteHrRolePerm(permfileId, userRoleRelateIdSet);
    }

    private static void deleteBosRolePerm(Set<Long> userRoleRelateIdSet) {
        // Maps relation ids to the platform user-role ids stored in userrolepf, then deletes those
        // perm_userrole rows by id.
        HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        DynamicObjectCollection userRoleCol = hrUserRoleHelper.queryOriginalCollection("userrolepf",
            new QFilter[] {new QFilter("userrolerealt", "in", userRoleRelateIdSet)});
        Set<String> userRolePfIdSet =
            userRoleCol.stream().map(dy -> dy.getString("userrolepf")).collect(Collectors.toSet());
        HRBaseServiceHelper bosUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
        QFilter[] bosfilters = {new QFilter("id", "in", userRolePfIdSet)};
        bosUserRoleHelper.deleteByFilter(bosfilters);
    }

    @ExcludeFromJacocoGeneratedReport
    private static void deleteHrRolePerm(Long permfileId, Set<Long> userRoleRelateIdSet) {
        // Each target entity links to the relation under a different field name: id,
        // userrolerelate and userrolerealt.
        QFilter[] userRoleRelateQFilter =
            new QFilter[] {new QFilter("id", "in", userRoleRelateIdSet)};
        QFilter[] dataRuleQFilter =
            new QFilter[] {new QFilter("userrolerelate", "in", userRoleRelateIdSet)};
        QFilter[] fieldPermQFilter =
            new QFilter[] {new QFilter("userrolerealt", "in", userRoleRelateIdSet)};
        QFilter[] permFileQFilter = {new QFilter("permfile", "=", permfileId)};
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        HRBaseServiceHelper hrbuHelper = new HRBaseServiceHelper("hrcs_userrole");
        HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // All four deletes share one new transaction, so a RuntimeException in any of them marks
        // the whole transaction for rollback before the rethrow.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 删除角色用户关系
                userRoleRelateHelper.deleteByFilter(userRoleRelateQFilter);
                // 删除数据权限
                userDataRuleHelper.deleteByFilter(dataRuleQFilter);
                // 删除字段权限
                userFieldHelper.deleteByFilter(fieldPermQFilter);
                // 删除岗位人员智能功能
                hrbuHelper.deleteByFilter(fieldPermQFilter);
            } catch (RuntimeException ex) {
                txHandle.markRollback();
                throw new KDException(BosErrorCode.render, ResManager.loadKDString("删除权限异常。%s",
                    "RoleServiceHelper_4", HRMP_HRCS_BUSINESS, ex.getMessage()));
            }
        }
    }

    /**
     * 校验角色编码是否已存在
     *
     * @param roleId 角色ID
     * @param number 角色编码
     *
     * @return boolean 编码是否已存在
     */
    public static boolean checkNumberExist(String roleId, String number) {
        // Returns true when the number is taken by another role, the reverse sense of
        // checkNameExist.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        QFilter[] filters = {new QFilter("number", "=", number)};
        DynamicObjectCollection dyoColl = helper.queryOriginalCollection("id,number", filters);
        return checkDuplicateResult(roleId, dyoColl);
    }

    private static boolean checkDuplicateResult(String roleId, DynamicObjectCollection dyoColl) {
        // No match means no duplicate.
        if (CollectionUtils.isEmpty(dyoColl)) {
            return false;
        }
        // One match is a duplicate only when it belongs to another role: editing role 5 while role
        // 5 holds the number gives false, while role 7 holding it gives true.
        if (dyoColl.size() == 1) {
            String roleIdInDy = dyoColl.get(0).getString("id");
            return !HRStringUtils.equals(roleId, roleIdInDy);
        } else {
            // Two or more matches always count as a duplicate, whatever roleId is.
            return true;
        }
    }

    /**
     * 处理角色修改锁定。锁定成功返回true，无法锁定返回false
     *
     * @param pkId 权限实体主键
     * @param entityName 实体名称
     * @param view 界面视图
     *
     * @return boolean 是否锁定成功
     */
    public static boolean handleRoleModifyLock(String pkId, String entityName, IFormView view) {
        // Acquires the "modify" mutex on the record; on failure the user sees the mutex's own
        // error text.
        return handleLock(pkId, entityName, view, "modify");
    }

    public static boolean releaseLock(IFormView formView) {
        // Releases the mutex held through this view, as acquired by the lock helpers above.
        return MutexHelper.release(formView);
    }

    private static boolean handleLock(String pkId, String entityName, IFormView view, String operationKey) {
        StringBuilder errMsg = new StringBuilder();
        // MutexHelper fills errMsg when the lock cannot be taken; that text becomes the tip shown
        // to the user.
        boolean result = MutexHelper.require(view, entityName, pkId, operationKey, true, errMsg);
        if (!result) {
            view.showTipNotification(errMsg.toString());
        }
        return result;
    }

    /**
     * 处理角色分配锁定。锁定成功返回true，无法锁定返回false
     *
     * @param pkId 权限实体主键
     * @param entityName 实体名称
     * @param view 界面视图
     *
     * @return boolean 是否锁定成功
     */
    public synchronized static boolean handleRoleAssignLock(String pkId, String entityName, IFormView view) {
        // synchronized on the class, so assign-lock attempts in one JVM run one after another;
        // this ordering does not reach other JVMs.
        return handleLock(pkId, entityName, view, "assign");
    }

    /**
     * 长名称处理
     *
     * @param words 原始字符串
     *
     * @return String 处理过后的字符串
     */
    public static String getFixNumberWords(String words) {
        String result = words;
        // Null and empty input come back unchanged.
        if (HRStringUtils.isEmpty(words)) {
            return result;
        }
        // Cuts at 12 characters and appends "...": a 15-character name keeps its first 12 and ends
        // 15 characters long; names of 12 or fewer stay as they are.
        if (words.length() > 12) {
            result = words.substring(0, 12) + "...";
        }
        return result;
    }

    /**
     * 校验角色成员是否已存在
     *
     * @param permFileId 权限档案ID
     * @param roleId 角色ID
     *
     * @return boolean 是否存在
     */
    public static boolean checkRoleMemberExist(Object permFileId, String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
        QFilter[] filters = {new QFilter("permfile", "=", permFileId), new QFilter("role", "=", roleId)};
        DynamicObject roleMember = helper.queryOne(filters);
        // True when a relation row ties this permission file to this role.
        return !Objects.isNull(roleMember);
    }

    /**
     * 添加节点到树上
     *
     * @param dataPermTreeView
     * @param addNodeList
     * @param ifListLikeTree
     * @param hasDoneTreeViewEvents
     */
    @ExcludeFromJacocoGeneratedReport
    public static void addNodeToDataTree(TreeView dataPermTreeView, List<TreeNode> addNodeList, boolean ifListLikeTree,
        Set<String> hasDoneTreeViewEvents) {
        // Parent ids go into a set, so a parent shared by several added nodes is expanded once.
        Set<String> needExpandNodeIds = new HashSet<>(16);
        List<TreeNode> newAddNodeList = new ArrayList<>(16);

        for (TreeNode addNode : addNodeList) {
            TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
            String addNodeId = newAddNode.getId();
            // Permission-item nodes are never added to this tree.
            if (addNodeId.contains("#permItem")) {
                continue;
            }
            if (addNodeId.contains("#entity")) {
                // Entity nodes go in without children, so their subtree is not sent with them.
                newAddNode.setChildren(null);
            }
            newAddNodeList.add(newAddNode);
            needExpandNodeIds.add(newAddNode.getParentid());
        }

        // 同一批节点只添加一次，避免页面上重复显示节点
        String addNodesStr = dataPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
        // The key is the tree key plus the list's string form; a batch whose key is already in the
        // caller's set is not added again.
        if (!hasDoneTreeViewEvents.contains(addNodesStr)) {
            addDataRuleTreeNode(dataPermTreeView, ifListLikeTree, hasDoneTreeViewEvents, newAddNodeList, addNodesStr);
        }

        List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
        // Sorted by PermTreeUtil.getTreeNodeLevel, lowest first, so for levels 3, 1 and 2 the
        // expand calls run in order 1, 2, 3.
        needExpandNodeIdList.sort((String s1, String s2) -> {
            int l1 = PermTreeUtil.getTreeNodeLevel(s1);
            int l2 = PermTreeUtil.getTreeNodeLevel(s2);
            return l1 - l2;
        });

        // Expansion is deduplicated the same way, keyed on the sorted id list.
        String expandEvtStr = dataPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
        if (!hasDoneTreeViewEvents.contains(expandEvtStr)) {
            for (String nodeId : needExpandNodeIdList) {
                dataPermTreeView.expand(nodeId);
            }
            hasDoneTreeViewEvents.add(expandEvtStr);
        }
    }

    private static void addDataRuleTreeNode(TreeView dataPermTreeView, boolean ifListLikeTree,
        Set<String> hasDoneTreeViewEvents, List<TreeNode> newAddNodeList, String addNodesStr) {
        int newAddNodeListCount = newAddNodeList.size();
        if (newAddNodeListCount > 0) {
            if (ifListLikeTree) { // 列表样式的树
                handleListLikeTree(newAddNodeListCount, newAddNodeList, dataPermTreeView);
            } else {
                dataPermTreeView.addNodes(newAddNodeList);
            }
        }
        // The batch key is recorded even for an empty batch, so that batch is not attempted again
        // either.
        hasDoneTreeViewEvents.add(addNodesStr);
    }

    @ExcludeFromJacocoGeneratedReport
    private static void handleListLikeTree(int newAddNodeListCount, List<TreeNode> newAddNodeList,
        TreeView dataPermTreeView) {
        // Every node is added one by one; only the last node's id is deleted from the tree before
        // that node is added.
        for (int i = 0; i < newAddNodeListCount; i++) {
            TreeNode newAddNode = newAddNodeList.get(i);
            String nodeId = newAddNode.getId();
            if (i == newAddNodeListCount - 1) {
                dataPermTreeView.deleteNode(nodeId);
                dataPermTreeView.addNode(newAddNode);
            } else {
                dataPermTreeView.addNode(newAddNode);
            }
        }
    }

    /**
     * 显示表单
     *
     * @param formId
     * @param params
     * @param closeCallBack
     * @param showType
     * @param fsp
     * @param view
     */
    public static void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
        ShowType showType, FormShowParameter fsp, IFormView view) {
        // The form's own custom params are copied into params after the caller's values, so on a
        // shared key the current form's value wins; the caller's map is changed in place.
        Map<String, Object> originalCustParams = view.getFormShowParameter().getCustomParams();
        if (params != null) {
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
            String roleName = (String)params.get("roleName");
            // A roleName from either source becomes the caption; without params neither params nor
            // caption are set.
            if (roleName != null) {
                fsp.setCaption(roleName);
            }
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        // Form id and show type are always set, overriding whatever fsp held.
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);
        view.showForm(fsp);
    }

    /**
     * 显示F7界面
     *
     * @param view
     *            当前界面
     * @param plugin
     *            回调插件
     * @param qFilter
     *            过滤条件
     * @param entityName
     *            实体名
     * @param isMultiSelect
     *            是否多选
     * @param selectRows
     *            默认选择
     * @param businessTypeId
     *            智能功能
     */
    public static void showF7Form(IFormView view, IFormPlugin plugin, QFilter qFilter, String entityName,
        boolean isMultiSelect, Long[] selectRows, String businessTypeId) {
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 是否多选
        fsp.setMultiSelect(isMultiSelect);
        // 选中默认选择数据
        if (Objects.nonNull(selectRows) && selectRows.length > 0) {
            // Preselects rows only for a non-empty array.
            fsp.setSelectedRows(selectRows);
        }
        // 把传入的过滤逻辑设置到F7界面
        fsp.getListFilterParameter().setFilter(qFilter);
        // 关闭标题
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        // 设置智能功能
        fsp.setCustomParam("orgFuncId", businessTypeId);
        // The same function id goes under both orgFuncId and orgViewSchemeNumber.
        fsp.setCustomParam("orgViewSchemeNumber", businessTypeId);
        // The callback carries the entity name, so the plugin's close handling receives it.
        fsp.setCloseCallBack(new CloseCallBack(plugin, entityName));
        view.showForm(fsp);
    }

    /**
     * 获取权限角色ID
     *
     * @param view
     *            权限角色 附着form
     *
     * @return 角色id
     */
    public static String getRoleId(IFormView view) {
        // The role id travels as the roleId custom param; the result is null when the form was
        // opened without it.
        return (String)view.getFormShowParameter().getCustomParam("roleId");
    }

    public static List<Map<String, String>> doGetRolePerms(String roleId) {
        // The language name selects the localized cloud and entity names in the two metadata
        // queries.
        String langStr = RequestContext.get().getLang().name();
        // Prefix for the algo keys of the three source DataSets.
        String algoKeyPrefix = RoleServiceHelper.class.getName() + ".loadRolePermFromDB" + ".";
        // All five DataSets start null, so the finally block can close whichever were created
        // before a failure.
        DataSet rolePermDS = null;
        DataSet entityDS = null;
        DataSet cloudAppDS = null;
        DataSet tempDS1 = null;
        DataSet tempDS2 = null;
        try {
            rolePermDS = getRolePermDS(roleId, algoKeyPrefix);
            cloudAppDS = getCloudAppDS(langStr, algoKeyPrefix);
            entityDS = getEntityDS(algoKeyPrefix);

            // The first join matches each permission row's app id to a deployed app, keeping
            // entity number and permission item plus the app and cloud columns.
            tempDS1 = rolePermDS.join(cloudAppDS).on(ROLEPD_APPID, APP_ID).select(new String[] {ROLEPD_ENTNUM,
                ROLEPD_PERMITEMID}, new String[] {CLOUDL_ID, CLOUDL_NAME, APP_ID, APP_NUM, APP_INDUSTRY}).finish();
            // The second join matches the entity number to a non-template entity design and adds
            // its number and id; finish() turns each joined result into a readable DataSet.
            tempDS2 = tempDS1.join(entityDS).on(ROLEPD_ENTNUM, ENTD_NUM).select(new String[] {CLOUDL_ID, CLOUDL_NAME,
                APP_ID, APP_NUM, APP_INDUSTRY, ROLEPD_PERMITEMID}, new String[] {ENTD_NUM, ENTD_ID, "entd_name"})
                .finish();

            List<Map<String, String>> dataLists = new ArrayList<>(16);
            // Each row becomes entityNumber, permItemId and appId; the cloud and name columns
            // selected above are not copied.
            while (tempDS2.hasNext()) {
                Row row = tempDS2.next();
                Map<String, String> data = new HashMap<>(3);
                data.put("entityNumber", row.getString(ENTD_NUM));
                data.put("permItemId", row.getString(ROLEPD_PERMITEMID));
                data.put("appId", row.getString(APP_ID));
                dataLists.add(data);
            }
            return dataLists;
        } finally {
            PermCommonUtil.closeDataSet(rolePermDS, entityDS, cloudAppDS, tempDS1, tempDS2);
        }
    }

    public static DataSet getRolePermDS(String roleId, String algoKeyPrefix) {
        // Rows of the role's permission details with entity type, app and permission item, aliased
        // to the rolepd_ names used by the joins; the role id is a bind parameter.
        return DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, " SELECT "
            + " rolepd.fentitytypeid rolepd_entnum, " + " rolepd.FBIZAPPID rolepd_appid, "
            + " rolepd.FPERMITEMID rolepd_permitemid " + " FROM t_perm_roleperm rolep "
            + " INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.FID = rolep.FID) "
            + " WHERE rolep.FROLEID = ?", new Object[] {roleId});
    }

    public static DataSet getCloudAppDS(String langStr, String algoKeyPrefix) {
        // Apps with FDEPLOYSTATUS '2', joined to their cloud's name in the given locale; an app
        // whose cloud has no name row in that locale is not returned.
        return DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,
            " SELECT " + " cloudl.fid cloudl_id, cloudl.fname cloudl_name, " + " app.fid app_id, app.fnumber app_num, "
                + " app.findustry app_industry " + " FROM t_meta_bizapp app "
                + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                + " WHERE app.FDEPLOYSTATUS = '2' ",
            new Object[] {langStr});
    }

    public static StringBuilder buildEntitySql() {
        // Returned as a builder with one locale placeholder still to bind; its rows are
        // non-template entity designs that have a name in that locale.
        return new StringBuilder()
            .append("select entd.FID entd_id, entdl.fname entd_name, entd.fnumber entd_num ")
            .append("  from t_meta_entitydesign entd ")
            .append(" INNER JOIN t_meta_entitydesign_l entdl on (entd.fid = entdl.fid and entdl.FLOCALEID = ?) ")
            .append(" where entd.FISTEMPLATE = '0'");
    }

    public static DataSet getEntityDS(String algoKeyPrefix) {
        // Binds the current request language to the single placeholder of buildEntitySql.
        return DB.queryDataSet(algoKeyPrefix + ENTITY_DS, DBRoute.meta, RoleServiceHelper.buildEntitySql().toString(),
            new Object[] {RequestContext.get().getLang().name()});
    }

    /**
     * 有授权控制类功能被修改
     *
     * @param view
     *            界面视图
     */
    public static void markFunctionChanged(IFormView view) {
        // The flag is a string: "1" marks a change, and revertFunctionChanged writes "0".
        view.getPageCache().put("functionChanged", "1");
    }

    /**
     * 授权控制类功能还原 => 无变更
     *
     * @param view
     *            界面视图
     */
    public static void revertFunctionChanged(IFormView view) {
        view.getPageCache().put("functionChanged", "0");
    }

    /**
     * 获取在授权控制类界面变更状态
     *
     * @param view
     *            界面视图
     *
     * @return 是否有变更
     */
    public static String getFunctionChangeStatus(IFormView view) {
        // Returns "1", "0", or null when neither mark nor revert has run on this page.
        return view.getPageCache().get("functionChanged");
    }

    /**
     * 执行数据权限项刷新
     *
     * @param formView
     *            表单界面
     */
    public static void reloadDataPermContainer(IFormView formView) {
        // Same as passing showForm true, so the field-permission and container forms are shown.
        reloadDataPermContainer(formView, true);
    }

    /**
     * 执行数据权限项刷新
     *
     * @param formView
     *            表单界面
     * @param showForm
     *            是否显示表单
     */
    public static void reloadDataPermContainer(IFormView formView, boolean showForm) {
        // Layout entries cached under "control_" plus the page id are cleared before the tabs are
        // rebuilt.
        String cacheKey = "control_" + formView.getPageId();
        // 获取缓存管理工具
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        // 清空布局配置项
        permPageCacheUtil.clearControl(cacheKey);
        LOGGER.info("Clear control map.");
        // 所有智能功能
        Map<String, Map<String, Object>> allHrBuCaFuncMap = permPageCacheUtil.getAllHrBuCaMap();
        // 授权控制类容器
        Tab tab = formView.getControl("dimgrptab");
        // 缓存管理工具
        HRPageCache pageCache = new HRPageCache(formView);
        // 授权容器组件
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(allHrBuCaFuncMap.size());
        // 标签页面ID拼接
        StringBuilder tabPageIdsBuilder = new StringBuilder();
        // 当前父页面标识
        String mainPageId = formView.getPageId();
        // 已构建Tab页的智能功能
        Set<String> controlHrBuFuncSet = pageCache.get("controlHRbufuncMap", Set.class);
        // Ids of functions that already got a tab persist across reloads in the page cache; a
        // missing or empty set starts fresh.
        if (CollectionUtils.isEmpty(controlHrBuFuncSet)) {
            controlHrBuFuncSet = Sets.newHashSetWithExpectedSize(allHrBuCaFuncMap.size());
        }
        // 已分配智能功能
        Set<String> hrBuCaFuncSet = permPageCacheUtil.getAssignedHrBuCaSet();
        // 当前选中智能功能
        String activeTab = formView.getPageCache().get("currentHRbuCaFunc");
        // With no assigned functions the old tabs are still removed and the cached tab ids reset
        // to empty, then the method stops.
        if (CollectionUtils.isEmpty(hrBuCaFuncSet)) {
            LOGGER.info("there is no available hrBuCaFuncTion.");
            // 处理无智能功能情况
            handleDataPermTab(formView, tab, items, tabPageIdsBuilder, activeTab);
            return;
        }
        // 当前选中智能功能
        if (HRStringUtils.isNotEmpty(activeTab) && !hrBuCaFuncSet.contains(activeTab)) {
            // A cached active tab that is no longer assigned is dropped, so the first assigned
            // function becomes active in the loop below.
            activeTab = null;
        }
        // 页面状态
        String viewStatus = formView.getPageCache().get("viewStatus");
        // 字段（列表）权限
        Map<String, Object> param2 = Maps.newHashMapWithExpectedSize(1);
        // The field-permission form opens inside fieldrangetab; its show type is set to Modal and
        // later to InContainer, and the later value is the one kept.
        param2.put("formId", "hrcs_fieldperm");
        FormShowParameter showParameter2 = FormShowParameter.createFormShowParameter(param2);
        showParameter2.getOpenStyle().setShowType(ShowType.Modal);
        showParameter2.setAppId(formView.getFormShowParameter().getAppId());
        showParameter2.setCustomParam("mainPageId", mainPageId);
        showParameter2.setCustomParam("viewStatus", viewStatus);
        showParameter2.setCustomParam("userRoleRelateId",
            formView.getFormShowParameter().getCustomParam("userRoleRelateId"));
        showParameter2.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter2.getOpenStyle().setTargetKey("fieldrangetab");
        // With showForm false only tabs, models and cache are rebuilt; no child form is shown.
        if (showForm) {
            formView.showForm(showParameter2);
        }
        LOGGER.info("reloadDataPermContainer1");
        Map<String, RoleDataPermModel> roleDataPermMap = new HashMap<>(16);
        // One TabPageAp is reused: each pass sets its key and name, then createControl yields that
        // tab's control map.
        TabPageAp tabPageAp = new TabPageAp();
        // 当前实体
        String entityId = formView.getEntityId();
        // 权限容器
        Tab tabTop = null;
        // 权限页面标识
        String currentTabKey = null;
        // Only the modify and new role pages have an outer tab; on any other entity tabTop stays
        // null and every container form is shown.
        if ("hrcs_modifyrole".equals(entityId)) {
            tabTop = formView.getControl("tabap");
            currentTabKey = "tabpageap2";
        } else if ("hrcs_newrole".equals(entityId)) {
            tabTop = formView.getControl("guidecontent");
            currentTabKey = "tabpageap2";
        }
        // Functions missing from the full function map are skipped, so they get no tab, cache
        // entry or model.
        for (String buCaFuncId : hrBuCaFuncSet) {
            Map<String, Object> buCaFunc = allHrBuCaFuncMap.get(buCaFuncId);
            if (Objects.isNull(buCaFunc)) {
                continue;
            }
            // The function id must be a numeric string; the model is stored under the same id.
            RoleDataPermModel roleDataPermModel = new RoleDataPermModel(Long.parseLong(buCaFuncId));
            if (HRStringUtils.isEmpty(activeTab)) {
                activeTab = buCaFuncId;
            }
            String name = (String)buCaFunc.get("name");
            String description = (String)buCaFunc.get("description");
            tabPageAp.setKey(buCaFuncId);
            tabPageAp.setName(new LocaleString(name));
            items.add(tabPageAp.createControl());
            controlHrBuFuncSet.add(buCaFuncId);
            // Ids are joined with a trailing comma, e.g. "101,102,", which handleDataPermTab
            // trims.
            tabPageIdsBuilder.append(buCaFuncId).append(',');
            roleDataPermMap.put(buCaFuncId, roleDataPermModel);
            // 展示表单
            if (showForm && (Objects.isNull(tabTop) || HRStringUtils.equals(tabTop.getCurrentTab(), currentTabKey)
                || !HRStringUtils.equals("1", viewStatus))) {
                // The container form is shown when there is no outer tab, when the outer tab is on
                // tabpageap2, or when viewStatus is not "1"; otherwise only the empty tab is
                // added.
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("formId", "hrcs_datapermcontainer");
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("currentHRbuCaFunc", buCaFuncId);
                showParameter.setCustomParam("funcDesc", description);
                showParameter.setCustomParam("funcName", name);
                showParameter.setAppId(formView.getFormShowParameter().getAppId());
                showParameter.setCustomParam("mainPageId", mainPageId);
                showParameter.setCustomParam("viewStatus", viewStatus);
                showParameter.setCustomParam("roleId", getRoleId(formView));
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                // The target key equals the tab key set above, so each container form lands inside
                // its own function's tab.
                showParameter.getOpenStyle().setTargetKey(buCaFuncId);
                formView.showForm(showParameter);
            }
        }
        LOGGER.info("reloadDataPermContainer2");
        // 授权控制类容器初始化
        DimensionHelper.initDataPerm(formView, roleDataPermMap);
        LOGGER.info("reloadDataPermContainer3");
        // Stored before handleDataPermTab so the next reload sees every function that got a tab.
        pageCache.put("controlHRbufuncMap", controlHrBuFuncSet);
        handleDataPermTab(formView, tab, items, tabPageIdsBuilder, activeTab);
        LOGGER.info("reloadDataPermContainer4");
    }

    private static void handleDataPermTab(IFormView formView, Tab tab, List<Map<String, Object>> items,
        StringBuilder tabPageIdsBuilder, String activeTab) {
        // 删除老的标签页面
        String tabPageIds = formView.getPageCache().get("tabPageIds");
        // Tabs created by the previous reload are deleted first, using the ids cached under
        // tabPageIds.
        if (HRStringUtils.isNotEmpty(tabPageIds)) {
            tab.deleteControls(tabPageIds.split(","));
        }
        if (HRStringUtils.isNotEmpty(tabPageIdsBuilder.toString())) {
            // Drops the trailing comma: "101,102," is cached as "101,102"; an empty builder caches
            // an empty string, so the next call deletes nothing.
            formView.getPageCache().put("tabPageIds",
                tabPageIdsBuilder.substring(0, tabPageIdsBuilder.toString().length() - 1));
        } else {
            formView.getPageCache().put("tabPageIds", "");
        }
        // 添加标签页面
        tab.addControls(items);
        // No tab is activated when activeTab is null or empty.
        if (!HRStringUtils.isEmpty(activeTab)) {
            tab.activeTab(activeTab);
        }
    }

    /**
     * 权限项完整性校验
     *
     * @param formView 当前表单
     * @param roleProperty 角色属性，"1"表示允许自定义数据权限
     * @param showTips     是否显示提示
     * @param processInfo  提示文本
     *
     * @return boolean 是否校验不通过
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean checkPermDataComplete(IFormView formView, String roleProperty, boolean showTips,
        StringBuilder processInfo) {
        // The control layout is read under "control_" plus the page id, where it is written.
        String controlCacheKey = "control_" + formView.getPageId();
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView, false);
        // 获取数据权限
        Map<String, RoleDataPermModel> permDataMap = permPageCacheUtil.getAllDataPerm();
        // 获取所有智能功能
        Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
        // 获取所有配置项
        Map<String, Map<String, Object>> controlMap = permPageCacheUtil.getAllControl(controlCacheKey);
        // 已选中智能功能
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        // 根据角色id查询权限项，有数据时没必要必定录入
        String roleId = (String)formView.getFormShowParameter().getCustomParam("roleId");
        // 是否复制
        boolean isCopy = HRStringUtils.equals("1", formView.getPageCache().get("copy"));
        // A copied role is checked as new: with roleId null the member and scheme lookups below
        // are skipped and getDimIdResults receives null.
        if (isCopy) {
            roleId = null;
        }
        // 不合法tips
        Set<String> buCaFuncTipsSet = Sets.newHashSetWithExpectedSize(16);
        // 维度权限
        Map<String, Set<String>> dimIdResults = DimensionHelper.getDimIdResults(permPageCacheUtil, roleId);
        // 以下为权限项完整性必定录入分支校验
        // 是否允许自定义权限
        boolean allowDataCustom = HRStringUtils.equals("1", roleProperty);
        boolean mustInput = false;
        // mustInput is set only for an existing role that allows custom scope: data must be
        // entered once a member relation with customenable "0" exists, or a dynamic scheme entry
        // lists the role with customenable "0".
        if (allowDataCustom && HRStringUtils.isNotEmpty(roleId)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
            DynamicObject[] roleMemberRelats = helper.query(
                new QFilter[] {new QFilter("customenable", "=", "0"), new QFilter("role", "=", roleId)});
            if (roleMemberRelats != null && roleMemberRelats.length > 0) {
                // 角色已经有成员被授权
                mustInput = true;
            }
            if (!mustInput) {
                // 若存在动态分类规则，录入数据
                helper = new HRBaseServiceHelper("hrcs_dynascheme");
                DynamicObject[] dynaSchemes =
                    helper.query("roleentry.role", new QFilter[] {new QFilter("roleentry.customenable", "=", "0"),
                        new QFilter("roleentry.role.id", "=", roleId)});
                // Counts roleentry rows over all matching schemes; e.g. two schemes with one entry
                // each give 2, and any count above zero forces input.
                long dynaSchemeRoleCount = Arrays.stream(dynaSchemes)
                    .mapToLong(it -> it.getDynamicObjectCollection("roleentry").size()).sum();
                if (dynaSchemeRoleCount > 0) {
                    mustInput = true;
                }
            }
        }

        // 检查结果 0：未校验；1：都不填写；2：部分填写；3：都填写；
        boolean result = true;
        // checkResult values: 0 unchecked, 1 nothing filled, 2 partly filled, 3 all filled; once
        // it is 2 no later function lowers it. result true means the check passes.
        int checkResult = 0;
        LOGGER.info("Pre check allHrBuCaMap:【{}】, assignedHrBuCaDim:【{}】, allowDataCustom：【{}】, mustInput: 【{}】",
            allHrBuCaMap, assignedHrBuCaDim, allowDataCustom, mustInput);
        // 合法的维度组集合
        Set<String> legalDimGroup = new HashSet<>();
        // Legal groups are the dimensionGroup values of layout entries whose keys do not start
        // with "label"; with no layout the set stays empty and checkDim then checks every group.
        if (null != controlMap) {
            legalDimGroup = controlMap.entrySet().stream().filter(entry -> !(entry.getKey().startsWith("label")))
                .map(entry -> entry.getValue().get("dimensionGroup").toString()).filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        }
        LOGGER.info("Legal dim group: {}.", legalDimGroup);
        // Each function with cached data permission is judged on its own, then folded into
        // checkResult.
        for (Map.Entry<String, RoleDataPermModel> entry : permDataMap.entrySet()) {
            String hrBuCaFuncId = entry.getKey();
            RoleDataPermModel roleDataPermModel = entry.getValue();
            // 维度组
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            // 分配了维度权限
            Map<String, Map<String, Object>> assignDimMap = assignedHrBuCaDim.get(hrBuCaFuncId);
            // 角色已有的维度权限
            Set<String> dimIds = dimIdResults.getOrDefault(hrBuCaFuncId, new HashSet<>());
            // 维度权限为空
            boolean assignDimEmpty = CollectionUtils.isEmpty(assignDimMap);
            // 组织范围infoMap(isCross,dataRule)
            Map<String, Map<String, Object>> orgMap = roleDataPermModel.getOrgMap();
            // 组织范围为空
            boolean orgEmpty = CollectionUtils.isEmpty(orgMap);
            // 维度是否存在空值
            boolean dimEmpty = checkDimHasNull(allHrBuCaMap, buCaFuncTipsSet, hrBuCaFuncId, dimGroupMap, assignDimMap,
                allowDataCustom, dimIds, legalDimGroup);
            LOGGER.debug(
                "Start check hrBuCaFuncId【{}】, roleDataPermModel【{}】, buCaFuncTipsSet【{}】, dimEmpty 【{}】, assignDimMap 【{}】, orgMap 【{}】.",
                hrBuCaFuncId, roleDataPermModel, buCaFuncTipsSet, dimEmpty, assignDimMap, orgMap);
            // Strict branch, taken unless custom scope is allowed and no input is forced: a
            // function fails when assigned dimensions exist and one is empty, or when its org
            // range is empty.
            if (!(allowDataCustom && !mustInput)) {
                if (!assignDimEmpty && dimEmpty || orgEmpty) {
                    if (checkResult != 2) {
                        checkResult = 2;
                        result = false;
                    }
                    buCaFuncTipsSet.add((String)allHrBuCaMap.get(hrBuCaFuncId).get("name"));
                } else if (checkResult != 2) {
                    // 都填写
                    checkResult = 3;
                }
            } else {
                // Lenient branch for custom roles with nothing forcing input: a function may be
                // left wholly empty but not half filled.
                boolean dimAllEmpty = assignDimEmpty || checkDimAllEmpty(dimGroupMap);
                LOGGER.info("Current dim empty: {}", dimAllEmpty);
                int tempResult = 0;
                // Nothing filled means no org range together with either no assigned dimensions or
                // every dimension empty.
                if (assignDimEmpty && orgEmpty || dimAllEmpty && orgEmpty) {
                    // 都没填写
                    if (checkResult == 0) {
                        // The first function sets 1; an empty function after a filled one makes
                        // the total 2.
                        checkResult = 1;
                    } else if (checkResult == 2 || checkResult == 3) {
                        checkResult = 2;
                    }
                    tempResult = 1;
                } else if (!dimAllEmpty && !dimEmpty && !orgEmpty || assignDimEmpty && !orgEmpty) {
                    // 都填写
                    if (checkResult == 0) {
                        // Filled means dimensions present with none empty plus an org range, or no
                        // assigned dimensions but an org range. After an empty function this turns
                        // the total into 2: A empty gives 1, then B filled gives 2.
                        checkResult = 3;
                    } else if (checkResult == 2 || checkResult == 1) {
                        checkResult = 2;
                    }
                    tempResult = 3;
                } else {
                    // 部分填写
                    if (checkResult != 2) {
                        // Anything else, such as an org range with an empty dimension, counts as
                        // partly filled.
                        checkResult = 2;
                    }
                    tempResult = 2;
                }
                // Only empty or partial functions add their names here; checkDimHasNull may
                // already have added a name for any function.
                if (tempResult == 2 || tempResult == 1) {
                    buCaFuncTipsSet.add((String)allHrBuCaMap.get(hrBuCaFuncId).get("name"));
                }
            }
        }
        // Messages appear only when some function name was collected and showTips is true;
        // otherwise result alone decides the return.
        if (!CollectionUtils.isEmpty(buCaFuncTipsSet)) {
            if (showTips) {
                // A non-custom role fails on any incomplete total and a custom role only on a mix;
                // e.g. a custom role with every function empty ends at checkResult 1 and passes.
                if (!allowDataCustom && (checkResult == 2 || checkResult == 1)
                    || (allowDataCustom && checkResult == 2)) {
                    // 校验不通过并且提示框可提示
                    String message = Joiner.on("，").skipNulls().join(buCaFuncTipsSet);
                    // Function names are joined with a full-width comma and followed by the
                    // localized incomplete-scope text.
                    processInfo
                        .append(message).append(ResManager
                            .loadKDString("下的数据范围（包含组织范围、业务数据范围）录入不完整", "RoleServiceHelper_9", HRMP_HRCS_BUSINESS));
                    result = false;
                }
                if (processInfo.length() > 0) {
                    // For a custom role with no forced input the text plus a hint to complete or
                    // clear the data is shown as a message and true is returned at once; otherwise
                    // it shows as an error notification, including any text the caller already put
                    // in processInfo.
                    if (allowDataCustom && (!mustInput || !allowDataCustom)) {
                        formView.showMessage(
                            processInfo.append(ResManager.loadKDString("；请补充完整，或者清空已录入的数据。",
                                "SaveRoleServiceHelper_0", HRMP_HRCS_BUSINESS)).toString());
                        return true;
                    }
                    formView.showErrorNotification(processInfo.toString());
                }
            }
        }
        // true means the check failed.
        return !result;
    }

    public static Tuple<Boolean, String> doCheckPermDataComplete() {
        return null;
    }

    /**
     * 检验该功能是否全部维度都为空
     *
     * @param dimGroupMap 维度组Map
     *
     * @return boolean 是否为空
     */
    @ExcludeFromJacocoGeneratedReport
    private static boolean checkDimAllEmpty(Map<String, DimGrpModel> dimGroupMap) {
        // 检查是否有值
        for (Map.Entry<String, DimGrpModel> dimGrpEntry : dimGroupMap.entrySet()) {
            DimGrpModel dimGrpModel = dimGrpEntry.getValue();
            TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
            for (Map.Entry<String, DimModel> dimEntry : dimMap.entrySet()) {
                DimModel dimModel = dimEntry.getValue();
                Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                String limit = dimModel.getLimit();
                String dimNumber = dimModel.getDimNumber();
                // 组织范围维度有值
                if (HRStringUtils.equals(dimNumber, "adminorg") && !CollectionUtils.isEmpty(dimValues)) {
                    return false;
                }
                // A dimension with no values and a limit other than "1" counts as empty; a value
                // or limit "1" makes the function non-empty, so one dimension with limit "1" and
                // no values gives false.
                if (CollectionUtils.isEmpty(dimValues) && !HRStringUtils.equals("1", limit)) {
                    continue;
                }
                return false;
            }
        }
        // Also true when dimGroupMap is empty or every group's dimension map is empty.
        return true;
    }

    /**
     * 检验当前智能功能维度是否存在空
     *
     * @param allHrBuCaMap all智能功能Map
     * @param buCaFuncTipsSet buCaFun提示集合
     * @param hrBuCaFuncId 智能功能标识
     * @param dimGroupMap 维度组Map
     * @param assignDimMap 已分配的维度Map
     * @param allowDataCustom 允许数据自定义
     * @param dimIds 维度标识集合
     * @param legalDimGroup 合法的维度组
     *
     * @return boolean 是否存在空
     */
    private static boolean checkDimHasNull(Map<String, Map<String, Object>> allHrBuCaMap,
        Set<String> buCaFuncTipsSet, String hrBuCaFuncId, Map<String, DimGrpModel> dimGroupMap,
        Map<String, Map<String, Object>> assignDimMap, boolean allowDataCustom, Set<String> dimIds,
        Set<String> legalDimGroup) {
        boolean result;
        // 检验维度
        result = checkDim(dimGroupMap, assignDimMap, allowDataCustom, dimIds, legalDimGroup);
        // Adds the function's name to the tips whenever checkDim finds a gap, so it reaches the
        // message even if the caller's own classification adds nothing.
        if (result) {
            buCaFuncTipsSet.add((String)allHrBuCaMap.get(hrBuCaFuncId).get("name"));
        }
        return result;
    }

    /**
     * 检查维度是否有空值。
     *
     * @param dimGroupMap 维度组Map
     * @param assignDimMap 已分配的维度Map
     * @param allowDataCustom 允许数据自定义
     * @param dimIds 角色已拥有的维度标识
     * @param legalDimGroup 合法的维度组
     *
     * @return boolean 是否有空值
     */
    @ExcludeFromJacocoGeneratedReport
    private static boolean checkDim(Map<String, DimGrpModel> dimGroupMap, Map<String, Map<String, Object>> assignDimMap,
        boolean allowDataCustom, Set<String> dimIds, Set<String> legalDimGroup) {
        // Rules apply in order: missing page groups while dimensions are assigned, groups outside
        // the legal set, empty groups, unassigned or unowned dimensions, then the value check.
        LOGGER.info("Check dim start. allowDataCustom: {}, dimGroupMap: {}, assignDimMap: {}", allowDataCustom,
            dimGroupMap, assignDimMap);
        // 不允许自定义角色的权限检查。页面无对应的维度组，但是有已分配维度时需进行填写。
        if (!(allowDataCustom) && CollectionUtils.isEmpty(dimGroupMap) && !CollectionUtils.isEmpty(assignDimMap)) {
            return true;
        }
        // 检查是否有值
        for (Map.Entry<String, DimGrpModel> dimGrpEntry : dimGroupMap.entrySet()) {
            LOGGER.debug("Check dim: {}.", dimGrpEntry);
            DimGrpModel dimGrpModel = dimGrpEntry.getValue();
            // 维度组标识
            String dimGroup = dimGrpEntry.getKey();
            // The legal-group filter applies only when the set is non-empty and the group key is
            // non-empty; otherwise every group is checked.
            if (!(null == legalDimGroup || legalDimGroup.isEmpty()) && HRStringUtils.isNotEmpty(dimGroup)) {
                if (!legalDimGroup.contains(dimGroup)) {
                    continue;
                }
            }
            TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
            // A checked group with no dimensions counts as a gap.
            if (CollectionUtils.isEmpty(dimMap)) {
                // 若为空返回存在空值
                return true;
            }
            for (Map.Entry<String, DimModel> dimEntry : dimMap.entrySet()) {
                DimModel dimModel = dimEntry.getValue();
                // 获取维度标识
                String dimId = dimModel.getDimId();
                // Dimensions whose id the assignment map lacks are skipped; with a null assignment
                // map nothing is skipped here.
                if (HRStringUtils.isNotEmpty(dimId) && null != assignDimMap && !assignDimMap.containsKey(dimId)) {
                    LOGGER.debug("Ignore dimension[{}] for mismatch between db and page.", dimId);
                    continue;
                }
                // 忽略角色未拥有的维度
                if (!dimIds.isEmpty() && !dimIds.contains(dimId)) {
                    // A non-empty dimIds set limits the check to dimensions the role already owns;
                    // an empty set checks all of them.
                    continue;
                }
                // 获取维度值
                Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                String limit = dimModel.getLimit();
                String dimNumber = dimModel.getDimNumber();
                // adminorg is tested first, so an empty org dimension is a gap even with limit
                // "1"; any other dimension passes with values or limit "1". Example: adminorg with
                // values plus a second dimension with limit "0" and no values gives true.
                if (HRStringUtils.equals(dimNumber, "adminorg") && CollectionUtils.isEmpty(dimValues)) {
                    // 若为空返回存在空值 组织范围
                    return true;
                } else if (!(CollectionUtils.isEmpty(dimValues)) || HRStringUtils.equals("1", limit)) {
                    continue;
                } else {
                    // 若为空返回存在空值 非组织范围
                    return true;
                }
            }
        }
        // No gap found, including when every group was skipped.
        return false;
    }

    public static void setAssignedAppEntity(Set<String> appIds,
        Map<String, Map<String, String>> nodeMap, PermPageCacheUtil permPageCacheUtil) {
        Map<String, List<String>> appEntityMap = Maps.newHashMapWithExpectedSize(appIds.size());
        appIds.forEach(appId -> {
            // App entries in the node map use the app id plus "#app" as key; apps with no entity
            // entries are left out of the result.
            String appKey = appId + "#app";
            Map<String, String> entityMap = nodeMap.get(appKey);
            if (CollectionUtils.isEmpty(entityMap)) {
                return;
            }
            // 取实体编码
            List<String> entityList = entityMap.keySet().stream()
                .map(key -> key.substring(key.indexOf('|') + 1, key.indexOf('@'))).collect(Collectors.toList());
            // Entity codes are the text between the first '|' and the first '@' of each key, so
            // "a|b@c" gives "b"; a key without '@' makes substring throw.
            appEntityMap.put(appId, entityList);
        });
        // The map is handed to the cache util even when it is empty.
        permPageCacheUtil.setAssignedAppEntity(appEntityMap);
    }

    /**
     * 加载角色成员分配
     *
     * @param formView 表单界面视图
     */
    public static void showMember(IFormView formView) {
        // Passes role id, page status, role property, intersection flag and the cached
        // entity-to-function map to the hrcs_rolememassign form shown inside memberpanel.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        IDataModel model = formView.getModel();
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(3);
        // 当前角色
        Object roleId = formView.getFormShowParameter().getCustomParam("roleId");
        // 当前页面状态
        String viewStus = formView.getPageCache().get("viewStatus");
        customParams.put("viewStatus", viewStus);
        customParams.put("roleId", roleId);
        customParams.put("roleProperty", model.getValue("roleproperty"));
        customParams.put("isIntersection", model.getValue("rolecbisintersection"));
        customParams.put("assignedEntityBuCaFuncMap",
            permPageCacheUtil.getAssignedEntityBuCaFuncMap());
        DimensionHelper.showFormInContainer(formView, "hrcs_rolememassign", "memberpanel", customParams);
    }

    public static void fillCloudEntryCard(IFormView formView, Map<String, Set<String>> cloudBuCaFunc,
        PermPageCacheUtil permPageCacheUtil, Map<String, Map<String, String>> parentNodeMap) {
        // Clouds are rendered in the ascending order of this list, not the order of cloudBuCaFunc;
        // clouds absent from the list are never shown.
        List<String> cloudSeq = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
        // 获取所有功能信息
        Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<div class=\"maincontainer\">");
        for (String cloudId : cloudSeq) {
            Set<String> infos = cloudBuCaFunc.get(cloudId);
            // Clouds with no functions get no heading.
            if (infos == null) {
                continue;
            }
            List<String> buCaFuncNames = new ArrayList<>(16);
            // Each function id must be in the full function map and each shown cloud needs a
            // cloudId plus "#cloud" entry in parentNodeMap, or a NullPointerException follows.
            infos.forEach(buCaFuncId -> {
                Map<String, Object> buCaFuncInfo = allHrBuCaMap.get(buCaFuncId);
                buCaFuncNames.add((String)buCaFuncInfo.get("name"));
            });
            Map<String, String> nodeInfo = parentNodeMap.get(cloudId + "#cloud");
            htmlBuilder.append("<h2 class=\"cloudname\">").append(nodeInfo.get("name")).append("</h2>");
            htmlBuilder.append("<p class=\"hrbucatips\"  style=\"padding-bottom:16px\">")
                .append(ResManager.loadKDString("当前开通的业务范围中包含，需在【数据授权范围】配置以下职能类型的组织数据范围，包括：", "RoleServiceHelper_10", HRMP_HRCS_BUSINESS))
                .append(String.join(",", buCaFuncNames)).append("</p>");
        }
        htmlBuilder.append("</div>");
        Html cloudContainer = formView.getControl("cloudcontainer");
        // The whole card replaces the Html control's content in one call.
        cloudContainer.setConent(htmlBuilder.toString());
    }

    public static FieldTip showValidatTip(IFormView formView, boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        // isHide true means success: the tip is marked successful and no text is shown; false puts
        // msg on the field tip and also shows it as a notification.
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
            formView.showTipNotification(msg);
        }
        return fieldTip;
    }

    /**
     * 加载角色权限字段项配置信息
     *
     * @param formView 表单视图
     * @param roleId 角色ID
     */
    public static void loadRoleFieldPerm(IFormView formView, String roleId) {
        // 获取表单缓存配置数据字段权限
        String currentCacheJson = formView.getPageCache().get("originFieldCache");
        // Runs once per page: a cached original snapshot means the data was already loaded.
        if (HRStringUtils.isNotEmpty(currentCacheJson)) {
            return;
        }
        // Reads the role's field permissions from the database with the first two arguments null.
        Map<String, UserRoleFieldPermInfo> roleFieldPermInfoFromData =
            HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null, null, roleId);
        // 将信息塞到页面缓存中
        formView.getPageCache().put("originFieldCache", SerializationUtils.toJsonString(roleFieldPermInfoFromData));
        // Both keys start from the same JSON snapshot.
        formView.getPageCache().put("fieldPermCache", SerializationUtils.toJsonString(roleFieldPermInfoFromData));
    }

    public static Map<String, String> getEntityFieldMap(String entityNum) {
        // 获取对象的字段的Map(id:name)
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);

        ChoiceFieldPageCustomQuery customQuery = new ChoiceFieldPageCustomQuery();
        List<Map<String, String>> propertyList = customQuery.parseProperty(mainEntityType);
        Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(propertyList.size());
        // 字段标识与名称映射
        propertyList.forEach(tempMap -> {
            // A repeated field_id keeps the last name; the put's return value is not used.
            String s = fieldMap.put(tempMap.get("field_id"), tempMap.get("field_name"));
        });
        return fieldMap;
    }

    /**
     * 查询系统中的人员类型列表，不添加缓存。
     */
    public static void initRoleTypeMulCombo(IFormView formView) {
        // Only enabled user types, preset ones first, then by number.
        QFilter[] filters = {new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObjectCollection typeList =
            QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");
        // With no types the roletype combo keeps its existing items.
        if (typeList == null || typeList.size() == 0) {
            return;
        }
        ComboEdit userTypeField = formView.getControl("roletype");
        List<ComboItem> propertyItems = new ArrayList<>(typeList.size());
        for (DynamicObject typeDyo : typeList) {
            ComboItem comboItem = new ComboItem();
            // The type id serves as both item id and stored value, so the field holds ids and
            // shows names.
            comboItem.setId(typeDyo.getString("id"));
            comboItem.setValue(typeDyo.getString("id"));
            comboItem.setCaption(new LocaleString(typeDyo.getString("name")));
            propertyItems.add(comboItem);
        }
        userTypeField.setComboItems(propertyItems);
    }

    /**
     * 根据下拉控件的选项获取当前值对应的名称
     *
     * @param ctrlId 控件ID
     * @param formView 表单视图
     *
     * @return 选项名称
     */
    public static String getComboValue(String ctrlId, IFormView formView) {
        Object value = formView.getModel().getValue(ctrlId);
        String keyName = "";
        // Null or empty values give ""; the value is cast to String, so the field must hold a
        // string.
        if (Objects.isNull(value) || HRStringUtils.isEmpty((String)value)) {
            return keyName;
        }
        ComboEdit comboEdit = formView.getControl(ctrlId);
        ComboProp prop = (ComboProp)comboEdit.getProperty();
        List<ValueMapItem> comboItems = prop.getComboItems();
        // The first item whose value equals the field value supplies its name; no match leaves "".
        for (ValueMapItem comboItem : comboItems) {
            if (HRStringUtils.equals(comboItem.getValue(), (String)value)) {
                keyName = comboItem.getName().toString();
                break;
            }
        }
        return keyName;
    }

    /**
     * 处理锁定。锁定成功返回true，无法锁定时提示msg并返回false
     *
     * @param pkId 权限实体主键
     * @param entityName 实体名称
     * @param view 界面视图
     * @param operationKey 操作标识
     * @param msg 锁定失败提示
     *
     * @return boolean 是否锁定成功
     */
    public static boolean handleLock(String pkId, String entityName, IFormView view, String operationKey, String msg) {
        StringBuilder errMsg = new StringBuilder();
        // Unlike the private overload, the caller's msg is shown on failure and the text put in
        // errMsg is discarded.
        boolean result = MutexHelper.require(view, entityName, pkId, operationKey, true, errMsg);
        if (!result) {
            view.showTipNotification(msg);
        }
        return result;
    }

    @ExcludeFromJacocoGeneratedReport
    public static String getUserName() {
        // Reads userid from the lock info of a new DataMutex; a missing or non-numeric value makes
        // parseLong throw.
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfo = dataMutex.getLockInfo();
        String userIdStr = lockInfo.get("userid");
        long userId = Long.parseLong(userIdStr);
        MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
        // Loads that user from the cache and returns its name.
        Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[] {userId}, dt);
        DynamicObject userObj = cacheUserObjs.get(userId);
        return userObj.getString("name");
    }

    /**
     * 获取应用名称
     *
     * @param bizAppId
     */
    public static DynamicObject getAppName(String bizAppId) {
        // Returns the whole cached bos_devportal_bizapp object with id, number and name loaded,
        // not just the name.
        return BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "id,number,name");
    }

    /**
     * 获取numbers获取 bos_formmeta的数据（对象） id,number,name
     *
     * @param numbers
     */
    public static DynamicObjectCollection getAllBusinessName(Set<String> numbers) {
        HRBaseServiceHelper formmeta = new HRBaseServiceHelper("bos_formmeta");
        // Rows of bos_formmeta whose number is in the set, with id, number and name.
        return formmeta.queryOriginalCollection("id,number,name", new QFilter[] {new QFilter("number", "in", numbers)});
    }

    /**
     * 获取用户数据授权的权限数据
     *
     * @param relatid 用户角色关联主键
     * @param entityType
     */
    public static DynamicObject[] getUserDataRule(String relatid, String entityType) {
        HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        // relatid must be a numeric string; it is parsed to long to match userrolerelate, and rows
        // are also limited to the entity type.
        DynamicObject[] query = userDataRuleHelper.query("id,dataruleentry,dataruleentry.permitem,permitem.datarule",
            new QFilter[] {new QFilter("userrolerelate", "=", Long.parseLong(relatid)),
                new QFilter("entitytype", "=", entityType)});
        return query;
    }

    /**
     * 角色查看时获取角色已配置的数据权限信息
     *
     * @param roleId 角色ID
     */
    public static DynamicObject[] getRoleDataRule(String roleId, String entityType) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
        // Loads the role's data-rule entries and its base-data rule entries for one entity type in
        // one query.
        DynamicObject[] query = roleDataRuleHelper.query(
            "id,roledataruleentry,hrcs_rolebdruleentry,roledataruleentry.permitem,roledataruleentry.datarule,hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.bddatarule,hrcs_rolebdruleentry.propentnum",
            new QFilter[] {new QFilter("role", "=", roleId), new QFilter("entitytype", "=", entityType)});
        return query;
    }

    /**
     * 页面加载后判断是否需要修改 已分配状态控件
     *
     * @param view 表单界面
     */
    public static void setInitCheckBoxView(IFormView view) {
        String viewStatus = (String) view.getFormShowParameter().getCustomParam("viewStatus");
        // Any viewStatus other than null or "0" ticks both checkboxes and locks them; "0" or no
        // status leaves them editable.
        if (viewStatus != null && !viewStatus.equals("0")) {
            view.getModel().setValue("alerdysetcheckbox", true);
            view.getModel().setValue("showrelate", true);
            view.setEnable(false, "alerdysetcheckbox","showrelate");
        }

    }
}
