/*
 * Supports the dynamic authorization scheme screens. It works out which scheme boids the current
 * user may operate on or view, from their admin groups and from the scheme assignment ranges. It
 * also turns rule parameter items into PermConditionInfo objects, letting extension plugins add F7
 * filters or narrow enum options. It copies cached rule and scene settings into search fields, and
 * opens the assignment, role and confirmation dialogs. The class also serves as the do-nothing
 * default implementation of the extension point passed to HRPluginProxy.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.common.model.perm.EnumInfo;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterExtPlugin;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowRuleBDF7EventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowRuleEnumListEventArgs;

/**
 * 动态授权方案
 */
public class DynaAuthSchemeServiceHelper implements ISchemeParamRuleCustomFilterExtPlugin {



	/**
	 * 打开方案分配详情
	 * @param schemeId
	 * @param formView
	 */
	public static void showAdminRangeDetail(Object schemeId, IFormView formView) {
		// Opens the assignment-detail form modally over the calling view.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("hrcs_dynashemeassign");
		// 按方案boid打开分配详情
		long schemeBoid = querySchemeBoid(schemeId);
		showParameter.setCustomParam("authSchemeId", schemeBoid);
		formView.showForm(showParameter);
	}

	public static long querySchemeBoid(Object schemeId) {
		HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
		// Reads just the boid column of the hrcs_dynascheme row whose id is schemeId.
		DynamicObject schemeBoid = schemeHelper.queryOne("boid", schemeId);
		return schemeBoid.getLong("boid");
	}

	/**
	 * 查询可查看的方案范围
	 * 1.操作的方案范围
	 * 2.分配的维度下，拥有权限的方案
	 */
	public static Set<Long> queryViewableSchemes() {
		// The map's keys are admin group ids and its values are long numbers, which the later
		// matching splits on "." and compares by prefix.
		Map<Long, String> userAdminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(RequestContext.get().getCurrUserId());
		// Order matters: the operational set is built first, then queryAssignSchemes adds to that
		// same set in place. It also skips schemes already present.
		Set<Long> affSchemeIds = queryOperationalSchemes(userAdminGroupInfos);
		queryAssignSchemes(affSchemeIds, Sets.newHashSet(userAdminGroupInfos.values()));

		return affSchemeIds;
	}

	/**
	 * 查询用户可操作的方案范围，根据数据的归属维度admingroup查询
	 */
	public static Set<Long> queryOperationalSchemes() {
		Map<Long, String> userAdminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(RequestContext.get().getCurrUserId());
		return queryOperationalSchemes(userAdminGroupInfos);
	}

	/**
	 * 查询用户可操作的方案范围，根据数据的归属维度admingroup查询
	 *
	 * @param userAdminGroupInfos
	 */
	public static Set<Long> queryOperationalSchemes(Map<Long, String> userAdminGroupInfos) {
		HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
		// Schemes owned directly by one of the user's admin groups.
		QFilter affiliationFilter = new QFilter("admingroup", "in", userAdminGroupInfos.keySet());
		// 取顶级管理员的长编码，筛选
		List<String> topAdminGroups = userAdminGroupInfos.values().stream().filter(it -> it.split("\\.").length <= 2)
			.collect(Collectors.toList());
		// Top-level groups are those whose long number has at most two dot-separated parts, e.g.
		// "01.02" is kept and "01.02.03" is not. Each one adds a prefix match over all schemes
		// below it, combined with OR.
		QFilter topAdminGrpFilter = null;
		for (String topAdminGroup : topAdminGroups) {
			if (null == topAdminGrpFilter) {
				topAdminGrpFilter = new QFilter("admingroup.longnumber", "like", topAdminGroup + ".%");
			} else {
				topAdminGrpFilter = topAdminGrpFilter.or(new QFilter("admingroup.longnumber", "like", topAdminGroup + ".%"));
			}
		}
		// With no top-level group, only the direct-ownership filter applies.
		QFilter filter = (null == topAdminGrpFilter) ? affiliationFilter : affiliationFilter.or(topAdminGrpFilter);
		DynamicObjectCollection collection = schemeHelper.queryOriginalCollection("boid", new QFilter[] {filter});

		// Returns boids rather than row ids. Collecting into a set removes duplicates.
		return collection.stream().map(it -> it.getLong("boid")).collect(Collectors.toSet());
	}

