/*
 * Implements the web-service side of HR role assignment: assigning roles to users singly or in
 * batches, deleting and extending assignments, copying one user's roles to another, syncing
 * permission files, and finding which holders of a role pass given dimension values. The
 * assignment methods first gather what they need with set-based queries: users, perm_role rows, HR
 * role rows, permission files, and the role's hrbucafunc functions and their dimensions. They
 * validate every request into one accumulated message, and only when that message is empty do they
 * build UserRoleAssignParam objects for RoleAssignService. Deletions remove hrcs_userrolerelat
 * rows and their dependent rows in new transactions, write delete logs, and remove the linked
 * perm_userrole rows. Every successful write ends by clearing HRPermCacheMgr.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.alibaba.fastjson.JSONArray;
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.PermDataRangeParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.UserAdminOrgService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRPermDimServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.PermTreeDimServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleCancelAssignService;
import kd.hr.hrcs.bussiness.service.perm.log.RoleAssignLogService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 
 * webservice 接口实现
 *
 */
@ExcludeFromJacocoGeneratedReport
public class UserRoleService implements IUserRoleService {

	private static final Log LOGGER = LogFactory.getLog(UserRoleService.class);

	/**
	 * Dimension type codes compared with RoleRuleInfo.getDimensionType() in dealSingleDimVal and
	 * getOTDim. DIM_TYPE_ORG_TEAM is also the datasource filter in collectParamOrgDim.
	 */
	private static final String DIM_TYPE_BD = "basedata";
	private static final String DIM_TYPE_HRUB = "hrbu";
	private static final String DIM_TYPE_ORG_TEAM = "orgteam";

