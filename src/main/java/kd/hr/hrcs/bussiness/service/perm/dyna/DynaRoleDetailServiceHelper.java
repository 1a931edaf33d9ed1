/*
 * Builds the serialized per-role detail shown for a dynamic scheme's role entries, and copies role
 * entries between versions. A role entry is read from the hrcs_dynascheme object, and the role's
 * property is looked up. If the entry has customenable "1", its data permissions are loaded per
 * bucafunc: organisations, dimension groups, excluded dimension groups and per-app data rules. Its
 * field permissions are loaded too. Everything is packed into a DynaSchemeRoleAssignDetailBean and
 * turned into JSON for the custominfo field. The data-permission queries all filter on the same
 * scheme id, role entry id and role id, so they must be given the entry's own id, not the role's.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleDataPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.bussiness.util.DynaSchemeRoleAssignDetailBean;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/**
 * @description: 方案角色详情页面加载辅助服务
 */
@ExcludeFromJacocoGeneratedReport
public class DynaRoleDetailServiceHelper {
	/**
	 * Used only by setDimGroupModel, to record orgteam dimension rows that are skipped.
	 */
	private static final Log LOGGER = LogFactory.getLog(DynaRoleDetailServiceHelper.class);

	/**
	 * 加载方案角色自定义信息
	 * @param schemeId 方案id
	 * @return DynamicObjectCollection
	 */
	public static DynamicObjectCollection loadRoleCustomInfo(long schemeId) {
		// The custominfo values are set on the loaded rows in memory and the same collection is
		// returned; nothing here writes them back.
		DynamicObjectCollection roleEntry = queryREntryDyoColl(schemeId);
		Map<String, String> rolePropertyMap = getRolePropertyMap(roleEntry);
		for (DynamicObject row : roleEntry) {
			String customInfo = getRoleCustomInfo(schemeId, row, rolePropertyMap);
			row.set("custominfo", customInfo);
		}
		return roleEntry;
	}

	/**
	 * 生成版本角色范围集合
	 *
	 * @param sourceVersionId 源版本id
	 * @param roleEntryColl 目标版本集合
	 * @return DynamicObjectCollection
	 */
	public static DynamicObjectCollection genVersionRoleEntryColl(long sourceVersionId, DynamicObjectCollection roleEntryColl) {
		// Source rows give the ids that matching target rows should take; rows are matched on
		// entryboidrole.
		DynamicObjectCollection sourceRoleEntry = queryREntryDyoColl(sourceVersionId);
		// key ->entryboidrole ; value -> id
		Map<String, String> roleBoidIdMap = sourceRoleEntry.stream().collect(Collectors.toMap(dyo -> dyo.getString("entryboidrole"), it -> it.getString("id"), (newVal, oldVal) -> newVal));

		DynamicObjectType dynamicObjectType = roleEntryColl.getDynamicObjectType();
		DynamicObjectCollection copyRoleEntry = new DynamicObjectCollection(dynamicObjectType, null);
		for (DynamicObject dynamicObject : roleEntryColl) {
			DynamicObject copyDyo = new DynamicObject(dynamicObject.getDynamicObjectType());
			DynamicObjectUtils.copy(dynamicObject, copyDyo);
			String entryboidrole = copyDyo.getString("entryboidrole");
			// A target row whose entryboidrole has no match in the source version gets a null id.
			// Copies are made first, so the caller's rows keep their own ids.
			copyDyo.set("id", roleBoidIdMap.get(entryboidrole));
			copyRoleEntry.add(copyDyo);
		}
		return copyRoleEntry;
	}