	/**
	 * 查询分配的维度下，拥有权限的方案
	 *
	 * @param affSchemeIds
	 * @param userAdminGrpNums
	 */
	public static void queryAssignSchemes(Set<Long> affSchemeIds, Set<String> userAdminGrpNums) {
		HRBaseServiceHelper schemeRangeHelper = new HRBaseServiceHelper("hrcs_dynaschemerange");
		// 只筛选权限外的方案查询
		QFilter affSchemeFilter = new QFilter("scheme", "not in", affSchemeIds);
		DynamicObject[] schemeRangeArr = schemeRangeHelper.queryOriginalArray("scheme,admingroup.longnumber,includesub",
			new QFilter[] {affSchemeFilter});
		for (DynamicObject schemeRange : schemeRangeArr) {
			long schemeId = schemeRange.getLong("scheme");
			// A scheme can have several range rows. Once one row grants access, its later rows are
			// skipped.
			if (affSchemeIds.contains(schemeId)) { // 已校验过，不用在校验
				continue;
			}
			boolean includeSub = schemeRange.getBoolean("includesub");
			String adminGroupLongNum = schemeRange.getString("admingroup.longnumber");
			boolean hasRight;
			// 用户管理员
			if (includeSub){ // 包含下级，按长编码前缀匹配
				// Example: a range "01.02" with includesub matches a user group "01.02.05" or
				// "01.02", but not "01".
				hasRight = userAdminGrpNums.stream()
					.anyMatch(it -> it.equals(adminGroupLongNum) || it.startsWith(adminGroupLongNum + "."));
			} else { // 不包含下级，精准匹配
				hasRight = userAdminGrpNums.stream().anyMatch(it -> it.equals(adminGroupLongNum));
			}
			if (hasRight){
				// Mutates the caller's set. Nothing is returned.
				affSchemeIds.add(schemeId);
			}
		}
	}

	/**
	 * 返回参数项
	 *
	 * @return
	 */
	public static List<PermConditionInfo> queryDyanRuleItems() {
		// 按编码排序查询参数项
		HRBaseServiceHelper itemServiceHelper = new HRBaseServiceHelper("hrcs_dynaruleitem");
		// Loads every rule item, with no filter and disabled ones included, sorted by number.
		DynamicObject[] ruleItemArr = itemServiceHelper.load(
			"id,number,name,datatype,entitytype.id,entryentity.value,entryentity.displayvalue,enable", null,
			"number asc");
		List<PermConditionInfo> permConditionInfoList = Lists.newArrayListWithExpectedSize(ruleItemArr.length);
		for (DynamicObject ruleItem : ruleItemArr) {
			String datatype = ruleItem.getString("datatype");
			String number = ruleItem.getString("number");
			PermConditionInfo permConditionInfo = new PermConditionInfo(ruleItem.getLong("id"), ruleItem.getString("name"),
				ruleItem.getString("number"), datatype);
			// 记录参数项启用状态
			permConditionInfo.setEnable(ruleItem.getBoolean("enable"));
			// Base-data and org items carry a base data number plus any plugin-supplied F7
			// filters.
			if (HRStringUtils.equals("bd", datatype) || HRStringUtils.equals("org", datatype)) {
				String entitytypeId = ruleItem.getString("entitytype.id");
				// Every branch stores the entity type id itself as the base data number.
				if ("haos_adminorghrf7".equals(entitytypeId)) {
					permConditionInfo.setBaseDataNumber("haos_adminorghrf7");
				}else if ("hbpm_positionhrf7".equals(entitytypeId)) {
					permConditionInfo.setBaseDataNumber("hbpm_positionhrf7");
				} else {
					permConditionInfo.setBaseDataNumber(entitytypeId);
				}
				// 通过扩展插件获取F7的过滤条件
				HRPluginProxy<ISchemeParamRuleCustomFilterExtPlugin> proxy = new HRPluginProxy<>(new DynaAuthSchemeServiceHelper(), ISchemeParamRuleCustomFilterExtPlugin
						.class, "kd.sdk.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterExtPlugin", null);
				// The proxy falls back to a new instance of this class, whose hook leaves the
				// event args untouched.
				ShowRuleBDF7EventArgs eventArgs = new ShowRuleBDF7EventArgs();
				List<Map<String, QFilter>> list = proxy.callReplace(iSchemeParamRuleCustomFilterExtPlugin -> {
					iSchemeParamRuleCustomFilterExtPlugin.beforeShowRuleBDF7(eventArgs);
					return eventArgs.getResult();
				});
				List<QFilter> qFilterList = new ArrayList<>();
				if(!CollectionUtils.isEmpty(list)){
					for (Map<String, QFilter> stringQFilterMap : list) {
						// Each plugin map is keyed by rule item number. Only a non-null filter for
						// this item's number is kept.
						if(stringQFilterMap != null && stringQFilterMap.containsKey(number) && stringQFilterMap.get(number) != null){
							qFilterList.add(stringQFilterMap.get(number));
						}
					}
				}
				// Filters are stored as a JSON string. When no plugin supplies one, the list is
				// empty.
				permConditionInfo.setFilters(SerializationUtils.toJsonString(qFilterList));
			}else if (HRStringUtils.equals("enum", datatype)) { // 枚举
				// Enum options come from the item's entry rows, keeping displayvalue as the title
				// and value as the key.
				List<EnumInfo> enumList = Lists.newArrayListWithCapacity(10);
				for (DynamicObject dy : ruleItem.getDynamicObjectCollection("entryentity")) {
					String comboTitle = dy.getString("displayvalue");
					String comboValue = dy.getString("value");
					EnumInfo info = new EnumInfo(comboTitle, comboValue);
					enumList.add(info);
				}
				// 通过扩展插件过滤枚举选项，只保留插件返回的取值
				HRPluginProxy<ISchemeParamRuleCustomFilterExtPlugin> proxy = new HRPluginProxy<>(new DynaAuthSchemeServiceHelper(), ISchemeParamRuleCustomFilterExtPlugin
						.class, "kd.sdk.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterExtPlugin", null);
				ShowRuleEnumListEventArgs eventArgs = new ShowRuleEnumListEventArgs();
				List<Map<String, List<String>>> mulEnumMap = proxy.callAfter(iSchemeParamRuleCustomFilterExtPlugin -> {
					iSchemeParamRuleCustomFilterExtPlugin.beforeShowRuleEnumList(eventArgs);
					return eventArgs.getResult();
				});
				// Each plugin map that names this item intersects the allowed values. Example:
				// options {A,B,C}, one map [B,C,D], another [C] leaves {C}. Maps without this
				// number leave the set unchanged.
				Set<String> set = enumList.stream().map(enumInfo -> enumInfo.getValue()).collect(Collectors.toSet());
				if(!CollectionUtils.isEmpty(mulEnumMap)){
					for (Map<String, List<String>> stringListMap : mulEnumMap) {
						if(stringListMap != null && stringListMap.containsKey(number)){
							List<String> list = stringListMap.get(number);
							set.retainAll(list);
						}
					}
				}

				// Rebuilt from the entry list so the original option order is kept.
				List<EnumInfo> faEnumList = Lists.newArrayListWithCapacity(set.size());
				for (EnumInfo enumInfo : enumList) {
					if (set.contains(enumInfo.getValue())) {
						faEnumList.add(enumInfo);
					}
				}
				permConditionInfo.setEnumInfos(faEnumList);
			}
			// Items of any other data type, e.g. boolean, are added with only their basic fields
			// and enable flag.
			permConditionInfoList.add(permConditionInfo);
		}
		return permConditionInfoList;
	}