	/**
	 * Webservice - 批量用户分配权限
	 *
	 * @param permList 批量参数
	 * @return 用户分配权限接口返回参数
	 */
	public HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> permList) {
		// Logs the whole request as JSON before any validation, so rejected batches can still be
		// traced.
		LOGGER.info("kd.hr.hrcs.bussiness.service.perm.UserRoleService.batchUserAssignRole permList = {}", JSONArray.toJSONString(permList));
		// An empty or null list returns at once with success false but the SUCCESS response code,
		// so callers can tell this case apart only by the success flag.
		if (CollectionUtils.isEmpty(permList)) {
			HrApiResponse apiResult = new HrApiResponse();
			apiResult.setSuccess(false);
			apiResult.setErrorMessage("permList is empty");
			apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
			return apiResult;
		}
		// Collects user ids and role numbers in request order, duplicates included, for the
		// set-based lookups below.
		List<Long> userList = new ArrayList<>(permList.size());
		List<String> roleNumberList = new ArrayList<>(permList.size());
		QFilter permFileFilter = null;
		for (UserRoleBatchAssignBean detail : permList) {
			Long userId = detail.getUserId();
			String roleNumber = detail.getRoleNumber();
			Long orgId = detail.getOrgId();
			userList.add(userId);
			roleNumberList.add(roleNumber);
			// Each row adds a filter for that user's enabled permission files, narrowed to the
			// row's org when one is given. All row filters are OR-ed so a single query returns
			// candidate files for the whole batch. Example: rows (u1, org 5) and (u2, no org) give
			// (user=u1 and enabled and org=5) or (user=u2 and enabled).
			QFilter curPermFileFilter = new QFilter("user", QCP.equals, userId).and("permfileenable", QCP.equals, "1");
			if (null != orgId) {
				curPermFileFilter = curPermFileFilter.and(new QFilter("org", QCP.equals, orgId));
			}
			// The first row seeds the combined filter; every later row is OR-ed onto it.
			if (null == permFileFilter) {
				permFileFilter = curPermFileFilter;
				continue;
			}
			permFileFilter = permFileFilter.or(curPermFileFilter);
		}
		// The lookups run once per batch and feed both validateData and the param-building loop.
		// Their order matters: queryPermRoleMap fills roleIdList, and the role-based queries after
		// it read that list.
		Map<Long, Boolean> userMap = queryUserMap(userList);
		List<String> roleIdList = Lists.newArrayListWithExpectedSize(10);
		// roleIdList is an out-parameter: queryPermRoleMap adds the id of every perm_role found by
		// number, so unknown numbers contribute no id.
		Map<String, Pair<String, Boolean>> permRoleMap = queryPermRoleMap(roleNumberList, roleIdList);
		Map<String, Boolean> hrcsRoleMap = queryHrcsRoleMap(roleIdList);
		List<String> existDataRangeRoleIds = RoleMemberAssignServiceHelper.existDataRangeRoles(roleIdList);
		// Maps each user id, and each user id with an org, to the oldest enabled permission file
		// matched by any row filter, so a row with an org gets that org's file.
		Map<String, Long> existPfUserList = queryUserPermFileMap(permFileFilter);

		// Builds role id -> buca id -> dimension ids, and role id -> hrbucafunc ids. Only the
		// custom-data checks in validateData read these maps.
		Map<String, Map<Long, List<Long>>> allRoleBuCaDimMap = queryAllRoleBuCaDimMap(roleIdList);
		Map<String, List<Long>> roleBuMap = queryRoleBuMap(roleIdList);

		StringBuilder message = new StringBuilder();

		// Appends every problem from every row to message. Nothing is written unless all rows
		// pass.
		validateData(permList, message, userMap, permRoleMap, hrcsRoleMap, existDataRangeRoleIds, existPfUserList.keySet(), allRoleBuCaDimMap, roleBuMap);

		HrApiResponse apiResult = new HrApiResponse();
		if (message.length() > 0) {
			apiResult.setSuccess(false);
			// Drops the last character, which is the trailing punctuation of the final message.
			// For 'A。B。' the caller receives 'A。B'.
			apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
			apiResult.setCode(EnumResponseCode.FAIL.getCode());
			return apiResult;
		}

		List<UserRoleAssignParam> userRoleAssignParamList = Lists.newArrayListWithExpectedSize(permList.size());
		// A second pass over the same rows, now known to be valid, builds one assignment param per
		// row in request order.
		for (UserRoleBatchAssignBean detail : permList) {
			Long userId = detail.getUserId();
			String roleNumber = detail.getRoleNumber();
			Date validStart = detail.getValidStart();
			Date validEnd = detail.getValidEnd();
			boolean isCustomData = detail.isCustomData();
			Map<Long, UserBucaPermDataParam> bucaPermData = detail.getBucaPermData();
			Long creatorId = detail.getCreatorId();

			// get cannot miss here: validateData reports every unknown role number and every user
			// without a file, and any message returns above. So both roleId and permFileId are
			// present.
			String roleId = permRoleMap.get(roleNumber).getLeft();
			Long permFileId = existPfUserList.get(permFileKey(detail));
			// creatorId comes from the request body, not from the current request context.
			UserRoleAssignParam param = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, creatorId);
			param.setCustomData(isCustomData);
			// Marks the param's source as 'userRoleAdd' from 'mservice' with otherInfo
			// 'batchUserAssignRole'. These values travel with the param into RoleAssignService.
			AssignSource assignSource = param.getAssignSource();
			assignSource.setObType("userRoleAdd");
			assignSource.setPageSource("mservice");
			assignSource.setOtherInfo("batchUserAssignRole");
			assignSource.setSourceType("1");
			// Only custom rows carry a PermDataRangeParam holding the caller's per-buca data;
			// non-custom params carry none.
			if (isCustomData) {
				PermDataRangeParam dataRangeParam = new PermDataRangeParam();
				dataRangeParam.setBucaPermData(bucaPermData);
				param.setDataRangeParam(dataRangeParam);
			}
			userRoleAssignParamList.add(param);
		}
		LOGGER.info("kd.hr.hrcs.bussiness.service.perm.UserRoleService.batchUserAssignRole userRoleAssignParamList = {}", JSONArray.toJSONString(userRoleAssignParamList));
		// All params go in one call. The result map holds 'success', 'message' and 'code' as
		// strings, and a failure is passed straight back to the caller.
		Map<String, Object> assignResult = RoleAssignService.roleAssignUserBatch(userRoleAssignParamList);
		if (!HRStringUtils.equals((String) assignResult.get("success"), "true")) {
			apiResult.setSuccess(false);
			apiResult.setErrorMessage((String) assignResult.get("message"));
			apiResult.setCode((String) assignResult.get("code"));
			return apiResult;
		}

		apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
		apiResult.setSuccess(true);
		apiResult.setErrorMessage("user assign role success");
		// Caches are cleared only after a successful assignment, so a failed call leaves cached
		// permissions untouched.
		HRPermCacheMgr.clearAllCache();
		return apiResult;

	}

	/**
	 * Groups the hrbucafunc ids assigned to each role in the batch by role id. A role with no rows
	 * is absent from the map, and validateData treats that as an empty list.
	 */
	private Map<String, List<Long>> queryRoleBuMap(List<String> roleIdList) {
		DynamicObjectCollection roleBuColl = PermDBServiceHelper.roleBucafuncDBService.queryOriginalCollection("role,hrbucafunc",
				new QFilter[]{new QFilter("role", QCP.in, roleIdList)});
		Map<String, List<Long>> roleBuMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dy : roleBuColl) {
			String roleId = dy.getString("role");
			long hrbucafunc = dy.getLong("hrbucafunc");
			List<Long> roleBuIds = roleBuMap.computeIfAbsent(roleId, key -> Lists.newArrayListWithExpectedSize(10));
			roleBuIds.add(hrbucafunc);
		}
		return roleBuMap;
	}

	/**
	 * Reads hrcs_roledimension for all batch roles and nests the rows. Example: rows (r1, f1, d1),
	 * (r1, f1, d2), (r1, f2, d3) give {r1: {f1: [d1, d2], f2: [d3]}}.
	 */
	private Map<String, Map<Long, List<Long>>> queryAllRoleBuCaDimMap(List<String> roleIdList) {
		HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
		DynamicObjectCollection roleDimColl = roleDimHelper.queryOriginalCollection("role,dimension.id,bucafunc.id", new QFilter[]{new QFilter("role", QCP.in, roleIdList)});
		Map<String, Map<Long, List<Long>>> allRoleBuCaDimMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject roleDim : roleDimColl) {
			String roleId = roleDim.getString("role");
			long bucaId = roleDim.getLong("bucafunc.id");
			long dimId = roleDim.getLong("dimension.id");

			// computeIfAbsent creates the nested map or list the first time a role or buca id is
			// seen.
			Map<Long, List<Long>> roleBuCaDimMap = allRoleBuCaDimMap.computeIfAbsent(roleId, it -> Maps.newHashMapWithExpectedSize(16));
			List<Long> dimList = roleBuCaDimMap.computeIfAbsent(bucaId, key -> Lists.newArrayListWithExpectedSize(10));
			dimList.add(dimId);
		}
		return allRoleBuCaDimMap;
	}

	/**
	 * Rows come sorted by createtime ascending, so keeping only the first row per user, and per
	 * user and org, maps each to the oldest matching enabled file. The filter is null only for an empty permList,
	 * which the caller rejects before this point.
	 */
	private Map<String, Long> queryUserPermFileMap(QFilter permFileFilter) {
		HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
		DynamicObjectCollection permFileColl = permFileHelper.queryOriginalCollection("id,user.id,org.id,permfileenable",
				new QFilter[]{permFileFilter},"createtime asc");
		Map<String, Long> userPermFileMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject permFile : permFileColl) {
			long userId = permFile.getLong("user.id");
			long permFileId = permFile.getLong("id");
			// putIfAbsent keeps the first, oldest file; later files for the same user, or the same
			// user and org, are ignored.
			userPermFileMap.putIfAbsent(String.valueOf(userId), permFileId);
			userPermFileMap.putIfAbsent(userId + "@" + permFile.getLong("org.id"), permFileId);
		}
		return userPermFileMap;
	}

	/**
	 * The key of a row's permission file in queryUserPermFileMap: the user id, with the org id
	 * when the row names one.
	 */
	private static String permFileKey(UserRoleBatchAssignBean detail) {
		return null == detail.getOrgId() ? String.valueOf(detail.getUserId()) : detail.getUserId() + "@" + detail.getOrgId();
	}

	/**
	 * Maps HR role id to whether its property equals '1'; validateData reads this as enableCustom.
	 * On a duplicate id the later row is kept.
	 */
	private Map<String, Boolean> queryHrcsRoleMap(List<String> roleIds) {
		DynamicObjectCollection hrRoleDyns = RoleDBServiceHelper.queryHrRoleDyns(roleIds);
		return hrRoleDyns
				.stream()
				.collect(Collectors.toMap(it -> it.getString("id"), it -> HRStringUtils.equals(it.getString("property"), "1"), (oldValue, newValue) -> newValue));
	}

	/**
	 * Keyed by role number. The Pair's left is the role id and its right is whether enable equals
	 * '1'. A duplicate number overwrites the map entry, while roleIdList still receives each id.
	 */
	private Map<String, Pair<String, Boolean>> queryPermRoleMap(List<String> roleNumberList, List<String> roleIdList) {
		HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
		DynamicObjectCollection permRoleDyColl = roleHelper.queryOriginalCollection("id,number,enable", new QFilter[]{new QFilter("number", QCP.in, roleNumberList)});
		Map<String, Pair<String, Boolean>> permRoleMap = Maps.newHashMapWithExpectedSize(permRoleDyColl.size());
		for (DynamicObject permRole : permRoleDyColl) {
			String roleId = permRole.getString("id");
			roleIdList.add(roleId);
			permRoleMap.put(permRole.getString("number"), Pair.of(roleId, HRStringUtils.equals(permRole.getString("enable"), "1")));
		}
		return permRoleMap;
	}

	/**
	 * Maps user id to its isforbidden flag. An id missing from the result is reported by
	 * validateData as a user that does not exist.
	 */
	private Map<Long, Boolean> queryUserMap(List<Long> userList) {
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
		DynamicObjectCollection userDyColl = userHelper.queryOriginalCollection("id,isforbidden",new QFilter[]{new QFilter("id", QCP.in, userList)});
		return userDyColl.stream().collect(Collectors.toMap(it -> it.getLong("id"),it -> it.getBoolean("isforbidden"), (newVal, oldVal) -> newVal));
	}

	/**
	 * Checks each row against the preloaded maps and appends readable messages to the shared
	 * builder. Per-row errors are first collected in curMessage; when any exist they are appended
	 * and the custom-data structure checks are skipped for that row. Checks that append to message
	 * directly do not cause that skip.
	 */
	private void validateData(List<UserRoleBatchAssignBean> permList,
							  StringBuilder message,
							  Map<Long, Boolean> userMap,
							  Map<String, Pair<String, Boolean>> permRoleMap,
							  Map<String, Boolean> hrcsRoleMap,
							  List<String> existDataRangeRoleIds,
							  Set<String> existPfUserList,
							  Map<String, Map<Long, List<Long>>> allRoleBuCaDimMap,
							  Map<String, List<Long>> roleBuMap) {
		// Rows are validated independently and messages from every failing row accumulate, so one
		// call reports all problems in the batch.
		for (UserRoleBatchAssignBean detail : permList) {
			Long userId = detail.getUserId();
			String roleNumber = detail.getRoleNumber();
			Date validStart = detail.getValidStart();
			Date validEnd = detail.getValidEnd();
			boolean isCustomData = detail.isCustomData();
			Map<Long, UserBucaPermDataParam> bucaPermData = detail.getBucaPermData();
			StringBuilder curMessage = new StringBuilder();

			if (!userMap.containsKey(userId)) {
				curMessage.append(ResManager.loadKDString("用户%s不存在。", "UserRoleService_23", "hrmp-hrcs-business", userId));
			} else {
				// Unboxing is guarded by the containsKey check in the branch above.
				boolean isForbidden = userMap.get(userId);
				if (isForbidden) {
					curMessage.append(ResManager.loadKDString("用户%s已被禁用，无法分配角色。", "UserRoleService_24", "hrmp-hrcs-business", userId));
				}
			}
			// A user is absent from this set when no enabled file matched that user's row filter,
			// including the org condition.
			if (!existPfUserList.contains(permFileKey(detail))) {
				message.append(ResManager.loadKDString("用户%s无可用的权限档案。", "UserRoleService_25", "hrmp-hrcs-business", userId));
			}

			String permRoleId = null;
			// The enable flag and HR role checks need a resolved role, so permRoleId stays null
			// when the number is unknown.
			if (!permRoleMap.containsKey(roleNumber)) {
				curMessage.append(ResManager.loadKDString("角色“%s”不存在。", "UserRoleService_26", "hrmp-hrcs-business", roleNumber));
			} else {
				Pair<String, Boolean> permRoleInfo = permRoleMap.get(roleNumber);
				if (!permRoleInfo.getRight()) {
					message.append(ResManager.loadKDString("当前角色已禁用，不允许分配用户。", "UserRoleService_4", "hrmp-hrcs-business"));
				}
				permRoleId = permRoleInfo.getLeft();
				// The platform role must also have an HR role record, whose property flag decides
				// whether per-user custom data is allowed.
				if (!hrcsRoleMap.containsKey(permRoleId)) {
					message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business"));
				} else {
					boolean enableCustom = hrcsRoleMap.get(permRoleId);
					if (!enableCustom && isCustomData) {
						message.append(ResManager.loadKDString("该角色不允许自定义。", "UserRoleService_5", "hrmp-hrcs-business"));
					}
					// A custom row with a null or empty data map goes into curMessage. That also
					// skips the structure loop below, which calls size() on the map.
					if (isCustomData && MapUtils.isEmpty(bucaPermData)) {
						curMessage.append(ResManager.loadKDString("用户自定义必须设置数据范围；", "UserRoleService_22", "hrmp-hrcs-business"));
					}

					// Rejects a non-custom assignment when the role allows customization but
					// existDataRangeRoleIds does not contain it.
					boolean existRange = existDataRangeRoleIds.contains(permRoleId);
					if (enableCustom && !existRange && !isCustomData) {
						curMessage.append(ResManager.loadKDString("角色数据范围空，不能设置不允许自定义", "UserRoleService_13", "hrmp-hrcs-business"));
					}
				}
			}
			// Date errors also land in curMessage, so an invalid period skips the custom-data
			// checks as well.
			validateTime(validStart, validEnd, curMessage);
			if (curMessage.length() > 0) {
				message.append(curMessage);
				continue;
			}
			// 功能权限(职能)&数据权限+组织是否存在校验
			if (isCustomData) {
				// Four accumulators for this row: buca ids not on the role; per buca, dimensions
				// the user filled that the role lacks; per buca, org ids that do not exist; and
				// per buca, role dimensions the user left unfilled.
				Set<Long> roleNoBuCaIds = new HashSet<>(bucaPermData.size());
				// key:buCaId value:roleNoDimIds
				Map<Long, Set<Long>> roleNoDimIds = new HashMap<>(bucaPermData.size());
				Map<Long, Set<Long>> roleNoOrgIds = new HashMap<>(bucaPermData.size());
				Map<Long, List<Long>> urLackDim = new HashMap<>(bucaPermData.size());

				// Roles missing from the preloaded maps fall back to empty collections, so every
				// requested buca id then counts as not belonging to the role.
				Map<Long, List<Long>> roleBuCaDimMap = allRoleBuCaDimMap.getOrDefault(permRoleId, Maps.newLinkedHashMapWithExpectedSize(0));
				List<Long> roleBuIds = roleBuMap.getOrDefault(permRoleId, Lists.newArrayListWithExpectedSize(0));
				// Iterates the requested buca entries, not the role's. Role functions missing from
				// the request are found afterwards by a set difference.
				for (Map.Entry<Long, UserBucaPermDataParam> entry : bucaPermData.entrySet()) {
					Long buCaId = entry.getKey();
					List<Long> dimIds = roleBuCaDimMap.getOrDefault(buCaId, Lists.newArrayListWithExpectedSize(0));
					// A buca id outside the role's functions is recorded, and its data is not
					// inspected further.
					if (!roleBuIds.contains(buCaId)) {
						roleNoBuCaIds.add(buCaId);
						continue;
					}
					// 职能+维度
					Set<Long> filledDimIds = new HashSet<>(16);
					// queryNotExistOrg runs one bos_org query per accepted buca entry and records
					// the org ids it did not find.
					UserBucaPermDataParam userBucaPermDataParam = entry.getValue();
					// 组织是否存在
					queryNotExistOrg(userBucaPermDataParam, roleNoOrgIds);
					// 比较2边的维度
					List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();
					// Compares the dimension ids used in the user's groups with the role's
					// dimensions for this buca. Example: role dims [d1, d2] and user dims d2 and
					// d3 give roleBuDimCopy [d1] (missing) and filledDimIds {d3} (not on the
					// role).
					if (CollectionUtils.isNotEmpty(userDimGroupData)) {
						userDimGroupData.forEach(it -> filledDimIds.addAll(it.getDimValuesMap().keySet()));
						// Works on a copy so that removeAll leaves the role's list in the
						// preloaded map unchanged.
						List<Long> roleBuDimCopy = Lists.newArrayList(dimIds);
						roleBuDimCopy.removeAll(filledDimIds);
						// 角色维度
						dimIds.forEach(filledDimIds::remove);
						// 不属于角色的维度
						if (CollectionUtils.isNotEmpty(filledDimIds)) {
							roleNoDimIds.put(buCaId, filledDimIds);
						}
						if (CollectionUtils.isNotEmpty(roleBuDimCopy)) {
							// 用户角色缺少的维度
							urLackDim.put(buCaId, roleBuDimCopy);
						}
					} else {
						// With no dimension groups supplied, every role dimension for the buca
						// counts as missing; the role's own list is stored without copying.
						if (CollectionUtils.isNotEmpty(dimIds)) {
							// 用户角色缺少的维度
							urLackDim.put(buCaId, dimIds);
						}
					}
				}

				// Messages are built in a fixed order: functions not on the role, role functions
				// the user omitted, foreign dimensions, missing dimensions, then unknown orgs.
				if (CollectionUtils.isNotEmpty(roleNoBuCaIds)) {
					String noBuStr = roleNoBuCaIds.stream().map(Object::toString).collect(Collectors.joining(","));
					message.append(ResManager.loadKDString("角色无以下职能：%s。", "UserRoleService_7", "hrmp-hrcs-business", noBuStr));
				}
				// Custom data must cover every function of the role; role function ids absent from
				// the request keys are reported. Example: role functions {f1, f2} with request
				// {f1} reports f2.
				Set<Long> filledRoleBus = bucaPermData.keySet();
				HashSet<Long> roleBuIdCopy = Sets.newHashSet(roleBuIds);
				roleBuIdCopy.removeAll(filledRoleBus);
				if (CollectionUtils.isNotEmpty(roleBuIdCopy)) {
					String roleBuIdCopyStr = roleBuIdCopy.stream().map(Object::toString).collect(Collectors.joining(","));
					message.append(ResManager.loadKDString("用户角色缺少以下职能：%s。", "UserRoleService_14", "hrmp-hrcs-business", roleBuIdCopyStr));
				}
				// Each buca with foreign dimensions gets its own message naming the buca id and
				// the comma-joined dimension ids.
				if (MapUtils.isNotEmpty(roleNoDimIds)) {
					for (Map.Entry<Long, Set<Long>> entry : roleNoDimIds.entrySet()) {
						Long buId = entry.getKey();
						String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
						message.append(String.format(ResManager.loadKDString("职能%1$s下无以下维度：%2$s。", "UserRoleService_8", "hrmp-hrcs-business"), buId, dimIdStr));

					}
				}
				if (MapUtils.isNotEmpty(urLackDim)) {
					for (Map.Entry<Long, List<Long>> entry : urLackDim.entrySet()) {
						Long buId = entry.getKey();
						String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
						message.append(String.format(ResManager.loadKDString("职能%1$s下缺少以下维度：%2$s。", "UserRoleService_15", "hrmp-hrcs-business"), buId, dimIdStr));
					}
				}
				// In the batch path org messages are added in the same pass, whereas
				// userAssignRole reports them only after the function and dimension checks pass.
				if (MapUtils.isNotEmpty(roleNoOrgIds)) {
					for (Map.Entry<Long, Set<Long>> entry : roleNoOrgIds.entrySet()) {
						Long buId = entry.getKey();
						String orgIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
						message.append(String.format(ResManager.loadKDString("职能%1$s的组织：%2$s不存在。", "UserRoleService_12", "hrmp-hrcs-business"), buId, orgIdStr));
					}
				}
			}
		}
	}

	/**
	 * When the global validity-time switch is on, both dates are required. Regardless of the
	 * switch, an end day earlier than the start day is rejected when both dates exist. Messages go
	 * into the given builder, so the caller decides whether they count as row errors.
	 */
	private void validateTime(Date validStart, Date validEnd, StringBuilder message) {
		boolean startNotNull = null != validStart;
		boolean endNotNull = null != validEnd;
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		if (enableValidateTime) {
			if (!startNotNull) {
				message.append(ResManager.loadKDString("有效开始日期不能为空。", "UserRoleService_10", "hrmp-hrcs-business"));
			}
			if (!endNotNull) {
				message.append(ResManager.loadKDString("有效结束日期不能为空。", "UserRoleService_11", "hrmp-hrcs-business"));
			}
		}
		if (startNotNull && endNotNull) {
			if (HRDateTimeUtils.dayBefore(validEnd, validStart)) {
				message.append(ResManager.loadKDString("有效结束日期不能早于有效开始日期；", "UserRoleService_6", "hrmp-hrcs-business"));
			}
		}
	}

	/**
	 * Webservice - 用户分配权限
	 *
	 * @param userId         用户Id
	 * @param roleNumber     角色编码
	 * @param validStart     生效日期
	 * @param validEnd       失效日期
	 * @param isCustomData   用户自定义
	 * @param bucaPermData 数据范围
	 * @param creatorId      操作人
	 * @return 用户分配权限接口返回参数
	 */
	public HrApiResponse userAssignRole(Long userId,
										String roleNumber,
										Date validStart,
										Date validEnd,
										boolean isCustomData,
										Map<Long, UserBucaPermDataParam> bucaPermData,
										Long creatorId) {
		// Validates one user/role request with single-record queries and returns early in stages:
		// basic checks, then function coverage, then dimensions, then org existence. Later-stage
		// messages therefore appear only after earlier stages pass.
		HrApiResponse<Map<String, Object>> apiResult = new HrApiResponse<>();
		StringBuilder message = new StringBuilder();
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
		// Loads only isforbidden; a null row means the user id does not exist.
		DynamicObject userDy = userHelper.queryOriginalOne("isforbidden", userId);
		if (null == userDy) {
			message.append(ResManager.loadKDString("用户不存在；", "UserRoleService_1", "hrmp-hrcs-business"));
		} else {
			boolean isForbidden = userDy.getBoolean("isforbidden");
			if (isForbidden) {
				message.append(ResManager.loadKDString("当前用户为禁用状态，不允许分配角色。", "UserRoleService_2", "hrmp-hrcs-business"));
			}
		}
		String permRoleId = null;
		HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
		DynamicObject permRoleDy = roleHelper.queryOriginalOne("id,enable",
				new QFilter("number", QCP.equals, roleNumber));
		if (null == permRoleDy) {
			message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business"));
		} else {
			boolean enable = permRoleDy.getString("enable").equals("1");
			if (!enable) {
				message.append(ResManager.loadKDString("当前角色已禁用，不允许分配用户。", "UserRoleService_4", "hrmp-hrcs-business"));
			}

			// permRoleId is kept for loading the role's dimensions and functions once validation
			// passes.
			permRoleId = permRoleDy.getString("id");
			DynamicObject hrRoleDyn = RoleDBServiceHelper.queryHrRoleDyn(permRoleId);
			if (null == hrRoleDyn) {
				message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business"));
			} else {
				boolean enableCustom = HRStringUtils.equals(hrRoleDyn.getString("property"),"1");
				if (!enableCustom && isCustomData) {
					message.append(ResManager.loadKDString("该角色不允许自定义。", "UserRoleService_5", "hrmp-hrcs-business"));
				}
				if (isCustomData && MapUtils.isEmpty(bucaPermData)) {
					message.append(ResManager.loadKDString("用户自定义必须设置数据范围；", "UserRoleService_22", "hrmp-hrcs-business"));
				}

				// The same rule as in the batch path, but data-range existence is checked for this
				// one role.
				boolean existRange = RoleMemberAssignServiceHelper.roleExistDataRange(permRoleDy.getString("id"));
				if (enableCustom && !existRange && !isCustomData) {
					message.append(ResManager.loadKDString("角色数据范围空，不能设置不允许自定义", "UserRoleService_13", "hrmp-hrcs-business"));
				}
			}
		}
		boolean startNotNull = null != validStart;
		boolean endNotNull = null != validEnd;
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		// The same date rules as validateTime, written inline.
		if (enableValidateTime) {
			if (!startNotNull) {
				message.append(ResManager.loadKDString("有效开始日期不能为空。", "UserRoleService_10", "hrmp-hrcs-business"));
			}
			if (!endNotNull) {
				message.append(ResManager.loadKDString("有效结束日期不能为空。", "UserRoleService_11", "hrmp-hrcs-business"));
			}
		}
		if (startNotNull && endNotNull) {
			if (HRDateTimeUtils.dayBefore(validEnd, validStart)) {
				message.append(ResManager.loadKDString("有效结束日期不能早于有效开始日期；", "UserRoleService_6", "hrmp-hrcs-business"));
			}
		}
		HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
		// Takes the user's oldest enabled permission file with no org condition, unlike the batch
		// path, which can narrow by org.
		DynamicObject permFile = permFileHelper.queryOriginalOne("id,permfileenable",new QFilter[]{new QFilter("user", QCP.equals, userId)
				.and("permfileenable", QCP.equals, "1")},"createtime asc");
		if (null == permFile) {
			message.append(ResManager.loadKDString("当前用户权限档案不可用。", "UserRoleService_9", "hrmp-hrcs-business"));
		}
		// First-stage exit: any user, role, date or permission-file problem stops before the
		// dimension queries run.
		if (message.length() > 0) {
			apiResult.setSuccess(false);
			apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
			apiResult.setCode(EnumResponseCode.FAIL.getCode());
			return apiResult;
		}

		// Builds buca id -> dimension ids for this role alone, the single-role form of
		// queryAllRoleBuCaDimMap.
		HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
		DynamicObjectCollection roleDimColl = roleDimHelper.queryOriginalCollection("dimension.id,bucafunc.id",
				new QFilter[]{new QFilter("role", QCP.equals, permRoleId)});
		Map<Long, List<Long>> roleBuCaDimMap = new HashMap<>(16);
		for (DynamicObject roleDim : roleDimColl) {
			long bucaId = roleDim.getLong("bucafunc.id");
			long dimId = roleDim.getLong("dimension.id");

			roleBuCaDimMap.computeIfAbsent(bucaId, key -> Lists.newArrayListWithExpectedSize(10)).add(dimId);
		}
		// The role's hrbucafunc ids, read the same way queryRoleBuMap reads them, but for one
		// role.
		List<Long> roleBuIds = PermDBServiceHelper.roleBucafuncDBService
				.queryOriginalCollection("hrbucafunc", new QFilter[]{new QFilter("role", QCP.equals, permRoleId)})
				.stream()
				.map(it -> it.getLong("hrbucafunc"))
				.collect(Collectors.toList());
		int orgCount = 0;
		// bucaPermData is non-empty here, because a custom request with an empty map already
		// failed the first stage.
		if (isCustomData) {
			Set<Long> roleNoBuCaIds = new HashSet<>(bucaPermData.size());
			// key:buCaId value:roleNoDimIds
			Map<Long, Set<Long>> roleNoDimIds = new HashMap<>(bucaPermData.size());
			Map<Long, Set<Long>> roleNoOrgIds = new HashMap<>(bucaPermData.size());
			Map<Long, List<Long>> urLackDim = new HashMap<>(bucaPermData.size());
			// The same per-buca comparison as in validateData: unknown functions, foreign and
			// missing dimensions, and missing orgs are collected.
			for (Map.Entry<Long, UserBucaPermDataParam> entry : bucaPermData.entrySet()) {
				orgCount += entry.getValue().getOrgInfos().size();
				Long buCaId = entry.getKey();
				List<Long> dimIds = roleBuCaDimMap.getOrDefault(buCaId, Lists.newArrayListWithExpectedSize(0));
				if (!roleBuIds.contains(buCaId)) {
					roleNoBuCaIds.add(buCaId);
					continue;
				}
				// 职能+维度
				Set<Long> filledDimIds = new HashSet<>(16);
				UserBucaPermDataParam userBucaPermDataParam = entry.getValue();
				// 组织是否存在
				queryNotExistOrg(userBucaPermDataParam, roleNoOrgIds);
				// 比较2边的维度
				List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();
				if (CollectionUtils.isNotEmpty(userDimGroupData)) {
					userDimGroupData.forEach(it -> filledDimIds.addAll(it.getDimValuesMap().keySet()));
					List<Long> roleBuDimCopy = Lists.newArrayList(dimIds);
					roleBuDimCopy.removeAll(filledDimIds);
					// 角色维度
					dimIds.forEach(filledDimIds::remove);
					// 不属于角色的维度
					if (CollectionUtils.isNotEmpty(filledDimIds)) {
						roleNoDimIds.put(buCaId, filledDimIds);
					}
					if (CollectionUtils.isNotEmpty(roleBuDimCopy)) {
						// 用户角色缺少的维度
						urLackDim.put(buCaId, roleBuDimCopy);
					}
				} else {
					if (CollectionUtils.isNotEmpty(dimIds)) {
						// 用户角色缺少的维度
						urLackDim.put(buCaId, dimIds);
					}
				}
			}

			if (CollectionUtils.isNotEmpty(roleNoBuCaIds)) {
				String noBuStr = roleNoBuCaIds.stream().map(Object::toString).collect(Collectors.joining(","));
				message.append(ResManager.loadKDString("角色无以下职能：%s。", "UserRoleService_7", "hrmp-hrcs-business", noBuStr));
			}
			// The same set difference as in validateData: role functions not among the request
			// keys are reported as missing.
			Set<Long> filledRoleBus = bucaPermData.keySet();
			HashSet<Long> roleBuIdCopy = Sets.newHashSet(roleBuIds);
			roleBuIdCopy.removeAll(filledRoleBus);
			if (CollectionUtils.isNotEmpty(roleBuIdCopy)) {
				String roleBuIdCopyStr = roleBuIdCopy.stream().map(Object::toString).collect(Collectors.joining(","));
				message.append(ResManager.loadKDString("用户角色缺少以下职能：%s。", "UserRoleService_14", "hrmp-hrcs-business", roleBuIdCopyStr));
			}
			// Second-stage exit: function mismatches are reported alone, before any dimension
			// message.
			if (message.length() > 0) {
				apiResult.setSuccess(false);
				apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
				apiResult.setCode(EnumResponseCode.FAIL.getCode());
				return apiResult;
			}

			if (MapUtils.isNotEmpty(roleNoDimIds)) {
				for (Map.Entry<Long, Set<Long>> entry : roleNoDimIds.entrySet()) {
					Long buId = entry.getKey();
					String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
					message.append(String.format(ResManager.loadKDString("职能%1$s下无以下维度：%2$s。", "UserRoleService_8", "hrmp-hrcs-business"), buId, dimIdStr));

				}
			}
			if (MapUtils.isNotEmpty(urLackDim)) {
				for (Map.Entry<Long, List<Long>> entry : urLackDim.entrySet()) {
					Long buId = entry.getKey();
					String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
					message.append(String.format(ResManager.loadKDString("职能%1$s下缺少以下维度：%2$s。", "UserRoleService_15", "hrmp-hrcs-business"), buId, dimIdStr));
				}
			}
			// Third-stage exit for dimension mismatches; org problems surface only when the
			// dimensions agree.
			if (message.length() > 0) {
				apiResult.setSuccess(false);
				apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
				apiResult.setCode(EnumResponseCode.FAIL.getCode());
				return apiResult;
			}


			if (MapUtils.isNotEmpty(roleNoOrgIds)) {
				for (Map.Entry<Long, Set<Long>> entry : roleNoOrgIds.entrySet()) {
					Long buId = entry.getKey();
					String orgIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
					message.append(String.format(ResManager.loadKDString("职能%1$s的组织：%2$s不存在。", "UserRoleService_12", "hrmp-hrcs-business"), buId, orgIdStr));
				}
			}
			if (message.length() > 0) {
				apiResult.setSuccess(false);
				apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
				apiResult.setCode(EnumResponseCode.FAIL.getCode());
				return apiResult;
			}
		}

		// Never true at this point, because a missing role already appended a message and returned
		// in the first stage.
		if (null == permRoleDy) {
			apiResult.setSuccess(false);
			apiResult.setErrorMessage("role not exist");
			apiResult.setCode(EnumResponseCode.FAIL.getCode());
			return apiResult;
		}

		// permFile is non-null here, because a missing file returned in the first stage.
		UserRoleAssignParam param = new UserRoleAssignParam(permFile.getLong("id"), permRoleDy.getString("id"),
				validStart, validEnd, creatorId);
		param.setCustomData(isCustomData);
		// The source markers match the batch path except otherInfo, which is 'userAssignRole'.
		AssignSource assignSource = param.getAssignSource();
		assignSource.setObType("userRoleAdd");
		assignSource.setPageSource("mservice");
		assignSource.setOtherInfo("userAssignRole");
		assignSource.setSourceType("1");
		if (isCustomData) {
			PermDataRangeParam dataRangeParam = new PermDataRangeParam();
			dataRangeParam.setBucaPermData(bucaPermData);
			param.setDataRangeParam(dataRangeParam);
		}
		// Wraps the single param in a list to reuse the batch assignment service.
		Map<String, Object> assignResult = RoleAssignService.roleAssignUserBatch(Lists.newArrayList(param));
		if (!HRStringUtils.equals((String) assignResult.get("success"), "true")) {
			apiResult.setSuccess(false);
			apiResult.setErrorMessage((String) assignResult.get("message"));
			apiResult.setCode((String) assignResult.get("code"));
			return apiResult;
		}

		apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
		apiResult.setSuccess(true);
		apiResult.setErrorMessage("user assign role success");
		// After the assignment call, reads relateId from the param's AssignSource and returns it
		// under the key 'relatId'.
		Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
		data.put("relatId", param.getAssignSource().getRelateId());
		apiResult.setData(data);
		HRPermCacheMgr.clearAllCache();
		return apiResult;

	}

	/**
	 * Queries bos_org for the org ids keyed in the param's orgInfos and records the ids not found
	 * under the param's own getBucaId(), not the map key. Example: orgInfos keys {1, 2, 3} with
	 * {1, 3} found records bucaId -> {2}.
	 */
	private void queryNotExistOrg(UserBucaPermDataParam userBucaPermDataParam, Map<Long, Set<Long>> roleNoOrgIds) {
		Long buCaId = userBucaPermDataParam.getBucaId();
		Set<Long> longs = userBucaPermDataParam.getOrgInfos().keySet();
		// Copies the key set so that removeAll below does not remove entries from the caller's
		// orgInfos map.
		Set<Long> orgIds = Sets.newHashSet(longs);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org");
		Set<Long> existIds = serviceHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("id", QCP.in, orgIds)}).stream().
				map(it -> it.getLong("id")).collect(Collectors.toSet());
		orgIds.removeAll(existIds);
		if (CollectionUtils.isNotEmpty(orgIds)) {
			roleNoOrgIds.put(buCaId, orgIds);
		}
	}

	/**
	 * Webservice - 用户删除权限
	 *
	 * @param userRoleList 批量参数
	 * @return 用户删除权限接口返回参数
	 */
	public HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList) {
		LOGGER.info("kd.hr.hrcs.bussiness.service.perm.UserRoleService.batchDeleteUserRole userRoleList = {}", JSONArray.toJSONString(userRoleList));
		// Each triple is (user id, role number, optional org id). A null org matches the user's
		// relations for that role in every permission file.
		Set<Long> userIds = Sets.newHashSetWithExpectedSize(userRoleList.size());
		Set<String> roleNumbers = Sets.newHashSetWithExpectedSize(userRoleList.size());
		for (Triple<Long, String, Long> info : userRoleList) {
			userIds.add(info.getLeft());
			roleNumbers.add(info.getMiddle());
		}
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
		// Existence is checked with set-based queries over the distinct users and role numbers.
		DynamicObjectCollection userDyColl = userHelper.queryOriginalCollection("id",
				new QFilter[]{new QFilter("id", QCP.in, userIds)});
		List<Long> existUserIds = userDyColl.stream().map(it -> it.getLong("id")).collect(Collectors.toList());
		HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
		// Maps role number to id; toMap passes the existing value first, so a repeated number
		// keeps its first row.
		Map<String, String> existRoleMap = roleHelper
				.queryOriginalCollection("id,number", new QFilter[]{new QFilter("number", QCP.in, roleNumbers)})
				.stream()
				.collect(Collectors.toMap(it -> it.getString("number"), it -> it.getString("id"), (newVal, oldVal) -> newVal));
		HrApiResponse apiResult = new HrApiResponse();
		StringBuilder message = new StringBuilder();
		for (Triple<Long, String, Long> userRoleInfo : userRoleList) {
			Long userId = userRoleInfo.getLeft();
			String roleNumber = userRoleInfo.getMiddle();
			// All missing users and roles are reported together, before anything is deleted.
			if (!existUserIds.contains(userId)) {
				message.append(ResManager.loadKDString("用户%s不存在。", "UserRoleService_23", "hrmp-hrcs-business", userId));
			}
			if (!existRoleMap.containsKey(roleNumber)) {
				message.append(ResManager.loadKDString("角色“%s”不存在。", "UserRoleService_26", "hrmp-hrcs-business", roleNumber));
			}
		}
		if (message.length() > 0) {
			apiResult.setSuccess(false);
			apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
			apiResult.setCode(EnumResponseCode.FAIL.getCode());
			return apiResult;
		}
		// The same OR-chain pattern as batchUserAssignRole: one filter selects every matching
		// relation, with the org matched through permfile.org when given.
		QFilter deleteFilter = null;
		for (Triple<Long, String, Long> userRoleInfo : userRoleList) {
			Long userId = userRoleInfo.getLeft();
			String roleNumber = userRoleInfo.getMiddle();
			Long buId = userRoleInfo.getRight();
			// existRoleMap.get cannot miss, because unknown numbers returned above.
			QFilter curFilter = new QFilter("user", QCP.equals, userId).and("role", QCP.equals, existRoleMap.get(roleNumber));
			if (null != buId) {
				curFilter = curFilter.and(new QFilter("permfile.org", QCP.equals, buId));
			}
			if (null == deleteFilter) {
				deleteFilter = curFilter;
				continue;
			}
			deleteFilter = deleteFilter.or(curFilter);
		}
		if (null == deleteFilter) {
			apiResult.setSuccess(false);
			apiResult.setErrorMessage("userRoleList is empty");
			apiResult.setCode(EnumResponseCode.FAIL.getCode());
			return apiResult;
		}
		List<String> permUserRoleIds;
		// Stage one runs in a new transaction. It loads the relations, builds before-images for
		// the delete log, then deletes the relations and their dependent rows. Any exception rolls
		// back and returns failure before perm_userrole is touched.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// 删除 hrcs_userrolerelat， hrcs_userrole， hrcs_userroledimgrp， hrcs_userroleexdimgrp， hrcs_userdatarule， hrcs_userfield
				HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
				// 需要删除日志
				DynamicObject[] userRoleRelates = userRoleRelateHelper.loadDynamicObjectArray(new QFilter[]{deleteFilter});
				// These relation ids drive every child deletion below.
				List<Long> userRoleRelateIds = Arrays.stream(userRoleRelates).map(it -> it.getLong("id")).collect(Collectors.toList());

				List<UserRoleAssignParam> deletePermLogpParams = Lists.newArrayListWithCapacity(16);
				// Building log params is best-effort: an exception is logged, and deletion goes
				// ahead with whatever params were built.
				try {
					for (DynamicObject userRoleRelate : userRoleRelates) {
						String customenable = userRoleRelate.getString("customenable");
						String roleId = userRoleRelate.getString("role.id");
						// Custom relations ('1') get their before-image from
						// RoleAssignParamBuilder. Others get a plain param built from the
						// relation's file, role and dates, with the current request user as
						// creator.
						if (HRStringUtils.equals("1", customenable)) {
							UserRoleAssignParam userRoleAssignParam = RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(roleId, userRoleRelate.getLong("id"));
							deletePermLogpParams.add(userRoleAssignParam);
						} else {
							long permFileId = userRoleRelate.getLong("permfile.id");
							Date validStart = userRoleRelate.getDate("validstart");
							Date validEnd = userRoleRelate.getDate("validend");
							UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, roleId,
									validStart, validEnd, RequestContext.get().getCurrUserId());

							AssignSource assignSource = beforeParam.getAssignSource();
							assignSource.setRelateId(userRoleRelate.getLong("id"));
							deletePermLogpParams.add(beforeParam);
							// 补充资源标识，方案名等信息
							RoleAssignLogBussinessHelper.setSourceTypeAndSchemeName(beforeParam.getAssignSource(), userRoleRelate.getLong("id"));
						}
					}
				} catch (Exception exception) {
					LOGGER.error("RoleMemberAssignNewPlugin generate UserRoleAssignParam error", exception);
				}
				// Relations are deleted first. The children are matched by the ids collected above
				// rather than by a join, so the id list must be captured before this call.
				userRoleRelateHelper.delete(userRoleRelateIds.toArray(new Long[0]));

				//hrcs_userrole
				HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
				// The userrolepf values are read before the hrcs_userrole rows go. They are the
				// perm_userrole ids removed in stage two.
				QFilter permUserRoleFilter = new QFilter("userrolerealt", QCP.in, userRoleRelateIds);
				QFilter[] qFilters = {permUserRoleFilter};
				// permUserRoleIds is assigned inside the try, and the catch returns, so it is
				// always set when stage two runs.
				permUserRoleIds = userRoleHelper.queryOriginalCollection("userrolepf", qFilters).stream().map(it -> it.getString("userrolepf")).collect(Collectors.toList());
				userRoleHelper.deleteByFilter(qFilters);
				//hrcs_userroledimgrp
				QFilter userRoleDimGrpFilter = new QFilter("userrolerelat", QCP.in, userRoleRelateIds);
				QFilter[] grpFilters = {userRoleDimGrpFilter};
				// The dimension-group and excluded-dimension-group tables share grpFilters on
				// userrolerelat.
				PermDBServiceHelper.userRoleDimGrpDBService.deleteByFilter(grpFilters);
				//hrcs_userroleexdimgrp
				HRBaseServiceHelper userRoleReDimGrpHelper = new HRBaseServiceHelper("hrcs_userroleexdimgrp");
				userRoleReDimGrpHelper.deleteByFilter(grpFilters);
				//hrcs_userdatarule
				HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
				QFilter userDataRuleFilter = new QFilter("userrolerelate", QCP.in, userRoleRelateIds);
				QFilter[] drFilters = {userDataRuleFilter};
				// hrcs_userdatarule links through userrolerelate, a different field name from the
				// other tables.
				userDataRuleHelper.deleteByFilter(drFilters);
				//hrcs_userfield
				HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
				// hrcs_userfield reuses qFilters, so it is matched on userrolerealt like
				// hrcs_userrole.
				userFieldHelper.deleteByFilter(qFilters);

				// Log writing is also best-effort: a failure is logged and does not roll back the
				// deletions. Each param gets the delete markers and its index i, and all log rows
				// are saved in one batch.
				try {
					// 角色分配 - 批量删除接口
					DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
					for (int i = 0; i < deletePermLogpParams.size(); i++) {
						UserRoleAssignParam deletePermLogpParam = deletePermLogpParams.get(i);
						AssignSource assignSource = deletePermLogpParam.getAssignSource();
						assignSource.setObType("userRoleDelete");
						assignSource.setPageSource("mservice");
						assignSource.setOtherInfo("batchDeleteUserRole");
						RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", deletePermLogpParam, null, i,dynamicObjectCollection);
					}
					PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
				} catch (Exception exception) {
					LOGGER.error("webservice batchDeleteUserRole error", exception);
				}
			} catch (Exception ex) {
				// The rollback covers this stage's deletions; the response reports failure and
				// perm_userrole is left as it was.
				txHandle.markRollback();
				apiResult.setSuccess(false);
				apiResult.setErrorMessage("delete hrcs_userole failed");
				apiResult.setCode(EnumResponseCode.FAIL.getCode());
				LOGGER.info("UserRoleService batchDeleteUserRole erorr: {}", ex);
				return apiResult;
			}
		}
		// 删除perm
		try(TXHandle txHandle1 = TX.requiresNew()){
			try {
				// Skipped when no hrcs_userrole row pointed to a platform row.
				if(CollectionUtils.isNotEmpty(permUserRoleIds)){
					HRBaseServiceHelper permUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
					permUserRoleHelper.delete(permUserRoleIds.toArray(new String[0]));
				}
			}catch (Exception ex){
				txHandle1.markRollback();
				apiResult.setSuccess(false);
				apiResult.setErrorMessage("batchDeleteUserRole perm_userole failed");
				apiResult.setCode(EnumResponseCode.FAIL.getCode());
				LOGGER.info("UserRoleService batchDeleteUserRole erorr: {}", ex.getMessage());
				return apiResult;
			}
		}
		apiResult.setSuccess(true);
		apiResult.setErrorMessage("delete user role success");
		HRPermCacheMgr.clearAllCache();
		return apiResult;
	}

	/**
	 * Webservice - 用户删除权限
	 *
	 * @param userId 用户Id
	 * @param roleNumber 角色编码
	 * @return 用户删除权限接口返回参数
	 */
	public HrApiResponse deleteUserRole(long userId, String roleNumber) {
		// Deletes by user id and role id across all of the user's permission files. Unlike the
		// batch form, it removes perm_userrole rows first, matched by user and role, and removes
		// the HR rows afterwards in their own transaction.
		HrApiResponse apiResult = new HrApiResponse();
		StringBuilder message = new StringBuilder();
		HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
		// Only existence matters here, so only the id is loaded.
		DynamicObject userDy = userHelper.queryOriginalOne("id", userId);
		if (null == userDy) {
			message.append(ResManager.loadKDString("用户不存在；", "UserRoleService_1", "hrmp-hrcs-business"));
		}

		HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
		DynamicObject permRoleDy = roleHelper.queryOriginalOne("id", new QFilter("number", QCP.equals, roleNumber));
		if (null == permRoleDy) {
			message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business"));
		}
		if (message.length() > 0) {
			apiResult.setSuccess(false);
			apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
			apiResult.setCode(EnumResponseCode.FAIL.getCode());
			return apiResult;
		}
		// Never true here, because a missing role already returned above.
		if (null == permRoleDy) {
			apiResult.setSuccess(false);
			apiResult.setErrorMessage("role not exist");
			apiResult.setCode(EnumResponseCode.FAIL.getCode());
			return apiResult;
		}
		String roleId = permRoleDy.getString("id");
		// 删除perm
		try(TXHandle txHandle = TX.requiresNew()){
			try {
				HRBaseServiceHelper permUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
				// Deletes every platform row for this user and role, not only those linked from HR
				// rows.
				permUserRoleHelper.deleteByFilter(new QFilter[]{new QFilter("user", QCP.equals, userId).and("role", QCP.equals, roleId)});
			}catch (Exception ex){
				txHandle.markRollback();
				apiResult.setSuccess(false);
				apiResult.setErrorMessage("delete perm_userole failed");
				apiResult.setCode(EnumResponseCode.FAIL.getCode());
				LOGGER.info("UserRoleService deleteUserRole erorr: {}", ex.getMessage());
				return apiResult;
			}
		}
		// 删除 hrcs_userrolerelat， hrcs_userrole， hrcs_userroledimgrp， hrcs_userroleexdimgrp， hrcs_userdatarule， hrcs_userfield
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
				// Loads every relation of the user for this role, from any permission file.
				DynamicObject[] userRoleRelates = userRoleRelateHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("user", QCP.equals, userId).and("role", QCP.equals, roleId)});
				List<Long> userRoleRelateIds = Arrays.stream(userRoleRelates).map(it -> it.getLong("id")).collect(Collectors.toList());

				List<UserRoleAssignParam> deletePermLogpParams = Lists.newArrayListWithCapacity(16);
				try {
					for (DynamicObject userRoleRelate : userRoleRelates) {
						String customenable = userRoleRelate.getString("customenable");
						if (HRStringUtils.equals("1",customenable)) {
							UserRoleAssignParam userRoleAssignParam = RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(roleId, userRoleRelate.getLong("id"));
							deletePermLogpParams.add(userRoleAssignParam);
						} else {
							long permFileId = userRoleRelate.getLong("permfile.id");
							Date validStart = userRoleRelate.getDate("validstart");
							Date validEnd = userRoleRelate.getDate("validend");
							UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, RequestContext.get().getCurrUserId());

							AssignSource assignSource = beforeParam.getAssignSource();
							assignSource.setRelateId(userRoleRelate.getLong("id"));
							deletePermLogpParams.add(beforeParam);
							// 补充资源标识，方案名等信息
							RoleAssignLogBussinessHelper.setSourceTypeAndSchemeName(beforeParam.getAssignSource(), userRoleRelate.getLong("id"));
						}
					}
				} catch (Exception exception) {
					LOGGER.error("RoleMemberAssignNewPlugin generate UserRoleAssignParam error", exception);
				}
				userRoleRelateHelper.delete(userRoleRelateIds.toArray(new Long[0]));

				//hrcs_userrole
				HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
				userRoleHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerealt", QCP.in, userRoleRelateIds)});
				//hrcs_userroledimgrp
				PermDBServiceHelper.userRoleDimGrpDBService.deleteByFilter(new QFilter[]{new QFilter("userrolerelat", QCP.in, userRoleRelateIds)});
				//hrcs_userroleexdimgrp
				HRBaseServiceHelper userRoleReDimGrpHelper = new HRBaseServiceHelper("hrcs_userroleexdimgrp");
				userRoleReDimGrpHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerelat", QCP.in, userRoleRelateIds)});
				//hrcs_userdatarule
				HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
				userDataRuleHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerelate", QCP.in, userRoleRelateIds)});
				//hrcs_userfield
				HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
				// hrcs_userfield is matched on userrolerealt, the same field name hrcs_userrole
				// uses.
				userFieldHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerealt", QCP.in, userRoleRelateIds)});

				try {
					// 角色分配 - 删除接口
					DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
					for (int i = 0; i < deletePermLogpParams.size(); i++) {
						UserRoleAssignParam deletePermLogpParam = deletePermLogpParams.get(i);
						AssignSource assignSource = deletePermLogpParam.getAssignSource();
						assignSource.setObType("userRoleDelete");
						assignSource.setPageSource("mservice");
						assignSource.setOtherInfo("deleteUserRole");
						RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", deletePermLogpParam, null, i,dynamicObjectCollection);
					}
					PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
				} catch (Exception exception) {
					LOGGER.error("webservice deleteUserRole error", exception);
				}
			}catch (Exception ex){
				// The rollback covers only the HR-side deletions; the perm_userrole deletion above
				// ran in its own transaction.
				txHandle.markRollback();
				apiResult.setSuccess(false);
				apiResult.setErrorMessage("delete hrcs_userole failed");
				apiResult.setCode(EnumResponseCode.FAIL.getCode());
				LOGGER.info("UserRoleService deleteUserRole erorr: {}", ex.getMessage());
				return apiResult;
			}
		}

		apiResult.setSuccess(true);
		apiResult.setErrorMessage("delete user role success");
		HRPermCacheMgr.clearAllCache();
		return apiResult;
	}

	/**
	 * 获取实体的属性标识与名称映射
	 */
	public static Map<String, String> getEntityProps(String entityNumber){
		// Returns property key -> display name for an entity. Dynamic-form entities read the
		// configured pairs from hrcs_dynaformctrl, and other entities have their metadata parsed
		// through ChoiceFieldPageCustomQueryService. An unknown entity number returns an empty
		// map.
		HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
		DynamicObject entityType = entityHelper.queryOriginalOne("modelType",new QFilter("id",QCP.equals,entityNumber));
		if(entityType == null){
			LOGGER.info("UserRoleService.getEntityProps : entity '{}' not exists", entityNumber);
			return new HashMap<>(0);
		}
		// checkModelType chooses which of the two sources supplies the property names.
		boolean isDynamicFormType = EntityCtrlServiceHelper.checkModelType(entityType);
		Map<String, String> propMap;
		if (isDynamicFormType){
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
			DynamicObject entity = serviceHelper.queryOne("entryentity.propkey,entryentity.propname",new QFilter[]{new QFilter("entitytype",QCP.equals,entityNumber)});
			if (entity == null) {
				return new HashMap<>(0);
			}
			DynamicObjectCollection collection = entity.getDynamicObjectCollection("entryentity");
			// toMap passes the existing value first, so this keeps the earliest row for a repeated
			// propkey.
			propMap = collection.stream().collect(Collectors.toMap(it -> it.getString("propkey"), it -> it.getString("propname"), (newVal, oldVal) -> newVal));
			return propMap;
		} else {
			// 实体元数据属性获取
			ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			List<String> noDBProps = new ArrayList<>(10);
			// Parses the entity's properties; each result map supplies field_id and field_name.
			List<Map<String, String>> propertyMapInEntity = customQuery.parsePropertySub( mainEntityType, null, new HashMap<>(1), "1=1", noDBProps);
			// Here the lambda returns its second argument, the new value, so a repeated field_id
			// keeps the later entry.
			propMap = propertyMapInEntity.stream().collect(Collectors.toMap(it -> it.get("field_id"), it -> it.get("field_name"), (newVal, oldVal) -> oldVal));
		}
		return propMap;
	}

	/**
	 * 获取角色在指定职能下的维度id
	 */
	public static List<Long> getRoleDim(Long funcId, String roleId){
		// Returns the dimension ids configured for one role under one buca function, or an empty
		// list when there are none.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimension");
		DynamicObject[] roles = serviceHelper.queryOriginalArray("dimension.id",new QFilter[]{
				new QFilter("role",QCP.equals,roleId),
				new QFilter("bucafunc.id",QCP.equals,funcId)});

		if (Objects.isNull(roles)){
			return Lists.newArrayList();
		}
		return Arrays.stream(roles).map(it -> it.getLong("dimension.id")).collect(Collectors.toList());
	}

	/**
	 * 获取实体权限控制配置的字段标识
	 */
	public static List<String> getPermConfigFields(String entityNum) {
		// Returns the propkey of each entry row configured in hrcs_entityctrl for the entity, in
		// entry order, or an empty list when the entity has no configuration.
		List<String> propNumList = Lists.newArrayListWithCapacity(10);
		HRBaseServiceHelper permConfigHelper = new HRBaseServiceHelper("hrcs_entityctrl");
		DynamicObject permDy = permConfigHelper.queryOne("entitytype, entryentity, entryentity.propkey", new QFilter[]{new QFilter("entitytype", QCP.equals, entityNum)});

		if (permDy == null) {
			return propNumList;
		}
		DynamicObjectCollection fieldEntry = permDy.getDynamicObjectCollection("entryentity");
		for (DynamicObject fieldDy : fieldEntry) {
			String propNum = fieldDy.getString("propkey");
			propNumList.add(propNum);
		}
		return propNumList;
	}

	/**
	 * 同步权限档案
	 *
	 * @param laborrelTypeIds 用工关系类型ids
	 */
	public HrApiResponse syncPermFiles(List<Long> laborrelTypeIds) {
		// Delegates to syncPermFile, whose result array holds the new count at index 0 and the
		// updated count at index 1. The finally block fills the response through buildRspResult
		// even when the catch returns, so a failure still comes back with success false and zero
		// counts.
		HrApiResponse apiResult = new HrApiResponse();
		int updTotalCount = 0;
		int newTotalCount = 0;
		boolean isSuccess = true;
		String errorInfo = "";
		try {
			int[] count = syncPermFile(laborrelTypeIds);
			newTotalCount = count[0];
			updTotalCount = count[1];
		}catch (Exception e){
			isSuccess = false;
			errorInfo = e.getMessage();
			LOGGER.error("syncPermFiles-execute-fail-errorInfo：", e);
			return apiResult;
		}
		finally {
			buildRspResult(apiResult, isSuccess, newTotalCount, updTotalCount, errorInfo) ;
		}
		return apiResult;
	}

	/**
	 * 组装返回信息
	 */
	private static HrApiResponse buildRspResult(HrApiResponse apiResult, boolean isSuccess, int newCount, int updCount, String errorInfo){

		// Success keeps whatever code was set earlier, while failure sets the FAIL code. data
		// always carries newCount, updCount and errorInfo.
		Map<String, Object> result = new HashMap<>(16);
		if (isSuccess) {
			apiResult.setSuccess(true);
			apiResult.setErrorMessage("save hrcs_userrole success");
		}else {
			apiResult.setSuccess(false);
			apiResult.setErrorMessage("save hrcs_userrole failed");
			apiResult.setCode(EnumResponseCode.FAIL.getCode());
		}
		result.put("newCount",newCount);
		result.put("updCount",updCount);
		result.put("errorInfo",errorInfo);
		apiResult.setData(result);
		return apiResult;
	}


	/**
	 * webservice 复制用户权限接口
	 *
	 * @param fromUserId 原用户
	 * @param fromOrgId 原组织
	 * @param toUserId 目标用户
	 * @param toOrgId 目标组织
	 * @param startDate 生效日期
	 * @param endDate 失效日期
	 */
	public static Map<String, Object> copyUserRole(long fromUserId, long fromOrgId, long toUserId, long toOrgId, Date startDate, Date endDate) {
		// Copies the role relations on one user's enabled permission file in fromOrg to another
		// user's file in toOrg, with a new validity period. Non-custom roles are saved by role id
		// and custom ones by (role id, source relation id). The returned data lists only relation
		// ids present on the target file after saving that were not there before. Any exception
		// returns 'system error'.
		List<Long> relatIds = Lists.newArrayListWithExpectedSize(16);
		String errorInfo = "";
		try {
			if (Objects.isNull(startDate)) {
				errorInfo = ResManager.loadKDString("有效开始日期不能为空。", "UserRoleService_18", "hrmp-hrcs-business");
				return buildCopyPermResult(false, errorInfo, relatIds);
			}
			if (Objects.isNull(endDate)) {
				errorInfo = ResManager.loadKDString("有效结束日期不能为空。", "UserRoleService_19", "hrmp-hrcs-business");
				return buildCopyPermResult(false, errorInfo, relatIds);
			}
			// The order of checks decides which single message comes back: start date, end date,
			// then period order.
			if (HRDateTimeUtils.dayBefore(endDate, startDate)) {
				errorInfo = ResManager.loadKDString("有效结束日期不能早于有效开始日期", "UserRoleService_20", "hrmp-hrcs-business");
				return buildCopyPermResult(false, errorInfo, relatIds);
			}
			HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
			DynamicObject fromPermFile = permFileHelper.queryOne("id,permfileenable,user",new QFilter[]{new QFilter("user", QCP.equals, fromUserId)
					.and("permfileenable", QCP.equals, "1").and("org",QCP.equals,fromOrgId)},"createtime asc");
			// A forbidden source user is reported the same way as a missing file.
			if (null == fromPermFile || fromPermFile.getBoolean("user.isforbidden")) {
				errorInfo = ResManager.loadKDString("原用户无可用的权限档案", "UserRoleService_16", "hrmp-hrcs-business");
				return buildCopyPermResult(false, errorInfo, relatIds);
			}
			// The target file is found the same way: by user, enabled flag and toOrg, oldest
			// first.
			DynamicObject toPermFile = permFileHelper.queryOne("id,permfileenable,user",new QFilter[]{new QFilter("user", QCP.equals, toUserId)
					.and("permfileenable", QCP.equals, "1").and("org",QCP.equals,toOrgId)},"createtime asc");
			if (null == toPermFile || toPermFile.getBoolean("user.isforbidden")) {
				errorInfo = ResManager.loadKDString("目标用户无可用的权限档案。", "UserRoleService_17", "hrmp-hrcs-business");
				return buildCopyPermResult(false, errorInfo, relatIds);
			}
			long permFileId = fromPermFile.getLong("id");
			// Only relations whose role is enabled are returned, sorted by role number then user
			// name, so relations with disabled roles are never copied.
			DynamicObject[] relations = getUserRelatesByPermFields(new Object[]{permFileId});

			List<String> sourceUserRoleId = Lists.newArrayListWithExpectedSize(16);
			List<Pair<String,Long>> customSourceUserRoleId = Lists.newArrayListWithExpectedSize(16);
			for (DynamicObject viewRelation : relations) {
				String roleId = viewRelation.getString("role.id");
				Long relationId = (Long) viewRelation.getPkValue();
				String customenable = viewRelation.getString("customenable");
				// Custom relations keep their source relation id alongside the role id for
				// saveUserPermRoleCustom.
				if ("1".equals(customenable)) {
					customSourceUserRoleId.add(Pair.of(roleId,relationId));
				} else{
					sourceUserRoleId.add(roleId);
				}
			}
			// Having nothing to copy is an error, not an empty success.
			if (CollectionUtils.isEmpty(sourceUserRoleId) && CollectionUtils.isEmpty(customSourceUserRoleId)){
				errorInfo = ResManager.loadKDString("原用户没有可复制的角色。", "UserRoleService_21", "hrmp-hrcs-business");
				return buildCopyPermResult(false, errorInfo, relatIds);
			}
			Long toPermFileId = toPermFile.getLong("id");

			// Snapshot of the target's relation ids before saving; subtracting it afterwards
			// leaves only the new ones. Example: before {7, 8} and after {7, 8, 12, 13} returns
			// [12, 13].
			DynamicObject[] oldRelations = getUserRelatesByPermFields(new Object[]{toPermFileId});
			List<Long> oldRelatIds = Arrays.stream(oldRelations).map(item -> (Long)item.getPkValue()).collect(Collectors.toList());

			// 保存系统角色
			RoleMemberAssignSaveService.saveUserPermRole(sourceUserRoleId, Lists.newArrayList(toPermFileId), startDate, endDate, "userRoleCopy", "mservice");
			RoleMemberAssignSaveService.saveUserPermRoleCustom(customSourceUserRoleId, Lists.newArrayList(toPermFileId), startDate, endDate, "userRoleCopy", "mservice");
			DynamicObject[] newRelations = getUserRelatesByPermFields(new Object[]{toPermFileId});
			relatIds = Arrays.stream(newRelations).map(item -> (Long)item.getPkValue()).collect(Collectors.toList());
			relatIds.removeAll(oldRelatIds);
		} catch (Exception ex) {
			LOGGER.error("copyUserRole error", ex);
			errorInfo = "system error";
			return buildCopyPermResult(false, errorInfo, relatIds);
		}
		return buildCopyPermResult(true, errorInfo, relatIds);
	}

	/**
	 * 根据权限档案的ids -> 查询用户角色关系表
	 */
	private static DynamicObject[] getUserRelatesByPermFields(Object[] permFileIds){
		// Loads the relation rows of the given files, limited to enabled roles, with user, org and
		// role fields selected.
		HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
		DynamicObject[] relations = permFileHelper.query("id,user.id,user.name,user.number,permfile.org.id,permfile.org.name,permfile.org.number," +
						"role.id,role.number,role.name,role.enable,customenable,validstart,validend,creator",
				new QFilter[]{new QFilter("permfile.id", QCP.in, permFileIds), new QFilter("role.enable",QCP.equals,"1")},
				"role.number,user.name");

		return relations;
	}

	/**
	 * Success uses the literal code '200' with no msg; failure adds msg and the FAIL code. data is
	 * always the relation id list.
	 */
	private static Map<String, Object> buildCopyPermResult(boolean isSuccess, String errorInfo, List<Long> relatIds) {
		Map<String, Object> result = new HashMap<>(16);
		if (isSuccess) {
			result.put("code", "200");
			result.put("data", relatIds);
		} else {
			result.put("msg", errorInfo);
			result.put("data", relatIds);
			result.put("code", EnumResponseCode.FAIL.getCode());
		}
		return result;
	}

	/**
	 * 获取有权限的人员id列表
	 */
	public static Map<String,Object> getUserListByDims(String appId, String entityNumber, String roleNumber, Map<String, List<Object>> dimValList) {
		// Delegates with an empty givenUserIds list.
		return getUserListByDimsAndGivenUsers(appId, entityNumber, roleNumber, dimValList, Lists.newArrayList());
	}

	/**
	 * 获取有权限的人员id列表
	 *
	 * @param givenUserIds 指定的人员id列表
	 */
	public static Map<String,Object> getUserListByDimsAndGivenUsers(String appId, String entityNumber, String roleNumber, Map<String, List<Object>> dimValList, List<Long> givenUserIds) {
		// Finds which holders of a role pass the supplied dimension values for an entity. It
		// resolves the role and loads its relations, optionally only for givenUserIds. With no
		// values it returns every related user. Otherwise it loads role-level and per-relation
		// include and exclude groups and resolves org long numbers. It then decides each relation
		// by whether it is custom and whether the role intersects role and user ranges.
		DynamicObject sysRoleDyn = UserAdminOrgService.getSysRoleDyna(roleNumber);
		Map<String,Object> resultData = Maps.newHashMapWithExpectedSize(2);
		// An unknown or disabled role yields FAIL with a msg and no userIds key.
		if (sysRoleDyn == null){
			String msg = String.format("role number:%s not exist in bos or disabled.",roleNumber);
			resultData.put("code",EnumResponseCode.FAIL.getCode());
			resultData.put("msg",msg);
			return resultData;
		}
		String roleId = sysRoleDyn.getString("id");

		// 通过角色查询权限角色数据
		DynamicObject hrRoleDyn = RoleDBServiceHelper.queryHrRoleDyn(roleId);
		if (hrRoleDyn == null) {
			String msg = String.format("role number:%s not exist in hmp.",roleNumber);
			resultData.put("code",EnumResponseCode.FAIL.getCode());
			resultData.put("msg",msg);
			return resultData;
		}

		// 查询用户角色关系数据
		List<Long> hasPermUserIdList = Lists.newArrayListWithExpectedSize(16);
		DynamicObjectCollection relatDynaColl = UserAdminOrgService.getUserRoleRelatDynaColl(roleId, givenUserIds);
		// With no relations the result is a success with an empty userIds list.
		if (CollectionUtils.isEmpty(relatDynaColl)) {
			LOGGER.info("getUserListByAdminOrg userRoleRelat is null. return null list.");
			resultData.put("userIds",hasPermUserIdList);
			resultData.put("code",EnumResponseCode.SUCCESS.getCode());
			return resultData;
		}

		// 如果不需要过滤条件，直接返回人员ID列表
		if(dimValList==null||dimValList.size()==0){
			hasPermUserIdList = relatDynaColl.stream().map(it -> it.getLong("user.id")).collect(Collectors.toList());
			resultData.put("userIds",hasPermUserIdList);
			resultData.put("code",EnumResponseCode.SUCCESS.getCode());
			return resultData;
		}



		// 获取通过基础实体权限检测的角色对应维度值组信息
		Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
		Set<String> roleIds = Sets.newHashSet(roleId);
		Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNumber, funcId, null);
		List<RoleRuleInfo> roleRuleInfos = roleDimPropRelat.get(roleId);
		// A role with no rules for this entity returns FAIL rather than an empty list.
		if (CollectionUtils.isEmpty(roleRuleInfos)) {
			LOGGER.info("getUserListByDims role has no dims, return null list.");
			resultData.put("msg","role has no dim, please config");
			resultData.put("code",EnumResponseCode.FAIL.getCode());
			return resultData;
		}
		// The dimension ids collected from the rule map bound every group query that follows.
		Set<Long> dimIds = HRPermDimServiceHelper.collectEntityDimIds(roleDimPropRelat);
		Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds);
		// Relation ids key the per-user custom include and exclude groups.
		Set<Long> relationIds = relatDynaColl.stream().map(dyna -> dyna.getLong("id")).collect(Collectors.toSet());
		Map<Long, List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, dimIds);

		// 底层排除数据
		Map<String, List<DimValueGroup>> roleExDimGroupMap = DataRangeServiceHelperWithCache.getRoleExDimValGroupWithCache(roleIds, funcId, dimIds);
		// Exclusion groups are fetched for the same roles, relations, function and dimensions as
		// the include groups.
		Map<Long, List<DimValueGroup>> userRoleExDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleExDimValGroupWithCache(relationIds, funcId, dimIds);

		Set<Long> hasPermUserIdSet = Sets.newLinkedHashSetWithExpectedSize(16);

		// 获取维度信息，收集组织ID信息
		List<RoleRuleInfo> otDim = getOTDim(roleRuleInfos);
		List<Long> allAdminOrgLst = getOrgIdList(otDim, roleDimGroupMap.get(roleId), userRoleDimGroupMap);
		List<Long> exAdminOrgList = getOrgIdList(otDim, roleExDimGroupMap.get(roleId), userRoleExDimGroupMap);

		allAdminOrgLst.addAll(exAdminOrgList);
		collectParamOrgDim(allAdminOrgLst, dimValList);
		// One lookup resolves long numbers for every gathered org; reAddLongNumber later adds ids
		// taken from per-user converted groups.
		Map<Long, String> adminOrgLongNumberMap = UserAdminOrgService.getAdminOrgStructLongNumber(allAdminOrgLst);

		// dynaCondMap is fetched once and reused for every per-user conversion below.
		Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
		// Without dynamic conditions in the role groups, the role-level match does not depend on
		// the user and is computed once here. Otherwise it is recomputed per relation from groups
		// cloned with that user's values.
		boolean isRoleContainDynaCond = DynaCondConverter.hasDynaCondInGroup(roleDimGroupMap);
		boolean isContainRole = false;

		if (!isRoleContainDynaCond) {
			isContainRole = isContainRoleDimVal(dimValList, roleRuleInfos, roleDimGroupMap, adminOrgLongNumberMap, roleId);
		}
		// Property types per dimension, passed to every dynamic-condition conversion.
		Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(dimIds);
		// isintersection values '1' and '2' both make a custom relation pass both the role range
		// and its own range; any other value lets a custom relation use only its own range.
		String isIntersectionStr = hrRoleDyn.getString("isintersection");
		boolean isIntersection = HRStringUtils.equals(isIntersectionStr,"1")
				|| HRStringUtils.equals(isIntersectionStr,"2") ;
		// 区分角色、用户不同自定义情况
		for (DynamicObject relatDyna : relatDynaColl) {
			boolean isCustom = relatDyna.getBoolean("customenable");
			Long relatId = relatDyna.getLong("id");
			Long userId = relatDyna.getLong("user.id");
			// Three cases. Custom with intersection needs the role include, no role exclude, the
			// user include and no user exclude. Custom without intersection checks only the
			// relation's groups. Non-custom checks only the role groups. Example: a custom
			// relation on an isintersection '1' role whose role groups match but whose own
			// exclusion matches is not added.
			boolean isRoleAndUserIntersection = isCustom && isIntersection;
			boolean isOnlyUser = isCustom && !isIntersection;
			if (isRoleAndUserIntersection) {
				if (isRoleContainDynaCond) {
					// Converts a clone so that roleDimGroupMap stays user-independent for later
					// relations, then re-adds long numbers for the orgs in the converted role groups
					// before matching.
					Map<String, List<DimValueGroup>> roleDimGroupMapUser = (Map<String, List<DimValueGroup>>) DynaCondConverter.groupDynaCondConvertClone(userId,roleDimGroupMap, dimPropType, dynaCondMap);
					UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap, getOrgIdList(otDim, roleDimGroupMapUser.get(roleId), null));
					isContainRole = isContainRoleDimVal(dimValList, roleRuleInfos, roleDimGroupMapUser, adminOrgLongNumberMap, roleId);
				}
				// Role exclusions are matched on roleExDimGroupMap without dynamic conversion.
				boolean isExContainRole = isContainRoleExDimVal(dimValList, roleRuleInfos, roleExDimGroupMap, adminOrgLongNumberMap, roleId);
				isContainRole = isContainRole && !isExContainRole;
				// A relation that fails the role-level check is skipped before its own groups are
				// converted.
				if (!isContainRole) {
					continue;
				}
				// 计算用户自定义的应该加载的动态参数
				Map<Long, List<DimValueGroup>> singleRelatDimGroupMap = Maps.newHashMapWithExpectedSize(1);
				List<DimValueGroup> singleRelatDimGroup = userRoleDimGroupMap.get(relatId);
				if (!Objects.isNull(singleRelatDimGroup)) {
					singleRelatDimGroupMap.put(relatId, singleRelatDimGroup);
					DynaCondConverter.groupDynaCondConvert(userId, singleRelatDimGroupMap, dimPropType, dynaCondMap);
				}
				// 补役用户自定义组织长编码信息
				UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap, getOrgIdList(otDim, null, singleRelatDimGroupMap));

				// 不可见数据， 用户、角色排除数据
				Map<Long, List<DimValueGroup>> singleRelatExDimGroupMap = Maps.newHashMapWithExpectedSize(1);
				List<DimValueGroup> singleRelatExDimGroup = userRoleExDimGroupMap.get(relatId);
				if (!Objects.isNull(singleRelatExDimGroup)) {
					singleRelatExDimGroupMap.put(relatId, singleRelatExDimGroup);
					DynaCondConverter.groupDynaCondConvert(userId, singleRelatExDimGroupMap, dimPropType, dynaCondMap);
				}
				// 补役用户自定义组织长编码信息
				UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap, getOrgIdList(otDim, null, singleRelatExDimGroupMap));

				// An absent or empty include group counts as a match and an absent exclusion as no
				// match, so an intersecting custom relation with no groups of its own passes on
				// the role check alone.
				if (isContainUserDimVal(dimValList, roleRuleInfos, singleRelatDimGroupMap, adminOrgLongNumberMap, relatId)
						&& !isContainUserExDimVal(dimValList, roleRuleInfos, singleRelatExDimGroupMap, adminOrgLongNumberMap, relatId)) {
					hasPermUserIdSet.add(userId);
				}
			} else if (isOnlyUser) {
				// 计算用户自定义的应该加载的动态参数
				Map<Long, List<DimValueGroup>> singleRelatDimGroupMap = Maps.newHashMapWithExpectedSize(1);
				List<DimValueGroup> singleRelatDimGroup = userRoleDimGroupMap.get(relatId);
				if (!Objects.isNull(singleRelatDimGroup)) {
					singleRelatDimGroupMap.put(relatId, userRoleDimGroupMap.get(relatId));
					DynaCondConverter.groupDynaCondConvert(userId, singleRelatDimGroupMap, dimPropType, dynaCondMap);
				}
				// 补役用户自定义组织长编码信息
				UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap, getOrgIdList(otDim, null, singleRelatDimGroupMap));
				// 不可见数据
				Map<Long, List<DimValueGroup>> singleRelatExDimGroupMap = Maps.newHashMapWithExpectedSize(1);
				List<DimValueGroup> singleRelatExDimGroup = userRoleExDimGroupMap.get(relatId);
				if (!Objects.isNull(singleRelatExDimGroup)) {
					singleRelatExDimGroupMap.put(relatId, singleRelatExDimGroup);
					DynaCondConverter.groupDynaCondConvert(userId, singleRelatExDimGroupMap, dimPropType, dynaCondMap);
				}
				// 补役用户自定义组织长编码信息
				UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap, getOrgIdList(otDim, null, singleRelatExDimGroupMap));
				// With no groups of its own, a custom relation in this branch passes whatever
				// values were requested.
				if (isContainUserDimVal(dimValList, roleRuleInfos, singleRelatDimGroupMap, adminOrgLongNumberMap, relatId)
						&& !isContainUserExDimVal(dimValList, roleRuleInfos, singleRelatExDimGroupMap, adminOrgLongNumberMap, relatId)) {
					hasPermUserIdSet.add(relatDyna.getLong("user.id"));
				}
			} else {
				// Non-custom relations use only the role groups, converted per user when they hold
				// dynamic conditions.
				if (isRoleContainDynaCond) {
					Map<String, List<DimValueGroup>> roleDimGroupMapUser = (Map<String, List<DimValueGroup>>) DynaCondConverter.groupDynaCondConvertClone(userId,roleDimGroupMap, dimPropType, dynaCondMap);
					UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap, getOrgIdList(otDim, roleDimGroupMapUser.get(roleId), null));
					isContainRole = isContainRoleDimVal(dimValList, roleRuleInfos, roleDimGroupMapUser, adminOrgLongNumberMap, roleId);
				}
				boolean isExContainRole = isContainRoleExDimVal(dimValList, roleRuleInfos, roleExDimGroupMap, adminOrgLongNumberMap, roleId);
				isContainRole = isContainRole && !isExContainRole;
				if (isContainRole) {
					hasPermUserIdSet.add(relatDyna.getLong("user.id"));
				}
			}
		}

		// The LinkedHashSet removes duplicate users while keeping relation order.
		hasPermUserIdList.addAll(hasPermUserIdSet);
		resultData.put("userIds",hasPermUserIdList);
		resultData.put("code",EnumResponseCode.SUCCESS.getCode());
		return resultData;
	}

	/**
	 * Finds which requested dimension numbers belong to orgteam dimensions and adds their values
	 * to the org list. Values are parsed from their string form, so 5, 5L and "5" all give 5.
	 */
	private static void collectParamOrgDim(List<Long> allAdminOrgLst, Map<String, List<Object>> dimValMap) {
		HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
		DynamicObject[] dimensions = dimensionHelper.query("id,number,datasource,showtype", new QFilter[]{
				new QFilter("number", QCP.in, dimValMap.keySet()),
				new QFilter("datasource",QCP.equals, DIM_TYPE_ORG_TEAM)});
		if (dimensions != null && dimensions.length > 0) {
			Arrays.stream(dimensions).forEach(it -> {
				List<Object> orgIdLst = dimValMap.get(it.getString("number"));
				if (CollectionUtils.isNotEmpty(orgIdLst)) {
					allAdminOrgLst.addAll(orgIdLst.stream().map(itOrg -> Long.parseLong(String.valueOf(itOrg))).collect(Collectors.toList()));
				}
			});
		}
	}

	/**
	 * Collects org ids from the orgteam dimensions of the role groups and of every relation's
	 * groups; either source may be null.
	 */
	private static List<Long> getOrgIdList(List<RoleRuleInfo> otDim, List<DimValueGroup> roleDimValueGroups, Map<Long, List<DimValueGroup>> userRoleDimGroupMap) {
		List<Long> allAdminOrgLst = Lists.newArrayListWithExpectedSize(16);
		if (CollectionUtils.isNotEmpty(roleDimValueGroups)) {
			for (DimValueGroup dimValueGroup : roleDimValueGroups) {
				initDimValueGroup(otDim, dimValueGroup, allAdminOrgLst);
			}
		}
		if (userRoleDimGroupMap != null) {
			for (Map.Entry<Long, List<DimValueGroup>> entry : userRoleDimGroupMap.entrySet()) {
				for (DimValueGroup dimValueGroup : entry.getValue()) {
					initDimValueGroup(otDim, dimValueGroup, allAdminOrgLst);
				}
			}
		}
		return allAdminOrgLst;
	}

	/**
	 * For each dimension in the group that matches an orgteam rule, adds the values that are
	 * non-empty, carry structure project id 1010 and are not the dynamic not-null tag, parsed as
	 * longs.
	 */
	private static void initDimValueGroup(List<RoleRuleInfo> otDim, DimValueGroup dimValueGroup, List<Long> allAdminOrgLst) {
		for (Map.Entry<Long, List<DimValue>> entryDim : dimValueGroup.getDimValuesMap().entrySet()) {
			if (otDim.stream().anyMatch(it -> it.getDimensionId().compareTo(entryDim.getKey()) == 0)) {
				allAdminOrgLst.addAll(entryDim.getValue().stream()
						.filter(el -> HRStringUtils.isNotEmpty(el.getDimVal())
								&& el.getStructProjectId() != null && el.getStructProjectId().equals(PermOrgConst.ADMIN_STRUCT_PROJECT_ID)
								&& !HRStringUtils.equals(el.getDimVal(), "DYNACOND_DIMVAL_NOTNULL_TAG"))
						.map(ite -> Long.parseLong(ite.getDimVal()))
						.collect(Collectors.toList()));
			}
		}
	}


	/**
	 * Role include check: absent or empty groups return true; otherwise checkDimVal decides.
	 */
	private static boolean isContainRoleDimVal(Map<String, List<Object>> dimValListMap, List<RoleRuleInfo> roleRuleInfos, Map<String, List<DimValueGroup>> roleDimGroupMap, Map<Long, String> adminOrgLongNumberMap, String roleId) {
		List<DimValueGroup> dimValueGroups = roleDimGroupMap.get(roleId);
		if (CollectionUtils.isEmpty(dimValueGroups)) {
			return true;
		}
		return checkDimVal(dimValListMap, roleRuleInfos, dimValueGroups, adminOrgLongNumberMap);
	}

	/**
	 * Role exclude check: absent or empty groups exclude nothing; otherwise checkExDimVal decides.
	 */
	private static boolean isContainRoleExDimVal(Map<String, List<Object>> dimValListMap, List<RoleRuleInfo> roleRuleInfos, Map<String, List<DimValueGroup>> roleDimGroupMap, Map<Long, String> adminOrgLongNumberMap, String roleId) {
		List<DimValueGroup> dimValueGroups = roleDimGroupMap.get(roleId);
		if (CollectionUtils.isEmpty(dimValueGroups)) {
			return false;
		}
		return checkExDimVal(dimValListMap, roleRuleInfos, dimValueGroups, adminOrgLongNumberMap);
	}

	/**
	 * The per-relation form of the include check, keyed by relation id.
	 */
	private static boolean isContainUserDimVal(Map<String, List<Object>> dimValListMap, List<RoleRuleInfo> roleRuleInfos, Map<Long, List<DimValueGroup>> userRoleDimGroupMap, Map<Long, String> adminOrgLongNumberMap, Long relatId) {
		List<DimValueGroup> dimValueGroups = userRoleDimGroupMap.get(relatId);
		if (CollectionUtils.isEmpty(dimValueGroups)) {
			return true;
		}
		return checkDimVal(dimValListMap, roleRuleInfos, dimValueGroups, adminOrgLongNumberMap);
	}

	/**
	 * The per-relation form of the exclude check, keyed by relation id.
	 */
	private static boolean isContainUserExDimVal(Map<String, List<Object>> dimValListMap, List<RoleRuleInfo> roleRuleInfos, Map<Long, List<DimValueGroup>> userRoleDimGroupMap, Map<Long, String> adminOrgLongNumberMap, Long relatId) {
		List<DimValueGroup> dimValueGroups = userRoleDimGroupMap.get(relatId);
		if (CollectionUtils.isEmpty(dimValueGroups)) {
			return false;
		}
		return checkExDimVal(dimValListMap, roleRuleInfos, dimValueGroups, adminOrgLongNumberMap);
	}

	/**
	 * Keeps the rules whose dimension type is orgteam, in their original order.
	 */
	private static List<RoleRuleInfo> getOTDim(List<RoleRuleInfo> roleRuleInfos) {
		List<RoleRuleInfo> result = Lists.newArrayListWithExpectedSize(16);
		for (RoleRuleInfo roleRuleInfo : roleRuleInfos) {
			String dimensionType = roleRuleInfo.getDimensionType();
			if (HRStringUtils.equals(dimensionType, DIM_TYPE_ORG_TEAM)) {
				result.add(roleRuleInfo);
			}
		}
		return result;
	}

	/**
	 * Groups are OR-ed and the dimensions inside a group are AND-ed. Only dimensions that have a
	 * rule and a requested value are checked. Example: group {dept: [A], level: [L1]} with request
	 * {dept: [A]} checks only dept, so it matches.
	 */
	private static boolean checkDimVal(Map<String, List<Object>> dimValListMap, List<RoleRuleInfo> roleRuleInfos, List<DimValueGroup> dimValueGroups, Map<Long, String> adminOrgLongNumberMap) {
		for(DimValueGroup dimValueGroup : dimValueGroups){
			List<Long> dimLst = Lists.newArrayListWithExpectedSize(dimValueGroup.getDimValuesMap().size());
			List<Boolean> containResult = Lists.newArrayListWithExpectedSize(dimValueGroup.getDimValuesMap().size());
			for(Map.Entry<Long,List<DimValue>> entry : dimValueGroup.getDimValuesMap().entrySet()){
				//查找一个满足的即可，即rule只找一个
				Optional<RoleRuleInfo> any = roleRuleInfos.stream().filter(it -> it.getDimensionId().equals(entry.getKey())).findAny();
				if (any.isPresent() && dimValListMap.containsKey(any.get().getDimensionNumber())) {
					RoleRuleInfo roleRuleInfo = any.get();
					dimLst.add(roleRuleInfo.getDimensionId());
					boolean isContain = dealSingleDimVal(roleRuleInfo, dimValListMap.get(roleRuleInfo.getDimensionNumber()), entry.getValue(), adminOrgLongNumberMap);
					containResult.add(isContain);
				}
			}
			// A group in which none of the dimensions were requested returns true without looking
			// at later groups.
			if (CollectionUtils.isEmpty(dimLst)) {
				return true;
			}
			if (CollectionUtils.isNotEmpty(dimLst) && CollectionUtils.isNotEmpty(containResult) && containResult.stream().allMatch(it -> it == true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exclusion semantics: a group excludes when any requested dimension in it matches, while a
	 * group with no requested dimension ends the whole check with no exclusion.
	 */
	private static boolean checkExDimVal(Map<String, List<Object>> dimValListMap, List<RoleRuleInfo> roleRuleInfos, List<DimValueGroup> dimValueGroups, Map<Long, String> adminOrgLongNumberMap) {
		for(DimValueGroup dimValueGroup : dimValueGroups){
			List<Long> dimLst = Lists.newArrayListWithExpectedSize(dimValueGroup.getDimValuesMap().size());
			List<Boolean> containResult = Lists.newArrayListWithExpectedSize(dimValueGroup.getDimValuesMap().size());
			for(Map.Entry<Long,List<DimValue>> entry : dimValueGroup.getDimValuesMap().entrySet()){
				//查找一个满足的即可，即rule只找一个
				Optional<RoleRuleInfo> any = roleRuleInfos.stream().filter(it -> it.getDimensionId().equals(entry.getKey())).findAny();
				if (any.isPresent() && dimValListMap.containsKey(any.get().getDimensionNumber())) {
					RoleRuleInfo roleRuleInfo = any.get();
					dimLst.add(roleRuleInfo.getDimensionId());
					boolean isContain = dealSingleDimVal(roleRuleInfo, dimValListMap.get(roleRuleInfo.getDimensionNumber()), entry.getValue(), adminOrgLongNumberMap);
					containResult.add(isContain);
				}
			}
			// Returns false for the whole list, so later exclusion groups are not consulted.
			if (CollectionUtils.isEmpty(dimLst)) {
				return false;
			}
			if (CollectionUtils.isNotEmpty(dimLst) && CollectionUtils.isNotEmpty(containResult) && containResult.stream().anyMatch(it -> it == true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether any requested value falls inside the stored values of one dimension. An
	 * 'all' value matches at once, and a dynamic not-null condition matches any requested value
	 * other than '0'. orgteam compares through org long numbers, hrbu expands containsSub values
	 * to subordinates, tree basedata compares through tree long numbers, and other types compare
	 * string forms.
	 */
	private static boolean dealSingleDimVal(RoleRuleInfo roleRuleInfo, List<Object> paramValList, List<DimValue> dbDimValue, Map<Long, String> adminOrgLongNumberMap) {
		if (PermTreeDimServiceHelper.isContainAll(dbDimValue)) {
			return true;
		}
		// The not-null condition matches as soon as one requested value is not '0'; with only '0'
		// values the type-specific checks still run.
		boolean containsNotNull = PermCheckService.containDynaCondNotNull(dbDimValue);
		// 任意用户包含不空资源
		for (Object orgId : paramValList) {
			if (!"0".equals(String.valueOf(orgId)) && containsNotNull) {
				return true;
			}
		}
		if (HRStringUtils.equals(roleRuleInfo.getDimensionType(), DIM_TYPE_ORG_TEAM)) {
			for (Object orgId : paramValList) {
				if (UserAdminOrgService.isContainAdminOrg(adminOrgLongNumberMap, dbDimValue, Long.parseLong(String.valueOf(orgId)))) {
					return true;
				}
			}
		} else if(HRStringUtils.equals(roleRuleInfo.getDimensionType(), DIM_TYPE_HRUB)){
			// Example: stored values 10 (containsSub) and 20; if 11 and 12 are subordinates of 10
			// in the rule's org view, the allowed set is {10, 20, 11, 12} and a request for 12
			// matches.
			Set<Long> allocatedOrgIds = dbDimValue.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
			List<Long> containsSubIds = dbDimValue.stream().filter(DimValue::isContainsSub).map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toList());
			if (!kd.bos.orm.util.CollectionUtils.isEmpty(containsSubIds)) {
				// Subordinates come from OrgServiceHelper, in the view given by the rule's
				// getOrgFuncId().
				String viewId = roleRuleInfo.getOrgFuncId().toString();
				List<Long> subList = OrgServiceHelper.getAllSubordinateOrgs(viewId, containsSubIds, true);
				allocatedOrgIds.addAll(subList);
			}
			for (Object bu : paramValList) {
				if (allocatedOrgIds.contains(Long.parseLong(String.valueOf(bu)))) {
					return true;
				}
			}
		} else if(HRStringUtils.equals(roleRuleInfo.getDimensionType(), DIM_TYPE_BD) && HRStringUtils.equals(roleRuleInfo.getDimensionShowType(), "tree")){
			List<Long> dimValIds = dbDimValue.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toList());
			// Request values for tree basedata dimensions are cast directly to Long, so they must
			// be Long objects, unlike the other branches, which parse the string form.
			List<Long> paramIds = paramValList.stream().map(objectId -> (Long)objectId).collect(Collectors.toList());
			dimValIds.addAll(paramIds);
			// Long numbers are fetched for stored and requested ids together so that both sides
			// can be compared.
			Map<Long, String> longStringMap = PermTreeDimServiceHelper.getTreeBdLongNumberMapByIds(roleRuleInfo.getDimEntityNumber(), dimValIds);
			for (Object paramId : paramValList) {
				if (UserAdminOrgService.isContainAdminOrg(longStringMap, dbDimValue, Long.parseLong(String.valueOf(paramId)))) {
					return true;
				}
			}
		} else {
			for (Object target : paramValList) {
				// Comparison is on string form, so 7 and "7" in the request both match a stored
				// '7'.
				if (dbDimValue.stream().anyMatch(DimValue::isAll) || dbDimValue.stream().anyMatch(it -> it.getDimVal().equals(String.valueOf(target)))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Interface method with an empty body; progress reports are ignored here.
	 */
	@Override
	public void feedbackProgress(float reduce) {
	}
	/**
	 * Webservice - 用户延期角色
	 *
	 * @param relatId 用户角色关系表id
	 * @param validStart 生效时间
	 * @param validEnd   失效时间
	 */
	public HrApiResponse delayUserRoleByRelatId(Long relatId, Date validStart, Date validEnd) {
		// Changes one relation's validity period. It needs the global validity-time switch on,
		// both dates present and the end not before the start. It captures the current state for
		// logging, updates hrcs_userrolerelat and the linked perm_userrole rows in two separate
		// transactions, then logs a before/after modify record and clears caches.
		StringBuilder message = new StringBuilder();

		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		boolean startNotNull = Objects.nonNull(validStart);
		boolean endNotNull = Objects.nonNull(validEnd);
		// 未启用有效期校验,返回
		if(!enableValidateTime){
			return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(),
					ResManager.loadKDString("权限参数“启用有效期”开关未打开。", "UserRoleService_27", "hrmp-hrcs-business"));
		}
		if (!startNotNull) {
			message.append(ResManager.loadKDString("有效开始日期不能为空。", "UserRoleService_10", "hrmp-hrcs-business"));
		}
		if (!endNotNull) {
			message.append(ResManager.loadKDString("有效结束日期不能为空。", "UserRoleService_11", "hrmp-hrcs-business"));
		}
		if (startNotNull && endNotNull) {
			if (HRDateTimeUtils.dayBefore(validEnd, validStart)) {
				message.append(ResManager.loadKDString("有效结束日期不能早于有效开始日期；", "UserRoleService_6", "hrmp-hrcs-business"));
			}
		}
		if (message.length() > 0) {
			return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), message.deleteCharAt(message.length() - 1).toString());
		}
		// 用户角色延期参数
		UserRoleAssignParam assignLogParamBefore = RoleAssignLogService.collectRoleAssignInfoOne(relatId);
		if (Objects.isNull(assignLogParamBefore)) {
			return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), "relatId:" + relatId + " not exists");
		}
		// 查询用户角色关系表
		HRBaseServiceHelper userRoleRelatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
		// Loaded as a full object because it is updated and saved below.
		DynamicObject relatDyna = userRoleRelatHelper.loadDynamicObject(new QFilter("id", QCP.equals, relatId));
		if (Objects.isNull(relatDyna)) {
			return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), "relatId:" + relatId + " not exists");

		}
		// Dates pass once through PermRoleUtil.formatStartDate and formatEndDate, and the same
		// values go to both tables and the log.
		Date validStartDealed = PermRoleUtil.formatStartDate(validStart);
		Date validEndDealed = PermRoleUtil.formatEndDate(validEnd);
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// 更新hmp数据
				relatDyna.set("validstart", validStartDealed);
				relatDyna.set("validend", validEndDealed);
				relatDyna.set("modifytime", new Date());
				// Only validstart, validend and modifytime change. This transaction is separate
				// from the platform update below, so a failure there does not roll back this one.
				userRoleRelatHelper.updateOne(relatDyna);
			} catch (Exception ex) {
				txHandle.markRollback();
				LOGGER.info("UserRoleService delayUserRoleByRelatId update hmp data erorr.",ex);
				return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), "relatId:" + relatId + " update hmp data erorr");
			}
		}
		// 查询系统角色关系
		HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
		// Follows the hrcs_userrole links from this relation to the perm_userrole ids in
		// userrolepf.
		DynamicObject[] userRoleDynaArr = userRoleHelper.queryOriginalArray("userrolepf.id", new QFilter[]{new QFilter("userrolerealt.id", QCP.equals, relatId)});
		Set<String> pfRelatIds = Arrays.stream(userRoleDynaArr).map(dyna -> dyna.getString("userrolepf.id")).collect(Collectors.toSet());

		// 更新perm_userrole表
		HRBaseServiceHelper sysUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
		// Loads the perm_userrole rows by primary key, using the ids gathered above.
		DynamicObject[] sysUserRoleDynaArr = sysUserRoleHelper.loadDynamicObjectArray(pfRelatIds.toArray());
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// perm_userrole stores the same period in starttime and endtime.
				for (DynamicObject sysUserRoleDyna : sysUserRoleDynaArr) {
					sysUserRoleDyna.set("starttime", validStartDealed);
					sysUserRoleDyna.set("endtime", validEndDealed);
				}
				sysUserRoleHelper.update(sysUserRoleDynaArr);
			} catch (Exception ex) {
				txHandle.markRollback();
				LOGGER.info("UserRoleService delayUserRoleByRelatId update sys data erorr.",ex);
				return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), "relatId:" + relatId + " update sys data erorr");

			}
		}
		// The clone becomes the after-image: it keeps the before-image attached, takes the new
		// dates, and is marked as a modify from 'mservice'.
		UserRoleAssignParam assignLogParamNow = (UserRoleAssignParam) assignLogParamBefore.clone();
		assignLogParamNow.setUserRoleAssignParamBefore(assignLogParamBefore);
		assignLogParamNow.setValidStart(validStartDealed);
		assignLogParamNow.setValidEnd(validEndDealed);
		AssignSource assignSource = assignLogParamNow.getAssignSource();
		assignSource.setObType("userRoleModify");
		assignSource.setPageSource("mservice");
		assignSource.setOtherInfo("userAssignRole");
		assignSource.setSourceType("1");

		RoleAssignService.saveRoleAssignPermLog(Lists.newArrayList(assignLogParamNow));
		HRPermCacheMgr.clearAllCache();
		return HrApiResponse.success();
	}


	/**
	 * Webservice - 用户删除角色
	 *
	 * @param relatId 用户角色关系表id
	 */
	public HrApiResponse deleteUserRoleByRelatId(Long relatId) {
		// Checks that the relation exists, captures its log params, cancels it through
		// RoleCancelAssignService, and only on success writes the cancel log and clears caches.
		HRBaseServiceHelper userRoleRelatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
		boolean isExist = userRoleRelatHelper.isExists(relatId);
		if (!isExist) {
			return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), "relatId:" + relatId + " not exists");
		}
		// Collected before the cancel so that the log describes the relation as it was.
		List<UserRoleAssignParam> deletePermLogpParams = RoleAssignLogService.collectRoleAssignInfos(Lists.newArrayList(relatId));
		// A false result is returned as a failure; no log is written and caches are kept.
		boolean canelResult = RoleCancelAssignService.roleCancelAssign(Lists.newArrayList(relatId));
		if (!canelResult) {
			return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), "system error,please check log");
		}
		RoleAssignLogService.logRoleAssignCancel(deletePermLogpParams, "mservice");
		HRPermCacheMgr.clearAllCache();
		return HrApiResponse.success();
	}

	/**
	 * 字段映射维度
	 */
	public static Map<String, Object> fieldMap2DimMap(String entityNumber, Map<String, Object> fieldValueMap) {
		// Translates entity field values into dimension values using the entity's hrcs_entityctrl
		// entries: each entry whose propkey is in the input puts that value under the entry's
		// dimension number. Fields without an entry are dropped. Example: {deptfield: 5} with the
		// entry (deptfield -> dimension 'org') gives {org: 5}.
		Map<String, Object> dimValueMap = Maps.newHashMapWithExpectedSize(fieldValueMap.size());
		HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
		DynamicObject entityCtrl = entityCtrlHelper.queryOne("entryentity.propkey,entryentity.dimension", new QFilter[]{new QFilter("entitytype", QCP.equals, entityNumber)});
		if (Objects.isNull(entityCtrl)) {
			return dimValueMap;
		}
		DynamicObjectCollection collection = entityCtrl.getDynamicObjectCollection("entryentity");
		// Rows are applied in entry order, so two fields mapped to the same dimension leave the
		// later row's value.
		for (DynamicObject row : collection) {
			String propKey = row.getString("propkey");
			if (fieldValueMap.containsKey(propKey)) {
				dimValueMap.put(row.getString("dimension.number"), fieldValueMap.get(propKey));
			}
		}
		return dimValueMap;
	}
}