	private static Map<String, String> getRolePropertyMap(DynamicObjectCollection roleEntry) {
		// The set removes repeated roles so each role is queried once, however many entries share
		// it.
		Set<String> roleIds = roleEntry.stream().map(it -> it.getString("role.id")).collect(Collectors.toSet());
		DynamicObjectCollection hrRoleDyns = RoleDBServiceHelper.queryHrRoleDyns(roleIds);
		// Maps role id to its property; a role missing from the query result later yields a null
		// property in the bean.
		return hrRoleDyns.stream().collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("property"), (newVal, oldVal) -> newVal));
	}

	private static DynamicObjectCollection queryREntryDyoColl(long schemeId) {
		HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
		// Only the listed roleentry fields are loaded, so any other entry field read from these
		// rows is not populated.
		DynamicObject schemeInfo = schemeHelper.loadOne("roleentry,roleentry.role,roleentry.customenable,roleentry.roleremark,roleentry.entryboidrole,roleentry.custominfo", schemeId);
		return schemeInfo.getDynamicObjectCollection("roleentry");
	}

	/**
	 * 加载角色自定义信息 详情页面使用
	 * @param schemeId 方案id
	 * @param formView 页面视图
	 */
	public static void loadRoleCustomInfo(long schemeId, IFormView formView) {
		// Same data path as the collection-returning overload, but the results go into the open
		// form's model instead.
		DynamicObjectCollection roleEntry = queryREntryDyoColl(schemeId);
		Map<String, String> rolePropertyMap = getRolePropertyMap(roleEntry);
		formView.getModel().beginInit();
		// The form's roleentry rows are written by position, so they must be in the same order as
		// the rows queried here.
		for (int index = 0; index < roleEntry.size(); index++) {
			DynamicObject row = roleEntry.get(index);
			String customInfo = getRoleCustomInfo(schemeId, row, rolePropertyMap);
			formView.getModel().setValue("custominfo", customInfo, index);
		}
		formView.getModel().endInit();
		// Values set between beginInit and endInit count as initial data; clearing the changed
		// flag afterwards keeps this load from looking like a user edit.
		formView.getModel().setDataChanged(false);
		formView.updateView("roleentry");
	}

	/**
	 * 加载角色自定义信息
	 * @param schemeId 方案id
	 * @param row 角色集合分录
	 * @param rolePropertyMap key: 角色id value: 角色属性
	 * @return 序列化后的角色分配详情
	 */
	private static String getRoleCustomInfo(long schemeId, DynamicObject row, Map<String, String> rolePropertyMap) {
		// The entry id, not the role id, is the key the dyna-scheme permission tables filter on as
		// roleentryid.
		long roleEntryId = row.getLong("id");
		String roleId = row.getString("role.id");
		String customEnable = row.getString("customenable");
		DynaSchemeRoleAssignDetailBean dynaSchemeRoleAssignDetailBean = new DynaSchemeRoleAssignDetailBean();
		dynaSchemeRoleAssignDetailBean.setDynaSchemeId(schemeId);
		dynaSchemeRoleAssignDetailBean.setEntryId(row.getLong("id"));
		dynaSchemeRoleAssignDetailBean.setRoleId(roleId);
		// Only entries with customenable "1" get data and field permission maps; other entries
		// carry just ids, property, data property and remark.
		if (HRStringUtils.equals("1", customEnable)) {
			Map<String, RoleDataPermModel> roleDataPermModels = assembleRoleDataPermModelList(schemeId, roleEntryId, roleId);
			// App and entity are passed as null, so no app or entity filter is added and every
			// field permission of this entry and role is returned.
			Map<String, UserRoleFieldPermInfo> roleFieldPermInfoFromDatabase = getRoleFieldPermInfoFromDatabase(schemeId, roleEntryId, null, null, roleId);
			dynaSchemeRoleAssignDetailBean.setDataMap(roleDataPermModels);
			dynaSchemeRoleAssignDetailBean.setFieldDataMap(roleFieldPermInfoFromDatabase);
		}
		dynaSchemeRoleAssignDetailBean.setRoleProperty(rolePropertyMap.get(roleId));
		// The raw customenable text is stored as the data property, e.g. "1" for a customised
		// entry.
		dynaSchemeRoleAssignDetailBean.setDataProperty(customEnable);
		//角色说明
		Map<String, String> languageMap = new HashMap<>();
		// The remark's language map is copied into a new LocaleString; a null remark gives an
		// empty one rather than a null.
		OrmLocaleValue roleRemark = (OrmLocaleValue) row.getLocaleString("roleremark");
		if (null != roleRemark) {
			languageMap.putAll(roleRemark);
		}
		dynaSchemeRoleAssignDetailBean.setRemark(LocaleString.fromMap(languageMap));
		return SerializationUtils.toJsonString(dynaSchemeRoleAssignDetailBean);
	}

	/**
	 * 按业务单元组装角色数据权限
	 * @param schemeId 方案id
	 * @param roleEntryId 角色分录id
	 * @param roleId 角色id
	 * @return key: 业务单元id value: 数据权限
	 */
	public static Map<String, RoleDataPermModel> assembleRoleDataPermModelList(long schemeId, long roleEntryId, String roleId) {
		Map<String, RoleDataPermModel> roleDataPermModelMap = Maps.newHashMapWithExpectedSize(16);
		// Organisation rows decide which bucafunc keys appear in the result; the dimension-group
		// and rule queries are limited to these keys.
		Map<Long, List<DynamicObject>> roleBuById = getRoleBuGroupByBu(schemeId, roleEntryId, roleId);
		Set<Long> buIdSet = roleBuById.keySet();
		DynamicObject[] roleImgGrpDys = getRoleDimgrp(schemeId, roleEntryId, roleId, buIdSet);
		DynamicObject[] reRoleImgGrpDys = getReRoleDimGrp(schemeId, roleEntryId, roleId, buIdSet);
		// Both dimension-group arrays are grouped by bucafunc.id so each key in the loop below can
		// pick up only its own groups.
		Map<Long, List<DynamicObject>> roleImgGrpDysGroupByBu = Arrays.stream(roleImgGrpDys).collect(Collectors.groupingBy(roleImgGrpDy -> roleImgGrpDy.getLong("bucafunc.id")));
		Map<Long, List<DynamicObject>> reRoleImgGrpDysGroupByBu = Arrays.stream(reRoleImgGrpDys).collect(Collectors.groupingBy(roleImgGrpDy -> roleImgGrpDy.getLong("bucafunc.id")));

		// 通过hrbu 获得 hrbu 对应的应用集合
		Map<Long, List<String>> appByHrbucafunc = RoleMemberAssignServiceHelper.getAppByHrbucafunc(buIdSet);
		Map<Long, DynamicObject[]> roleDataRuleByHrbu = Maps.newHashMapWithExpectedSize(16);
		// Data rules are fetched once per bucafunc, restricted to the apps that getAppByHrbucafunc
		// returns for it.
		appByHrbucafunc.forEach((appByBuKey, appByBuValue) -> {
			DynamicObject[] roleDataRuleDynamic = geDataRuleByApp(schemeId, roleEntryId, appByBuValue, roleId);
			roleDataRuleByHrbu.put(appByBuKey, roleDataRuleDynamic);
		});

		// One RoleDataPermModel is built per bucafunc key that has organisation rows; the map key
		// is the id as text, e.g. 1001 becomes "1001".
		roleBuById.forEach((buKey, value) -> {
			Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
			Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(16);
			RoleDataPermModel roleDataPermModel = new RoleDataPermModel();
			setOrgList(buKey, value, roleDataPermModel);
			List<DynamicObject> roleImgGrpList = roleImgGrpDysGroupByBu.get(buKey);
			// A bucafunc without dimension groups keeps an empty dimGroupMap rather than a null
			// one.
			Optional.ofNullable(roleImgGrpList).ifPresent(roleImgGrps -> roleImgGrps.forEach(roleImgGrp -> {
				DimGrpModel dimGrpModel = new DimGrpModel();
				setDimGroupModel(dimGroupMap, roleImgGrp, dimGrpModel, false);
			}));
			roleDataPermModel.setDimGroupMap(dimGroupMap);
			Map<String, DimGrpModel> reDimGroupMap = Maps.newHashMapWithExpectedSize(16);
			List<DynamicObject> reRoleImgGrpList = reRoleImgGrpDysGroupByBu.get(buKey);
			Optional.ofNullable(reRoleImgGrpList).ifPresent(roleImgGrps -> roleImgGrps.forEach(roleImgGrp -> {
				DimGrpModel dimGrpModel = new DimGrpModel();
				// true marks excluded groups, so value type, dynamic condition and limit are not
				// read for them; their query does not select those fields.
				setDimGroupModel(reDimGroupMap, roleImgGrp, dimGrpModel, true);
			}));
			roleDataPermModel.setReDimGroupMap(reDimGroupMap);
			// A bucafunc with no app mapping gets an empty rule array, which leaves
			// appEntity2DataRules empty.
			setRoleDataRuleModel(appEntity2DataRules, roleDataRuleByHrbu.getOrDefault(buKey, new DynamicObject[0]));
			roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
			roleDataPermModelMap.put(buKey.toString(), roleDataPermModel);
		});
		return roleDataPermModelMap;
	}

	/**
	 * Each data-rule record becomes one RoleDataRuleMainModel, stored under "app#entitytype" in
	 * the given map; a later record with the same key replaces an earlier one.
	 */
	private static void setRoleDataRuleModel(Map<String, RoleDataRuleMainModel> appEntity2DataRules, DynamicObject[] roleDataRuleDynamic) {
		Arrays.stream(roleDataRuleDynamic).forEach(roleDataRuleObj -> {
			String entitytype = roleDataRuleObj.getString("entitytype");
			RoleDataRuleMainModel roleDataRuleMainModel = new RoleDataRuleMainModel();
			DynamicObjectCollection roleDataruleEntry = roleDataRuleObj.getDynamicObjectCollection("dataruleentry");
			DynamicObjectCollection roleBdRuleEntry = roleDataRuleObj.getDynamicObjectCollection("rolebdruleentry");
			Map<String, RoleDataRuleEntryModel> dataRuleMap = Maps.newHashMapWithExpectedSize(roleDataruleEntry.size());
			Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = Maps.newHashMapWithExpectedSize(roleBdRuleEntry.size());
			// Entries are grouped by rule id so each rule collects all its permission items. For
			// example, entries (10, A), (10, B) and (11, A) give "10" → [A, B] and "11" → [A].
			Map<Long, List<DynamicObject>> dataRule = roleDataruleEntry.stream().collect(Collectors.groupingBy(roleDataGroup -> roleDataGroup.getLong("datarule.id")));
			dataRule.forEach((dataRuleKey, dataRuleValue) -> {
				RoleDataRuleEntryModel roleDataRuleEntryModel = new RoleDataRuleEntryModel();
				roleDataRuleEntryModel.setBusinessObject(entitytype);
				roleDataRuleEntryModel.setDataRuleId(String.valueOf(dataRuleKey));
				roleDataRuleEntryModel.setPermItem(dataRuleValue.stream().map(roleDataRuleEntryDynamic -> roleDataRuleEntryDynamic.getString("permitem.id")).collect(Collectors.toList()));
				dataRuleMap.put(String.valueOf(dataRuleKey), roleDataRuleEntryModel);
			});

			// Rule entries of the second kind are keyed by propkey, so two entries with the same
			// propkey leave only the last one.
			roleBdRuleEntry.forEach(roleBdRuleEntryDyn -> {
				RoleBdDataRuleEntryModel roleBdDataRuleEntryModel = new RoleBdDataRuleEntryModel();
				String proKey = roleBdRuleEntryDyn.getString("propkey");
				roleBdDataRuleEntryModel.setBusinessObject(entitytype);
				roleBdDataRuleEntryModel.setDataRuleId(roleBdRuleEntryDyn.getString("bddatarule.id"));
				roleBdDataRuleEntryModel.setProperty(roleBdRuleEntryDyn.getString("propkey"));
				roleBdDataRuleEntryModel.setPropertyNum(roleBdRuleEntryDyn.getString("propentnum"));
				bdDataRuleMap.put(proKey, roleBdDataRuleEntryModel);
			});
			roleDataRuleMainModel.setDataRuleMap(dataRuleMap);
			roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);
			// For example, app "X" and entity type "Y" give the key "X#Y".
			String concat = roleDataRuleObj.getString("app").concat("#").concat(entitytype);
			appEntity2DataRules.put(concat, roleDataRuleMainModel);
		});
	}

	/**
	 * Fills the model for one dimension group and stores it in dimGroupMap under the group id. Its
	 * dimensions go in a TreeMap keyed by dimension number, so they come out sorted by number.
	 */
	private static void setDimGroupModel(Map<String, DimGrpModel> dimGroupMap, DynamicObject roleImgGrp, DimGrpModel dimGrpModel, boolean isRe) {
		TreeMap<String, DimModel> dimMap = Maps.newTreeMap();
		dimGrpModel.setDimGroup(String.valueOf(roleImgGrp.get("id")));
		dimGrpModel.setSeq(roleImgGrp.getInt("index"));
		DynamicObjectCollection entry = roleImgGrp.getDynamicObjectCollection("dimvalentry");
		// Value rows are grouped per dimension id; each group becomes one DimModel.
		Map<Long, List<DynamicObject>> collect = entry.stream().collect(Collectors.groupingBy(en -> en.getLong("dimension.id")));
		collect.forEach((dimId, dimensionValue) -> {
			// The dimension number is taken from the group's first row; all rows in a group share
			// the dimension id.
			String dimNumber = dimensionValue.get(0).getString("dimension.number");
			DimModel dimModel = new DimModel();
			dimModel.setDimId(dimId.toString());
			dimModel.setDimNumber(dimNumber);
			Map<String, Map<String, Object>> dimValues = Maps.newHashMapWithExpectedSize(dimensionValue.size());
			Set<String> valSet = dimensionValue.stream()
					.map(valItem -> valItem.getString("dimval"))
					.filter(HRStringUtils::isNotEmpty)
					.collect(Collectors.toSet());

			DynamicObject firstDimModelVal = dimensionValue.stream().findFirst().orElse(null);
			// Display names are looked up once per dimension, from the first row and all its
			// non-empty values; a value with no name found falls back to the raw value.
			Map<String, String> dimensionValueMap = RoleDataPermHelper.getDimensionValName(firstDimModelVal, valSet);

			dimensionValue.forEach(dimModelVal -> {

				Map<String, Object> dimValMap = Maps.newHashMapWithExpectedSize(16);
				dimModel.setDimNumber(dimModelVal.getString("dimension.number"));
				DynamicObject structProject = (DynamicObject) dimModelVal.getDynamicObject("structproject");
				String dimVal = dimModelVal.getString("dimval");
				dimValMap.put("includeSub", dimModelVal.get("containssub"));
				dimValMap.put("dimval", dimVal);
				dimValMap.put("id", dimVal);
				dimValMap.put("name", dimensionValueMap.getOrDefault(dimVal, dimVal));
				// Limit is set on every row of a non-excluded dimension, so the last row's isall
				// decides it: "1" when set, otherwise "0".
				if (!isRe) {
					dimValMap.put("valueType", dimModelVal.getString("valtype"));
					dimValMap.put("dynamicCondition", dimModelVal.getString("dynacond.id"));
					dimModel.setLimit(dimModelVal.getBoolean("isall") ? "1" : "0");
				}
				boolean isOrgTeamDimension = HRStringUtils.equals("orgteam", dimModelVal.getDynamicObject("dimension").getString("datasource"));
				// Excluded-group rows do not load isall, so containsProperty keeps the check from
				// failing and treats them as not "all".
				boolean isAll = dimModelVal.containsProperty("isall") && dimModelVal.getBoolean("isall");
				// For an orgteam dimension a row needs a structproject and a non-empty value and
				// must not be "all"; otherwise the row is logged and left out, and limit is forced
				// to "0".
				if (isOrgTeamDimension && (null == structProject || isAll || HRStringUtils.isEmpty(dimVal))) {
					LOGGER.info("Got illegal dimension value with dimId: {}, dimVal: {}.", dimId, dimVal);
					dimModel.setLimit("0");
					return;
				}
				// With a structproject the key includes its primary key, so one value under two
				// projects gives two entries, e.g. value "100" with project 5 gives "100#5".
				if (null != structProject) {
					dimValMap.put("structProject", structProject);
					dimValues.put(dimVal + "#" + structProject.getPkValue(), dimValMap);
				} else {
					dimValues.put(dimVal, dimValMap);
				}
			});

			dimModel.setDimValues(dimValues);
			dimMap.put(dimNumber, dimModel);
		});
		dimGrpModel.setDimMap(dimMap);
		dimGroupMap.put(roleImgGrp.getString("id"), dimGrpModel);
	}

	/**
	 * Builds the organisation map for one bucafunc, keyed by org id; a repeated org id keeps only
	 * the last row.
	 */
	private static void setOrgList(Long buKey, List<DynamicObject> value, RoleDataPermModel roleDataPermModel) {
		Map<String, Map<String, Object>> orgMap = Maps.newHashMapWithExpectedSize(16);
		roleDataPermModel.setHrBuCaFunc(buKey);
		value.forEach(dynamicObject -> {
			Map<String, Object> orgInfoMap = Maps.newHashMapWithExpectedSize(16);
			orgInfoMap.put("id", dynamicObject.getString("org.id"));
			orgInfoMap.put("name", dynamicObject.getString("org.name"));
			orgInfoMap.put("includeSub", dynamicObject.getBoolean("includesuborg"));
			orgMap.put(dynamicObject.getString("org.id"), orgInfoMap);
		});
		roleDataPermModel.setOrgMap(orgMap);
	}

	/**
	 * Returns the scheme's organisation rows for one role entry, grouped by their bucafunc value.
	 * The keys form the bucafunc set the other queries use.
	 */
	public static Map<Long, List<DynamicObject>> getRoleBuGroupByBu(long schemeId, long roleEntryId, String roleId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschorg");
		DynamicObject[] roleBu = helper.queryOriginalArray(
				"id,org.id,org.name,includesuborg,bucafunc",
				new QFilter[] {new QFilter("scheme", "=", schemeId),
						new QFilter("roleentryid", "=", roleEntryId),
						new QFilter("role", "=", roleId)
				}
		);
		return Arrays.stream(roleBu).collect(Collectors.groupingBy(dy -> dy.getLong("bucafunc")));
	}

	/**
	 * Uses load with valtype, dynacond and isall, which the non-excluded branch of
	 * setDimGroupModel reads.
	 */
	public static DynamicObject[] getRoleDimgrp(long schemeId, long roleEntryId, String roleId, Set<Long> bucafuncid) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschdimgrp");
		return helper.load("id,index,bucafunc,dimvalentry,dimvalentry.dimension,dimvalentry.dimension.datasource,dimvalentry.isall,dimvalentry.dimval,dimvalentry.containssub," +
						"dimvalentry.structproject,dimvalentry.valtype,dimvalentry.dynacond",
						new QFilter[] {new QFilter("scheme", "=", schemeId),
								new QFilter("roleentryid", "=", roleEntryId),
								new QFilter("role", "=", roleId),
								new QFilter("bucafunc", "in", bucafuncid)
						}
				);
	}

	/**
	 * Selects fewer value fields than getRoleDimgrp (no isall, valtype or dynacond), which is why
	 * its rows are handled with isRe set to true.
	 */
	public static DynamicObject[] getReRoleDimGrp(long schemeId, long roleEntryId, String roleId, Set<Long> bucafuncid) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschexdimgrp");
		return helper.query("id,index,bucafunc,dimvalentry,dimvalentry.dimension,dimvalentry.dimension.datasource,dimvalentry.dimval,dimvalentry.containssub,dimvalentry.structproject",
						new QFilter[] {new QFilter("scheme", "=", schemeId),
								new QFilter("roleentryid", "=", roleEntryId),
								new QFilter("role", "=", roleId),
								new QFilter("bucafunc", "in", bucafuncid)
						}
				);

	}

	/**
	 * Returns the data-rule records for the given apps of one role entry; each record carries both
	 * kinds of rule entries.
	 */
	public static DynamicObject[] geDataRuleByApp(long schemeId, long roleEntryId, List<String> appIds, String roleId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschdatarule");
		return helper.load("id,app,entitytype,dataruleentry.datarule,dataruleentry.permitem,rolebdruleentry.bddatarule,rolebdruleentry.propkey,rolebdruleentry.propentnum",
				new QFilter[] {new QFilter("scheme", "=", schemeId),
						new QFilter("roleentryid", "=", roleEntryId),
						new QFilter("app", "in", appIds),
						new QFilter("role", "=", roleId),
				}
		);
	}

	/**
	 * 从数据库里查询字段权限
	 *
	 * @param appIdStr        应用编码
	 * @param entityNumStr    实体编码
	 * @param roleId          角色id
	 * @return key:应用编码@实体编码 value:字段权限
	 */
	public static Map<String, UserRoleFieldPermInfo> getRoleFieldPermInfoFromDatabase(long schemeId, long roleEntryId, String appIdStr, String entityNumStr, String roleId) {
		Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap = Maps.newHashMapWithExpectedSize(16);
		HRBaseServiceHelper roleFieldHelper = new HRBaseServiceHelper("hrcs_dynaschfield");
		// Scheme, role entry and role always restrict the query.
		QFilter qFilter = new QFilter("role", "=", roleId)
				.and(new QFilter("scheme", "=", schemeId))
				.and(new QFilter("roleentryid", "=", roleEntryId));
		// App and entity narrow the query only when both are non-empty; with either missing, every
		// app and entity type of the entry is returned.
		if (HRStringUtils.isNotEmpty(entityNumStr) && HRStringUtils.isNotEmpty(appIdStr)) {
			qFilter.and(new QFilter("entitytype", "=", entityNumStr)).and(new QFilter("app", "=", appIdStr));
		}

		DynamicObject[] roleFieldDys = roleFieldHelper.query("id, app,entitytype, fieldpermentry, fieldpermentry.fieldname, fieldpermentry.isbanread, fieldpermentry.isbanwrite", new QFilter[]{qFilter});
		// A null result gives an empty map, so callers can always iterate the result.
		if (Objects.isNull(roleFieldDys)) {
			return userRoleFieldPermInfoMap;
		}
		for (DynamicObject roleFieldDy : roleFieldDys) {
			String appId = roleFieldDy.getString("app.id");
			String entityNum = roleFieldDy.getString("entitytype_id");
			// For example, app id "A" and entity "E" give "A@E"; a second record with the same
			// pair replaces the first.
			String key = appId + "@" + entityNum;
			UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
			userRoleFieldPermInfo.setId(roleFieldDy.getLong("id"));
			// Field captions are resolved per entity; a field name missing from this map gets a
			// null display name.
			Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
			List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
			DynamicObjectCollection roleFieldEntry = roleFieldDy.getDynamicObjectCollection("fieldpermentry");
			for (DynamicObject userFieldRow : roleFieldEntry) {
				FieldPermModel fieldPermModel = new FieldPermModel();
				fieldPermModel.setRoleFieldId(roleId);
				fieldPermModel.setEntryId(userFieldRow.get("id"));
				String fieldName = userFieldRow.getString("fieldname");
				fieldPermModel.setFiledNum(fieldName);
				fieldPermModel.setEntityNum(entityNum);
				fieldPermModel.setFiledName(fieldMap.get(fieldName));
				// Stored flags may be booleans or digits; getBlValue turns both forms into "1" or
				// "0".
				fieldPermModel.setIsBanRead(getBlValue(userFieldRow.getString("isbanread")));
				fieldPermModel.setIsBanWrite(getBlValue(userFieldRow.getString("isbanwrite")));
				fieldPermModelList.add(fieldPermModel);
			}
			userRoleFieldPermInfoMap.put(key, userRoleFieldPermInfo);
		}
		return userRoleFieldPermInfoMap;
	}

	/**
	 * Turns "true" or "1" into "1" and "false" or "0" into "0"; any other text yields null.
	 */
	public static String getBlValue(String value) {
		if (HRStringUtils.equals("true", value)) {
			return "1";
		} else if (HRStringUtils.equals("false", value)) {
			return "0";
		} else if (HRStringUtils.equals("1", value)) {
			return "1";
		} else if (HRStringUtils.equals("0", value)) {
			return "0";
		} else {
			return null;
		}

	}
}