	/**
	 * 将规则配置解析为搜索条件
	 *
	 * @param formView
	 */
	public static void resolveRuleConfigToSearch(IFormView formView) {
		// Requires the page cache to already hold the rule configuration JSON under
		// "allruleconfig".
		String allRuleConfigStr = formView.getPageCache().get("allruleconfig");
		PermRuleConditionInfo permRuleConditionInfo = JSONArray.parseObject(allRuleConfigStr, PermRuleConditionInfo.class);
		List<PermConditionInfo> allRuleConfig = permRuleConditionInfo.getConditionList();
		Set<Long> paramIds = Sets.newHashSetWithExpectedSize(allRuleConfig.size());
		Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> positionIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> jobIds = Sets.newHashSetWithExpectedSize(16);
		for (PermConditionInfo permConditionInfo : allRuleConfig) {
			// Every condition's parameter id is collected, even when its value is empty.
			paramIds.add(Long.parseLong(permConditionInfo.getParam()));
			//区别基础资料
            String paramType = getParamType(permConditionInfo);
			String valueStr = permConditionInfo.getValue();
			if (HRStringUtils.isEmpty(valueStr)) {
				continue;
			}
			// Values are comma-separated ids, e.g. "101,102" gives 101 and 102.
			String[] values = valueStr.split(",");
			if (HRStringUtils.equals("org", paramType)) {
				List<Long> ids = Arrays.stream(values).map(Long::parseLong).collect(Collectors.toList());
				adminOrgIds.addAll(ids);
			} else if (HRStringUtils.equals("bd", paramType)) {
				List<Long> ids = Arrays.stream(values).map(Long::parseLong).collect(Collectors.toList());
				String baseDataNumber = permConditionInfo.getBaseDataNumber();
				// Only position and job base data feed search fields. Other base data ids are
				// dropped.
				if (HRStringUtils.equals("hbpm_positionhrf7", baseDataNumber)) {
					positionIds.addAll(ids);
				} else if (HRStringUtils.equals("hbjm_jobhr", baseDataNumber)) {
					jobIds.addAll(ids);
				}
			}
		}
		IDataModel model = formView.getModel();
		// Each search field receives its de-duplicated ids in set iteration order.
		model.setValue("search_param", paramIds.toArray(new Object[0]));
		model.setValue("search_adminorg", adminOrgIds.toArray(new Object[0]));
		model.setValue("search_pos", positionIds.toArray(new Object[0]));
		model.setValue("search_job", jobIds.toArray(new Object[0]));
	}

