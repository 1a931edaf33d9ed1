/*
 * Reads permission configuration (dimensions, roles, data rules, users, HR center functions and
 * dynamic conditions) through HRBaseServiceHelper and the PermDBServiceHelper services, and
 * reshapes each result into lookup maps keyed by id, number or a composite key for permission
 * initialization. The structDimInfo family resolves the raw values of each dimension by branching
 * on its datasource (basedata, enum, hrbu, orgteam). The basedata branch delegates to
 * queryBDDimValues or queryBDDimValuesByNumber, which write into the caller's map.
 * Administrative-org dimensions can instead fill a caller-supplied map of (structure project id,
 * org number, org id) triples. Composite keys use joinToKey's underscore form, while dimension
 * keys written as "dimId#structProjectId" carry a structure project for orgteam dimensions. All
 * methods are static and keep no state between calls beyond the logger.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perminit.RoleFuncInfo;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限初始化相关服务
 */
public class PermInitServiceHelper {

	public static String DYNA_CONDE_PREFIX = "DYNA_COND";

	private static final Log LOG = LogFactory.getLog(PermInitServiceHelper.class);

	/**
	 * 构建key
	 *
	 * @param objects 组成key所需的参数列表
	 * @return key
	 */
	public static String joinToKey(Object... objects) {
		StringBuilder sb = new StringBuilder();
		// An empty argument list yields an empty string rather than failing.
		if (objects.length < 1) {
			return sb.toString();
		}
		// The first element is read with toString, so it must not be null; later elements go
		// through append, which writes a null as "null". For joinToKey(100L, 200L) the loop
		// produces "100_200".
		sb.append(objects[0].toString());
		for (int idx = 1; idx < objects.length; idx++) {
			sb.append("_").append(objects[idx]);
		}
		return sb.toString();
	}

	/**
	 * 设置创建人、创建时间、修改人、修改时间
	 *
	 * @param dyna 要设置的实体对象
	 */
	public static void setOperatorAndDate(DynamicObject dyna) {
		// Creator and modifier receive the same current user, and both times receive the same
		// instant, so the object's create and modify stamps are identical after this call.
		Long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		dyna.set("creator", userId);
		dyna.set("createtime", now);
		dyna.set("modifier", userId);
		dyna.set("modifytime", now);
	}

