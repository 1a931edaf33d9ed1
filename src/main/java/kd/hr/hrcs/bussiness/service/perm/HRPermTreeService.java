/*
 * Builds the dataset behind the function-permission tree: rows of app id, entity number and entity
 * id that the current user may see. getAllFuncPermTree first merges app-to-form links from
 * metadata with app-to-business-object links joined to entity metadata. It then keeps only apps
 * allowed by getHRCondition and the run-mode blacklist, and only entities that carry function
 * permissions. Finally it joins entity designs that have a localized name, minus forbidden
 * entities. getHRCondition finds the apps of the current user's admin groups in the hr domain,
 * climbing the group hierarchy through queryAppsFromParents when a group has no apps, and renders
 * them as an SQL in-clause.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;

@ExcludeFromJacocoGeneratedReport
public class HRPermTreeService {

    private static final Log LOGGER = LogFactory.getLog(HRPermTreeService.class);

    /**
     * Suffixes appended to the shared prefix to give each dataset query its own key.
     */
    private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";

    private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";

    private static final String ENTITY_DESIGN_DS = "entityDesignDS";

    /**
     * The column aliases below are also written into the SQL and select lists, and the joins,
     * where clause and filters refer to columns by these names, so a renamed alias must change in
     * both places.
     */
    private static final String ENTAPP_ENTNUM = "entapp_entnum";

    private static final String ENT_NUM = "ent_num";

    private static final String ENTAPP_APPID = "entapp_appid";

    private static final String ENT_ID = "ent_id";

    private static final String FUNC_PERM_DS = "funcPermDS";

    private static final String FUNCPERM_ENTID = "funcperm_entid";

    private static final String BURF_FORMID = "burf_formid";

    private static final String BURF_APPID = "burf_appid";

    private static final String ENT_DS = "entDS";

    private static final String ENTD_ID = "entd_id";

    private static final String ENTD_NUM = "entd_num";

    public DataSet getAllFuncPermTree() {
        // One prefix is shared by every query of this call, so their keys differ only by suffix.
        String algoKeyPrefix = this.getClass().getName() + ".searchAllFuncPermTreeByText.";
        DataSet bizUnitRelFormDS = getBizUniRelFormDs(algoKeyPrefix);
        DataSet bizObjAppDS = getBizObjAppDs(algoKeyPrefix);
        DataSet entityDesignDS = getEntityDesignDs(algoKeyPrefix);
        // Entities are linked to apps through their number, and the pair is selected as app id
        // then entity id, the same order as burf_appid, burf_formid, so it can be unioned with the
        // bizunitrelform rows below.
        DataSet bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
                .on(ENTAPP_ENTNUM, ENT_NUM)
                .select(new String[] {ENTAPP_APPID, ENT_ID})
                .finish();
        Set<String> forBidEntitySet = Sets.newHashSetWithExpectedSize(16);
        Set<String> forBidAppSet = Sets.newHashSetWithExpectedSize(16);
        // Fills both sets in place: forBidAppSet feeds the app condition and forBidEntitySet feeds
        // the entity filter further down.
        EntityCtrlServiceHelper.queryEntityForBidInfo(forBidEntitySet, forBidAppSet, null);
        String whereCondition = getHRCondition(Lists.newArrayList(forBidAppSet));

        String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
        if (HRStringUtils.isNotEmpty(appBlacklist)) {
            // The blacklist string is inserted verbatim between the parentheses, so it must
            // already be a comma list of SQL literals.
            whereCondition = whereCondition + " and " + BURF_APPID + " not in (" + appBlacklist + ")";
        }

        LOGGER.info("Got HRCondition: {}.", whereCondition);
        DataSet appEntDS = bizUnitRelFormDS
                .union(bizObjAppJoinEntityDesignDS)
                .where(whereCondition);

        DataSet funcPermDS = queryFuncPermDS(algoKeyPrefix);

        // The inner join keeps only forms whose id appears as a function-permission entity type,
        // producing pairs of app id and entity id.
        DataSet appEntPermItemDS = appEntDS.join(funcPermDS)
                .on(BURF_FORMID, FUNCPERM_ENTID)
                .select(new String[] {BURF_APPID}, new String[] {FUNCPERM_ENTID})
                .finish();

        // An empty search text becomes the pattern %%, so every entity design with a name in the
        // request language passes the like filter.
        DataSet entDS = queryEntDS("", RequestContext.get().getLang().name(), algoKeyPrefix);

        // The filter is skipped when nothing is forbidden, and entities are excluded by number,
        // not by id.
        if (forBidEntitySet.size() > 0) {
            Map<String, Object> filterMap = new HashMap<>(1);
            filterMap.put("valids", forBidEntitySet);
            entDS = entDS.filter("entd_num not in valids", filterMap);
        }

        // Final rows are burf_appid, entd_num and entd_id, one for each app and entity pair that
        // survived every step above.
        return appEntPermItemDS.join(entDS)
                .on(FUNCPERM_ENTID, ENTD_ID)
                .select(new String[] {BURF_APPID}, new String[] { ENTD_NUM, ENTD_ID})
                .finish();
    }

    private DataSet getBizUniRelFormDs(String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta, "SELECT fbizappid burf_appid"
                + ",  fformid burf_formid FROM t_meta_bizunitrelform");
    }

    private DataSet getBizObjAppDs(String algoKeyPrefix) {
        // fbizobjid is aliased as an entity number and matched against ent_num in the join with
        // entity metadata.
        return DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission, ""
                + "SELECT fbizappid entapp_appid, fbizobjid  entapp_entnum FROM t_perm_bizobjapp");
    }

    private DataSet getEntityDesignDs(String algoKeyPrefix) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
        // Reads id and number of every bos_entitymeta record, aliased to ent_id and ent_num for
        // the join with bizObjAppDS.
        return helper.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, "id ent_id, number ent_num, name");
    }

    /**
     * Returns an SQL condition on burf_appid that lists the apps the current user may administer,
     * or 1=2, which matches no row, when none remain. Forbidden apps are first widened with
     * PermFormCommonUtil.getAllExtAppId and excluded from every app query.
     */
    public static String getHRCondition(List<String> forBidApps){

        List<String> forbidExtApps = PermFormCommonUtil.getAllExtAppId(Lists.newArrayList(forBidApps));

        List<String> appIds; //存储授权的应用ID

        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        HRBaseServiceHelper adminGroupServiceHelper = new HRBaseServiceHelper("perm_admingroupapp");

        //查询当前用户的管理员用户组信息
        DynamicObject[] userGroupItems = userAdminGroupServiceHelper.queryOriginalArray("usergroup.id,usergroup.level",
                new QFilter[]{new QFilter("user.id", QCP.equals, RequestContext.get().getCurrUserId())
                        .and("usergroup.isdomain", QCP.equals, "1").and("usergroup.domain.number", QCP.equals, "hr")});

        //顶级用户组
        Set<Long> topAdminGroupIds = Arrays.stream(userGroupItems).filter(it -> it.getInt("usergroup.level") == 2)
                .map(it -> it.getLong("usergroup.id"))
                .collect(Collectors.toSet());

        // App rows of the top-level groups (level 2), ignoring forbidden apps.
        DynamicObject[] topAGRange = adminGroupServiceHelper.queryOriginalArray("app,usergroup.id",
                new QFilter[]{new QFilter("usergroup.id", QCP.in, topAdminGroupIds).and("app", QCP.not_in, forbidExtApps)});

        // count is the number of top groups that still have at least one app. For example, top
        // groups {10, 11} where only 10 has app rows give count 1 < 2, so the user falls back to
        // every HR app.
        int count = (int) Arrays.stream(topAGRange).map(it -> it.getLong("usergroup.id"))
                .distinct().count();

        if (count < topAdminGroupIds.size()) {
            // 存在未关联应用的顶级用户组，获取所有应用
            appIds = Lists.newArrayList(EntityCtrlServiceHelper.getHRApps(true));
        }
        else {
            // 管理员用户组与管理员关联应用间的数据
            List<Long> userGroupIds = Arrays.stream(userGroupItems).map(it -> it.getLong("usergroup.id"))
                    .collect(Collectors.toList());

            DynamicObject[] apps = adminGroupServiceHelper.queryOriginalArray("app,usergroup.id",
                    new QFilter[]{new QFilter("usergroup.id", QCP.in, userGroupIds).and("app", QCP.not_in, forbidExtApps)});

            Set<Long> groupIdsWithApps = Arrays.stream(apps).map(it -> it.getLong("usergroup.id")).collect(Collectors.toSet());
            // Collects the app ids of every group that has direct app links.
            appIds = Arrays.stream(apps).map(it -> it.getString("app")).collect(Collectors.toList());

            //有用户组但是没有应用列表
            Set<Long> groupIdsWithoutApps = userGroupIds.stream()
                    .filter(id -> !groupIdsWithApps.contains(id))
                    .collect(Collectors.toSet());
            // Groups with no direct app take their apps from their ancestors.
            if (!CollectionUtils.isEmpty(groupIdsWithoutApps)) {
                // 存在用户组无应用信息
                HRBaseServiceHelper adminGroupHelper = new HRBaseServiceHelper("perm_admingroup");
                // 用户组ID与层级的映射
                Map<Long, Integer> groupLevelMap = Arrays.stream(userGroupItems).collect(Collectors.toMap(
                        it -> it.getLong("usergroup.id"), it -> it.getInt("usergroup.level"), (x1, x2) -> x1));
                // 获取无应用用户组的最大层级
                long newLevel = groupIdsWithoutApps.stream().mapToInt(id -> groupLevelMap.getOrDefault(id, 2)).max().orElse(2);
                // 逐级向上获取用户组的应用
                Set<String> parentAppIdSet = Sets.newHashSetWithExpectedSize(groupIdsWithoutApps.size());
                // parentAppIdSet is filled in place with apps found on ancestors. The returned set
                // holds the groups for which no ancestor with apps was found.
                Set<Long> unresolvedGroups = queryAppsFromParents(groupIdsWithoutApps, adminGroupHelper,
                        adminGroupServiceHelper, forbidExtApps, newLevel, parentAppIdSet);
                if (!CollectionUtils.isEmpty(unresolvedGroups)) {
                    // 还有用户组找不到应用,所有应用都可以查看
                    parentAppIdSet.addAll(EntityCtrlServiceHelper.getHRApps(true));
                }
                appIds.addAll(parentAppIdSet);
            }
        }
        // Forbidden apps are removed once more, after the inherited and all-app fallbacks were
        // added.
        appIds.removeAll(forbidExtApps);

        List<String> finalFilterAppIds = PermFormCommonUtil.getAllExtAppId(appIds);

        // Each id is wrapped in single quotes: for example [a, b] becomes 'a','b', and the result
        // is " burf_appid in ( 'a','b' )".
        String appIdStr = finalFilterAppIds.stream().map(it-> "'"+it+"'")
                .collect(Collectors.joining(","));

        if (HRStringUtils.isEmpty(appIdStr)) {
            return "1=2";
        }

        return " " + BURF_APPID + " in ( " + appIdStr + " )";
    }

    /**
     * Walks one level up per call. It looks up the parents of groupIdsToSearch, adds apps linked
     * to those parents to collectedAppIds, and recurses with only the parents that had no apps. It
     * returns the unresolved groups: the input itself when the level reaches 2, the set is empty
     * or no parent exists, and an empty set once every parent had apps. Example: an app-less
     * level-4 group whose level-3 parent has no apps but whose level-2 grandparent does returns
     * empty after two calls; if that grandparent had no apps either, the third call returns it as
     * unresolved.
     */
    private static  Set<Long> queryAppsFromParents(Set<Long> groupIdsToSearch, HRBaseServiceHelper adminGroupHelper,
                                                   HRBaseServiceHelper adminGroupServiceHelper, List<String> forbidExtApps,
                                                   long currentLevel, Set<String> collectedAppIds) {
        if (currentLevel <= 2 || CollectionUtils.isEmpty(groupIdsToSearch)) {
            //向上查询直到第2级用户组
            return groupIdsToSearch;
        }

        // 获取子用户组所属父级用户组
        DynamicObject[] groupDyns = adminGroupHelper.queryOriginalArray("id,parent.id,level", new QFilter[] {
                new QFilter("id", QCP.in, new ArrayList<>(groupIdsToSearch)) });
        // A parent id of 0 marks a group without a parent and is dropped.
        Set<Long> parentGroupIds = Arrays.stream(groupDyns).map(it -> it.getLong("parent.id")).filter(id -> id != 0L).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(parentGroupIds)) {
            // 找不到父级用户组, 所有应用可查看
            return groupIdsToSearch;
        }

        // 查询父级用户组的应用，并统计到结果中
        DynamicObject[] parentApps = adminGroupServiceHelper.queryOriginalArray("app,usergroup.id",
                new QFilter[] { new QFilter("usergroup.id", QCP.in, new ArrayList<>(parentGroupIds)).and("app", QCP.not_in, forbidExtApps) });
        Set<Long> parentGroupIdsWithApps = Arrays.stream(parentApps).map(it -> it.getLong("usergroup.id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(parentGroupIdsWithApps)) {
            collectedAppIds.addAll(Arrays.stream(parentApps).map(it -> it.getString("app")).collect(Collectors.toSet()));
        }
        //在父级用户组也找不到应用的用户组
        Set<Long> parentGroupIdsWithoutApps = parentGroupIds.stream().filter(id -> !parentGroupIdsWithApps.contains(id)).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(parentGroupIdsWithoutApps)) {
            // 所有父级用户组均含应用ID
            return parentGroupIdsWithoutApps;
        }
        return queryAppsFromParents(parentGroupIdsWithoutApps, adminGroupHelper, adminGroupServiceHelper,
                forbidExtApps, currentLevel - 1, collectedAppIds);
    }

    private DataSet queryFuncPermDS(String algoKeyPrefix) {
        // Distinct entity type ids that have function permissions; the inner join drops rows whose
        // permission item is absent from t_perm_permitem.
        return DB.queryDataSet(algoKeyPrefix + FUNC_PERM_DS, DBRoute.permission, " select distinct"
                + " funcperm.FDENTITYTYPEID funcperm_entid"
                + " from t_perm_functionperm funcperm "
                + " INNER  JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");
    }

    private DataSet queryEntDS(String searchText, String langStr, String algoKeyPrefix) {
        searchText = '%' + searchText + '%';
        // Names come from the localized table in the requested locale, joined on the design number
        // rather than its FID; template designs and ReportQueryListModel designs are excluded.
        return DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta, "select entd.FID entd_id"
                        + ", entd.fnumber entd_num"
                        + " from t_meta_entitydesign entd "
                        + " INNER JOIN t_meta_mainentityinfo_l entdl "
                        + " ON (entdl.FID = entd.fnumber AND entdl.FLOCALEID = ?  and entdl.fname like ?) "
                        + "  where entd.FISTEMPLATE = '0' "
                        + " and fmodeltype <> 'ReportQueryListModel' "
                , new Object[] { langStr, searchText });
    }

}
