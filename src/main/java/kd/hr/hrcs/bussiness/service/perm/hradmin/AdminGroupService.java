package kd.hr.hrcs.bussiness.service.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;

/**
 * Apart from formPlugin and the helper, the instance fields are local copies of values kept in the
 * page cache. Values survive between requests only through that cache, so any change to a field
 * must also be written back under its key.
 */
public class AdminGroupService {

    /**
     * Host form plugin; every view, model, control and page-cache access in this class goes
     * through it via the private getters at the end.
     */
    private final AbstractBasePlugIn formPlugin;

    /**
     * 各种缓存
     */
    private Map<String, String> bizUnitNodeMap;

    /**
     * Org id to display name, filled by initBizUnitMap and used to build the "(number) name"
     * labels of tree records.
     */
    private Map<String, String> allOrgNameMap;
    /**
     * Org pattern id to pattern type, filled by initBizUnitMap; types "1" and "2" mark a unit as
     * corporate, which gives its node a separate icon.
     */
    private Map<String, String> orgPatternTypeMap;

    private static final String KEY_GROUP = "key_group";
    private static final String KEY_ORG = "key_org";
    private static final String KEY_BIZAPP = "key_bizapp";
    private static final String KEY_ENTITY = "key_entity";
    private static final String KEY_PERMITEM = "key_permitem";
    /**
     * Prefix for the per-group cache key used by queryBuRange, e.g. group 42 is cached under
     * "orignBuData42".
     */
    private static final String PAGECACHE_ORIGIN_BUDADATA = "orignBuData";
    private static final String FIELD_ORG_RANGE = "orgrange";
    private static final String FIELD_ORG_NAME =  "orgname";
    private static final String FIELD_BUCA_RANGE = "bucarange";
    private static final String FIELD_BU_TYPE = "butype";
    private static final String FIELD_BU_CLASS = "buclass";
    private static final String FIELD_ADMIN_GROUP = "admingroup";
    private static final String ALL_ASSIGNED_HR_BUCA = "allAssignedHRBuCa";
    private static final String BU_CHANGE = "bu_change";
    private static final String BU_REDRAWN = "bu_redrawn";
    private static final String ORG_CHANGE = "org_change";
    private static final String KEY_BU_ENTRY = "buentry";
    private static final String KEY_ORG_ENTRY = "orgentry";
    private static Log LOGGER;
    /**
     * Built on this form's page cache in the constructor; buildAssignedHRBUCa primes it with every
     * app id through setAllAppFunc before asking it per app.
     */
    public HRAdminGroupPermHelper hrAdminGroupPermHelper;
    private static final String KEY_STRUCT = "struct";
    private static final String KEY_STRUCT_ID = "struct.id";
    private static final String KEY_ADMINORG_ID = "adminorg.id";
    private static final String KEY_ADMINORG = "adminorg";
    private static final String KEY_USERGROUP = "usergroup";

    /**
     * The plugin's page cache must already be available here, because the helper is created from
     * it.
     */
    public AdminGroupService(AbstractBasePlugIn formPlugin, Log logger) {
        this.formPlugin = formPlugin;
        LOGGER = logger;
        hrAdminGroupPermHelper = new HRAdminGroupPermHelper(getPageCache());
    }

    /**
     * Restores the left-tree map of node id to org record from "bizUnitNodeMapHR", which
     * queryOrgLongNumberByAdminGroupId writes when it loads the left tree. The check and add
     * handlers look long numbers up in this map, so it must be restored before they run. When
     * nothing is cached yet it starts empty.
     */
    public void initialize() {
        IPageCache pageCache = getPageCache();
        String bizUnitNodeMapStr = pageCache.get("bizUnitNodeMapHR");
        if (StringUtils.isNotEmpty(bizUnitNodeMapStr)) {
            bizUnitNodeMap = SerializationUtils.fromJsonString(bizUnitNodeMapStr, Map.class);
        } else {
            bizUnitNodeMap = new HashMap<>(16);
        }
        addListener(formPlugin);
    }

