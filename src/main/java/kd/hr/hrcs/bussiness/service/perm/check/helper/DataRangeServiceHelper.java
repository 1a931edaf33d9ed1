/*
 * Reads data-permission settings for roles and for user-role relations from the HR database and
 * regroups them into maps for permission checks. Rule lookups run hand-built SQL through HRDBUtil
 * and collect each rule's JSON text under its role id (String keys) or its user-role relation id
 * (Long keys). Dimension lookups load dimension-group records through the ORM. They turn each
 * entry into a DimValue, gather the values by dimension id, and wrap each loaded record in one
 * DimValueGroup. All methods are static and independent, and the logger is the only shared state.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * Description:数据权限规则获取的helper类
 */
public class DataRangeServiceHelper {
	private static final Log LOG = LogFactory.getLog(DataRangeServiceHelper.class);

	/**
	 * 查询角色实体数据规则
	 *
	 * @param roleIdSet    角色id集合
	 * @param appId        应用id
	 * @param entityId     实体id
	 * @param permItemId   权限项id
	 * @return Map<角色id, List<数据规则JSON>>
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<String>> queryRoleDataRule(Set<String> roleIdSet, String appId, String entityId, String permItemId) {
		// The map is sized from the input before the empty check, so an empty role set returns an
		// empty map without querying. Roles that match no rows are left out of the result rather
		// than mapped to an empty list.
		Map<String, List<String>> roleEntryDataRuleJsonMap = Maps.newHashMapWithExpectedSize(roleIdSet.size());
		if (roleIdSet.size() == 0) {
			return roleEntryDataRuleJsonMap;
		}

		StringBuilder roleEntryDataRule = new StringBuilder();
		// The IN list text comes from PermCheckUtil.splitId, and the remaining four placeholders
		// are bound in order: appId, entityId, permItemId, then entityId again. entityId goes in
		// twice because both the entity type column and the rule's entity number column are
		// compared with the same value.
		roleEntryDataRule.append("SELECT a.FROLEID,c.FRULE from T_HRCS_ROLEDATARULE a INNER JOIN T_HRCS_ROLEDATARULEENTRY b")
				.append(" on a.FID = b.FID INNER JOIN T_HRCS_DATARULE c on b.FDATARULEID = c.fid")
				.append(" where a.froleid IN  ").append(PermCheckUtil.splitId(roleIdSet))
				.append(" and a.FAPPID = ? and a.FENTITYTYPEID = ? and b.FPERMITEMID = ? and c.FENTITYNUM = ?");

		// Try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet roleEntryDataRuleDataSet = HRDBUtil.queryDataSet("hrcs.queryRoleEntryDataRule", new DBRoute("hr"),
				roleEntryDataRule.toString(), PermCheckUtil.assembleParams(roleIdSet, appId, entityId, permItemId, entityId))) {
			while (roleEntryDataRuleDataSet.hasNext()) {
				Row row = roleEntryDataRuleDataSet.next();
				// A role with several matching rule rows keeps all of them in query order,
				// duplicates included.
				roleEntryDataRuleJsonMap.computeIfAbsent(row.getString("froleid"), key -> new ArrayList<>(16))
						.add(row.getString("frule"));
			}
		}

		return roleEntryDataRuleJsonMap;
	}

	/**
	 * 查询用户实体数据规则
	 *
	 * @param userRoleRelIdSet 用户角色关联id集合
	 * @param appId            应用id
	 * @param entityId         实体id
	 * @param permItemId       权限项ID
	 * @return map<用户角色实体关系id,数据规则json列表>
	 */
	public static Map<Long, List<String>> queryUserDataRule(Set<Long> userRoleRelIdSet, String appId, String entityId, String permItemId) {
		// An empty relation set returns a fresh empty map and runs no query.
		if (userRoleRelIdSet.size() == 0) {
			return Maps.newHashMap();
		}
		StringBuilder userEntryDataRule = new StringBuilder();
		// The bound parameters follow the same order as in queryRoleDataRule: appId, entityId,
		// permItemId, entityId.
		userEntryDataRule.append("SELECT d.fid,d.froleid,c.frule from T_HRCS_USERROLERELAT d LEFT JOIN T_HRCS_USERDATARULE a on d.fid = a.fuserrolerealtid ")
				.append(" INNER JOIN T_HRCS_USERDATARULEENTRY b  on a.FID = b.FID ")
				.append(" INNER JOIN T_HRCS_DATARULE c on b.fdataruleid = c.fid")
				.append(" where a.fuserrolerealtid IN  ").append(PermCheckUtil.splitId(userRoleRelIdSet))
				.append(" and a.fappid = ? and a.fentitytypeid = ? and b.fpermitemid = ? and c.fentitynum = ?");

		try (DataSet dataSet = HRDBUtil.queryDataSet("hrcs.queryUserEntryDataRule", new DBRoute("hr"),
				userEntryDataRule.toString(), PermCheckUtil.assembleParams(userRoleRelIdSet, appId, entityId, permItemId, entityId))) {
			Map<Long, List<String>> userEntryDataRuleJsonMap = Maps.newHashMapWithExpectedSize(16);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// The key is d.fid, which the join equates with a.fuserrolerealtid, so every key
				// is one of the requested relation ids.
				userEntryDataRuleJsonMap.computeIfAbsent(row.getLong("fid"), key -> new ArrayList<>(16)).add(row.getString("frule"));
			}
			return userEntryDataRuleJsonMap;
		}
	}


	/**
	 * 根据角色ID获取角色的维度分组值
	 *
	 * @param roleIds 角色ID集合
	 * @param funcId  业务功能ID
	 * @return 角色对应的维度分组值
	 */
	public static Map<String, List<DimValueGroup>> getRoleDimValGroup(Set<String> roleIds, Long funcId,
																	  Set<Long> dimIds) {
		// Only the entry fields read below are loaded, filtered to the given roles, the business
		// function and the requested dimensions. The per-entry dimIds check below still runs
		// because a loaded record carries its whole entry collection.
		DynamicObject[] dynoArr = PermDBServiceHelper.roleDimGrpDBService.load(
				"role,entry.dimension,entry.isall,entry.dimval,entry.containssub,entry.structproject,entry.valtype,entry.dynacond",
				new QFilter[]{new QFilter("role", QCP.in, roleIds), new QFilter("bucafunc", QCP.equals, funcId),
						new QFilter("entry.dimension", QCP.in, dimIds)});
		Map<String, List<DimValueGroup>> roleDimValueGroupMap = Maps.newHashMapWithExpectedSize(16);
		// Each loaded record becomes exactly one DimValueGroup. A role that owns three matching
		// records ends up with a list of three groups.
		for (DynamicObject dimGroupDyno : dynoArr) {
			String roleId = dimGroupDyno.getString("role.id");
			Map<Long, List<DimValue>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);
			DynamicObjectCollection dimValueColl = dimGroupDyno.getDynamicObjectCollection("entry");
			for (DynamicObject dimValueDyno : dimValueColl) {
				Long dimId = dimValueDyno.getLong("dimension.id");
				// 跳过不在查询范围内的维度
				if (!dimIds.contains(dimId)) {
					continue;
				}
				// The list is created before the dirty check. So if every entry of a dimension is
				// skipped, that dimension still maps to an empty list instead of being absent.
				List<DimValue> dimValues = dimValuesMap.computeIfAbsent(dimId,
						key -> Lists.newArrayListWithExpectedSize(16));
				// 数据范围为全部或者基础资料范围sql脚本，则不过滤
				if (isDirtyDimVal(dimValueDyno)) {
					continue;
				}
				DimValue dimValue = new DimValue(dimValueDyno.getBoolean("isall"),
						dimValueDyno.getString("dimval"), dimValueDyno.getBoolean("containssub"), false);
				// Structure project, value type and dynamic condition ids are copied onto the
				// value after construction. The ex-dimension path below sets only the structure
				// project.
				dimValue.setStructProjectId(dimValueDyno.getLong("structproject.id"));
				dimValue.setValType(dimValueDyno.getString("valtype"));
				dimValue.setDynaCondId(dimValueDyno.getLong("dynacond.id"));
				dimValues.add(dimValue);
			}
			List<DimValueGroup> roleDimGroupList = roleDimValueGroupMap.computeIfAbsent(roleId,
					key -> Lists.newArrayListWithExpectedSize(16));
			// A group is added even when dimValuesMap is empty.
			roleDimGroupList.add(new DimValueGroup(dimValuesMap));
		}
		LOG.info("HRDataPermService getRoleDimValGroup() result:{}", roleDimValueGroupMap);
		return roleDimValueGroupMap;
	}

	/**
	 * 获取用户身份与维度的分组值关联
	 *
	 * @param relatIds 用户身份与角色的关联ids
	 * @param funcId   业务功能ID
	 * @return 用户身份与维度的分组值关联
	 */
	public static Map<Long, List<DimValueGroup>> getUserRoleDimValGroup(Set<Long> relatIds,
																		Long funcId, Set<Long> dimIds) {
		// This mirrors getRoleDimValGroup, but it loads the user-role dimension groups and keys
		// results by the relation id instead of the role id.
		DynamicObject[] dynoArr = PermDBServiceHelper.userRoleDimGrpDBService.load(
				"userrolerelat,entry.dimension,entry.isall,entry.dimval,entry.containssub,entry.structproject,entry.valtype,entry.dynacond",
				new QFilter[]{new QFilter("userrolerelat", QCP.in, relatIds), new QFilter("bucafunc", QCP.equals, funcId),
						new QFilter("entry.dimension", QCP.in, dimIds)});
		Map<Long, List<DimValueGroup>> roldDimValueGroupMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dimGroupDyno : dynoArr) {
			Long relatId = dimGroupDyno.getLong("userrolerelat.id");
			Map<Long, List<DimValue>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);
			DynamicObjectCollection dimValueColl = dimGroupDyno.getDynamicObjectCollection("entry");
			for (DynamicObject dimValueDyno : dimValueColl) {
				Long dimId = dimValueDyno.getLong("dimension.id");
				// 跳过不在查询范围内的维度
				if (!dimIds.contains(dimId)) {
					continue;
				}
				// As in the role variant, the list exists before filtering, so a dimension whose
				// entries are all skipped maps to an empty list.
				List<DimValue> dimValues = dimValuesMap.computeIfAbsent(dimId,
						key -> Lists.newArrayListWithExpectedSize(16));
				// 数据范围为全部或者基础资料范围sql脚本，则不过滤
				if (isDirtyDimVal(dimValueDyno)) {
					continue;
				}

				DimValue dimValue = new DimValue(dimValueDyno.getBoolean("isall"),
						dimValueDyno.getString("dimval"), dimValueDyno.getBoolean("containssub"), false);
				dimValue.setStructProjectId(dimValueDyno.getLong("structproject.id"));
				dimValue.setValType(dimValueDyno.getString("valtype"));
				dimValue.setDynaCondId(dimValueDyno.getLong("dynacond.id"));

				dimValues.add(dimValue);
			}
			List<DimValueGroup> roleDimGroupList = roldDimValueGroupMap.computeIfAbsent(relatId,
					key -> Lists.newArrayListWithExpectedSize(16));
			// One group is added per loaded record, so a relation can collect several groups.
			roleDimGroupList.add(new DimValueGroup(dimValuesMap));
		}
		LOG.info("HRDataPermService getUserRoleDimValGroup() result:{}", roldDimValueGroupMap);
		return roldDimValueGroupMap;
	}

	/**
	 * True only when all three conditions hold: not "all", no dimension value text, and a value
	 * type other than "2". Any entry with isall set, or with a non-empty dimval, is never treated
	 * as dirty.
	 */
	private static boolean isDirtyDimVal(DynamicObject dimValueDyno) {
		return !dimValueDyno.getBoolean("isall") && HRStringUtils.isEmpty(dimValueDyno.getString("dimval"))
				&& !HRStringUtils.equals(dimValueDyno.getString("valtype"), "2");
	}

	/**
	 * 获取角色基础资料规则
	 *
	 * @param roleIdSet 角色id集合
	 * @param entityNum 实体编码
	 * @param propKey   列编码
	 * @param appId     应用id
	 * @return Map<角色id, 基础资料规则json集合>
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<String>> getRoleBDDataRuleJson(Set<String> roleIdSet, String entityNum, String propKey, String appId) {
		// An empty role set returns an empty map without querying. A non-empty set gets an entry
		// for every role through assembleDataRule.
		if (roleIdSet.size() == 0) {
			return Maps.newHashMap();
		}
		// Only rules whose FENABLE is '1' are read. Entity type, property key and app id bind in
		// that order to the three placeholders after the IN list.
		String roleBDDataRule = " SELECT rdr.froleid, dr.frule FROM T_HRCS_ROLEDATARULE rdr "
				+ " INNER JOIN T_HRCS_ROLEBDRULEENTRY rde ON rdr.FID = rde.fid"
				+ " INNER JOIN T_HRCS_DATARULE dr ON rde.fdataruleid = dr.FID"
				+ " WHERE rdr.FROLEID in  " + PermCheckUtil.splitId(roleIdSet)
				+ " and rdr.fentitytypeid = ? and rde.fpropkey = ?  and rdr.fappid = ? and dr.FENABLE = '1'";

		try (DataSet roleIdDataSet = HRDBUtil.queryDataSet("hrcs.getRoleBDDataRuleJson", new DBRoute("hr"),
				roleBDDataRule, PermCheckUtil.assembleParams(roleIdSet, entityNum, propKey, appId))) {
			// The DataSet is consumed inside the try so it is closed after assembleDataRule has
			// read every row.
			return assembleDataRule(roleIdDataSet, roleIdSet);
		}
	}

	/**
	 * 获取当前使用者基础资料范围
	 *
	 * @param userRoleIdSet 用户角色关联id集合
	 * @param entityId      实体标识
	 * @param propKey       列编码
	 * @param appId         应用id
	 * @return Map<用户角色实体关系id, 数据规则json>
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, List<String>> getUserDBDataRuleJson(Set<Long> userRoleIdSet, String entityId, String propKey, String appId) {
		// An empty relation set returns an empty map without querying.
		if (userRoleIdSet.size() == 0) {
			return Maps.newHashMap();
		}
		// Unlike getRoleBDDataRuleJson, this map is not pre-filled, so relations without enabled
		// rules are absent from the result.
		Map<Long, List<String>> userRuleMap = Maps.newHashMapWithExpectedSize(16);
		// Entity id, property key and app id bind in that order to the three placeholders, and
		// only enabled rules are read.
		String userBDDataRule = "SELECT udr.fuserrolerealtid, dr.frule from T_HRCS_USERDATARULE udr "
				+ "INNER JOIN T_HRCS_USERBDRULEENTRY ubd  on udr.FID = ubd.fid "
				+ "INNER JOIN T_HRCS_DATARULE dr on ubd.fdataruleid = dr.FID "
				+ "WHERE  udr.fuserrolerealtid in  " + PermCheckUtil.splitId(userRoleIdSet)
				+ " and udr.fentitytypeid = ? and ubd.fpropkey = ? and udr.fappid = ? and dr.FENABLE = '1'";

		try (DataSet userDataSet = HRDBUtil.queryDataSet("hrcs.getUserDataRule", new DBRoute("hr"),
				userBDDataRule, PermCheckUtil.assembleParams(userRoleIdSet, entityId, propKey, appId))) {
			while (userDataSet.hasNext()) {
				Row row = userDataSet.next();
				userRuleMap.computeIfAbsent(row.getLong("fuserrolerealtid"), key -> new ArrayList<>(16))
						.add(row.getString("frule"));
			}
			return userRuleMap;
		}
	}

	/**
	 * Reads the caller's DataSet to the end but does not close it; the caller's try block owns it.
	 */
	private static Map<String, List<String>> assembleDataRule(DataSet dataSet, Set<String> roleIdSet) {
		Map<String, List<String>> dataRuleJsonMap = Maps.newHashMapWithExpectedSize(16);
		for (String roleId : roleIdSet) {
			// Pre-filling gives every requested role a list, so callers can look up any input role
			// without a null check. For example, roles {"1","2"} with rules only for "1" yield "2"
			// mapped to an empty list.
			dataRuleJsonMap.put(roleId, Lists.newArrayList());
		}
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			// A row whose role id was not in roleIdSet would still be added under its own key
			// through computeIfAbsent.
			dataRuleJsonMap.computeIfAbsent(row.getString("froleid"), key -> new ArrayList<>(16)).add(row.getString("frule"));
		}

		return dataRuleJsonMap;
	}

	/**
	 * 根据角色ID获取角色的增强维度分组值
	 *
	 * @param roleIds 角色ID集合
	 * @param funcId  业务功能ID
	 * @return 角色对应的维度分组值
	 */
	public static Map<String, List<DimValueGroup>> getRoleExDimValGroup(Set<String> roleIds, Long funcId,
																		Set<Long> dimIds) {
		// The query selects fewer fields than getRoleDimValGroup: no isall, valtype or dynamic
		// condition. The conversion below therefore cannot use them.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roleexdimgrp");
		DynamicObject[] dynoArr = helper.query(
				"role,entry.dimension,entry.dimval,entry.containssub,entry.structproject",
				new QFilter[]{new QFilter("role", QCP.in, roleIds), new QFilter("bucafunc", QCP.equals, funcId),
						new QFilter("entry.dimension", QCP.in, dimIds)});
		Map<String, List<DimValueGroup>> roleDimValueGroupMap = Maps.newHashMapWithExpectedSize(16);
		// Fills roleDimValueGroupMap in place, and the filled map is what gets logged and
		// returned.
		dealRoleExDimValGroup(dimIds, dynoArr, roleDimValueGroupMap);
		LOG.info("HRDataPermService getRoleExDimValGroup() result:{}", roleDimValueGroupMap);
		return roleDimValueGroupMap;
	}

	private static void dealRoleExDimValGroup(Set<Long> dimIds, DynamicObject[] dynoArr,
											  Map<String, List<DimValueGroup>> roleDimValueGroupMap) {
		// There is no dirty-entry filtering here. Every in-scope entry becomes a DimValue, even
		// one whose dimval is empty.
		for (DynamicObject dimGroupDyno : dynoArr) {
			String roleId = dimGroupDyno.getString("role.id");
			Map<Long, List<DimValue>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);
			DynamicObjectCollection dimValueColl = dimGroupDyno.getDynamicObjectCollection("entry");
			for (DynamicObject dimValueDyno : dimValueColl) {
				Long dimId = dimValueDyno.getLong("dimension.id");
				// 跳过不在查询范围内的维度
				if (!dimIds.contains(dimId)) {
					continue;
				}

				List<DimValue> dimValues = dimValuesMap.computeIfAbsent(dimId,
						key -> Lists.newArrayListWithExpectedSize(16));
				// isall is always false for enhanced dimensions, whatever the stored record holds.
				DimValue dimValue = new DimValue(false, dimValueDyno.getString("dimval"),
						dimValueDyno.getBoolean("containssub"), false);
				dimValue.setStructProjectId(dimValueDyno.getLong("structproject.id"));
				dimValues.add(dimValue);
			}
			List<DimValueGroup> roleDimGroupList = roleDimValueGroupMap.computeIfAbsent(roleId,
					key -> Lists.newArrayListWithExpectedSize(16));
			// As in the plain variant, each record adds one group per role, even when all its
			// entries were out of scope.
			roleDimGroupList.add(new DimValueGroup(dimValuesMap));
		}
	}

	/**
	 * 获取用户身份与增强维度的分组值关联
	 *
	 * @param relatIds 用户身份与角色的关联ids
	 * @param funcId   业务功能ID
	 * @return 用户身份与维度的分组值关联
	 */
	public static Map<Long, List<DimValueGroup>> getUserRoleExDimValGroup(Set<Long> relatIds,
																		  Long funcId, Set<Long> dimIds) {
		// This is the user-role counterpart of getRoleExDimValGroup, keyed by relation id and
		// loading the same reduced field list.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userroleexdimgrp");
		DynamicObject[] dynoArr = helper.query(
				"userrolerelat,entry.dimension,entry.dimval,entry.containssub,entry.structproject",
				new QFilter[]{new QFilter("userrolerelat", QCP.in, relatIds), new QFilter("bucafunc", QCP.equals, funcId),
						new QFilter("entry.dimension", QCP.in, dimIds)});
		Map<Long, List<DimValueGroup>> roldDimValueGroupMap = Maps.newHashMapWithExpectedSize(16);
		// Fills roldDimValueGroupMap in place before it is logged and returned.
		dealUserRoleExDimValGroup(dimIds, dynoArr, roldDimValueGroupMap);
		LOG.info("HRDataPermService getUserRoleExDimValGroup() result:{}", roldDimValueGroupMap);
		return roldDimValueGroupMap;
	}

	private static void dealUserRoleExDimValGroup(Set<Long> dimIds, DynamicObject[] dynoArr,
												  Map<Long, List<DimValueGroup>> roldDimValueGroupMap) {
		// It uses the same conversion as dealRoleExDimValGroup: no dirty-entry skipping, and only
		// structure project set on each value.
		for (DynamicObject dimGroupDyno : dynoArr) {
			Long relatId = dimGroupDyno.getLong("userrolerelat.id");
			Map<Long, List<DimValue>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);
			DynamicObjectCollection dimValueColl = dimGroupDyno.getDynamicObjectCollection("entry");
			for (DynamicObject dimValueDyno : dimValueColl) {
				Long dimId = dimValueDyno.getLong("dimension.id");
				// 跳过不在查询范围内的维度
				if (!dimIds.contains(dimId)) {
					continue;
				}
				List<DimValue> dimValues = dimValuesMap.computeIfAbsent(dimId,
						key -> Lists.newArrayListWithExpectedSize(16));

				// isall is fixed to false, and dimval and containssub come straight from the
				// entry.
				DimValue dimValue = new DimValue(false, dimValueDyno.getString("dimval"),
						dimValueDyno.getBoolean("containssub"), false);
				dimValue.setStructProjectId(dimValueDyno.getLong("structproject.id"));
				dimValues.add(dimValue);
			}
			List<DimValueGroup> roleDimGroupList = roldDimValueGroupMap.computeIfAbsent(relatId,
					key -> Lists.newArrayListWithExpectedSize(16));
			// One group is added per loaded record, so a relation with several records gets
			// several groups.
			roleDimGroupList.add(new DimValueGroup(dimValuesMap));
		}
	}
}
