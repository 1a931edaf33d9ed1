/*
 * Builds the list of permission items a user can still choose when setting data rules for one
 * business object in one app. The items come from the function permissions cached on the main page
 * through PermPageCacheUtil. They are then narrowed by the data rules already set under the
 * current HR control function, and finally loaded from perm_permitem to get their ids and names.
 * buildControlItem puts a select-all entry in front of this list.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;

/**
 * 角色用户共用服务类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class HRPermDataRuleServiceHelper {
    private static final Log LOG = LogFactory.getLog(HRPermDataRuleServiceHelper.class);
    /** 全选标识 */
    public static final String CHECKALL = "checkall";

    /**
     * 构建控件权限
     */
    public static List<Map<String, String>> buildControlItem(IFormView view, String entitytype, String selectAppId) {
        // Always passes allFlag as TRUE, so items already used by business data rules stay in the
        // list. The CHECKALL entry is inserted at index 0 so it comes first.
        List<Map<String, String>> permItemList = getPermItemMapInfoList(view, entitytype, selectAppId, Boolean.TRUE);
        Map<String, String> tempMap = Maps.newLinkedHashMap();
        tempMap.put("id", HRPermDataRuleServiceHelper.CHECKALL);
        tempMap.put("key", HRPermDataRuleServiceHelper.CHECKALL);
        tempMap.put("name", ResManager.loadKDString("全选", "HRDataRuleBatchSetting_0", "hrmp-hrcs-formplugin"));
        permItemList.add(0, tempMap);
        return permItemList;
    }

    /**
     * 获取页面功能权限的权限项信息
     */
    public static List<Map<String, String>> getPermItemMapInfoList(IFormView formView, String entitytype,
                                                                   String selectAppId, Boolean allFlag) {
        List<Map<String, String>> permItems = Lists.newArrayListWithCapacity(16);
        // 获取主界面参数
        String mainPageId = (String) formView.getFormShowParameter().getCustomParam("mainPageId");
        IFormView view = formView.getView(mainPageId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view, false);
        List<String> permItemList = HRPermDataRuleServiceHelper.getPermItemList(entitytype, permPageCacheUtil, formView, selectAppId, allFlag);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_permitem");
        DynamicObjectCollection id = helper.queryOriginalCollection("id,name,number", new QFilter[]
            { new QFilter("id", "in", permItemList) });
        // Entries follow the order of the query result, not the order of permItemList. The key is
        // the id lowercased with Locale.ROOT, so it does not depend on the server locale.
        id.forEach(permItem -> {
            Map<String, String> permItemMap = Maps.newHashMapWithExpectedSize(16);
            permItemMap.put("id", permItem.getString("id"));
            permItemMap.put("key", permItem.getString("id").toLowerCase(Locale.ROOT));
            permItemMap.put("name", permItem.getString("name"));
            permItems.add(permItemMap);
        });
        return permItems;
    }

    /**
     * 获取页面实体对象对应的功能权限中的权限项
     */
    public static List<String> getPermItemList(String entityNum, PermPageCacheUtil permPageCacheUtil,
                                               IFormView formView, String selectAppId, Boolean allFlag) {
        //获取当前页面所设置的所有对象及对应分配的应用
        List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
        //获取HR管控功能
        String currentHRbuFunc = (String)formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        RoleDataPermModel roleDataPermModel = permPageCacheUtil.getDataPerm(currentHRbuFunc);
        //业务数据规则
        List<String> businessDataRule = Lists.newArrayListWithExpectedSize(16);
        //数据规划中所有权限项
        Map<String,  List<String>> peritemCollect = funcPermDataList.stream().collect(
            Collectors.groupingBy(funcPermData -> funcPermData.get("appId") + "#" + funcPermData.get("entityNumber"), Collectors.mapping(dy -> dy.get("permItemId"),Collectors.toList())));
       List<String> allocatedPeritem = peritemCollect.get(selectAppId + "#" + entityNum);
       // When nothing is allocated for the selected app and object, the value is null or empty,
       // and it is returned unchanged.
       if(CollectionUtils.isEmpty(allocatedPeritem)) {
           return allocatedPeritem;
       }
       //用户对应模型的权限项
        funcPermDataList.forEach(funcPermData -> {
            String entityNumber = funcPermData.get("entityNumber");
            String appId = funcPermData.get("appId");
            roleDataPermModel.getAppEntity2DataRules().forEach((roleDataRuleKey, roleDataRuleValue) -> {
                roleDataRuleValue.getDataRuleMap().forEach((roleDataRuleEntryKey, roleDataRuleEntryModel) -> {
                    if (isSelected(entityNum, selectAppId, entityNumber, appId, roleDataRuleKey, roleDataRuleEntryModel)) {
                        businessDataRule.addAll(roleDataRuleEntryModel.getPermItem());
                    }
                });
            });
        });
        //非全部时过滤业务数据规则中已选的权限项
        if (!allFlag) {
            allocatedPeritem.removeAll(businessDataRule);
        }
        //过滤掉特定的权限项
        allocatedPeritem.remove("4730fc9f000003ae");
        allocatedPeritem.remove("4730fc9f000004ae");
        return allocatedPeritem;
    }

    /**
     * 是否已选
     */
    public static boolean isSelected(String entityNum, String selectAppId, String entityNumber, String appId,
            String roleDataRuleEntryKey, RoleDataRuleEntryModel roleDataRuleEntryModel) {
        // Only the part of the key before the first '#' is compared with appId; a key with no '#'
        // is compared whole.
        String[] split = roleDataRuleEntryKey.split("#");
        return HRStringUtils.equals(entityNum, roleDataRuleEntryModel.getBusinessObject())
                && HRStringUtils.equals(appId, selectAppId) && HRStringUtils.equals(entityNum, entityNumber)
                && HRStringUtils.equals(appId, split[0]);
    }

}
