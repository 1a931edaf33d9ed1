/*
 * Saves and looks up role and user data permissions, and answers questions about the current
 * user's admin groups. The save and delete methods work on a header table and its two entry
 * tables, using one HRBaseServiceHelper per entity. The admin-group queries all start from
 * getAdminGroupIds, which reads the current user from RequestContext. When the user has no
 * qualifying group, they return an empty result without running any further query.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 角色用户共用服务类
 *
 */
public class HRPermServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(HRPermServiceHelper.class);
    
    /**
     * 保存主表与子表
     *
     * @param roleDataRuleCol 角色数据规则
     * @param roleDataRuleEntryCol 角色数据规则项
     * @param roleBDRuleEntryCol 角色基础资料数据规则项
     */
    public static void saveRoleDataRules(DynamicObjectCollection roleDataRuleCol, DynamicObjectCollection roleDataRuleEntryCol,
                                         DynamicObjectCollection roleBDRuleEntryCol) {
        // Saves the header rules first, then the rule entries, then the basic data rule entries.
        // Each collection is saved as given; nothing here links entries to their headers.
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
        HRBaseServiceHelper roleDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_roledataruleentry");
        HRBaseServiceHelper roleBDRuleEntryHelper = new HRBaseServiceHelper("hrcs_rolebdruleentry");
        roleDataRuleHelper.save(roleDataRuleCol);
        roleDataRuleEntryHelper.save(roleDataRuleEntryCol);
        roleBDRuleEntryHelper.save(roleBDRuleEntryCol);
    }

    /**
     * Returns only the ids of the user data rules tied to the given user-role relations.
     */
    public static DynamicObjectCollection queryMultiUserDataRule(Set<Long> userRoleRelateIdSet) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        DynamicObjectCollection userDataRules = roleDataRuleHelper.queryOriginalCollection("id",
                new QFilter[] { new QFilter("userrolerelate", "in", userRoleRelateIdSet) });
        return userDataRules;
    }

    /**
     * ids are user data rule header ids. The headers are deleted by id, and both entry tables are
     * deleted through their userdatarule reference, so all three tables are cleared for the same
     * rules.
     */
    public static void deleteUserDataRuleAndEntry(List<Long> ids) {
        // 删除之前的记录
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        roleDataRuleHelper.deleteByFilter(new QFilter[] { new QFilter("id", "in", ids) });
        HRBaseServiceHelper userDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_userdataruleentry");
        userDataRuleEntryHelper.deleteByFilter(new QFilter[] { new QFilter("userdatarule", "in", ids) });
        HRBaseServiceHelper userBdDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_userbdruleentry");
        userBdDataRuleEntryHelper.deleteByFilter(new QFilter[] { new QFilter("userdatarule", "in", ids) });

    }

    /**
     * 保存用户身份关联
     *
     * @param userRoleRelateCol
     */
    public static void saveUserRoleRelate(DynamicObjectCollection userRoleRelateCol) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        roleDataRuleHelper.save(userRoleRelateCol);
    }

    /**
     * 保存用户数据权限数据
     *
     * @param userDataRuleCol
     * @param userDataRuleEntryCol
     * @param userBDRuleEntryCol
     */
    public static void saveUserDataRules(DynamicObjectCollection userDataRuleCol, DynamicObjectCollection userDataRuleEntryCol,
                                         DynamicObjectCollection userBDRuleEntryCol) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper roleDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_userdataruleentry");
        HRBaseServiceHelper roleBDRuleEntryHelper = new HRBaseServiceHelper("hrcs_userbdruleentry");
        roleDataRuleHelper.save(userDataRuleCol);
        roleDataRuleEntryHelper.save(userDataRuleEntryCol);
        roleBDRuleEntryHelper.save(userBDRuleEntryCol);
    }

    /**
     * Returns only ids, which is the form deleteUserFieldPerm takes.
     */
    public static DynamicObjectCollection queryMultiUserFieldPerm(Set<Long> userRoleRelateIdSet) {
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        DynamicObjectCollection userFieldPerm = userFieldHelper.queryOriginalCollection("id",
                new QFilter[] { new QFilter("userrolerealt", "in", userRoleRelateIdSet) });
        return userFieldPerm;
    }

    public static void deleteUserFieldPerm(List<Long> userFieldPermIds) {
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        userFieldHelper.deleteByFilter(new QFilter[] { new QFilter("id", "in", userFieldPermIds) });
    }
    /**
     * 获取当前用户的管理员组
     */
    public static List<Long> getAdminGroupIds() {
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        // First step: the current user's admin group memberships, collected into a set so that
        // repeats are removed.
        DynamicObject[] adminGroupItems = userAdminGroupServiceHelper.query("usergroup.id",
                                                                            new QFilter[] {new QFilter("user.id","=",RequestContext.get().getCurrUserId())});
        Set<Long> adminGroupIds = Arrays.stream(adminGroupItems).map(it -> it.getLong("usergroup.id")).collect(Collectors.toSet());
        HRBaseServiceHelper adminGroupServiceHelper = new HRBaseServiceHelper("perm_admingroup");
        // Second step: of those groups, keeps only the ones with isdomain 1 and the fixed domain
        // id. The other admin-group methods filter by this result.
        final DynamicObject[] items = adminGroupServiceHelper.query("id",
                                                                    new QFilter[] {new QFilter("id", "in", adminGroupIds),
                                                                                   new QFilter("isdomain", "=", "1"),
                                                                                   new QFilter("domain", "=", 1386267129346523136L)});
        return Arrays.stream(items).map(it -> it.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取当前用户管理员组管控的组织
     */
    public static List<Long> getAdminGroupFunc(long currentHRbuCaFunc) {
        List<Long> adminGroupIds = getAdminGroupIds();
        // Collections.EMPTY_LIST cannot be modified, so callers must not add to the result;
        // getUserPermFile returns it in the same way.
        if (adminGroupIds.isEmpty()) return Collections.EMPTY_LIST;
        HRBaseServiceHelper adminGroupFuncServiceHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        // Each matching row carries an entryentity of orgs, and all of them are flattened into one
        // list. An org set in several groups therefore appears more than once.
        return Arrays.stream(adminGroupFuncServiceHelper.query("entryentity.org",
                                                               new QFilter[] {
                                                                   new QFilter("admingroup.id","in",adminGroupIds),
                                                                   new QFilter("bucafunc.id","=",currentHRbuCaFunc)})).flatMap(
            it -> it.getDynamicObjectCollection("entryentity").stream()).map(it -> it.getLong("org.id")).collect(Collectors.toList());

    }

    /**
     * 获取当前用户管理员组分配的档案权限组织
     */
    public static List<Long> getUserPermFile() {
        List<Long> adminGroupIds = getAdminGroupIds();
        if(adminGroupIds.isEmpty())  return Collections.EMPTY_LIST;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
        // Returns one org id per hrcs_admingroupfile row across all of the user's groups, with
        // duplicates kept.
        return Arrays.stream(serviceHelper.query("org.id",
                                                 new QFilter[] {
                                                     new QFilter("admingroup.id","in",adminGroupIds)
                                                 })).map(it->it.getLong("org.id")).collect(Collectors.toList());
    }

    /**
     * Returns the smallest level among the user's admin groups; for example, levels 3 and 1 give
     * 1. A result of -1 means the user has no groups or no level rows were found.
     */
    public static long getUserGroupMinLevel() {
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) return -1L;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
        return Arrays.stream(serviceHelper.query("level",
                                                 new QFilter[] { new QFilter("id", "in", adminGroupIds) })).mapToLong(it -> it.getLong(
            "level")).min().orElse(-1);
    }

    /**
     * 获取当前用户管理员组在指定架构下管控的行政组织
     */
    public static List<Long> getAdminGroupOrgTeams(List<Long> structProjectIds) {
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) return Collections.emptyList();
        HRBaseServiceHelper adminGroupOrgServiceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
        // Only rows whose struct is in structProjectIds count; an empty structProjectIds list
        // matches nothing useful to the caller.
        return Arrays.stream(adminGroupOrgServiceHelper.query("adminorg.id",
                                                              new QFilter[] {
                                                                  new QFilter("admingroup.id","in",adminGroupIds),
                                                                  new QFilter("struct","in",structProjectIds)})).map(it									        -> it.getLong(
            "adminorg_id")).collect(Collectors.toList());
    }

    /**
     * Maps admin org ids to the name of their belongcompany, logging both the input set and the
     * result.
     */
    public static Map<Long, String> getCompanyMapOfAreaOrDept(Set<Long> orgIdSet) {
        LOGGER.info("Got hr admin org id set: {}.", orgIdSet);
        // Empty input returns a new, modifiable empty map without running a query.
        if (HRCollUtil.isEmpty(orgIdSet)) {
            return new HashMap<>(0);
        }
        // Only admin orgs whose type standard is 1030 or 1040, and that are not deleted, are
        // looked up.
        final QFilter adminOrgTypeFilter = new QFilter("adminorgtype.adminorgtypestd.id", "in", Arrays.asList(1030L, 1040L));
        // Orgs with an empty belongcompany name are left out, and for a repeated id the first name
        // is kept. Example: for ids {100, 200} where 200 has no company name, the map holds only
        // 100.
        Map<Long, String> companyMap = Arrays.stream(PermDBServiceHelper.adminOrgHRDBService
                .query("id,belongcompany.name", new QFilter[] {new QFilter("id", "in", orgIdSet), adminOrgTypeFilter, new QFilter("isdeleted", "=", "0")}))
                .filter(Objects::nonNull)
                .filter(it -> HRStringUtils.isNotEmpty(it.getString("belongcompany.name")))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("belongcompany.name"), (oldValue, newValue) -> oldValue));
        LOGGER.info("Got hr admin org belongcompany name set: {}.", companyMap);
        return companyMap;
    }
}