	/**
	 * 根据key：dimId，value：维度值list，结构化维度信息
	 *
	 * @param allDimValList 所有维度对应的具体维度值
	 * @param allDimStructProjectMap 行政组织维度维度值,行政组织维度值
	 * @param oTDimValueMap 行政组织维度值对应的结构
	 * @return 维度值对应的名称和编码
	 */
	public static Map<Long, Map<String, Pair<String, String>>> structDimInfo(Map<Long, List<String>> allDimValList,
			Map<String, List<String>> allDimStructProjectMap, Map<Long, List<Triple<Long,String,Long>>> oTDimValueMap) {
		// Loads every requested dimension with its entry rows in one query, then fills the result
		// according to each dimension's datasource. Dimensions matching none of the four branches,
		// and orgteam dimensions, get no entry in the returned map.
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,entry.displayvalue,entry.value",
				new QFilter[]{new QFilter("id", "in", allDimValList.keySet())});
		Map<Long, Map<String, Pair<String, String>>> dimInfoMap = new HashMap<>(16);
		for (DynamicObject dim : dimArr) {
			Long dimId = dim.getLong("id");
			String datasource = dim.getString("datasource");
			// Basedata dimensions are resolved by queryBDDimValues, which puts id -> (name,
			// number) for this dimension straight into dimInfoMap.
			if (HRStringUtils.equals("basedata", datasource)) {
				queryBDDimValues(dimId, dim, allDimValList, dimInfoMap);
			} else if (HRStringUtils.equals("enum", datasource)) {
				// 枚举
				Map<String, Pair<String, String>> enumVal = dim.getDynamicObjectCollection("entry").stream().filter(it -> {
					// Keeps only entry rows whose stored value was requested for this dimension,
					// so allDimValList must hold a list for every dimension id the query returns.
					return allDimValList.get(dimId).contains(it.getString("value"));
				}).collect(
						Collectors.toMap(it -> it.getString("value"), it -> Pair.of(it.getString("displayvalue"),it.getString("value")),
								(oldValue, newValue) -> newValue));
				// The enum pair is (display value, stored value), keyed by the stored value; a
				// repeated value keeps the later row.
				dimInfoMap.put(dimId, enumVal);
			} else if (HRStringUtils.equals("hrbu", datasource)) {
				// 业务组织
				String buId = dim.getString("hrbu.id");
				// Only dimensions bound to a business unit are resolved; a blank hrbu.id leaves
				// the dimension out of the result.
				if (!HRStringUtils.isEmpty(buId)) {
					HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
					// Non-numeric requested values are dropped before the id filter, so ["101",
					// "abc"] queries org 101 only.
					List<Long> orgIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric).map(Long::valueOf).collect(Collectors.toList());
					// Maps the org id string to (name, number); the first row wins when an id
					// repeats.
					Map<String, Pair<String, String>> orgVal = orgStructureHelper.queryOriginalCollection("id,name,number", new QFilter[]{new QFilter("id", "in", orgIds)})
							.stream().collect(Collectors.toMap(it -> it.getString("id"),
									it -> Pair.of(it.getString("name"), it.getString("number")),
									(oldVal, newVal) -> oldVal));
					dimInfoMap.put(dimId, orgVal);
				}
			} else if (HRStringUtils.equals("orgteam", datasource)) {
				// 行政组织
				if (ObjectUtils.isEmpty(allDimStructProjectMap)) {
					// Without structure-project data there is nothing to resolve for an
					// administrative-org dimension, so it is skipped.
					continue;
				}
				List<Long> orgteamIds = Lists.newArrayListWithExpectedSize(16);
				for (Map.Entry<String, List<String>> entry: allDimStructProjectMap.entrySet()) {
					// Org ids come from allDimStructProjectMap, not from allDimValList, and every
					// value must parse as a long or Long.valueOf throws.
					orgteamIds.addAll(entry.getValue().stream().map(Long::valueOf).collect(Collectors.toList()));
				}
				QFilter filter = new QFilter("adminorg.id", "in", orgteamIds);
				// Reads the structure rows of those orgs, limited by HRPermCommonUtil's
				// current-data filter.
				DynamicObjectCollection collection = PermDBServiceHelper.adminOrgStructDBService
						.queryOriginalCollection("adminorg.id,adminorg.number,structproject.id",
								new QFilter[]{filter,
										HRPermCommonUtil.buildCurDataQFilter()});
				for (DynamicObject row: collection){
					Long structProject = row.getLong("structproject.id");
					String otNumber = row.getString("adminorg.number");
					Long otId = row.getLong("adminorg.id");
					// Results go into the caller's oTDimValueMap rather than dimInfoMap: each row
					// appends (structure project id, org number, org id) under this dimension id,
					// creating the list on first use. Because the id list is built from every
					// structure project, each orgteam dimension in the query receives the same
					// rows.
					List<Triple<Long, String, Long>> otDimList = oTDimValueMap.computeIfAbsent(dimId, key ->
							Lists.newArrayListWithExpectedSize(16));
					otDimList.add(Triple.of(structProject, otNumber, otId));
				}
			}
		}
		return dimInfoMap;
	}

	/**
	 * 根据key：dimId，value：维度值list，结构化维度信息
	 *
	 * @param allDimValList 所有维度对应的具体维度值
	 * @return 维度值对应的名称和编码
	 */
	public static Map<Long, Map<String, Pair<String, String>>> structDimInfo(Map<Long, List<String>> allDimValList) {
		// Uses the same datasource branching as the three-argument overload, but resolves orgteam
		// values into the returned map and catches the failure of each dimension.
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,entry.displayvalue,entry.value",
				new QFilter[]{new QFilter("id", "in", allDimValList.keySet())});
		Map<Long, Map<String, Pair<String, String>>> dimInfoMap = new HashMap<>(16);
		for (DynamicObject dim : dimArr) {
			try {
				Long dimId = dim.getLong("id");
				String datasource = dim.getString("datasource");
				if (HRStringUtils.equals("basedata", datasource)) {
					queryBDDimValues(dimId, dim, allDimValList, dimInfoMap);
				} else if (HRStringUtils.equals("enum", datasource)) {
					// 枚举
					Map<String, Pair<String, String>> enumVal = dim.getDynamicObjectCollection("entry").stream().filter(it -> {
						return allDimValList.get(dimId).contains(it.getString("value"));
					}).collect(
							Collectors.toMap(it -> it.getString("value"), it -> Pair.of(it.getString("displayvalue"), it.getString(
									"value")),
									(oldValue, newValue) -> newValue));
					// Here the enum pair is (display value, stored value), keyed by the stored
					// value.
					dimInfoMap.put(dimId, enumVal);
				} else if (HRStringUtils.equals("hrbu", datasource)) {
					// 业务组织
					String buId = dim.getString("hrbu.id");
					if (!HRStringUtils.isEmpty(buId)) {
						HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
						List<Long> orgIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric).map(
								Long::valueOf).collect(Collectors.toList());
						Map<String, Pair<String, String>> orgVal = orgStructureHelper.queryOriginalCollection("id,name,number", new QFilter[]{new QFilter(
								"id",
								"in", orgIds)})
								.stream().collect(Collectors.toMap(it -> it.getString("id"),
										it -> Pair.of(it.getString("name"), it.getString("number")),
										(oldVal, newVal) -> oldVal));
						dimInfoMap.put(dimId, orgVal);
					}
				} else if (HRStringUtils.equals("orgteam", datasource)) {
					// Administrative orgs are matched by their numeric requested ids among
					// current-version, non-deleted rows, giving id -> (name, number) with the
					// first row kept per id.
					Set<Long> orgTeamIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric).map(
							Long::valueOf) .collect(Collectors.toSet());
					QFilter idQFilter = new QFilter("id", "in", orgTeamIds);
					QFilter curFilter = HRPermCommonUtil.buildCurVersionQFilter();
					QFilter isDeletedFilter = new QFilter("isdeleted", "=", "0");
					// 行政组织
					Map<String, Pair<String, String>> orgTeamVal = PermDBServiceHelper.adminOrgDetailDBService.queryOriginalCollection("id,name,number",
							new QFilter[]{idQFilter, curFilter, isDeletedFilter}).stream().collect(Collectors.toMap(
									it -> it.getString("id"),
									it -> Pair.of(it.getString("name"), it.getString("number")),
									(oldVal, newVal) -> oldVal));
					dimInfoMap.put(dimId, orgTeamVal);
				}
			} catch (Exception exception){
				// A failing dimension is logged and left out; the remaining dimensions are still resolved.
				LOG.error("kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper#structDimInfo error", exception);
			}
		}
		return dimInfoMap;
	}

	/**
	 * 根据key：dimId，value：维度值list，结构化维度信息
	 *
	 * @param allDimValList 所有维度对应的具体维度值
	 * @return 维度值对应的名称和编码
	 */
	public static Map<String, Map<String, String>> structDimInfoByNumber(Map<String, List<String>> allDimValList,
			Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap) {
		// Keys of allDimValList are either a bare dimension id or "dimId#structProjectId"; only
		// the orgteam branch reads the second form.
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		Set<String> dimIdStrs = allDimValList.keySet();
		Set<String> otDimIdStrs = dimIdStrs.stream().filter(it -> it.contains("#")).collect(Collectors.toSet());
		// Every key contributes its dimension id, so keys "1001" and "1001#2002" both lead to one
		// query row for dimension 1001.
		Set<Long> dimIds = dimIdStrs.stream().map(it -> Long.valueOf(it.split("#")[0])).collect(Collectors.toSet());
		DynamicObject[] dimArr = dimHelper.query("id,name,datasource,hrbu.id,entitytype.id,entry.displayvalue,entry.value",
				new QFilter[]{new QFilter("id", "in", dimIds)});
		// Keyed by the dimension id as a string; values map a number or enum value to an id or
		// display value, which is the reverse direction of structDimInfo.
		Map<String, Map<String, String>> dimInfoMap = new HashMap<>(16);
		for (DynamicObject dim : dimArr) {
			Long dimId = dim.getLong("id");
			String dimIdStr = String.valueOf(dimId);
			String datasource = dim.getString("datasource");
			if (HRStringUtils.equals("basedata", datasource)) {
				// Basedata numbers are turned into number -> id by queryBDDimValuesByNumber.
				queryBDDimValuesByNumber(dimId, dim, allDimValList, dimInfoMap);
			} else if (HRStringUtils.equals("enum", datasource)) {
				// 枚举
				Map<String, String> enumVal = dim.getDynamicObjectCollection("entry").stream().filter(it -> allDimValList.get(dimIdStr).contains(it.getString("value"))).collect(
						Collectors.toMap(it -> it.getString("value"), it -> it.getString("displayvalue"),
								(oldValue, newValue) -> newValue));
				// Enum entries map stored value -> display value, and a repeated value keeps the
				// later row.
				dimInfoMap.put(dimIdStr, enumVal);
			} else if (HRStringUtils.equals("hrbu", datasource)) {
				// 业务组织
				String buId = dim.getString("hrbu.id");
				if (!HRStringUtils.isEmpty(buId)) {
					HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
					// Business-unit values are matched as org numbers here and mapped number -> id
					// string, with the first row kept when a number repeats.
					Map<String, String> orgVal = orgStructureHelper.queryOriginalCollection("id,name,number",
									new QFilter[]{new QFilter("number", "in",
											allDimValList.get(dimIdStr))})
							.stream().collect(Collectors.toMap(it -> it.getString("number"),
									it -> it.getString("id"),
									(oldVal, newVal) -> oldVal));
					dimInfoMap.put(dimIdStr, orgVal);
				}
			} else if (HRStringUtils.equals("orgteam", datasource)) {
				// Collects the "dimId#structProjectId" keys that belong to this dimension.
				Set<String> otDims = otDimIdStrs.stream().filter(it -> HRStringUtils.equals(it.split("#")[0], dimIdStr)).collect(Collectors.toSet());
				QFilter orgFilter = null;
				for (String otDim: otDims) {
					List<String> numberLists = allDimValList.get(otDim);
					if (CollectionUtils.isNotEmpty(numberLists)) {
						QFilter filter = new QFilter("adminorg.number", "in", numberLists);
						// For key "1001#2002" with numbers [A01, A02], this builds "number in
						// (A01, A02)" and "structure project = 2002". Each key's condition is
						// OR-ed onto the first one, and keys with no numbers are skipped.
						Long structProjectId = Long.valueOf(otDim.split("#")[1]);
						filter.and(new QFilter("structproject.id", "=", structProjectId));
						if (null == orgFilter) {
							orgFilter = filter;
						} else {
							orgFilter.or(filter);
						}
					}
				}
				// 行政组织
				if (Objects.nonNull(orgFilter)) {
					DynamicObjectCollection collection = PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection("adminorg.id,adminorg.number,structproject.id",
							new QFilter[]{orgFilter,
									new QFilter("startdate", "<=", new Date()),
									new QFilter("enddate", ">=", new Date())});
					for (DynamicObject row: collection){
						Long structProject = row.getLong("structproject.id");
						String otNumber = row.getString("adminorg.number");
						Long otId = row.getLong("adminorg.id");
						List<Triple<Long, String, Long>> otDimList = oTDimValueMap.computeIfAbsent(dimId, key ->
								Lists.newArrayListWithExpectedSize(16));
						otDimList.add(Triple.of(structProject, otNumber, otId));
					}
				}
			}
		}
		return dimInfoMap;
	}

	/**
	 * 根据key：dimId，value：维度值list，结构化维度信息
	 *
	 * @param allDimValList    所有维度对应的具体维度值
	 * @return 维度值对应的名称和编码
	 */
	public static Map<Long, Map<String, Pair<String, String>>> structDimInfoById(Map<Long, List<String>> allDimValList,
			List<Long> orgteamIds) {
		// Works like structDimInfo, except that administrative-org values come from the orgteamIds
		// argument instead of allDimValList.
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,entry.displayvalue,entry.value",
				new QFilter[]{new QFilter("id", "in", allDimValList.keySet())});
		Map<Long, Map<String, Pair<String, String>>> dimInfoMap = new HashMap<>(16);
		for (DynamicObject dim : dimArr) {
			Long dimId = dim.getLong("id");
			String datasource = dim.getString("datasource");
			if (HRStringUtils.equals("basedata", datasource)) {
				queryBDDimValues(dimId, dim, allDimValList, dimInfoMap);
			} else if (HRStringUtils.equals("enum", datasource)) {
				// 枚举
				Map<String, Pair<String, String>> enumVal = dim.getDynamicObjectCollection("entry").stream().filter(it -> {
					return allDimValList.get(dimId).contains(it.getString("value"));
				}).collect(
						Collectors.toMap(it -> it.getString("value"), it -> Pair.of(it.getString("displayvalue"),it.getString("value")),
								(oldValue, newValue) -> newValue));
				// Here the enum pair is (display value, stored value).
				dimInfoMap.put(dimId, enumVal);
			} else if (HRStringUtils.equals("hrbu", datasource)) {
				// 业务组织
				String buId = dim.getString("hrbu.id");
				if (!HRStringUtils.isEmpty(buId)) {
					HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
					List<Long> orgIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric).map(Long::valueOf).collect(Collectors.toList());
					Map<String, Pair<String, String>> orgVal = orgStructureHelper.queryOriginalCollection("id,name,number", new QFilter[]{new QFilter("id", "in", orgIds)})
							.stream().collect(Collectors.toMap(it -> it.getString("id"),
									it -> Pair.of(it.getString("name"), it.getString("number")),
									(oldVal, newVal) -> oldVal));
					dimInfoMap.put(dimId, orgVal);
				}
			} else if (HRStringUtils.equals("orgteam", datasource)) {
				// 行政组织
				QFilter filter = new QFilter("adminorg.id", "in", orgteamIds);
				// Keys are admin org id strings mapped to (name, number); an org that appears in
				// several structure projects keeps its first row.
				Map<String, Pair<String, String>> orgTeamVal = PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection("adminorg.id,adminorg.number,"
								+ "adminorg.name,structproject.id",
						new QFilter[]{filter,
										new QFilter("startdate", "<=", new Date()),
										new QFilter("enddate", ">=", new Date())
								}).stream().collect(Collectors.toMap(
						it -> it.getString("adminorg.id"),
						it -> Pair.of(it.getString("adminorg.name"), it.getString("adminorg.number")),
						(oldVal, newVal) -> oldVal));
				dimInfoMap.put(dimId, orgTeamVal);
			}
		}
		return dimInfoMap;
	}

	/**
	 * 基础资料维度取值
	 *
	 * @param dimId         维度id
	 * @param dim           维度动态对象
	 * @param allDimValList key:维度id，value：具体维度值list
	 * @param dimInfoMap    单个基础资料的key-code
	 */
	protected static void queryBDDimValues(long dimId, DynamicObject dim, Map<Long, List<String>> allDimValList, Map<Long, Map<String, Pair<String, String>>> dimInfoMap) {
		String entityId = dim.getString("entitytype.id");
		// Without an entity type the dimension cannot be queried, so it gets no entry.
		if (HRStringUtils.isEmpty(entityId)) {
			return;
		}
		// The primary key type of the dimension's entity decides how the requested strings are
		// matched.
		ISimpleProperty propertyType = EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey();
		HRBaseServiceHelper bdHelper = new HRBaseServiceHelper(entityId);
		List<String> valIds = allDimValList.get(dimId);
		DynamicObjectCollection bdCol;
		// Long keys need numeric values, so non-numeric strings are dropped and ["7", "x"] queries
		// id 7 only; other key types use the strings unchanged.
		if (propertyType instanceof LongProp) {
			List<Long> longIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric).map(Long::valueOf).collect(Collectors.toList());
			bdCol = bdHelper.queryOriginalCollection("id,name,number", new QFilter[]{new QFilter("id", "in", longIds)});
		} else {
			bdCol = bdHelper.queryOriginalCollection("id,name,number", new QFilter[]{new QFilter("id", "in", valIds)});
		}
		// Builds id string -> (name, number), keeping the first row on a repeated id, and replaces
		// any earlier map stored for this dimension.
		Map<String, Pair<String, String>> bdValMap = bdCol.stream().collect(
				Collectors.toMap(it -> it.getString("id"), it -> Pair.of(it.getString("name"), it.getString("number")),
						(oldVal, newVal) -> oldVal));
		dimInfoMap.put(dimId, bdValMap);
	}



	/**
	 * 基础资料维度取值
	 *
	 * @param dimId         维度id
	 * @param dim           维度动态对象
	 * @param allDimValList key:维度id，value：具体维度值list
	 * @param dimInfoMap    单个基础资料的key-code
	 */
	protected static void queryBDDimValuesByNumber(long dimId, DynamicObject dim, Map<String, List<String>> allDimValList, Map<String, Map<String, String>> dimInfoMap) {
		String entityId = dim.getString("entitytype.id");
		// Without an entity type the dimension is skipped and gets no entry.
		if (HRStringUtils.isEmpty(entityId)) {
			return;
		}

		HRBaseServiceHelper bdHelper = new HRBaseServiceHelper(entityId);
		try {
			String dimIdStr = String.valueOf(dimId);
			DynamicObjectCollection bdCol;
			// Entities that inherit the history model template get HRPermCommonUtil's
			// current-version filter, so their numbers are matched against current-version rows
			// only.
			if (HisModelServiceHelper.isInheritHisModelTemplate(entityId)) {
				bdCol = bdHelper.queryOriginalCollection("id,number", new QFilter[]{
						new QFilter("number", "in", allDimValList.get(dimIdStr)), HRPermCommonUtil.buildCurVersionQFilter()});
			} else {
				bdCol = bdHelper.queryOriginalCollection("id,number", new QFilter[]{
						new QFilter("number", "in", allDimValList.get(dimIdStr))});
			}
			// Builds number -> id string; when several rows share a number, the first is kept.
			Map<String, String> bdValMap = bdCol.stream().collect(
					Collectors.toMap(it -> it.getString("number"), it -> it.getString("id"),
							(oldVal, newVal) -> oldVal));
			dimInfoMap.put(dimIdStr, bdValMap);
		} catch (Exception ex){
			// A failure is logged and swallowed, which leaves this dimension without an entry in
			// dimInfoMap.
			LOG.error("queryBDDimValuesByNumber error", ex);
		}
	}

	/**
	 * 通过角色id，得到具体的业务应用、实体类型、权限项
	 *
	 * @param roleIds 角色id
	 * @return key:角色id, value:业务应用、实体类型、权限项结构化信息
	 */
	public static Map<String, List<RoleFuncInfo>> queryRoleFuncInfo(Set<String> roleIds) {
		HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_roleperm");
		// Reads the role permission records of the given roles together with their roleperm entry
		// rows.
		DynamicObject[] dyns = roleHelper.query("roleid,roleperm.entity,roleperm.permitem,roleperm.bizapp,roleperm.droleid",
				new QFilter[]{new QFilter("roleid", "in", roleIds)});
		Map<String, List<RoleFuncInfo>> roleFuncMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dy : dyns) {
			DynamicObjectCollection entry = dy.getDynamicObjectCollection("roleperm");
			String roleId = dy.getString("roleid.id");
			List<RoleFuncInfo> funcInfos = Lists.newArrayListWithExpectedSize(16);
			for (DynamicObject entryDy : entry) {
				String appId = entryDy.getString("bizapp.id");
				String entityNum = entryDy.getString("entity.number");
				String permItemId = entryDy.getString("permitem.id");
				// Each entry row becomes RoleFuncInfo(app id, entity number, permission item id),
				// in entry order.
				funcInfos.add(new RoleFuncInfo(appId, entityNum, permItemId));
			}
			// If several records share a role id, the later record's list replaces the earlier
			// one.
			roleFuncMap.put(roleId, funcInfos);
		}
		return roleFuncMap;
	}

	/**
	 * 通过id集，获取数据规则信息
	 *
	 * @param dataRuleIds 数据规则id
	 * @return key:数据规则id，value：数据规则动态对象
	 */
	public static Map<Long, DynamicObject> queryDataRuleInfo(Set<Long> dataRuleIds) {
		HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_datarule");
		DynamicObject[] dataRuleDynaColl = dataRuleHelper.query("id,entitynum.number,enable",
				new QFilter[]{new QFilter("id", "in", dataRuleIds)});
		// Keyed by the long data rule id; requested ids without a record are simply absent.
		Map<Long, DynamicObject> dataRuleMap = Maps.newHashMapWithExpectedSize(dataRuleDynaColl.length);
		Arrays.stream(dataRuleDynaColl).forEach(dyna -> {
			DynamicObject object = dataRuleMap.put(dyna.getLong("id"), dyna);
		});
		return dataRuleMap;
	}

	/**
	 * 通过角色id，获取系统角色动态对象
	 *
	 * @param roleIds 角色ids
	 * @return key:角色id，value：角色动态对象
	 */
	public static Map<String, DynamicObject> querySysRoleInfo(Set<String> roleIds) {
		HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
		// Holds only id and enable, keyed by the id as a string; unknown roles are absent.
		DynamicObject[] dyns = roleHelper.query("id,enable", new QFilter[]{new QFilter("id", "in", roleIds)});
		Map<String, DynamicObject> sysRoleMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject roleDyna : dyns) {
			sysRoleMap.put(roleDyna.getString("id"), roleDyna);
		}
		return sysRoleMap;
	}

	/**
	 * 通过用户id，获取系统用户动态对象
	 *
	 * @param userIds 用户ids
	 * @return key:用户id，value：用户动态对象
	 */
	public static Map<Long, DynamicObject> querySysUserInfo(Set<Long> userIds) {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
		// Each user object carries id and isforbidden; unknown ids are absent from the map.
		DynamicObject[] dyns = userHelper.query("id,isforbidden", new QFilter[]{new QFilter("id", "in", userIds)});
		Map<Long, DynamicObject> sysUserMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject userDyna : dyns) {
			sysUserMap.put(userDyna.getLong("id"), userDyna);
		}
		return sysUserMap;
	}

	/**
	 * 通过用户id，获取档案权限控制动态对象
	 *
	 * @param userIds 用户ids
	 * @return key:用户id_组织id，value：档案权限控制动态对象
	 */
	public static Map<String, DynamicObject> queryPermFileInfo(Set<Long> userIds) {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hrcs_userpermfile");
		DynamicObject[] dyns = userHelper.query("user.id,org.id,permfileenable",
				new QFilter[]{new QFilter("user.id", "in", userIds)});
		Map<String, DynamicObject> permFileMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject fileDyna : dyns) {
			// The key is "userId_orgId" from joinToKey, so user 100 in org 200 gives "100_200"; a
			// repeated pair keeps the last row.
			permFileMap.put(joinToKey(fileDyna.getLong("user.id"), fileDyna.getLong("org.id")), fileDyna);
		}
		return permFileMap;
	}

	/**
	 * 通过角色id，获取人力中心功能id
	 *
	 * @param roleIds 角色id
	 * @return key：角色id，value：角色对应的功能id列表
	 */
	public static Map<String, Set<Long>> queryRoleBucaFuncInfo(Set<String> roleIds) {
		// Reads role-to-function rows, with role and hrbucafunc read as plain fields.
		DynamicObject[] dyns = PermDBServiceHelper.roleBucafuncDBService.query("role,hrbucafunc",
				new QFilter[]{new QFilter("role", "in", roleIds)});
		Map<String, Set<Long>> roleBucaFuncMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject bucaDyna : dyns) {
			String roleId = bucaDyna.getString("role");
			// Functions are grouped per role in a set, so a function listed twice for a role
			// appears once.
			Set<Long> bucaList = roleBucaFuncMap.computeIfAbsent(roleId, k -> Sets.newHashSetWithExpectedSize(16));
			bucaList.add(bucaDyna.getLong("hrbucafunc"));
		}
		return roleBucaFuncMap;
	}

	/**
	 * 获取人力中心功能
	 *
	 * @return key：功能id，value：功能名称
	 */
	public static Map<Long, String> queryBucaFuncInfo() {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
		// A null filter array reads every function record.
		DynamicObject[] dyns = userHelper.query("id,name", null);
		Map<Long, String> bucaFuncMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject bucaDyna : dyns) {
			bucaFuncMap.put(bucaDyna.getLong("id"), bucaDyna.getString("name"));
		}
		return bucaFuncMap;
	}

	/**
	 * 根据id，获取人力角色信息
	 *
	 * @param roleIds 角色id
	 * @return key：角色id，value：人力角色信息
	 */
	public static Map<String, DynamicObject> queryHrRoleInfo(Set<String> roleIds) {
		// Delegates the query to RoleDBServiceHelper and indexes the rows by id string.
		DynamicObjectCollection hrRoleDyns = RoleDBServiceHelper.queryHrRoleDyns(roleIds);
		Map<String, DynamicObject> hrRoleDynaMap = Maps.newHashMapWithExpectedSize(hrRoleDyns.size());
		for (DynamicObject hrRoleDyna : hrRoleDyns) {
			hrRoleDynaMap.put(hrRoleDyna.getString("id"), hrRoleDyna);
		}
		return hrRoleDynaMap;
	}

	/**
	 * 通过角色id，获取维度
	 *
	 * @param roleIds 角色id
	 * @return key：角色id_功能id，value：对应的维度id
	 */
	public static Map<String, Set<Long>> queryRoleDimensionInfo(Set<String> roleIds) {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hrcs_roledimension");
		DynamicObject[] dyns = userHelper.query("role.id,bucafunc.id,dimension.id",
				new QFilter[]{new QFilter("role", "in", roleIds)});
		Map<String, Set<Long>> roleBucaDimMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject roleDimDyna : dyns) {
			// The key joins role id and function id with an underscore, so role 10 with function
			// 300 gives "10_300"; dimensions for that pair collect into a set.
			String key = joinToKey(roleDimDyna.getString("role.id"), roleDimDyna.getLong("bucafunc.id"));
			Set<Long> dimIdList = roleBucaDimMap.computeIfAbsent(key, k -> Sets.newHashSetWithExpectedSize(16));
			dimIdList.add(roleDimDyna.getLong("dimension.id"));
		}
		return roleBucaDimMap;
	}

	/**
	 * 获取所有维度名称
	 *
	 * @return key：维度id，value：维度name
	 */
	public static Map<Long, String> queryDimNameInfo() {
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		// With no filter, every dimension's name is loaded.
		DynamicObject[] dyns = dimHelper.query("id,name", null);
		Map<Long, String> dimNameMap = Maps.newHashMapWithExpectedSize(dyns.length);
		for (DynamicObject dimDyna : dyns) {
			dimNameMap.put(dimDyna.getLong("id"), dimDyna.getString("name"));
		}
		return dimNameMap;
	}

	/**
	 * 获取所有角色所管理业务单元
	 *
	 * @param roleIds 角色id
	 * @return key:角色id，value：管理业务单元ids
	 */
	public static Map<String, List<Long>> queryRoleBus(Set<String> roleIds) {
		HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
		DynamicObject[] roleBuDynaArr = roleBuHelper.queryOriginalArray("role,org.id",
				new QFilter[]{new QFilter("role", "in", roleIds)});
		Map<String, List<Long>> roleBusMap = Maps.newHashMapWithExpectedSize(roleIds.size());
		// Each requested role is seeded with an empty list first, so a role without any business
		// unit still appears with an empty list.
		roleIds.forEach(roleId -> {
			List put = roleBusMap.put(roleId, Lists.newArrayListWithExpectedSize(16));
		});
		for (DynamicObject roleBuDyna : roleBuDynaArr) {
			String roleId = roleBuDyna.getString("role");
			// Appends the org id of every role-bu row to its role's list; because the value is a
			// list, duplicates are kept.
			roleBusMap.get(roleId).add(roleBuDyna.getLong("org.id"));
		}
		return roleBusMap;
	}

	/**
	 * 批量获取管理范围
	 *
	 * @param roleNumbers 角色number
	 * @return key：角色编码，value：管理范围动态对象
	 */
	public static Map<String, List<DynamicObject>> batchQueryRoleDimGrp(Set<String> roleNumbers) {
		HRBaseServiceHelper permRoleHelper = new HRBaseServiceHelper("perm_role");
		// roleIdNameMap maps role id to role number, and the later loop uses it to regroup by
		// number.
		Map<String, String> roleIdNameMap = permRoleHelper.queryOriginalCollection("id,number",
						new QFilter[]{new QFilter("number", "in", roleNumbers)})
				.stream().collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("number"),
						(oldValue, newValue) -> newValue));
		DynamicObject[] roleDimGrpArr = PermDBServiceHelper.roleDimGrpDBService
				.loadDynamicObjectArray(new QFilter[]{new QFilter("role.id", "in", roleIdNameMap.keySet())});
		Map<String, List<DynamicObject>> roleDimGrpMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject roleDimGrp : roleDimGrpArr) {
			String roleId = roleDimGrp.getString("role.id");
			// Groups are collected under the role number, so the result is keyed by number even
			// though the query used ids.
			List<DynamicObject> roleDimGrpList = roleDimGrpMap.computeIfAbsent(roleIdNameMap.get(roleId),
					key -> Lists.newArrayListWithExpectedSize(10));
			roleDimGrpList.add(roleDimGrp);
		}
		return roleDimGrpMap;
	}

	/**
	 * 获取管理范围组织名称，包含下级的组织带<包含下级>后缀，以分号分隔
	 *
	 * @param orgRange  管理范围组织
	 * @param orgRangeContainsSub 是否包含下级
	 * @return 组织信息字符串
	 */
	public static String getOrgInfo(DynamicObjectCollection orgRange, String orgRangeContainsSub) {
		// A blank containment map yields empty text, even when orgRange has rows.
		if (HRStringUtils.isEmpty(orgRangeContainsSub)) {
			return "";
		}
		// key 为组织id，value 为 1 时表示包含下级
		Map<String, String> orgRangeContainsSubMap = SerializationUtils.fromJsonString(orgRangeContainsSub, Map.class);
		// Rows with an empty base-data reference are skipped. Each remaining org contributes its
		// name, wrapped in the localized include-subordinates format when the map holds "1" for
		// its id, and the names are joined with ";". Orgs A (flag "1") and B (no flag) give A with
		// the suffix, then ";B".
		return orgRange.stream().filter(it -> !ObjectUtils.isEmpty(it.getDynamicObject("fbasedataid"))).map(it -> {
			String orgInfoName = it.getString("fbasedataid.name");
			if (HRStringUtils.equals("1", orgRangeContainsSubMap.get(it.get("fbasedataid.id").toString()))) {
				return ResManager.loadKDString("%s<包含下级>", "PermRoleInitDrPlugin_3", "hrmp-hrcs-formplugin",
						orgInfoName);
			}
			return orgInfoName;
		}).collect(Collectors.joining(";"));
	}

	/**
	 * 获取维度id与数据来源、显示类型map
	 *
	 * @param dimIdKeySet 维度id
	 * @return key:维度id，value：数据来源和显示类型
	 */
	public static Map<String, Pair<String, String>> getDimTypeMap(Set<String> dimIdKeySet) {
		// Keys containing "#" (dimension plus structure project) are ignored, and the remaining
		// keys must parse as longs.
		Set<String> dimIdSet = dimIdKeySet.stream().filter(dimIdStr -> !dimIdStr.contains("#")).collect(
				Collectors.toSet());
		HashSet<Long> dimIdSetLong = Sets.newHashSetWithExpectedSize(16);
		for (String dimId : dimIdSet) {
			dimIdSetLong.add(Long.valueOf(dimId));
		}
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		// Maps the dimension id string to (datasource, showtype); ids without a record are absent.
		return Arrays.stream(dimHelper.query("id,datasource,showtype",
						new QFilter[]{new QFilter("id", "in", dimIdSetLong)})).
				collect(Collectors.toMap(it -> String.valueOf(it.getLong("id")),
						it -> Pair.of(it.getString("datasource"), it.getString("showtype")),
						(oldValue, newValue) -> oldValue));
	}


	/**
	 * 获取<包含下级>字符串
	 *
	 * @return <包含下级>字符串
	 */
	public static String getContainsSubText() {
		return ResManager.loadKDString("<包含下级>", "PermRoleInitValidateService_48", "hrmp-hrcs-business");
	}

	/**
	 * 获取动态条件适用范围,key为维度id,value为动态条件number集合
	 *
	 * @param dimIdKeySet 维度id
	 * @return key为维度id,value为动态条件number集合
	 */
	public static Map<String, List<String>> getDimDynaRangeMap(Set<String> dimIdKeySet) {
		Map<String, List<String>> resultMap = Maps.newHashMapWithExpectedSize(16);
		// Plain dimension ids are resolved by their datasource, while "dimId#structProjectId" keys
		// are resolved through the structure project's org classification.
		Set<String> dimIdSet = dimIdKeySet.stream().filter(dimIdStr -> !dimIdStr.contains("#")).collect(
				Collectors.toSet());
		Set<String> dimIdSetContainsStructId = dimIdKeySet.stream().filter(dimIdStr -> dimIdStr.contains("#")).collect(
				Collectors.toSet());
		HashSet<Long> dimIdSetLong = Sets.newHashSetWithExpectedSize(16);
		for (String dimId : dimIdSet) {
			dimIdSetLong.add(Long.valueOf(dimId));
		}
		HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
		DynamicObject[] query = dimHelper.query("id,datasource,showtype,entitytype",
				new QFilter[]{new QFilter("id", "in", dimIdSetLong)});
		Map<String, List<DynamicObject>> collect =
				Arrays.stream(query).collect(Collectors.groupingBy(data -> data.getPkValue().toString()));
		for (Map.Entry<String, List<DynamicObject>> dimTypePair : collect.entrySet()) {
			List<DynamicObject> valueList = dimTypePair.getValue();
			if (CollectionUtils.isNotEmpty(valueList)) {
				DynamicObject value = valueList.get(0);
				String dataSource = value.getString("datasource");
				String entityNumber = value.getString("entitytype.number");
				String dynamicConditionIds;
				// Basedata dimensions accept conditions that apply to their entity type or have
				// applyscope "1"; every other datasource accepts only applyscope "1". Both cases
				// also require enable "1".
				if (HRStringUtils.equals("basedata", dataSource)) {
					// Matching ids are joined with "#", so conditions 11 and 12 give "11#12"; with
					// no match the string is "0".
					dynamicConditionIds =
							Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id",
											new QFilter[]{new QFilter("applybdtype.fbasedataid", "=", entityNumber).or(
													new QFilter("applyscope", "=", "1")),
													new QFilter("enable", "=", "1")}))
									.map(it -> it.getString("id"))
									.reduce((acc, item) -> acc + "#" + item)
									.orElse("0");
				} else {
					dynamicConditionIds =
							Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id",
											new QFilter[]{new QFilter("applyscope", "=", "1"),
													new QFilter("enable", "=", "1")}))
									.map(it -> it.getString("id"))
									.reduce((acc, item) -> acc + "#" + item)
									.orElse("0");
				}
				// getDynaCondNumbers reads the joined ids again, keeps only enabled conditions and
				// returns their numbers for this dimension key.
				List<String> numberList = getDynaCondNumbers(dynamicConditionIds);
				resultMap.put(dimTypePair.getKey(), numberList);
			}
		}
		for (String dimIdContainsStructId : dimIdSetContainsStructId) {
			String[] split = dimIdContainsStructId.split("#");
			// split[1] is the structure project id, and its otclassify decides which team-class
			// conditions apply. queryOne must find the project, because otClassify is read without
			// a null check.
			DynamicObject otClassify = new HRBaseServiceHelper("haos_structproject").queryOne("otclassify",
					new QFilter[]{new QFilter("id", "=", Long.valueOf(split[1]))});
			String dynamicConditionIds =
					Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id", new QFilter[]{
											new QFilter("applyteamcls.fbasedataid", "=",
													Long.valueOf(otClassify.getLong("otclassify.id"))).or(
													new QFilter("applyscope", "=", "1")),
													new QFilter("enable", "=", "1")}))
							.map(it -> it.getString("id"))
							.reduce((acc, item) -> acc + "#" + item)
							.orElse("0");
			// The full "dimId#structProjectId" key is kept as the result key, so callers look it
			// up in the same form they passed it.
			List<String> numberList = getDynaCondNumbers(dynamicConditionIds);
			resultMap.put(dimIdContainsStructId, numberList);
		}
		return resultMap;
	}

	/**
	 * 获取动态条件编码
	 *
	 * @param dynamicConditionIds 动态条件id，以#分隔
	 * @return 启用的动态条件编码列表
	 */
	private static List<String> getDynaCondNumbers(String dynamicConditionIds) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
		// Parses the "#"-joined ids with Long.parseLong, so every part must be numeric; "11#12"
		// queries ids 11 and 12, and only enabled rows are returned.
		DynamicObject[] dynaCondArr = serviceHelper.query("id,name,number", new QFilter[]{
				new QFilter("id", "in",
						Arrays.stream(dynamicConditionIds.split("#")).map(Long::parseLong).collect(
								Collectors.toList())),
				new QFilter("enable", "=", "1")});
		return Arrays.stream(dynaCondArr).map(dynaCond -> dynaCond.getString("number")).collect(Collectors.toList());
	}

	/**
	 * 获取全部动态条件编码
	 *
	 * @return 启用的动态条件编码列表
	 */
	public static List<String> getAllDynaCondNumbers() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
		DynamicObject[] dynaCondArr = serviceHelper.query("id,name,number", new QFilter[]{
				new QFilter("enable", "=", "1")});
		// A null array falls back to an empty list instead of failing.
		if (dynaCondArr != null) {
			return Arrays.stream(dynaCondArr).map(dynaCond -> dynaCond.getString("number"))
					.collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	/**
	 * 获取动态条件编码-id映射
	 *
	 * @return key：动态条件编码，value：动态条件id
	 */
	public static Map<String, Long> getAllDynaCondMap() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
		DynamicObject[] dynaCondArr = serviceHelper.query("id,name,number", new QFilter[]{
				new QFilter("enable", "=", "1")});
		if (dynaCondArr != null) {
			// Maps number -> id over all enabled conditions; if two share a number, the later one
			// wins.
			return Arrays.stream(dynaCondArr)
					.collect(Collectors.toMap(
							data -> data.getString("number"),
							data -> data.getLong("id"),
							(oldValue, newValue) -> newValue));
		}
		return new HashMap<>();
	}

	/**
	 * 获取动态条件id-名称映射
	 *
	 * @return key：动态条件id，value：动态条件名称
	 */
	public static Map<Long, String> getAllDynaCondNameMap() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
		DynamicObject[] dynaCondArr = serviceHelper.query("id,name,number", new QFilter[]{
				new QFilter("enable", "=", "1")});
		if (dynaCondArr != null) {
			// Maps id -> name, reading the name as a locale string and storing its toString
			// result; a repeated id keeps the later row.
			return Arrays.stream(dynaCondArr)
					.collect(Collectors
							.toMap(data -> data.getLong("id"),
							data -> data.getLocaleString("name").toString(),
							(oldValue, newValue) -> newValue));
		}
		return new HashMap<>();
	}

	/**
	 * 获取动态条件id-编码映射
	 *
	 * @return key：动态条件id，value：动态条件编码
	 */
	public static Map<Long, String> getAllDynaCondMapIdNumber() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
		DynamicObject[] dynaCondArr = serviceHelper.query("id,name,number", new QFilter[]{
				new QFilter("enable", "=", "1")});
		if (dynaCondArr != null) {
			// The inverse direction of getAllDynaCondMap: id -> number over enabled conditions.
			return Arrays.stream(dynaCondArr)
					.collect(Collectors.toMap(
							data -> data.getLong("id"),
							data -> data.getString("number"),
							(oldValue, newValue) -> newValue));
		}
		return new HashMap<>();
	}

	/**
	 * 判断基础资料树维度禁用<包含下级>
	 *
	 * @param dimInfoWithType 维度类型
	 * @return true 禁用，false 不禁用
	 */
	public static boolean checkBaseDataTreeContainsSub(Pair<String, String> dimInfoWithType) {
		// True only for a non-null pair whose datasource is not orgteam and which is not a
		// tree-shown hrbu or basedata dimension. So ("enum", "list") gives true, while
		// ("basedata", "tree"), ("orgteam", anything) and null all give false.
		return
				dimInfoWithType != null
						&& !HRStringUtils.equals("orgteam", dimInfoWithType.getKey())
						&& (!HRStringUtils.equals("hrbu", dimInfoWithType.getKey()) || !HRStringUtils.equals("tree", dimInfoWithType.getValue()))
						&& (!HRStringUtils.equals("basedata", dimInfoWithType.getKey()) || !HRStringUtils.equals("tree", dimInfoWithType.getValue()));
	}

	/**
	 * 判断字符串是否含有“<”或“>”
	 *
	 * @param next 待判断的字符串
	 * @return true 含有，false 不含有
	 */
	public static boolean isRightContainsSub(String next) {
		// The argument must not be null; a "<" or ">" anywhere counts, so "Sales<" returns true.
		return next.contains("<") || next.contains(">");
	}

}