    /**
     * Reads the form's custom params to work out the group being edited, then registers the
     * search, tree, tab, F7, click and toolbar listeners. The search listeners capture the
     * computed ids and level, so those values are fixed for the life of the view.
     */
    public void addListener(AbstractBasePlugIn formPlugin) {
        Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
        String adminGroupParentStr = (String) customParams.get("adminGroupParentId");
        String treeLevelStr = (String) customParams.get("level");
        String type = (String) customParams.get("type");
        boolean batchAuth = HRStringUtils.isNotEmpty(type) && HRStringUtils.equals(type, "batchAuth");
        // "level" must be present and numeric on every opening; Long.parseLong throws
        // NumberFormatException otherwise.
        long treeLevel = Long.parseLong(treeLevelStr);
        long adminGroupId;
        long adminGroupParentId = 0;
        // Level 1 groups have no parent and keep parent id 0; every other level must supply a
        // numeric "adminGroupParentId".
        if (treeLevel != 1) {
            adminGroupParentId = Long.parseLong(adminGroupParentStr);
        }
        if (batchAuth) {
            // 批量授权，使用父级管理员组id
            adminGroupId = adminGroupParentId;
        } else {
            String adminGroupStr = (String) customParams.get("adminGroupId");
            if (HRStringUtils.isEmpty(adminGroupStr)) {
                // 新增管理员组，生成新的id
                adminGroupId = ORM.create().genLongId("perm_admingroup");
                adminGroupStr = Long.toString(adminGroupId);
                customParams.put("adminGroupId", adminGroupStr);
                formPlugin.getView().getPageCache().put("isAddNew", "1");
            } else {
                // 修改原有管理员组
                adminGroupId = Long.parseLong(adminGroupStr);
            }
        }
        IFormView formView = formPlugin.getView();
        // Copied into an effectively final local so the search lambda below can capture it.
        long finalAdminGroupParentId = adminGroupParentId;

        Search bizLeftSearch = formView.getControl("bizleftsearchhr");
        // Left search: matches cached left-source beans by substring of name or number
        // (String.contains, case-sensitive) and rebuilds the left tree as a nested search tree. A
        // blank search text clears the search keys and rebuilds the full tree, choosing the super
        // path when "11_superHR" is present and the parent-group path otherwise.
        bizLeftSearch.addEnterListener(see -> {
            IPageCache pageCache = formView.getPageCache();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                TreeView tv = formView.getControl("orgtreehr");
                int i = 0;
                Set<String> selectData = new HashSet<>(1000);
                List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("bizLeftSourceHR"), AdminGroupOrgSearchBean.class);
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    //从编码、名称里找到信息
                    if (!bean.getOrgName().contains(searchText) && !bean.getNumber().contains(searchText)) {
                        continue;
                    }
                    // The counter rises before a match is stored, so the 1001st match aborts the
                    // whole search with a tip. The tree keeps its previous content and no search
                    // cache is written.
                    if (++i > 1000) {
                        //搜索结果太大
                        formView.showTipNotification(getSearchTips());
                        return;
                    }
                    // selectData is a set, so identical record strings collapse, while
                    // selectSource keeps every matching bean.
                    selectData.add(bean.getDetail());
                    selectSource.add(bean);
                }
                List<String> dataList = new ArrayList<>(selectData);
                // Parents must precede children for buildOrgTreeForSearch to nest them, and
                // sorting by long number gives that order.
                orgDataSort(dataList);
                //搜索标识结果
                pageCache.put("orgtreehr_search", "true");
                tv.deleteAllNodes();
                // The rebuilt root is cached under "orgTreeLeftRootHR", so the check handlers now
                // work against the search tree instead of the full one.
                buildOrgTreeForSearch("orgTreeLeftRootHR", tv, getBizUnitRootNodeText(), dataList, true);
                //搜索结果
                pageCache.put("bizLeftSource_searcHR", SerializationUtils.toJsonString(selectSource));
            } else {
                pageCache.remove("orgtreehr_search");
                pageCache.remove("bizLeftSource_searcHR");
                //搜索恢复
                if (StringUtils.isNotEmpty(pageCache.get("11_superHR"))) {
                    initUnitTreeSuper("11");
                } else {
                    initUnitTreeNormal("11", finalAdminGroupParentId, treeLevel);
                }
            }
        });

        Search bizRightSearch = formView.getControl("bizrightsearchhr");
        // Right search: the same matching over the right-tree source, drawing into the
        // assigned-units tree. A blank text rebuilds the right tree from the group's current
        // records.
        bizRightSearch.addEnterListener(see -> {
            IPageCache pageCache = formView.getPageCache();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                TreeView tv = formView.getControl("selectedorgtreehr");
                int i = 0;
                Set<String> selectData = new HashSet<>(1000);
                List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);

                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get("bizRightSourceHR"), AdminGroupOrgSearchBean.class);
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
                        // As on the left, the 1001st match stops the search before anything is
                        // redrawn or cached.
                        if (++i > 1000) {
                            formView.showTipNotification(getSearchTips());
                            return;
                        }
                        selectData.add(bean.getDetail());
                        selectSource.add(bean);
                    }
                }
                List<String> dataList = new ArrayList<>(selectData);
                orgDataSort(dataList);

                pageCache.put("selectedorgtreehr_search", "true");
                tv.deleteAllNodes();
                buildOrgTreeForSearch("orgTreeRightRootHR", tv, getSelBizUnitRootText(), dataList, true);
                pageCache.put("bizRightSource_searchHR", SerializationUtils.toJsonString(selectSource));
            } else {
                pageCache.remove("selectedorgtreehr_search");
                pageCache.remove("bizRightSource_searchHR");
                // Rebuild reads the current-records cache, so units added or removed during this
                // session stay reflected.
                buildSelectedOrgTree(adminGroupId, "11", treeLevel);
            }
        });

        TreeView bizUnitTree = formView.getControl("orgtreehr");
        // Both trees forward lazy expansion and check events to the host plugin, which must
        // implement these listener interfaces or the casts throw ClassCastException.
        bizUnitTree.addTreeNodeQueryListener((TreeNodeQueryListener) formPlugin);
        bizUnitTree.addTreeNodeCheckListener((TreeNodeCheckListener) formPlugin);

        TreeView selBizUnitTree = formView.getControl("selectedorgtreehr");
        selBizUnitTree.addTreeNodeQueryListener((TreeNodeQueryListener) formPlugin);
        selBizUnitTree.addTreeNodeCheckListener((TreeNodeCheckListener) formPlugin);

        Tab mainTab = formView.getControl("tabap");
        mainTab.addTabSelectListener((TabSelectListener) formPlugin);

        BasedataEdit buCaRange = formView.getControl("bucarange");
        // Function-range F7 openings go through the plugin's beforeF7Select, which is expected to
        // delegate to beforeF7Select here so the range is filtered.
        buCaRange.addBeforeF7SelectListener((BeforeF7SelectListener) formPlugin);
        formPlugin.addClickListeners(new String[]{"btn_addorghr", "btn_deleteorghr", "orgname"});
        formPlugin.addItemClickListeners(new String[]{"tbmain", "toolbarap"});

    }

    //构造父级管理员人事业务范围
    public Map<String, List<Object>> queryBuRange(long adminGroupId) {
        // Returns function id to org ids assigned to the given group, cached per group for the
        // life of the page. A hit in the cache returns the JSON-deserialized map without touching
        // the database.
        String buRangeStr = getPageCache().get(PAGECACHE_ORIGIN_BUDADATA + adminGroupId);
        if (buRangeStr != null) {
            return SerializationUtils.fromJsonString(buRangeStr, Map.class);
        }
        HRBaseServiceHelper funcHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        QFilter filter = new QFilter("admingroup.id", "=", adminGroupId);
        DynamicObject[] dys = funcHelper.query("bucafunc.id,entryentity.org", new QFilter[]{filter});
        Map<String, List<Object>> ret = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            String buCaId = dy.getString("bucafunc.id");
            // Function rows without a function id are skipped.
            if (buCaId == null) {
                continue;
            }
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            // Only entry rows that carry an org are kept; a function whose entries all lack orgs
            // is left out of the map entirely.
            List<Object> objects = entry.stream().filter(it -> it.get("org.id") != null).map(it -> it.get("org.id")).collect(Collectors.toList());
            if (objects.size() == 0) {
                continue;
            }
            ret.put(buCaId, objects);
        }
        // An empty map is cached too, so a group with no ranges is not queried again on later
        // calls in this page.
        getPageCache().put(PAGECACHE_ORIGIN_BUDADATA + adminGroupId, SerializationUtils.toJsonString(ret));
        return ret;
    }


    /**
     * 已分配人事单元+功能的缓存
     */
    public Set<String> buildAssignedHRBUCaCache(long adminGroupParentId, long adminGroupId, long level) {
        // Derives the cloud|app pairs for the group, turns them into assigned unit+function keys,
        // and caches the result under "allAssignedHRBuCa" for later reads.
        Set<String> cloudAppSet = buildCloudApp(adminGroupParentId, adminGroupId, level);
        Set<String> allAssignedHRBuCa = buildAssignedHRBUCa(cloudAppSet);
        getPageCache().put(ALL_ASSIGNED_HR_BUCA, SerializationUtils.toJsonString(allAssignedHRBuCa));
        return allAssignedHRBuCa;
    }

    /**
     * @description   已分配人事单元+功能构造，先收集AppId，根据AppId查询被分配的(人事)业务单元+功能点
     */
    public Set<String> buildAssignedHRBUCa(Set<String> cloudAppSet) {
        // Every element of cloudAppSet must have the form "cloudId|appId". split takes a regex, so
        // the pipe is escaped, and an element without a pipe makes split[1] throw
        // ArrayIndexOutOfBoundsException.
        Set<String> allAssignedHRBuCa = new HashSet<>(16);
        Set<String> allAppIdSet = Sets.newHashSetWithExpectedSize(cloudAppSet.size());
        for (String cloudApp : cloudAppSet) {
            String[] split = cloudApp.split("\\|");
            allAppIdSet.add(split[1]);
        }
        // 先把管理员组涉及到应用下的全部功能查询出来,做缓存
        hrAdminGroupPermHelper.setAllAppFunc(allAppIdSet);
        // 循环appId[]查询分配的(人事)业务单元+功能点
        for (String cloudApp : cloudAppSet) {
            String[] split = cloudApp.split("\\|");
            final Set<String> cloudBuCa = new HashSet<>(16);
            Set<String> res = hrAdminGroupPermHelper.getBuCaFunctionsInApp(split[0], split[1]);
            cloudBuCa.addAll(res);
            // The result is the union over all apps, so the same unit+function key coming from two
            // apps appears once.
            if (!cloudBuCa.isEmpty()) {
                allAssignedHRBuCa.addAll(cloudBuCa);
                LOGGER.info("allAssignedHRBuCa = {}", allAssignedHRBuCa);
            }
        }
        return allAssignedHRBuCa;
    }

    public void setOrgName(Object returnData) {
        // Returns without changing the row when no selection data came back.
        if (null == returnData) {
            return;
        }
        // Writes into the org entry row that is current when the callback fires, so that row must
        // still be the one the F7 was opened from.
        int index = getModel().getEntryCurrentRowIndex(KEY_ORG_ENTRY);
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
        Object[] pks = listSelectedRows.getPrimaryKeyValues();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        DynamicObjectCollection orgTeams = serviceHelper.queryOriginalCollection("name", new QFilter[]{new QFilter("id", "in", pks)});
        // Names are joined with ";" into the display field, while the ids go to the hidden range
        // field below.
        String orgTeamNames = orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));

        this.getModel().setValue(FIELD_ORG_NAME, orgTeamNames, index);

        StringBuilder orgIdStr = new StringBuilder();
        for (Object pk : pks) {
            // Every id is followed by ";", so two ids 101 and 202 give "101;202;". showOrgF7
            // splits on ";", and String.split drops the trailing empty piece, so this parses back
            // to the two ids.
            orgIdStr.append(pk).append(';');
        }
        this.getModel().setValue(FIELD_ORG_RANGE, orgIdStr.toString(), index);
    }

    /**
     * 授权范围
     */
    public void showOrgF7() {
        // Opens the administrative-organization F7 for the current org entry row, preselecting the
        // ids stored in its orgrange. The row's struct must be set, since its id is read directly.
        // Groups deeper than level 3 are limited by orgContainSub.
        int row = getModel().getEntryCurrentRowIndex(KEY_ORG_ENTRY);
        // 选择行政组织的管理员层次，构造父级管理员授权范围选择器
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject struct = (DynamicObject) getModel().getValue(KEY_STRUCT, row);
        int treeLevel = dataEntity.getInt("level");
        long structId = struct.getLong("id");
        // 获取当前单元格已选中行政组织
        DynamicObjectCollection orgEntry = dataEntity.getDynamicObjectCollection(KEY_ORG_ENTRY);
        String orgRangeStr = ((DynamicObject) orgEntry.get(row)).getString(FIELD_ORG_RANGE);
        List<Long> usedOrgIds = Lists.newArrayListWithExpectedSize(10);
        // orgrange holds ids separated by ";" as written by setOrgName; any non-numeric piece
        // makes parseLong throw.
        if (HRStringUtils.isNotEmpty(orgRangeStr)) {
            String[] orgIdArr = orgRangeStr.split(";");
            for (String orgId : orgIdArr) {
                usedOrgIds.add(Long.parseLong(orgId));
            }
        }

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("620px");
        styleCss.setWidth("960px");
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("haos_adminorghrf7");
        listShowParameter.setMultiSelect(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        //按插件权限标识过滤
        listShowParameter.setF7ClickByFilter(true);
        //按过滤条件过滤
        listShowParameter.setShowUsed(true);
        // 设置已经使用的行政组织
        listShowParameter.setSelectedRows(usedOrgIds.toArray());
        // 设置树形列表
        listShowParameter.setFormId("haos_adminorgtreelistf7");
        // 行政组织授权范围配置父级管理员授权范围
        listShowParameter.setCustomParam("customHREntityNumber", "hrcs_admingroupdetail");
        listShowParameter.setCustomParam("custom_parent_f7_prop", "orgnamef7");
        // custom_parent_f7_prop 父级F7控件的properties
        getView().cacheFormShowParameter();
        listShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "adminOrgF7CallBack"));
        OpenStyle openStyle = listShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        openStyle.setInlineStyleCss(styleCss);
        // 获取选中的行政组织架构
        DynamicObject dynamicObject = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("orgentry").get(row);
        // The selector receives the row's struct id as a one-element JSON list.
        List<Long> structprojectIds = Collections.singletonList(dynamicObject.getLong("struct.id"));
        listShowParameter.setCustomParam("struct_project_ids", SerializationUtils.toJsonString(structprojectIds));
        listShowParameter.setCustomParam("isvirtualorg", "1");
        // 此标记为提供给动态选择器使用，指明架构是否选择全体版本
        listShowParameter.setCustomParam("struct_project_is_to_all_areas", "true");
        listShowParameter.setCloseCallBack(new CloseCallBack(this.formPlugin, "adminOrgF7CallBack"));
        // 管理员层级2、3时，不控制行政组织范围，层级大于3时，仅限本级管理组织及下级
        if (treeLevel > 3) {
            orgContainSub(listShowParameter, structId);
        }
        getView().showForm(listShowParameter);
    }

    /**
     * 本级管理员组所属组织及下级组织
     * 1、若组织架构为技术库，则仅限父级组织授权范围内行政组织及下级
     * 2、否则仅开放该组织架构下当前有效的行政组织
     */
    private void orgContainSub(ListShowParameter listShowParameter, long structId) {
        // Reads the "parentOrgIds" cache, a JSON map of struct id to org ids. JSON map keys come
        // back as strings and the values as generic objects, so transToLongMap converts both to
        // Long before looking up structId. A struct with no entry falls back to an empty id list.
        Map<Object, List<Object>> originMap = SerializationUtils.fromJsonString(getPageCache().get("parentOrgIds"), Map.class);
        Map<Long, List<Long>> parentOrgIdMap = transToLongMap(originMap);
        List<Long> orgIdList = parentOrgIdMap.getOrDefault(structId, Lists.newArrayListWithExpectedSize(10));

        List<QFilter> qFiltersList = new ArrayList<>(4);
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIdList);
        // Both date filters use the current time, keeping only structure rows effective today:
        // startdate on or before now and enddate on or after now.
        QFilter startDateFilter = new QFilter("startdate", "<=", new Date());
        QFilter endDateFilter = new QFilter("enddate", ">=", new Date());
        QFilter structIdFilter = new QFilter("structproject", "=", structId);
        qFiltersList.add(orgIdFilter);
        qFiltersList.add(startDateFilter);
        qFiltersList.add(endDateFilter);
        qFiltersList.add(structIdFilter);
        QFilter[] qFilters = qFiltersList.toArray(new QFilter[0]);
        DynamicObject[] longNumberDys = PermDBServiceHelper.adminOrgStructDBService.queryOriginalArray("structlongnumber", qFilters);
        QFilter longNumberQFilter = null;
        List<String> longNumbers = Arrays.stream(longNumberDys).map(dyna -> dyna.getString("structlongnumber")).collect(Collectors.toList());
        // Only top-most long numbers are kept, so each subtree is covered by one like-filter
        // instead of one per descendant.
        List<String> trimRepeatedLongNumbers = trimRepeatedLongNumber(longNumbers);
        for (String longNumber : trimRepeatedLongNumbers) {
            // A "prefix%" pattern matches the org itself and every long number that begins with
            // it.
            QFilter qfilter = new QFilter("structlongnumber", "like", longNumber + "%");
            if (longNumberQFilter == null) {
                // The first filter is the accumulator; each later prefix filter is attached to it
                // with or.
                longNumberQFilter = qfilter;
            } else {
                longNumberQFilter.or(qfilter);
            }
        }
        LOGGER.info("from parent longNumberQFilterStr:{}", longNumberQFilter);
        // For struct id 1010 the selector is limited to the parent range's orgs and their
        // descendants. For any other struct the parent range is not used: every org currently
        // effective in that struct is offered.
        if (structId == PermOrgConst.ADMIN_STRUCT_PROJECT_ID) {
            // 父级为技术库时，只控制下级及当前行政组织
            if (longNumberQFilter != null) {
                listShowParameter.setCustomParam("bizQFilterKey", longNumberQFilter.toSerializedString());
                // The same filter goes both into the custom param read by the selector and into
                // the list filter, so both apply it.
                listShowParameter.getListFilterParameter().getQFilters().add(longNumberQFilter);
            }
        } else {
            QFilter[] qFilters2 = new QFilter[]{new QFilter("startdate", "<=", new Date()), new QFilter("enddate", ">=", new Date()), new QFilter("structproject", "=", structId)};
            DynamicObject[] orgTeamDys = PermDBServiceHelper.adminOrgStructDBService.queryOriginalArray("adminorg.id", qFilters2);
            Set<Long> subOrgIds = Arrays.stream(orgTeamDys).map(dyna -> dyna.getLong("adminorg.id")).collect(Collectors.toSet());
            // The serialized custom param filters on adminorg.id, while the list filter below uses
            // id, with the same set of ids.
            QFilter idQFilter = new QFilter("adminorg.id", "in", subOrgIds);
            listShowParameter.setCustomParam("bizQFilterKey", idQFilter.toSerializedString());

            QFilter idListQFilter = new QFilter("id", "in", subOrgIds);
            listShowParameter.getListFilterParameter().getQFilters().add(idListQFilter);
        }
    }

    /**
     * 去除重复的上级组织号
     */
    private List<String> trimRepeatedLongNumber(List<String> longNumbers) {
        // Sorts the caller's list in place, then keeps only numbers not starting with an already
        // kept one. Example: ["A B", "C", "A"] sorts to ["A", "A B", "C"], and "A B" is dropped
        // because it starts with "A", leaving ["A", "C"]. A null or empty list is returned
        // unchanged.
        if (CollectionUtils.isEmpty(longNumbers)) {
            return longNumbers;
        }

        // 上级组织编号肯定小于下级组织编号，所以排个序
        longNumbers.sort(Comparator.naturalOrder());

        List<String> result = Lists.newArrayList();
        for (String longNumber : longNumbers) {
            if (!isContained(result, longNumber)) {
                result.add(longNumber);
            }
        }

        return result;
    }

    /**
     * A prefix always sorts before its extensions, so each candidate only has to be checked
     * against the entries kept so far.
     */
    private boolean isContained(List<String> parentNumberList, String longNumber) {
        for (String parentNumber : parentNumberList) {
            if (longNumber.startsWith(parentNumber)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 将键和值转换为Long类型
     */
    private Map<Long, List<Long>> transToLongMap(Map<Object, List<Object>> map) {
        // Values are parsed through toString, so ids that came back from JSON as numbers or as
        // strings both work; a non-numeric value throws NumberFormatException.
        Map<Long, List<Long>> longMap = Maps.newHashMapWithExpectedSize(map.size());
        map.forEach((key, value) -> {
            List<Long> orgIdList = Lists.newArrayListWithExpectedSize(value.size());
            value.forEach(v -> {
                orgIdList.add(Long.parseLong(v.toString()));
            });
            longMap.put(Long.parseLong(key.toString()), orgIdList);
        });
        return longMap;
    }

    public List<DynamicObject> getOrgStructList() {
        // Loads every struct project whose enable is "1" or "0", then orders them with the shared
        // HRAdminGroupService sort.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "in", new String[]{"1", "0"})});
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(results.length);
        dynList.addAll(Arrays.asList(results));
        sorted(dynList);
        return dynList;
    }

    private void sorted(List<DynamicObject> dynList) {
        HRAdminGroupService.sorted(dynList);
    }

    public void updateAddCache(Set<String> ids, boolean isAdd, String cacheKey) {
        // Adds ids to, or removes them from, the JSON id set under cacheKey. A missing cache
        // counts as an empty set, and the cache is rewritten only when addAll or removeAll reports
        // a change, so removing from an empty set writes nothing.
        String toAddIdsJson = getPageCache().get(cacheKey);
        Set<String> toAddIdSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(toAddIdsJson)) {
            toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, Set.class);
        }
        boolean idsChanged;
        if (isAdd) {
            idsChanged = toAddIdSet.addAll(ids);
        } else {
            idsChanged = toAddIdSet.removeAll(ids);
        }
        if (idsChanged) {
            getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
        }
    }

    /**
     * 展开树节点时加载其下级业务单元
     */
    public void commonQueryTreeNodeChildren(TreeView tv, String nodeId,String orgViewType,
                                            Long adminGroupId,String treeRootCache ,boolean isLeftTree, String treeNodeIdCheckedCache) {
        // Lazy expansion: adds only the direct visible children of nodeId, taken from the group's
        // sorted records. The children are appended to both the view and the cached root, and any
        // that were already checked are checked again. Only orgViewType "11" sets the cache key
        // used below.
        String orgDataCacheKey = null;
        String errorMsgNotInView = null;
        boolean isBizTree = false;
        if (orgViewType.equals("11")){
            orgDataCacheKey = adminGroupId + "_current_BizDatasHR";
            errorMsgNotInView = ResManager.loadKDString("部分业务单元不在视图中。",
                    "AdminGroupPermEdit_27", "hrmp-hrcs-formplugin", new Object[0]);
            isBizTree = true;
        }

        String orgDataStr = getPageCache().get(orgDataCacheKey);
        List<String> orgData;
        // A cached "[]" counts as missing, so an empty cached list triggers a fresh query.
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, isLeftTree);
        }

        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
        String checkedNodeLongNumber = (String) checkedNodeLongInfo.get("number");
        // Nothing is added when the expanded node has no long number.
        if (checkedNodeLongNumber == null){
            return;
        }
        // Records store long numbers with '!' replaced by a space at query time, so the node's
        // number is converted the same way before prefix matching.
        checkedNodeLongNumber = checkedNodeLongNumber.replace('!', ' ');

        TreeNode treeRootNodeCache = SerializationUtils.fromJsonString(getPageCache().get(treeRootCache), TreeNode.class);
        TreeNode  parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);

        int size = orgData.size();
        int i = 0;
        String[] orgDataArr;
        List<TreeNode> nodes = new ArrayList<>(10);
        // Starts as "_" so the first record can never match as an extension of the previous one.
        String lastLongNumber = "_";
        for (String data : orgData){
            orgDataArr = data.split("_split_");
            String orgName = orgDataArr[1];
            if (orgDataArr.length < 5) {
                ++i;
                continue;
            }
            String orgLongNumber = orgDataArr[2];
            if (null != orgLongNumber && orgName != null) {
                // Example: expanding "A" over the records "A", "A B", "A B C", "A D". "A" is
                // skipped as the node itself, "A B" is added, "A B C" is skipped as an extension
                // of the last added record, and "A D" is added.
                if (!orgLongNumber.equals(checkedNodeLongNumber) && orgLongNumber.startsWith(checkedNodeLongNumber + " ")) {
                    if (orgLongNumber.startsWith(lastLongNumber + " ")||orgLongNumber.equals(lastLongNumber)) {
                        ++i;
                        continue;
                    }
                    TreeNode node = new TreeNode();
                    node.setParentid(nodeId);
                    // i tracks the current record's position so the next record can be peeked.
                    // Because the list is sorted, the next record being a descendant means this
                    // node has children, and an empty children list makes the view draw it as
                    // expandable.
                    if (i + 1 < size){
                        String nextOrg = orgData.get(i+1);
                        String[] orgDataArrNext = nextOrg.split("_split_");
                        if (orgDataArrNext.length < 5){
                            continue;
                        }
                        String nextLongNumber = orgDataArrNext[2];
                        if (nextLongNumber.startsWith(orgLongNumber + " ")){
                            node.setChildren(new ArrayList<>());
                        }
                    }

                    node.setId(orgDataArr[0]);
                    node.setText(orgDataArr[1]);
                    node.setLongNumber(orgDataArr[2]);
                    // The fourth field is the corporate flag written at query time.
                    if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                        node.setIcon("kdfont kdfont-faren");
                    }
                    nodes.add(node);
                    // Remembered so deeper records under this child are skipped until a sibling
                    // appears.
                    lastLongNumber = orgLongNumber;
                    ++i;
                }else {
                    ++i;
                }
            } else {
                // 所展开的业务单元不在业务单元视图中
                getView().showTipNotification(errorMsgNotInView, 7000);
                ++i;
                continue;
            }
        }

        tv.addNodes(nodes);
        // Children loaded now were not drawn when their ids were checked earlier, for example by a
        // root check or a check with sub-units. Their ids are still in the checked set, so they
        // are checked in the view as soon as they appear.
        String treeNodeIdCheckedJson = getPageCache().get(treeNodeIdCheckedCache);
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(treeNodeIdCheckedJson)) {
            ids = SerializationUtils.fromJsonString(treeNodeIdCheckedJson, Set.class);
        }
        List<TreeNode> needCheckChildren = new ArrayList<>(10);
        for (TreeNode node : nodes) {
            if (ids.contains(node.getId())) {
                node.setCheckable(true);
                needCheckChildren.add(node);
            }
        }
        tv.checkNodes(needCheckChildren);


        // With no new children the cached root is left as it was.
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        if (parentTreeNode.getChildren() == null) {
            parentTreeNode.setChildren(new ArrayList<>(10));
        }
        // The new children are appended to the cached copy too, so later check and include-sub
        // handling can walk them.
        parentTreeNode.getChildren().addAll(nodes);

        getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
    }

    @SuppressWarnings("unchecked")
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Handles only the function-range field. Groups deeper than level 3 are limited to the org
        // ids their parent group holds for the same function type. When the parent has no range
        // for that type, no id filter is set.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The model's level value must be a Long, or this cast throws ClassCastException.
        long treeLevel = (long) getModel().getValue("level");
        if (HRStringUtils.equals(name, FIELD_BUCA_RANGE)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            int row = beforeF7SelectEvent.getRow();
            String buType = ((DynamicObject) dataEntity.getDynamicObjectCollection(KEY_BU_ENTRY).get(row)).getString("butype.id");
            if (treeLevel > 3) {
                long adminGroupParentId = dataEntity.getLong("parentgroupid.id");
                // queryBuRange caches per group, so opening the F7 again on other rows does not
                // query again.
                Map<String, List<Object>> parentBuData = queryBuRange(adminGroupParentId);
                List<Object> buRange = parentBuData.get(buType);
                if (buRange != null) {
                    QFilter idFilter = new QFilter("id", "in", buRange);
                    listShowParameter.getListFilterParameter().setFilter(idFilter);
                }
            }
            // The selected row's function type id is always passed to the selector, whatever the
            // level.
            listShowParameter.setCustomParam("orgFuncId", buType);
        }
        LOGGER.info("AdminGroupPermEdit orgrange beforeF7Select formShowParameter customParam:{}"
                ,listShowParameter.getCustomParams() );
    }



    /***********************************************树节点的处理***********************************************/
    /**
     * 树节点勾选事件
     */
    public void treeNodeCheck(TreeNodeCheckEvent event) {

        // Root id "-1" stands for the whole tree. Checking it checks every node, while unchecking
        // it clears the view's checks and the cached checked set. Other nodes are handled one by
        // one.
        TreeView tv = (TreeView) event.getSource();
        String nodeId = (String) event.getNodeId();
        Boolean checked = event.getChecked();
        String treeViewKey = tv.getKey();
        //若勾选树视图根节点
        if ("-1".equals(nodeId)) {
            if (checked) {
                checkAtRoot(tv, treeViewKey);
            } else {
                List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
                tv.uncheckNodes(checkedNodeIds);
                treeNodeUncheckAtRoot(treeViewKey);
            }
        } else {
            //当勾选非根节点时
            checkTreeNode(tv, treeViewKey, nodeId, checked);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void checkTreeNode(TreeView tv, String treeViewKey, String nodeId, boolean checked) {
        // Updates one node's checked state in the cached id set and the cached tree, and with
        // "include sub" on applies the same state to all its descendants. The left tree needs the
        // node in bizUnitNodeMap; the right tree falls back to a database lookup when the node is
        // missing there.
        IPageCache pageCache = getPageCache();
        String longNumber = "";
        String leftNodesCheckedCacheKey = null;
        String orgRootNodeCacheKey = "orgTreeLeftRootHR";
        boolean includeSub = false;
        boolean searchMode = false;
        String treeSource = "";

        if ("orgtreehr".equals(treeViewKey)) {
            // The third field of the record is the space-separated long number.
            longNumber = bizUnitNodeMap.get(nodeId).split("_split_")[2];
            leftNodesCheckedCacheKey = "orgTreeLeftNodeIdsHR";
            includeSub = (Boolean) getModel().getValue("bizleftincludesubhr");
            searchMode = !StringUtils.isEmpty(pageCache.get("orgtreehr_search"));
            treeSource = "bizLeftSourceHR";
        } else if ("selectedorgtreehr".equals(treeViewKey)) {
            String orgInfo = bizUnitNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) {
                // Looked up in view 11 when the right-tree node has no entry in bizUnitNodeMap.
                longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 11);
            } else {
                longNumber = orgInfo.split("_split_")[2];
            }
            leftNodesCheckedCacheKey = "orgTreeRightNodeIdsHR";
            orgRootNodeCacheKey = "orgTreeRightRootHR";
            includeSub = (Boolean) getModel().getValue("bizrightincludesubhr");
            searchMode = !StringUtils.isEmpty(pageCache.get("selectedorgtreehr_search"));
            treeSource = "bizRightSourceHR";
        }

        // 获取树节点对应的缓存数据并将树中当前选中节点的id加入
        String leftTreeNodeIdsJson = pageCache.get(leftNodesCheckedCacheKey);
        Set<String> nodeIds = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
            nodeIds = SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
        }
        if (checked) {
            nodeIds.add(nodeId);
        } else {
            nodeIds.remove(nodeId);
        }

        // 获取树节点的根
        TreeNode treeRootFromCache = SerializationUtils.fromJsonString(pageCache.get(orgRootNodeCacheKey), TreeNode.class);
        // 从tree中获取被选中的节点
        TreeNode parentTreeNode = treeRootFromCache.getTreeNode(nodeId, 100);
        // setCheckable is used as the checked marker kept in the cached tree; uncheckChildNodes
        // and treeNodeUncheckAtRoot reset it to false.
        parentTreeNode.setCheckable(checked);

        // 若包含子节点标识为true 则需要将子节点设定为相同的勾选状态
        if (includeSub) {
            List<TreeNode> childrenNodes2Handle = new ArrayList<>(10);
            List<String> childrenNodes2HandleId = new ArrayList<>(10);
            // 获取子节点
            if (searchMode) {
                // In search mode the cached search tree is already fully nested, so walking it
                // reaches every matched descendant.
                synchronizeSubOrg(parentTreeNode, nodeIds, childrenNodes2Handle, childrenNodes2HandleId, checked);
            } else {
                //遍历所有节点
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get(treeSource), AdminGroupOrgSearchBean.class);
                // The trailing space limits matches to strict descendants: "A B " matches "A B C"
                // but not "A B" itself or "A BC".
                longNumber = longNumber + ' ';
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    if (bean.getLongNumber().startsWith(longNumber)) {
                        String currentNodeId = bean.getId();
                        TreeNode treeNode = treeRootFromCache.getTreeNode(currentNodeId, 100);
                        // Descendants not yet expanded are not in the cached tree. Their ids still
                        // go into the checked set, so lazy expansion checks them later.
                        if (treeNode != null) {
                            childrenNodes2Handle.add(treeNode);
                            childrenNodes2HandleId.add(currentNodeId);
                            treeNode.setCheckable(checked);
                        }
                        if (checked) {
                            nodeIds.add(currentNodeId);
                        } else {
                            nodeIds.remove(currentNodeId);
                        }
                    }
                }
            }
            // 将子节点设定为勾选状态
            if (checked) {
                // Checking passes node objects to the view, while unchecking passes ids, matching
                // the two TreeView calls.
                tv.checkNodes(childrenNodes2Handle);
            } else {
                tv.uncheckNodes(childrenNodes2HandleId);
            }
        }
        pageCache.put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
        pageCache.put(leftNodesCheckedCacheKey, SerializationUtils.toJsonString(nodeIds));
    }

    /**
     * 同步所有子节点的选择状态
     */
    private void synchronizeSubOrg(TreeNode treeNode, Set<String> nodeIds, List<TreeNode> childrenNodes2Handles, List<String> childrenNodes2HandleIds, boolean checked) {
        // Recursively gives every descendant the same checked marker and adds or removes its id in
        // nodeIds. Ids are collected only when unchecking. Each level's children are appended
        // after their own subtrees, so deeper nodes come first in the list. A leaf returns at
        // once.
        List<TreeNode> children = treeNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode child : children) {
            String id = child.getId();
            child.setCheckable(checked);
            if (checked) {
                nodeIds.add(id);
            } else {
                nodeIds.remove(id);
                childrenNodes2HandleIds.add(id);
            }
            //子级的子级递归
            synchronizeSubOrg(child, nodeIds, childrenNodes2Handles, childrenNodes2HandleIds, checked);
        }
        childrenNodes2Handles.addAll(children);
    }


    private void checkAtRoot(TreeView tv, String treeViewKey){

        // Checks everything in one tree. Every id from the tree's source list goes into the
        // checked set, including units not yet expanded, and then every node in the cached tree is
        // marked and checked in the view. The checked set and root are saved only when a cached
        // root exists.
        IPageCache pageCache = getPageCache();
        String treeNodeCacheId = "";
        String treeNodesCheckedCacheId = "";
        String treeSource = "";
        if ("orgtreehr".equals(treeViewKey)) {
            treeNodeCacheId = "orgTreeLeftRootHR";
            treeNodesCheckedCacheId = "orgTreeLeftNodeIdsHR";
            // The search-source key is chosen from the tree's search flag.
            treeSource = StringUtils.isEmpty(pageCache.get("orgtreehr_search")) ?
                    "bizLeftSourceHR" : "bizLeftSource_search";
        } else if ("selectedorgtreehr".equals(treeViewKey)) {
            treeNodeCacheId = "orgTreeRightRootHR";
            treeNodesCheckedCacheId = "orgTreeRightNodeIdsHR";
            treeSource = StringUtils.isEmpty(pageCache.get("selectedorgtreehr_search")) ?
                    "bizRightSourceHR" : "bizRightSource_search";
        }

        //树勾选节点id缓存
        String orgTreeLeftNodeIdsJson = pageCache.get(treeNodesCheckedCacheId);
        Set<String> orgTreeLeftNodeIds;
        if (orgTreeLeftNodeIdsJson != null) {
            orgTreeLeftNodeIds = SerializationUtils.fromJsonString(orgTreeLeftNodeIdsJson, Set.class);
        } else {
            orgTreeLeftNodeIds = new HashSet<>(16);
        }
        //树各节点基础数据缓存
        String treeSourceData = pageCache.get(treeSource);
        if (StringUtils.isNotEmpty(treeSourceData)) {
            List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(treeSourceData, AdminGroupOrgSearchBean.class);
            for (AdminGroupOrgSearchBean bean : dataSource) {
                orgTreeLeftNodeIds.add(bean.getId());
            }
        }
        //树节点缓存
        String orgTreeRootCache = pageCache.get(treeNodeCacheId);
        if (StringUtils.isNotEmpty(orgTreeRootCache)) {
            TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
            if (rootOrgNode != null) {
                rootOrgNode.setCheckable(true);
                List<TreeNode> childNodeNeedChecked = new ArrayList<>(1000);
                List<String> childrenNodes2HandleId = new ArrayList<>(10);
                synchronizeSubOrg(rootOrgNode, orgTreeLeftNodeIds, childNodeNeedChecked, childrenNodes2HandleId, true);
                tv.checkNodes(childNodeNeedChecked);
                getPageCache().put(treeNodesCheckedCacheId, SerializationUtils.toJsonString(orgTreeLeftNodeIds));
                getPageCache().put(treeNodeCacheId, SerializationUtils.toJsonString(rootOrgNode));
            }
        }
    }

    /***********************************************操作功能的处理***********************************************/
    /**
     * 移除已选择的人事业务单元
     */
    public void removeSelOrg(Long adminGroupId, Long treeLevel, String viewType) {
        // 不选中任何节点点击时向用户提示
        String noticeMsg = null;
        // Removes the units checked in the right tree from the group's pending state and current
        // records, then redraws the right tree. Only viewType "11" sets the cache keys used below.
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        String modelChangeKey = null;

        // 获取右侧选中的组织节点
        if (viewType.equals("11")){
            noticeMsg = ResManager.loadKDString("请选择“已选业务单元”节点。",
                    "AdminGroupPermEdit_19", "hrmp-hrcs-formplugin", new Object[0]);
            rightNodeIdCacheKey = "orgTreeRightNodeIdsHR";
            toDelIdCacheKey = "biz_del_idsHR";
            toAddIdCacheKey = "biz_add_idsHR";
            modelChangeKey = "biz_changeHR";
        }
        // 右树选中的节点
        String rightNodeIds = getPageCache().get(rightNodeIdCacheKey);
        if (StringUtils.isEmpty(rightNodeIds)) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        Set<String> rightNodeIdSets = SerializationUtils.fromJsonString(rightNodeIds, Set.class);
        if (rightNodeIdSets.size() == 0) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        // Marks the form dirty before any cache is changed, so the change flags are set even if a
        // later step throws.
        getPageCache().put("dataChangedHR", "true");
        getPageCache().put(modelChangeKey, "true");
        // 更新待添加组织缓存,将本次移除的组织从中删除
        updateAddCache(rightNodeIdSets, false, toAddIdCacheKey);
        // 更新待移除组织缓存,本次移除的需要保留到缓存中
        updateDelCache(rightNodeIdSets, true, toDelIdCacheKey);
        // 删除组织实体中的数据
        deleteEntryByList(adminGroupId, rightNodeIdSets, viewType);
        // 重新加载已分配组织树
        buildSelectedOrgTree(adminGroupId, viewType, treeLevel);

        // The old right-tree checks referred to nodes that no longer exist after the redraw.
        getPageCache().remove(rightNodeIdCacheKey);
    }

    /**
     * 删除组织/业务单元模型中的数据
     * @param toDeleteIds 需要从模型删除的业务单元id集合
     */
    private void deleteEntryByList(Long adminGroupId, Set<String> toDeleteIds, String orgViewType) {
        // Drops the records and search beans whose id is in toDeleteIds, for the biz view or any
        // other view, and writes both caches back. When the current-records cache is empty it is
        // first rebuilt from the database.
        IPageCache pageCache = getPageCache();
        String currentOrgDataCacheKey;
        String orgSourceKey;
        if ("11".equals(orgViewType)){
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatasHR";
            orgSourceKey = "bizRightSourceHR";
        } else {
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatasHR";
            orgSourceKey = "adminRightSourceHR";
        }
        // 模型组织缓存
        List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);
        String orgDataStr = getPageCache().get(currentOrgDataCacheKey);
        List<String> orgData;
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, false);
        }
        // 从数据模型缓存中删除被移除的数据
        String orgId;
        Iterator<String> it = orgData.iterator();
        while (it.hasNext()) {
            String data = it.next();
            orgId = data.split("_split_")[0];
            // Records with an empty id are kept as they are.
            if (StringUtils.isEmpty(orgId)) {
                continue;
            }
            if (toDeleteIds.contains(orgId)) {
                it.remove();
            }
        }
        // 从组织数据缓存中删除组织
        dataSource.removeIf(bean -> toDeleteIds.contains(bean.getId()));
        // 更新页面缓存
        pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
    }

    /**
     * 添加人事业务单元
     * 1.获取待分配业务单元节点缓存,2.将被选择的节点收集添加入已分配数据
     */
    public void addOrg(Long adminGroupId, Long treeLevel, String viewType) {
        // 未选中任何节点时提示
        String noticeMsg = ResManager.loadKDString("请选择“待选业务单元”节点。",
                "AdminGroupPermEdit_20", "hrmp-hrcs-formplugin", new Object[0]);
        // Moves the units checked in the left tree into the group's assignment: it updates the
        // pending sets, appends their records, redraws the right tree and clears every left-tree
        // check mark.
        String leftNodeIdCacheJson = getPageCache().get("orgTreeLeftNodeIdsHR");
        if (StringUtils.isEmpty(leftNodeIdCacheJson)) {
            getView().showTipNotification(noticeMsg, 2000);
            return;
        }
        Set<String> leftNodeIds = SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
        if (leftNodeIds.isEmpty()) {
            getView().showTipNotification(noticeMsg, 2000);
            return;
        }
        getPageCache().put("dataChangedHR", "true");
        getPageCache().put("biz_changeHR", "true");

        // 更新待添加组织缓存
        updateAddCache(leftNodeIds, true, "biz_add_idsHR");
        // 更新待移除组织缓存，若该组织在之前的移除缓存中,则将其删除
        updateDelCache(leftNodeIds, false, "biz_del_idsHR");
        // 移除左右两侧的勾选缓存
        getPageCache().remove("orgTreeLeftNodeIdsHR");
        // The right checks are cleared too, since the right tree is about to be redrawn with new
        // nodes.
        getPageCache().remove("orgTreeRightNodeIdsHR");
        // 向实体集合模型中添加组织数据
        adjustEntry(adminGroupId, leftNodeIds, true, viewType);
        buildSelectedOrgTree(adminGroupId, viewType, treeLevel);
        // 左侧待分配组织树取消勾选
        TreeView tree = this.getControl("orgtreehr");
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        tree.uncheckNodes(checkedNodeIdList);

        // 真实的根节点
        String orgTreeLeftRoot = this.getPageCache().get("orgTreeLeftRootHR");
        // The cached left root's markers are reset too, otherwise later check handling would still
        // see the old checks.
        TreeNode rootTreeNode = SerializationUtils.fromJsonString(orgTreeLeftRoot, TreeNode.class);
        rootTreeNode.setCheckable(false);
        List<TreeNode> children = rootTreeNode.getChildren();
        uncheckChildNodes(children);
        getPageCache().put("orgTreeLeftRootHR", SerializationUtils.toJsonString(rootTreeNode));
    }

    /**
     * 更新待移除组织缓存
     *
     * @param ids
     *            要处理的id集
     * @param isDelete
     *            是否进行删除操作
     */
    public void updateDelCache(Set<String> ids, boolean isDelete, String cacheKey) {
        // Same merge as updateAddCache on the pending delete set: a missing cache counts as empty,
        // and the cache is rewritten only when the set actually changed.
        String toDeleteIdsJson = getPageCache().get(cacheKey);
        Set<String> toDeleteIdSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
            toDeleteIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
        }
        boolean idsChanged;
        if (isDelete) {
            idsChanged = toDeleteIdSet.addAll(ids);
        } else {
            idsChanged = toDeleteIdSet.removeAll(ids);
        }
        // 缓存有修改时再进行修改
        if (idsChanged) {
            getPageCache().put(cacheKey, SerializationUtils.toJsonString(toDeleteIdSet));
        }
    }

    private void adjustEntry(Long adminGroupId, Set<String> nodeIds, boolean isAdd, String orgViewType){

        // Appends records for nodeIds to the group's current biz records and right-tree beans when
        // isAdd is true. Either way both caches are written back. orgViewType is used only when
        // the records must be queried again.
        IPageCache pageCache = getPageCache();
        String currentOrgDataCacheKey = adminGroupId +"_current_BizDatasHR";
        Map<String, String> orgNodeMap = bizUnitNodeMap;
        String orgSourceKey = "bizRightSourceHR";

        // 组织实体数据缓存
        String orgDataStr = pageCache.get(currentOrgDataCacheKey);
        List<String> orgData;
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, false);
        }

        // 右侧模型组织缓存
        List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);

        if (isAdd) {
            Set<String> orgDataSet = new HashSet<>(orgData);
            for (String nodeId : nodeIds) {
                String info = orgNodeMap.get(nodeId);
                // HashSet.add returns false for a record already present, so a unit that is
                // already assigned creates no second bean.
                boolean success = orgDataSet.add(info);
                if (success) {
                    String[] details = info.split("_split_");
                    // A bean is built only for records with exactly five fields.
                    if (details.length == 5) {
                        dataSource.add(new AdminGroupOrgSearchBean(details[0], details[1], details[2], Boolean.parseBoolean(details[3]), info, details[4]));
                    }
                }
            }
            // The HashSet loses order, so the list is sorted by long number again. The tree
            // builders rely on that order to find top-level units and peek children.
            orgData = new ArrayList<>(orgDataSet);
            orgData.sort((o1, o2) -> {
                String[] orgFromArr = o1.split("_split_");
                String[] orgToArr = o2.split("_split_");
                if (orgFromArr.length < 5 || orgToArr.length < 5) {
                    return 0;
                }
                String longNumber1 = orgFromArr[2];
                String longNumber2 = orgToArr[2];
                return longNumber1.compareTo(longNumber2);
            });
        }
        pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
    }


    public void treeNodeUncheckAtRoot(String treeViewKey){
        // Clears one tree's checked set and resets the markers in its cached root. The view's
        // checks are cleared by the caller beforehand.
        String treeNodeRootCache = null;
        if ("selectedorgtreehr".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeRightRootHR";
            getPageCache().remove("orgTreeRightNodeIdsHR");
        } else if ("orgtreehr".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeLeftRootHR";
            getPageCache().remove("orgTreeLeftNodeIdsHR");
        }
        // 真实的根节点
        String orgTreeRoot = this.getPageCache().get(treeNodeRootCache);
        TreeNode treeNodeRoot = SerializationUtils.fromJsonString(orgTreeRoot, TreeNode.class);
        treeNodeRoot.setCheckable(false);
        List<TreeNode> children = treeNodeRoot.getChildren();
        uncheckChildNodes(children);
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
    }
    



    /***********************************************树的构建***********************************************/
    private void uncheckChildNodes(List<TreeNode> nodes) {
        // Recursively clears the marker on every node; null or empty child lists stop the
        // recursion.
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        // 递归将不可选中
        nodes.forEach(x-> {
            x.setCheckable(false);
            List<TreeNode> children = x.getChildren();
            uncheckChildNodes(children);
        });
    }

    /**
     * Picks the left-tree source from level and mode. With modifyAdmin true, levels up to 3 load
     * every unit; for a new admin only levels up to 2 do. For example, level 3 loads all units
     * when editing but the parent's units when adding.
     */
    public void initUnitTree(String orgViewType, Long adminGroupParentId, long treeLevel, boolean modifyAdmin) {
        // 超级管理员层级加载全部业务单元，其他层级加载父级管理员的业务单元
        // 修改管理员时，超级管理员层级上限为3，新增时为2
        int superAdminLevel = modifyAdmin ? 3 : 2;
        if (treeLevel <= superAdminLevel) {
            initUnitTreeSuper(orgViewType);
        } else {
            initUnitTreeNormal(orgViewType,adminGroupParentId, treeLevel);
        }
    }

    /**
     * Loads the parent group's enabled, unfrozen units into the left tree and caches them under
     * the parent's current-records key. When the parent has none, the tree falls back to every
     * unit.
     */
    private void initUnitTreeNormal(String orgViewType, Long adminGroupParentId, long treeLevel) {

        String currentOrgDataCacheKey;
        if ("11".equals(orgViewType)){
            currentOrgDataCacheKey = adminGroupParentId + "_current_BizDatasHR";
        } else {
            currentOrgDataCacheKey = adminGroupParentId + "_current_AdminOrgDatasHR";
        }
        // 父级管理员组未配置业务单元时，查询到的是空业务单元，此时按超级管理员层级加载（兜底方案）
        List<String> orgData = queryOrgLongNumberByAdminGroupId(adminGroupParentId, orgViewType, true);
        // At level 1 an empty result goes straight to the full tree without caching; at other
        // levels the empty list is cached first and then also falls back to the full tree.
        if (treeLevel == 1 && CollectionUtils.isEmpty(orgData)) {
            // 超级管理员层级
            initUnitTreeSuper(orgViewType);
        } else {
            getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            if (CollectionUtils.isEmpty(orgData)) {
                initUnitTreeSuper(orgViewType);
            } else {
                loadUnitTree(orgData);
            }
        }
    }

    /**
     * Draws the left tree from sorted records, with only top-level units as children of root "-1";
     * deeper units load on expansion. Example: "A", "A B", "C", "C D" give root children A and C,
     * both marked expandable because their next record extends them.
     */
    private void loadUnitTree(List<String> orgDatas) {
        String treeViewKey = "orgtreehr";
        String rootNodeText = getBizUnitRootNodeText();
        String errorMsg = ResManager.loadKDString("部分业务单元不在视图中。",
                "AdminGroupPermEdit_14", "hrmp-hrcs-formplugin", new Object[0]);
        TreeView tv = getControl(treeViewKey);
        tv.deleteAllNodes();

        // 整个树的根节点
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setText(rootNodeText);
        root.setIsOpened(true);
        int size = orgDatas.size();
        int i = 0;
        String longNumber;
        String[] orgDataArr;
        String lastLongNumber = "";

        for (String data : orgDatas) {

            orgDataArr = data.split("_split_");
            if (orgDataArr.length < 5) {
                ++i;
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                ++i;
                continue;
            }
            // A record equal to or extending the last kept one is deeper in the same subtree and
            // is left for lazy expansion.
            if (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + " ")) {
                ++i;
                continue;
            }
            lastLongNumber = longNumber;

            TreeNode childNode = new TreeNode();
            childNode.setText(orgDataArr[1]);
            childNode.setParentid("-1");
            childNode.setId(orgDataArr[0]);
            if (Boolean.parseBoolean(orgDataArr[3])) {
                childNode.setIcon("kdfont kdfont-faren");
            }

            if (i + 1 < size) {
                String[] orgDataArrNext = orgDatas.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                // A following record with an empty long number stops the whole build with a tip;
                // the root is then neither cached nor shown.
                if (StringUtils.isEmpty(nextLongNumber)) {
                    getView().showTipNotification(errorMsg, 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + " ")) {
                    childNode.setChildren(new ArrayList<>(10));
                }
            }

            root.addChild(childNode);
            i++;
        }
        // 存入缓存，在获取树形组织结构时使用，(若不存入缓存，点击查询组织，树结构会变得平级)
        getPageCache().put("orgTreeLeftRootHR", SerializationUtils.toJsonString(root));

        tv.addNode(root);
        String firstNodeId = null;
        List<TreeNode> childNodes = root.getChildren();
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        // 默认展开第一个孩子
        if (StringUtils.isNotEmpty(firstNodeId)) {
            // Asks the view to load the first unit's children and opens it, so the tree is not
            // shown fully collapsed.
            tv.queryTreeNodeChildren("-1", firstNodeId);
            tv.expand(firstNodeId);
        }
    }

    public void buildSelectedOrgTree(Long adminGroupId, String orgViewType, long treeLevel) {

        // Draws the assigned-units tree for the group from the current-records cache, querying and
        // seeding it on first use. Only top-level units are added here, using the same skip and
        // peek rules as loadUnitTree.
        boolean isBizTree = true;
        /* 定义一些缓存的key */
        String selTreeKey = "selectedorgtreehr"; // tree控件key

        String rootNodeText = getSelBizUnitRootText(); // 根节点名称
        String currentOrgDataCacheKey = adminGroupId + "_current_BizDatasHR"; // 当前实体数据缓存
        String originOrgDataCacheKey = adminGroupId + "_BizDatasHR"; // 原来实体数据

        String treeNodeRootCache = "orgTreeRightRootHR"; // 树的根节点

        /* 清空原有tree 并构造根节点 */
        TreeView tree = getControl(selTreeKey);
        tree.deleteAllNodes();
        //新构造的整棵树的根节点
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        // Level 1 shows only a placeholder root and no records; the root is still cached so check
        // handlers find it.
        if (treeLevel == 1) {
            root.setText(getVirtualRightRootText());
            tree.addNode(root);
            getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
            return;
        }
        root.setText(rootNodeText);

        // 获取实体数据 分为原始数据以及当前数据两份缓存
        String orgDataStr = getPageCache().get(currentOrgDataCacheKey);
        List<String> orgData;
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, false);
            // Both keys get the loaded list; the add and remove handlers only rewrite the current
            // key, so the original key keeps the state as loaded.
            getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        }
        int size = orgData.size();

        String[] orgDataArr;
        String orgId;
        String orgName;
        String orgLongNumber;
        int i = 0;
        // Starts as "_" so the first record is never treated as an extension of a previous one.
        String lastLongNumber = "_";
        String firstOrgNodeId = null;

        for (String data : orgData) {

            orgDataArr = data.split("_split_");
            if (orgDataArr.length < 5) {
                ++i;
                continue;
            }

            orgId = orgDataArr[0];
            orgName = orgDataArr[1];
            orgLongNumber = orgDataArr[2];
            if (null != orgId && !orgLongNumber.startsWith(lastLongNumber + " ")
                    && !orgLongNumber.equals(lastLongNumber)) {

                TreeNode newNode = new TreeNode();

                newNode.setParentid("-1");
                newNode.setId(orgId);
                if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                    newNode.setIcon("kdfont kdfont-faren");
                }
                newNode.setText(orgName);

                if (firstOrgNodeId == null) {
                    firstOrgNodeId = orgId;
                }
                if (i + 1 < size) {
                    String nextOrgData = orgData.get(i + 1);
                    String[] orgDataArrNext = nextOrgData.split("_split_");
                    if (orgDataArrNext.length < 5) {
                        continue;
                    }
                    String nextLongNumber = orgDataArrNext[2];
                    if (nextLongNumber.startsWith(orgLongNumber + " ")) {
                        newNode.addChildren(new ArrayList<>(10));
                    }
                }

                lastLongNumber = orgLongNumber;
                root.addChild(newNode);
                i++;
            } else {
                ++i;
            }
        }

        // With no records the root text is the common-range message at levels up to 2 and the
        // "assigned" label otherwise.
        if(size == 0){
            root.setText(treeLevel <= 2 ? getCommonRootText() : getSelBizUnitRootText());
        }

        tree.addNode(root);
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
        if (StringUtils.isNotEmpty(firstOrgNodeId)) {
            tree.queryTreeNodeChildren("-1", firstOrgNodeId);
            tree.expand(firstOrgNodeId);
        }
    }

    private List<String> queryOrgLongNumberByAdminGroupId(Long adminGroupId, String orgViewType, boolean isLeftTree) {
        // Runs the org query and turns each row into a record string and a search bean, also
        // writing the source caches for the tree it serves. initBizUnitMap runs first because the
        // row mapping reads both lookup maps. The result is sorted by long number and cached under
        // the group's original-records key.
        initBizUnitMap();
        String originOrgDataCacheKey = "";
        if (orgViewType.equals("11")) {
            originOrgDataCacheKey = adminGroupId + "_BizDatasHR";
        }

        StringBuilder sql = new StringBuilder();
        // 管理员组id为0时查询全部业务单元，否则查询该管理员组分配的业务单元
        if (adminGroupId == 0) {
            // 只查启用且未冻结的业务单元
            sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ")
                    .append(" FROM t_org_org org ")
                    .append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ")
                    .append(" WHERE org.fenable = '1' AND os.fisfreeze = '0' ")
                    .append(" AND EXISTS(SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FTREETYPE = ?")
                    .append(" AND ov.FISDEFAULT = '1') ");
        } else {
            // 查询该管理员组分配的组织id
            Set<Long> orgIdSet = filterHROrgIds(adminGroupId);
            sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ")
                    .append(" FROM ")
                    .append("  t_org_org org ")
                    .append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ");
            // 组织id为空时查询不到任何组织
            if (CollectionUtils.isEmpty(orgIdSet)) {
                sql.append(" WHERE  org.fid = 0 ");
            } else {
                // splitId inlines the ids, e.g. {5, 9} gives "(5,9)", so the statement still has
                // exactly one bound parameter, the tree type.
                sql.append("WHERE  org.fid in ").append(splitId(orgIdSet));
            }
            // The left tree offers only enabled, unfrozen units, while the right tree also shows
            // disabled or frozen units that are already assigned.
            if (isLeftTree){
                // 待选时仅查询启用且未冻结的组织
                sql.append(" AND  org.fenable = '1' ")
                    .append(" AND os.fisfreeze = '0' ");
            }
            sql.append(" AND EXISTS (SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FTREETYPE = ?")
                    .append(" AND ov.FISDEFAULT = '1') ");
        }
        List<String> orgData = DB.query(DBRoute.basedata, sql.toString(), new Object[]{orgViewType}, rs -> {
            List<String> result = new ArrayList<>(1000);
            Map<String, String> orgNodeMap = new HashMap<>(1000);
            List<AdminGroupOrgSearchBean> dataSource = new ArrayList<>(1000);
            while (rs.next()) {
                boolean isCorporateOrg = false;
                String orgPatternId = rs.getString(4);
                String patternType = orgPatternTypeMap.get(orgPatternId);
                // Pattern types "1" and "2" set the corporate flag, stored as the record's fourth
                // field and later drawn with the corporate icon.
                if ("1".equals(patternType) || "2".equals(patternType)) {
                    isCorporateOrg = true;
                }
                String orgId = rs.getString(1);
                // '!' separators become spaces, which the prefix tests across this class depend
                // on.
                String longNumber = rs.getString(2).replace('!', ' ');
                String number = rs.getString(3);
                // Example: number "B01" with name "Sales" gives the label "(B01) Sales"; a missing
                // name gives "(B01) null".
                String orgName = '(' + number + ") " + allOrgNameMap.get(orgId);
                String orgAndLongNumber = orgId + "_split_" + orgName + "_split_" +
                        longNumber + "_split_" + isCorporateOrg + "_split_" + number;
                result.add(orgAndLongNumber);

                orgNodeMap.put(orgId, orgAndLongNumber);
                dataSource.add(new AdminGroupOrgSearchBean(orgId, orgName, longNumber, isCorporateOrg, orgAndLongNumber, number));
            }
            if (isLeftTree && orgViewType.equals("11")){
                // Loading the left biz tree replaces bizUnitNodeMap and caches it together with
                // the left source. Right-tree and non-biz loads only write their own source key.
                bizUnitNodeMap = orgNodeMap;
                getPageCache().put("bizUnitNodeMapHR", SerializationUtils.toJsonString(bizUnitNodeMap));
                getPageCache().put("bizLeftSourceHR", SerializationUtils.toJsonString(dataSource));
            } else if (!isLeftTree && orgViewType.equals("11")){
                getPageCache().put("bizRightSourceHR", SerializationUtils.toJsonString(dataSource));
            } else {
                getPageCache().put("adminRightSourceHR", SerializationUtils.toJsonString(dataSource));
            }
            return result;
        });
        // Plain string order puts a prefix before its extensions, so "A" < "A B" < "A B C" < "A
        // C". Records with fewer than five fields compare equal to everything.
        orgDataSort(orgData);
        getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        return orgData;
    }

    /**
     * 初始化组织名称和组织形态类型缓存，只需加载一次
     */
    public void initBizUnitMap() {
        //业务单元id：名称缓存
        String allOrgNameMapStr = getPageCache().getBigObject("allOrgNameMap");
        // Both maps are stored as big objects and loaded from OrgHelper only when the page has
        // none yet.
        if (StringUtils.isNotEmpty(allOrgNameMapStr)) {
            allOrgNameMap = SerializationUtils.fromJsonString(allOrgNameMapStr, Map.class);
        } else {
            allOrgNameMap = OrgHelper.getAllOrgNameMap();
            getPageCache().putBigObject("allOrgNameMap", SerializationUtils.toJsonString(allOrgNameMap));
        }
        //业务单元id:业务单元类型缓存，业务单元类型包含（1，2）则标记为业务主体
        String orgPatternTypeMapStr = getPageCache().getBigObject("orgPatternTypeMap");
        if (StringUtils.isNotEmpty(orgPatternTypeMapStr)) {
            orgPatternTypeMap = SerializationUtils.fromJsonString(orgPatternTypeMapStr, Map.class);
        } else {
            orgPatternTypeMap = OrgHelper.getOrgPatternTypeMap();
            getPageCache().putBigObject("orgPatternTypeMap", SerializationUtils.toJsonString(orgPatternTypeMap));
        }
    }


    /**
     * 查询管理员组分配的组织id
     *
     * @param adminGroupId 管理员组Id
     * @return 管理员组分配的组织id集合
     */
    private Set<Long> filterHROrgIds(Long adminGroupId) {
        // Distinct org ids from the group's file rows; an unassigned group gives an empty set.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_admingroupfile");
        DynamicObject[] orgDyns = helper.queryOriginalArray("org", new QFilter[]{new QFilter("admingroup","=",adminGroupId)}) ;
        return Arrays.stream(orgDyns).map(el -> el.getLong("org")).collect(Collectors.toSet());
    }

    private String splitId(Set<Long> idSet) {
        // Joins the ids into a parenthesised, comma-separated list for an IN clause.
        List<Long> arrayList = Lists.newArrayList(idSet);
        StringBuilder sql = new StringBuilder("(");
        int size = arrayList.size();
        for (int idx = 0; idx < size; idx++) {
            sql.append(arrayList.get(idx));
            if (idx < size - 1) {
                sql.append(',');
            }
        }
        return sql + ")";
    }


    private void initUnitTreeSuper(String orgViewType) {

        /*
         * 获取组织视图的根节点，根节点不存在时提示错误
         * 否则查询视图下的所有业务单元并构造出业务单元树
         */
        //超管场景，组织实体缓存 0_current_BizDatasHR
        String currentOrgDataCacheKey;
        // Loads every enabled, unfrozen unit of the view into the left tree, after first checking
        // that the view has a root. The super flag and the "0_current..." records cache are set
        // only on success.
        if ("11".equals(orgViewType)){
            currentOrgDataCacheKey = "0_current_BizDatasHR";
        } else {
            currentOrgDataCacheKey = "0_current_AdminOrgDatasHR";
        }

        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(Long.parseLong(orgViewType));
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);

        // The view id is parsed from orgViewType, so orgViewType must be numeric.
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // 根据不同组织视图类别设置不同提示
        if (firstOrgNode == null) {
            if ("11".equals(orgViewType)){
                getView().showErrorNotification(ResManager.loadKDString("获取业务单元根组织失败，请检查业务单元视图是否正确。",
                        "AdminGroupPermEdit_15", "hrmp-hrcs-formplugin", new Object[0]));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。",
                        "AdminGroupPermEdit_16", "hrmp-hrcs-formplugin", new Object[0]));
            }
            // Nothing is cached or drawn when the root is missing.
            return;
        }

        List<String> orgData = queryOrgLongNumberByAdminGroupId(0L, orgViewType, true);
        // 给PageCache存入一个自定义的key 表示目前管理员组的层级为超管层级
        getPageCache().put(orgViewType + "_superHR", "true");
        getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        loadUnitTree(orgData);
    }


    /**
     * 编码或名称搜索后构建组织树
     */
    private TreeNode buildOrgTreeForSearch(String rootCache, TreeView tv, String rootNodeName, List<String> orgDatas,
            boolean isBizTree) {
        // Builds a fully nested tree from the search hits, unlike the lazy trees. Each hit hangs
        // under its nearest ancestor already in nodeMap, or under the root when none is found.
        // Input must be sorted by long number so ancestors are placed first.
        TreeNode root = new TreeNode("", "-1", rootNodeName, false);
        root.setIsOpened(true);
        tv.addNode(root);

        if (!CollectionUtils.isEmpty(orgDatas)) {
            root.setChildren(new ArrayList<>(10));
            Map<String, TreeNode> nodeMap = new HashMap<>(orgDatas.size());
            for (String data : orgDatas) {
                String[] infos = data.split("_split_");
                String id = infos[0];
                String orgName = infos[1];
                String longNumber = infos[2];
                // Starts as the full long number and is cut back one segment at a time.
                String parentLongNumber = infos[2];

                TreeNode node = new TreeNode("-1", id, orgName);
                node.setIsOpened(true);
                if (isBizTree && Boolean.parseBoolean(infos[3])) {
                    node.setIcon("kdfont kdfont-faren");
                }
                if (!longNumber.contains(" ")) {
                    root.addChild(node);
                } else {
                    // 逐级向上查找已加入树中的最近上级节点
                    TreeNode parentNode;
                    // Example: with "A" placed and "A B C" next, "A B" is missed and "A" is found,
                    // so "A B C" hangs under A. The loop stops once an ancestor is found or no
                    // space remains.
                    while (true) {
                        parentLongNumber = parentLongNumber.substring(0, parentLongNumber.lastIndexOf(' '));
                        parentNode = nodeMap.get(parentLongNumber);
                        if (!(parentNode == null && parentLongNumber.contains(" "))) {
                            break;
                        }
                    }
                    if (parentNode != null) {
                        node.setParentid(parentNode.getId());
                        parentNode.addChild(node);
                    } else {
                        root.addChild(node);
                    }
                }
                // Registered by long number so later hits can find it as a parent.
                nodeMap.put(longNumber, node);
            }
        }
        getPageCache().put(rootCache, SerializationUtils.toJsonString(root));
        return root;
    }


    private void orgDataSort(List<String> orgDatas) {
        // The same long-number order as used elsewhere, sorting the list in place.
        orgDatas.sort((o1, o2) -> {
            String[] orgFromArr = o1.split("_split_");
            String[] orgToArr = o2.split("_split_");
            if (orgFromArr.length < 5 || orgToArr.length < 5) {
                return 0;
            }
            String longNumber1 = orgFromArr[2];
            String longNumber2 = orgToArr[2];
            return longNumber1.compareTo(longNumber2);
        });
    }

    private String queryOrgLongNumber(long orgId, long viewId) {
        // Returns "" when the org has no structure row in that view, otherwise the long number
        // with '!' replaced by spaces.
        String sql = "SELECT flongnumber FROM t_org_structure WHERE forgid = ? and fviewid = ? ";
        return DB.query(DBRoute.base, sql, new Object[] { orgId, viewId }, rs -> {
            String longNumber = "";
            if (rs.next()) {
                longNumber = rs.getString(1);
            }
            if (StringUtils.isNotEmpty(longNumber)) {
                longNumber = longNumber.replace('!', ' ');
            }
            return longNumber;
        });
    }


    /**
     * 构建云和应用的信息
     *
     * @param adminGroupParentId
     *            父级id
     * @return 云id|应用id 的集合
     */
    public Set<String> buildCloudApp(long adminGroupParentId, long adminGroupId, long level) {
        // Returns the ordered "cloudId|appId" pairs the group may use. Levels below 2 get an empty
        // set. A cached "Current_AppData" set wins; otherwise the group's own assigned apps are
        // used.
        Set<String> clouAppSet;
        if (level < 2) {
            return new HashSet<>(16);
        }
        String appRangeStr = getPageCache().get("Current_AppData");
        if (StringUtils.isNotEmpty(appRangeStr)) {
            clouAppSet = SerializationUtils.fromJsonString(appRangeStr, LinkedHashSet.class);
        } else {
            // 查询当前管理员组已分配的应用
            clouAppSet = loadAssignedAppRange(adminGroupId);
        }

        // Walks up the ancestors while none are found. Example: a level-4 group with no apps tries
        // its parent, then the grandparent. With still nothing found and the level reduced to 2,
        // it falls back to every assignable app, where the group id is ignored.
        if (CollectionUtils.isEmpty(clouAppSet)) {
            // 兜底分支：逐级向上查找父级管理员组分配的应用
            long newLevel = level;
            while (newLevel > 2) {
                // The current ancestor's row is loaded only to read its parent id for the next
                // step up.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id, parent ,level", new QFilter[]{new QFilter(
                        "id", "=", adminGroupParentId)});
                clouAppSet = queryAssignableAppRange(adminGroupParentId ,false);
                if (!CollectionUtils.isEmpty(clouAppSet)) {
                    break;
                }
                --newLevel;
                adminGroupParentId = dynamicObject.getLong("parent.id");
            }
            if (CollectionUtils.isEmpty(clouAppSet) && newLevel <= 2) {
                // 查询全部可分配的应用
                clouAppSet = queryAssignableAppRange(adminGroupParentId ,true);
            }
        }
        return clouAppSet;
    }

    private Set<String> loadAssignedAppRange(Long adminGroupId) {
        // Right-joins all cloud/app rows onto the group's assigned app ids, taking app_id from the
        // assigned side. It orders by cloud sequence, app sequence and app number, keeps the first
        // row per app, and returns a LinkedHashSet of "cloudId|appId" to keep that order. The
        // try-with-resources blocks close all three data sets.
        String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
        // 查询全部的云和应用数据
        String cloudAppSql = "SELECT DISTINCT cloud.fid cloud_id, cloud.fseq cloud_seq, cloud.fnumber cloud_num, a.fid app_id, a.fappid app_num, a.fseq app_seq FROM t_meta_appruntime a JOIN t_meta_bizcloud cloud ON cloud.fid = a.fcloudid";
        // 查询当前管理员组被分配的应用
        String adminAppSql = "SELECT paae.fappid app_id FROM t_perm_admingroupapp paae where paae.fusergroupid = ?";

        // 所有的云和应用
        try (DataSet cloudAppDS = DB.queryDataSet(
                algoPrefixKey + ".cloudAppDS",
                DBRoute.meta, cloudAppSql, new Object[0])) {
            // 被授权的应用
            try (DataSet adminAppDS = DB.queryDataSet(
                    algoPrefixKey + ".adminAppDS",
                    DBRoute.permission, adminAppSql,
                    new Object[]{adminGroupId})) {
                try (DataSet finalDS = cloudAppDS
                        .rightJoin(adminAppDS).on("app_id", "app_id")
                        .select(new String[]{"cloud_id", "cloud_seq", "cloud_num", "app_seq", "app_num"},
                                new String[]{"app_id"})
                        .finish()
                        .orderBy(new String[] { "cloud_seq", "app_seq", "app_num" })) {
                    Set<String> appRange = new LinkedHashSet<>(16);
                    Set<String> appIds = new HashSet<>(100);
                    while (finalDS.hasNext()) {
                        Row row = finalDS.next();
                        String appId = row.getString("app_id");
                        // 保证每个应用在列表中只出现一次
                        if (appIds.add(appId)) {
                            String cloudId = row.getString("cloud_id");
                            appRange.add(cloudId + "|" + appId);
                        }
                    }
                    return appRange;
                }
            }
        }
    }


    private Set<String> queryAssignableAppRange(Long adminGroupId, boolean isTopTree) {
        /*
         * 顶层时查询全部已部署的应用
         * 否则只查询该管理员组被分配的应用
         */
        String langName = RequestContext.get().getLang().name();
        // Lists deployed apps that are not blacklisted or disabled, all of them at the top tree or
        // only those assigned to the group otherwise. Extension apps are folded into their master
        // app, whose cloud is used when CloudHelper knows it. All data sets are closed in finally.
        String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
        DataSet cloudAppDS = null;
        DataSet adminAppDS = null;
        DataSet finalDS = null;
        DataSet finalDSCopy = null;
        try {
            // 所有的云和应用
            List<Object> paramList = new ArrayList<>(10);
            StringBuilder cloudAppSql = new StringBuilder()
                    .append("SELECT DISTINCT cloud.fid cloud_id, cloudl.fname cloudl_name,")
                    .append(" cloud.fseq cloud_seq, cloud.fnumber cloud_num, a.fid app_id, a.fnumber app_num,")
                    .append(" a.fmasterid app_mastserid, a2.fnumber ori_app_num, b.fname app_name, a.fseq app_seq, a.finheritpath").append(
                            " FROM t_meta_bizapp a")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON cloud.fid = a.fbizcloudid")
                    .append(" LEFT JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?)");
            // One locale parameter is added per "?" in the order the joins appear, so the two
            // lists must stay in step.
            paramList.add(langName);
            cloudAppSql.append(
                    " LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.fid AND cloudl.flocaleid = ?)");
            paramList.add(langName);
            cloudAppSql.append(" LEFT JOIN t_meta_bizapp a2 ON a2.fid = a.fmasterid")
                    .append(" WHERE a.fdeploystatus = '2'");
            appendCloudFilter(cloudAppSql);
            appendAppFilter(cloudAppSql);
            cloudAppSql.append(" ORDER BY cloud.fseq, a.fseq, a.finheritpath DESC");
            cloudAppDS = DB.queryDataSet(
                    algoPrefixKey + ".cloudAppDS",
                    DBRoute.meta, cloudAppSql.toString(),
                    paramList.toArray(new Object[0]));

            // Below the top tree an inner join keeps only apps assigned to the group, then
            // reorders by cloud and app sequence.
            if (!isTopTree) {
                // 分配的应用
                String adminAppSql = "SELECT paae.fappid paae_appid FROM t_perm_admingroupapp paae WHERE paae.fusergroupid = ?";
                adminAppDS = DB.queryDataSet(
                        algoPrefixKey + ".adminAppDS",
                        DBRoute.permission, adminAppSql,
                        new Object[]{adminGroupId});

                finalDS = cloudAppDS
                        .join(adminAppDS).on("app_id", "paae_appid")
                        .select(new String[]{"cloud_id", "cloudl_name", "cloud_seq", "cloud_num", "app_id", "app_name", "app_seq", "app_num", "app_mastserid", "ori_app_num"}, new String[0])
                        .finish()
                        .orderBy(new String[]{"cloud_seq", "app_seq"});
            } else {
                finalDS = cloudAppDS;
            }

            Set<String> appRange = new LinkedHashSet<>(16);
            Set<String> appIds = new HashSet<>(100);
            Set<String> appMasterIdSet = new HashSet<>(8);
            // Reading a DataSet consumes it, so the first pass, which only collects master app
            // ids, runs over a copy and the second pass uses the original.
            finalDSCopy = finalDS.copy();
            while (finalDSCopy.hasNext()) {
                Row row = finalDSCopy.next();
                String masterAppId = row.getString("app_mastserid");
                if (StringUtils.isEmpty(masterAppId) || StringUtils.isEmpty(masterAppId.trim())) {
                    continue;
                }
                appMasterIdSet.add(masterAppId);
            }

            Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appMasterIdSet);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String appId = row.getString("app_id");
                String masterAppId = row.getString("app_mastserid");
                // An extension app is reported under its master id, so a master and its extensions
                // yield one pair.
                if (StringUtils.isNotEmpty(masterAppId)) {
                    appId = masterAppId;
                }

                if (appIds.contains(appId)) {
                    continue;
                }

                String cloudId = row.getString("cloud_id");
                // The cloud map is keyed by master app id; when it has an entry, that cloud
                // replaces the row's cloud.
                Cloud cloud = cloudMap.get(appId);
                if (cloud != null) {
                    cloudId = cloud.getCloudId();
                }
                appRange.add(cloudId + "|" + appId);
                appIds.add(appId);
            }
            return appRange;
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{cloudAppDS, adminAppDS, finalDSCopy, finalDS});
        }
    }

    // 处理应用（上游过滤应用的方式）
    private void appendAppFilter(StringBuilder sb) {
        // Adds NOT IN clauses for blacklisted and disabled apps. The run-mode blacklist string is
        // appended as returned, the standard-list ids are quoted first (["a", "b"] becomes
        // "'a','b'"), and disabled apps get a separate clause. With no ids no clause is added.
        StringBuilder blacklistBuilder = new StringBuilder();
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if(StringUtils.isNotEmpty(appIdBlackList)){
            blacklistBuilder.append(appIdBlackList);
        }
        List<String> appIdsFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsFromStd)) {
            // replaceAll quotes the ids in place inside the returned list.
            appIdsFromStd.replaceAll(id -> "\'" + id + "\'");
            String quotedIds = String.join(",", appIdsFromStd);
            if (StringUtils.isNotEmpty(quotedIds)) {
                if (blacklistBuilder.length() > 0) {
                    blacklistBuilder.append(',');
                }
                blacklistBuilder.append(quotedIds);
            }
        }
        if (blacklistBuilder.length() > 0) {
            sb.append(" AND a.fid NOT IN (").append(blacklistBuilder).append(')');
        }
        // 追加上关闭的应用
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if(disabledAppIds != null && !disabledAppIds.isEmpty()){
            sb.append(" AND a.fid NOT IN ('").append(String.join("','", disabledAppIds)).append("')");
        }
    }

    // 处理云（上游过滤云的方式）
    private void appendCloudFilter(StringBuilder sb) {
        // Same idea for clouds, except that disabled cloud ids are merged into the single NOT IN
        // list, joined with commas.
        StringBuilder blacklistBuilder = new StringBuilder();
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            blacklistBuilder.append(cloudIdBlackList);
        }
        List<String> cloudIdsFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsFromStd)) {
            cloudIdsFromStd.replaceAll(id -> "\'" + id + "\'");
            String quotedIds = String.join(",", cloudIdsFromStd);
            if (StringUtils.isNotEmpty(quotedIds)) {
                if (blacklistBuilder.length() > 0) {
                    blacklistBuilder.append(',');
                }
                blacklistBuilder.append(quotedIds);
            }
        }
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        if (disabledCloudIds != null && !disabledCloudIds.isEmpty()) {
            String disabledStr = "'" + String.join("','", disabledCloudIds) + "'";
            if (blacklistBuilder.length() > 0) {
                blacklistBuilder.append(',');
            }
            blacklistBuilder.append(disabledStr);
        }
        if (blacklistBuilder.length() > 0) {
            sb.append(" AND cloud.fid NOT IN (").append(blacklistBuilder).append(')');

        }
    }


    /***********************************************一些文字提示信息***********************************************/
    private String getSelBizUnitRootText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getCommonRootText() {
        return ResManager.loadKDString("管理员范围与左侧范围相同。", "AdminGroupPermEdit_3", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getVirtualRightRootText() {
        return ResManager.loadKDString("顶级管理员范围与左侧一致。", "AdminGroupPermEdit_4", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getBizUnitRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSearchTips() {
        return ResManager.loadKDString("查询数据大于1000条，请完善搜索关键字。",
                "AdminGroupPermEdit_5", "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * All page-cache access in this class goes through the host plugin, so every cache key here is
     * shared with the plugin and anything else using its cache.
     */
    private IPageCache getPageCache() {
        return formPlugin.getPageCache();
    }

    private IDataModel getModel() {
        return formPlugin.getView().getModel();
    }

    private IFormView getView() {
        return formPlugin.getView();
    }

    private TreeView getControl(String treeViewKey) {
        return formPlugin.getControl(treeViewKey);
    }

}