	public static void resolveSceneToSearch(IFormView view) {
		DynamicObject dataEntity = view.getModel().getDataEntity(true);
		// Scene ids from every action entry row, with duplicates removed.
		List<Long> sceneIdList = dataEntity.getDynamicObjectCollection("actionentry").stream().map(it -> it.getLong("scene.id")).distinct()
			.collect(Collectors.toList());
		view.getModel().setValue("search_scene", sceneIdList.toArray(new Object[0]));
	}

	/**
	 * 获取数据类型，判断是enum/boolean/行政组织/基础资料，通过paramType+valueDataType+baseDataNumber判断
	 *
	 * @param permConditionInfo
	 * @return
	 */
	private static String getParamType(PermConditionInfo permConditionInfo) {
		// A string type counts as enum only when its value data type is mul_enum. Otherwise it
		// falls through and "string" is returned unchanged.
		if ("string".equals(permConditionInfo.getParamType()) && "mul_enum".equals(permConditionInfo.getValueDataType())) {
			return "enum";
		} else if ("boolean".equals(permConditionInfo.getParamType())) {
			return "boolean";
		}else if ("dynamicObject".equals(permConditionInfo.getParamType())) {
			// Only the admin-org F7 entity is treated as org. Every other dynamicObject is plain
			// base data.
			if ("haos_adminorghrf7".equals(permConditionInfo.getBaseDataNumber())) {
				return "org";
			}else {
				return "bd";
			}
		}
		// Any other parameter type is returned as is.
		return permConditionInfo.getParamType();
	}


	public static void showRoleDetails(final String roleId, final String roleName, final IFormView formView, final Boolean isView){
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("hrcs_modifyrole");
		// Opens in a new main tab whose page id is derived from the role id.
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setPageId("role-hypelink-" + roleId);
		parameter.setCustomParam("roleId", roleId);
		parameter.setCaption(roleName);
		// In view mode, the modify button is suppressed through a custom parameter.
		if(isView){
			parameter.setCustomParam("notShowModifyButton", "1");
		}
		formView.showForm(parameter);
	}

	/**
	 * 方案存在分配记录时弹出修改确认提示
	 *
	 * @param formView
	 * @param boid
	 * @param formPlugin
	 * @param operateKey
	 * @return 是否已弹出提示
	 */
	public static boolean showChangeTips(IFormView formView, long boid, IFormPlugin formPlugin, String operateKey) {
		HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
		// Looks for user-role relations with source type "4" that point to any version of this
		// scheme, via its boid.
		boolean exists = userRoleRelateHelper.isExists(
			new QFilter[] {new QFilter("sourcetype", "=", "4"),
				new QFilter("scheme.boid", "=", boid)});
		if (exists) {
			// 本次修改不影响已分配的记录，如需更改用户权限，可点击查看分配记录进行取消。
			String changeTips = ResManager.loadKDString("本次修改不影响已分配的记录，如需更改用户权限，可点击查看分配记录进行取消。", "DynaAuthSchemeServiceHelper_1",
				"hrmp-hrcs-business", new Object[0]);
			// The OK/Cancel answer is sent back to formPlugin under operateKey. A true result
			// means the caller should wait for that callback instead of continuing.
			formView.showConfirm(
				ResManager.loadKDString("请确认是否继续？", "HisModelTipsProcessor_4", "hrmp-hbp-formplugin", new Object[0]),
				changeTips, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(operateKey, formPlugin));
			return true;
		}
		return false;
	}

	/**
	 * Empty hook: as the proxy's default instance, it leaves eventArgs unchanged.
	 */
	@Override
	public void beforeShowRuleBDF7(ShowRuleBDF7EventArgs eventArgs) {


	}

	/**
	 * Empty hook: as the proxy's default instance, it leaves the enum event args unchanged.
	 */
	@Override
	public void beforeShowRuleEnumList(ShowRuleEnumListEventArgs eventArgs) {

	}
}
