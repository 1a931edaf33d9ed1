/*
 * Syncs archive permission files in pages for employees of the given labor relation types, and
 * reports progress through the implementer's feedbackProgress. Each page goes from employee ids to
 * their org rows, then to their users, and both feed PermFileSyncServiceHelper.genPermFiles.
 * Per-page counters are logged and summed, and the sums are returned.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PersonQueryServiceHelper;

public interface IUserRoleService {

	Log LOGGER = LogFactory.getLog(IUserRoleService.class);
	//进度反馈
	void feedbackProgress(float progress);
	
	/**
	 * 同步档案权限文件
	 * 
	 * @param laborrelTypeIds 适用的用工关系组
	 * @return 返回新增档案权限数和更新档案权限数
	 */
	default int[] syncPermFile(List<Long> laborrelTypeIds) {
		int updTotalCount = 0;
		int newTotalCount = 0;
		int chkIsNotPassTotalCount = 0;
		int chkUserIdTotalCount = 0;
		int chkEnableTotalCount = 0;
		int chkRelSysUserTotalCount = 0;
		// Page size: for example, empCount 250000 gives pages starting at 0, 100000 and 200000.
		int size = 100000;

		int empCount = PersonQueryServiceHelper.queryEmployeeCountByTypeId(laborrelTypeIds);
		LOGGER.info("SyncPermFilesTask-empCount:{}", empCount);

		long startTime = System.currentTimeMillis();

		for (int start = 0; start < empCount; start += size) {
			
			// 1.查询任职记录中的人员员工ID
			List<Long> employeeIdList = PersonQueryServiceHelper.queryEmployeeByTypeId(laborrelTypeIds, start, size);
			
			// An empty page ends the sync early with a minimal progress report, so later pages are
			// not requested.
			if (employeeIdList.isEmpty()) {
				//进度反馈
				feedbackProgress(0.01f);
				break;
			}
			
			long reqStartTime = System.currentTimeMillis();
			// 2.根据人员员工ID查询关联的部门
			List<Map<String, Long>> results = PersonQueryServiceHelper.queryOrgByEmployeeId(employeeIdList);
			
			// A page with no org rows also stops the loop, without a progress report.
			if (results.isEmpty()) {
				break;
			}
			
			// Collects employee ids from the org rows and drops repeats, so only employees with
			// org data are looked up for users.
			Set<Long> newEmployeeIdSet = Sets.newHashSetWithExpectedSize(16);
			for (Map<String, Long> result : results) {
				newEmployeeIdSet.add(result.get("employee"));		
			}
			
			// 3.根据人员员工ID查询关联的用户
			Map<Long, List<Long>> empUserMap = PersonQueryServiceHelper.getUserByEmployee(new ArrayList<Long>(newEmployeeIdSet));
			long reqEndTime = System.currentTimeMillis();
			LOGGER.info("SyncPermFilesTask-req-api:start={},reqTime(ms)={}", start, (reqEndTime - reqStartTime));
	
			long handleStartTime = System.currentTimeMillis();
			// 4.处理档案权限文件
			Map<String, Object> rspMap = PermFileSyncServiceHelper.genPermFiles(results, empUserMap);
			long handleEndTime = System.currentTimeMillis();
			LOGGER.info("SyncPermFilesTask-handle-api:start={},handleTime(ms)={}", start, (handleEndTime - handleStartTime));
			
			recordHandleCountLog(start, rspMap);
			
			// Each per-page result must carry all six counters as Integer; a missing key unboxes
			// null and throws NullPointerException.
			updTotalCount += (Integer) rspMap.get("updCount");
			newTotalCount += (Integer) rspMap.get("newCount");
			chkIsNotPassTotalCount += (Integer) rspMap.get("chkIsNotPassCount");
			chkUserIdTotalCount += (Integer) rspMap.get("chkUserIdCount");
			chkEnableTotalCount += (Integer) rspMap.get("chkEnableCount");
			chkRelSysUserTotalCount += (Integer) rspMap.get("chkRelSysUserCount");

			//进度反馈
			feedbackProgress((float) Math.min(start + size, empCount) / empCount * 100);
		}

		LOGGER.info("SyncPermFilesTask-genPermFiles-TotalCount:empCount={},updTotalCount={},newTotalCount={},chkIsNotPassTotalCount={},chkUserIdTotalCount={},chkEnableTotalCount={},chkRelSysUserTotalCount={}", empCount, updTotalCount, newTotalCount, chkIsNotPassTotalCount, chkUserIdTotalCount, chkEnableTotalCount, chkRelSysUserTotalCount);
		long endTime = System.currentTimeMillis();
		LOGGER.info("SyncPermFilesTask-execute-totalTime(ms):{}", (endTime - startTime));
		// Only the new count (index 0) and the updated count (index 1) are returned; the check
		// counters are only logged.
		int[] count = new int[2];
		count[0] = newTotalCount;
		count[1] = updTotalCount;
		return count;
	}
	
	/**
	 * Logs one page's counters with the page start offset as its sequence, and needs the same six
	 * Integer keys.
	 */
	default void  recordHandleCountLog(int reqSeq,Map<String, Object> rspMap) {
		int updCount = (Integer) rspMap.get("updCount");
		int newCount = (Integer) rspMap.get("newCount");
		int chkIsNotPassCount = (Integer) rspMap.get("chkIsNotPassCount");
		int chkUserIdCount = (Integer) rspMap.get("chkUserIdCount");
		int chkEnableCount = (Integer) rspMap.get("chkEnableCount");
		int chkRelSysUserCount = (Integer) rspMap.get("chkRelSysUserCount");
		LOGGER.info("SyncPermFilesTask-genPermFiles-Count(reqSeq={}):updCount={},newCount={},chkIsNotPassCount={},chkUserIdCount={},chkEnableCount={},chkRelSysUserCount={}",
				reqSeq, updCount, newCount, chkIsNotPassCount, chkUserIdCount, chkEnableCount, chkRelSysUserCount);
	}
	
}
