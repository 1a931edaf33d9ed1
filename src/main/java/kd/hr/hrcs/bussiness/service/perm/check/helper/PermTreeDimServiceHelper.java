/*
 * Supports permission checks over tree-shaped dimensions, meaning org units and hierarchical base
 * data. It trims and intersects org scopes, each given as a long structure number with a
 * contains-sub flag. It builds id-to-node maps whose children are linked from parent ids. It also
 * expands selected dimension values into flat id lists through queries. All methods are static and
 * share no state besides the logger; the map builders query once and link children in a second
 * pass, so row order from the query does not matter.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.perm.TreeNodeInfo;

import org.apache.commons.collections4.CollectionUtils;

@ExcludeFromJacocoGeneratedReport
public class PermTreeDimServiceHelper {

	private static final Log LOGGER = LogFactory.getLog(PermTreeDimServiceHelper.class);

	/**
	 * A null or empty list counts as unrestricted and returns true; otherwise any single value
	 * flagged as all is enough.
	 */
	public static boolean isContainAll(List<DimValue> dimValues) {
		if (CollectionUtils.isEmpty(dimValues)) {
			return true;
		}
		for (DimValue dimValue : dimValues) {
			if (dimValue.isAll()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 对重复的包含子节点和不包含子节点的进行过滤。
	 *
	 * @param orgList
	 * @return
	 */
	public static List<OrgSubInfo> trimRepeatedSubOrg(List<OrgSubInfo> orgList) {
		// Groups entries by structure project id and trims each group on its own. The output
		// follows hash map iteration over groups, not input order; null or empty input is returned
		// unchanged.
		if (CollectionUtils.isEmpty(orgList)) {
			return orgList;
		}
		Map<Long, List<OrgSubInfo>> map = Maps.newHashMapWithExpectedSize(16);
		for (OrgSubInfo orgInfo : orgList) {
			List<OrgSubInfo> orgInfos = map.computeIfAbsent(orgInfo.getStructProjectId(),
					k -> Lists.newArrayListWithExpectedSize(16));
			orgInfos.add(orgInfo);
		}
		List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(orgList.size());
		for (Map.Entry<Long, List<OrgSubInfo>> entry : map.entrySet()) {
			result.addAll(trimRepeatedSubOrgSingleStruct(entry.getValue()));
		}
		return result;
	}

	/**
	 * 在同一结构项目内按长编码排序后，过滤重复组织及已被上级（含下级）覆盖的组织
	 *
	 * @param orgList
	 * @return
	 */
	public static List<OrgSubInfo> trimRepeatedSubOrgSingleStruct(List<OrgSubInfo> orgList) {
		if (CollectionUtils.isEmpty(orgList)) {
			return orgList;
		}
		// Sorts the caller's list in place. Ascending long number puts an ancestor like "01"
		// before its descendants like "01.02", since a prefix sorts first. For equal numbers, the
		// contains-sub entry comes first so it is kept and the plain entry is then dropped as
		// covered.
		orgList.sort((left, right) -> {
			int structNumberResult = left.getLongStructNumber().compareTo(right.getLongStructNumber());
			if (structNumberResult != 0) {
				return structNumberResult;
			}
			if (Objects.equals(left.isContainsSub(), right.isContainsSub())) {
				return 0;
			} else {
				return left.isContainsSub() ?
						-1 : 1;
			}

		});

		List<OrgSubInfo> parentOrgList = Lists.newArrayList();
		List<OrgSubInfo> result = Lists.newArrayList();
		// Example: "01" with sub, "01" without, "01.02" without keeps only the first. The second
		// and third both start with "01", which by then is a kept parent.
		for (OrgSubInfo org1 : orgList) {
			if (isInResult(result, org1)) {
				continue;
			}
			if (isContained(parentOrgList, org1)) {
				continue;
			}
			result.add(org1);
			// Only contains-sub entries can cover later ones; a plain entry never hides anything.
			if (org1.isContainsSub()) {
				parentOrgList.add(org1);
			}
		}
		return result;
	}

	private static boolean isInResult(List<OrgSubInfo> result, OrgSubInfo targetOrg) {
		for (OrgSubInfo org : result) {
			if (targetOrg.getOrgId().equals(org.getOrgId()) && targetOrg.isContainsSub() == org.isContainsSub()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isContained(List<OrgSubInfo> parentOrgList, OrgSubInfo org1) {
		if (CollectionUtils.isEmpty(parentOrgList)) {
			return false;
		}

		for (OrgSubInfo parentOrg : parentOrgList) {
			// Matches an equal number or a descendant number under the parent's segment, so any
			// later entry with the parent's own number is treated as covered.
			if (isSelfOrUnder(org1.getLongStructNumber(), parentOrg.getLongStructNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The long number is the parent's own or lies under it; segments are joined by "!" in org
	 * structures and by "." in base-data trees, so "01.02" and "R!A!B" lie under "01" and "R!A",
	 * but "011" and "R!AB" do not.
	 */
	static boolean isSelfOrUnder(String longNumber, String parentNumber) {
		return longNumber.equals(parentNumber) || longNumber.startsWith(parentNumber + "!")
				|| longNumber.startsWith(parentNumber + ".");
	}

	/**
	 * Keeps role entries covered by the user list and user entries covered by the role list.
	 * Nothing is deduplicated, so an entry covered both ways can appear twice. If either side is
	 * empty, a new empty list is returned.
	 */
	public static List<OrgSubInfo> subInfosIntersect(List<OrgSubInfo> roleOrgs, List<OrgSubInfo> userOrgs) {
		if (CollectionUtils.isEmpty(roleOrgs) || CollectionUtils.isEmpty(userOrgs)) {
			return Lists.newArrayListWithExpectedSize(0);
		}
		List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(16);
		for (OrgSubInfo roleInfo : roleOrgs) {
			if (isContainInList(roleInfo, userOrgs)) {
				result.add(roleInfo);
			}
		}
		for (OrgSubInfo userInfo : userOrgs) {
			if (isContainInList(userInfo, roleOrgs)) {
				result.add(userInfo);
			}
		}
		return result;
	}

	/**
	 * A target without sub matches any entry with the same number. A target with sub matches only
	 * an equal-number entry that also has sub. Any target is covered by a sub entry whose number
	 * equals its own or an ancestor's. Example: target "01.02" without sub against "01" with sub is true by the
	 * third check; target "01" with sub against "01" without sub is false.
	 */
	private static boolean isContainInList(OrgSubInfo targetRoleInfo, List<OrgSubInfo> orgInfos) {
		String longNumber = targetRoleInfo.getLongStructNumber();
		for (OrgSubInfo orgInfo : orgInfos) {
			if (!targetRoleInfo.isContainsSub()
					&& HRStringUtils.equals(longNumber, orgInfo.getLongStructNumber())) {
				return true;
			}
			if (targetRoleInfo.isContainsSub()
					&& HRStringUtils.equals(longNumber, orgInfo.getLongStructNumber())
					&& orgInfo.isContainsSub()) {
				return true;
			}
			if (orgInfo.isContainsSub() && isSelfOrUnder(longNumber, orgInfo.getLongStructNumber())) {
				return true;
			}
		}
		return false;
	}


	public static boolean hasAllOrNotNullDimValue(List<DimValue> dimValues) {
		for (DimValue dimValue : dimValues) {
			// True as soon as one value is either unrestricted or carries the not-null
			// dynamic-condition tag as its value.
			if (dimValue.isAll() || HRStringUtils.equals(dimValue.getDimVal(), "DYNACOND_DIMVAL_NOTNULL_TAG")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取行政组织树节点
	 *
	 * @return Map<structId, Map<orgId, TreeNodeInfo>>
	 */
	public static Map<Long, Map<Long, TreeNodeInfo>> getAdminOrgLongNumberMap(List<Long> adminStructProjectIds) {
		// Restricts to current data rows in the given structure projects. Each row gives one node
		// keyed by org id within its structure project.
		QFilter currentFilter = HRPermCommonUtil.buildCurDataQFilter();
		QFilter structIdFilter = new QFilter("structproject.id", "in", adminStructProjectIds);
		DynamicObjectCollection dynaColl = PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection(
				"structlongnumber,adminorg.id,parentorg.id parentid,structproject.id structid", new QFilter[] { currentFilter, structIdFilter });
		Map<Long, Map<Long, TreeNodeInfo>> result = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dyna : dynaColl) {
			Long id = dyna.getLong("adminorg.id");
			Long structId = dyna.getLong("structid");
			// The first row of a structure creates its inner map, which is stored back by the put
			// below. Later rows of that structure reuse it.
			Map<Long, TreeNodeInfo> dynaMap = result.getOrDefault(structId, Maps.newHashMapWithExpectedSize(16));
			TreeNodeInfo node = new TreeNodeInfo(id, dyna.getLong("parentid"), dyna.getString("structlongnumber"));
			dynaMap.put(id, node);
			result.put(structId, dynaMap);
		}

		// Children are linked only after every node exists. Nodes whose parent id is null, 0 or
		// absent from the same structure stay unlinked roots.
		for (Map.Entry<Long, Map<Long, TreeNodeInfo>> structEntry : result.entrySet()) {
			// 遍历所有节点
			Map<Long, TreeNodeInfo> structNodeInfos = structEntry.getValue();
			for (Map.Entry<Long, TreeNodeInfo> nodeInfoEntry : structNodeInfos.entrySet()) {
				// 加入父节点
				TreeNodeInfo curNodeInfo = nodeInfoEntry.getValue();
				Long parentId = curNodeInfo.getParentId();
				if (parentId == null || Objects.equals(parentId, 0L)) {
					continue;
				}
				TreeNodeInfo parentNodeInfo = structNodeInfos.get(parentId);
				if (parentNodeInfo == null) {
					continue;
				}
				parentNodeInfo.getChildren().add(curNodeInfo);
			}
		}
		// Logs only the node count per structure, not the nodes themselves.
		LOGGER.info("HRDataPermService getAdminOrgLongNumberMap adminStructProjectIds:{},result:{}",
				adminStructProjectIds, getTreeNodeResultString(result));
		return result;
	}

	private static String getTreeNodeResultString(Map<Long, Map<Long, TreeNodeInfo>> result) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Long, Map<Long, TreeNodeInfo>> structEntry : result.entrySet()) {
			sb.append("structId:").append(structEntry.getKey()).append(",size:").append(structEntry.getValue().size()).append(".");
		}
		return sb.toString();
	}

	/**
	 * 获取视图下的组织树节点
	 *
	 * @return Map<orgId, TreeNodeInfo>
	 */
	public static Map<Long, TreeNodeInfo> getOrgLongNumberMap(Long viewId) {
		// Nodes come from org structure rows of one view, keyed by org id.
		QFilter[] qFilters = { new QFilter("view.id", "=", viewId) };
		return getTreeLongNumberMapCommon("bos_org_structure", "org.id", qFilters);
	}

	public static Map<Long, TreeNodeInfo> getTreeBdLongNumberMap(String entityNumber) {
		// An empty filter array loads every row of the entity.
		return getTreeLongNumberMapCommon(entityNumber, "id", new QFilter[] {});
	}

	/**
	 * `idPropKey` names the column used as the node id and the map key; the parent and long number
	 * columns are fixed.
	 */
	private static Map<Long, TreeNodeInfo> getTreeLongNumberMapCommon(String entityNumber, String idPropKey,
			QFilter[] qfilters) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		DynamicObjectCollection dynaColl = helper.queryOriginalCollection(idPropKey + ",parent.id,longnumber",
				qfilters);
		Map<Long, TreeNodeInfo> result = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dyna : dynaColl) {
			Long id = dyna.getLong(idPropKey);
			TreeNodeInfo node = new TreeNodeInfo(id, dyna.getLong("parent.id"), dyna.getString("longnumber"));
			// A repeated id replaces the earlier node, so only the last row's node can be linked.
			result.put(id, node);
		}
		// 遍历所有节点
		for (Map.Entry<Long, TreeNodeInfo> nodeInfoEntry : result.entrySet()) {
			// 加入父节点
			TreeNodeInfo curNodeInfo = nodeInfoEntry.getValue();
			Long parentId = curNodeInfo.getParentId();
			if (parentId == null || Objects.equals(parentId, 0L)) {
				continue;
			}
			TreeNodeInfo parentNodeInfo = result.get(parentId);
			if (parentNodeInfo == null) {
				continue;
			}
			parentNodeInfo.getChildren().add(curNodeInfo);
		}
		return result;
	}

	/**
	 * 获取基础资料的所有ID
	 *
	 * @param entityNumber
	 * @return List<String>
	 */
	public static List<String> getAllDimBdValues(String entityNumber) {
		List<String> allBdValues = Lists.newArrayListWithExpectedSize(16);
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		DynamicObjectCollection dynaColl = helper.queryOriginalCollection("id", new QFilter[0]);
		for (DynamicObject dyna : dynaColl) {
			// Ids are returned as decimal strings, in query order.
			long id = dyna.getLong("id");
			allBdValues.add(Long.toString(id));
		}
		return allBdValues;
	}

	/**
	 * 获取枚举类型下的所有值
	 *
	 * @param dimId
	 */
	public static List<String> getAllDimEnumValues(Long dimId) {
		List<String> allEnumValues = Lists.newArrayListWithExpectedSize(16);
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
		// Reads the entry rows of one dimension record and returns their values in entry order.
		DynamicObject dimDyna = helper.queryOne("entry.value", dimId);
		DynamicObjectCollection enumColl = dimDyna.getDynamicObjectCollection("entry");
		for (DynamicObject enumDyna : enumColl) {
			String enumValue = enumDyna.getString("value");
			allEnumValues.add(enumValue);
		}
		return allEnumValues;
	}

	/**
	 * 获取组织下所有的下级组织信息
	 *
	 * @param viewId
	 * @param dimValues
	 * @return List<Long> 传入的组织和包含的下级组织的ID
	 */
	public static List<Long> getAllSubordinateOrgs(Long viewId, Set<DimValueSubInfo> dimValues) {
		// Values are parsed with `Long.parseLong`, so a non-numeric value throws
		// `NumberFormatException`.
		if (CollectionUtils.isEmpty(dimValues)) {
			return Lists.newArrayList();
		}
		List<Long> containSubOrgIds = Lists.newArrayListWithExpectedSize(16);
		List<Long> noContainSubOrgIds = Lists.newArrayListWithExpectedSize(16);
		for (DimValueSubInfo dimValue : dimValues) {
			if (dimValue.isContainSub()) {
				containSubOrgIds.add(Long.parseLong(dimValue.getValue()));
			} else {
				noContainSubOrgIds.add(Long.parseLong(dimValue.getValue()));
			}
		}
		// Only contains-sub ids are expanded through the view. The ids without sub are appended
		// unchanged after the expanded ids, with no deduplication.
		List<Long> convertedOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, containSubOrgIds, true, true);
		convertedOrgIds.addAll(noContainSubOrgIds);
		return convertedOrgIds;
	}

	/**
	 * 获取Bd下的所有下级的ID
	 *
	 * @param entityNumber
	 * @param dimValues
	 * @return List< Long> 传入的Bd和包含的下级Bd的ID
	 */
	public static List<Long> getAllSubordinateBds(String entityNumber, Set<DimValueSubInfo> dimValues) {
		if (CollectionUtils.isEmpty(dimValues)) {
			return Lists.newArrayList();
		}
		List<Long> containSubIds = Lists.newArrayListWithExpectedSize(16);
		List<Long> noContainSubIds = Lists.newArrayListWithExpectedSize(16);
		for (DimValueSubInfo dimValue : dimValues) {
			if (dimValue.isContainSub()) {
				containSubIds.add(Long.parseLong(dimValue.getValue()));
			} else {
				noContainSubIds.add(Long.parseLong(dimValue.getValue()));
			}
		}
		// With no contains-sub ids, the plain ids are returned without any query.
		if (CollectionUtils.isEmpty(containSubIds)) {
			return noContainSubIds;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		DynamicObjectCollection dynaColl = helper.queryOriginalCollection("longnumber",
				new QFilter[] { new QFilter("id", "in", containSubIds) });
		// Starts null and becomes one OR chain of patterns, one per found long number, so a single
		// query fetches all descendants.
		QFilter longNumberQFilterResult = null;
		for (DynamicObject dyna : dynaColl) {
			// The pattern "<longnumber>.%" matches strict descendants only. Example: "01.02"
			// matches "01.02.03" but not "01.02" itself.
			QFilter longNumberQFilter = new QFilter("longnumber", "like", dyna.getString("longnumber") + ".%");
			if (longNumberQFilterResult == null) {
				longNumberQFilterResult = longNumberQFilter;
			} else {
				longNumberQFilterResult = longNumberQFilterResult.or(longNumberQFilter);
			}
		}
		List<Long> resultList = Lists.newArrayListWithExpectedSize(16);
		if (longNumberQFilterResult != null) {
			DynamicObjectCollection subDynaColl = helper.queryOriginalCollection("id",
					new QFilter[] { longNumberQFilterResult });
			resultList = subDynaColl.stream().map(dyna -> dyna.getLong("id")).collect(Collectors.toList());
		}
		// Descendants come first, then the contains-sub ids themselves, since the pattern excluded
		// them, then the plain ids. Duplicates are kept.
		resultList.addAll(containSubIds);
		resultList.addAll(noContainSubIds);
		return resultList;
	}

	/**
	 * Maps each found id to its long number; ids with no row are absent from the map.
	 */
	public static Map<Long, String> getTreeBdLongNumberMapByIds(String entityNumber, List<Long> ids) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		QFilter[] qfilters = { new QFilter("id", "in", ids) };
		DynamicObjectCollection dynaColl = helper.queryOriginalCollection("id,longnumber", qfilters);
		Map<Long, String> result = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dyna : dynaColl) {
			Long id = dyna.getLong("id");
			result.put(id, dyna.getString("longnumber"));
		}
		return result;
	}
}
