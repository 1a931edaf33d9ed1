/*
 * Turns a consumed business event into a DynaPermConsumeContext and prepares it for permission
 * processing. buildConsumeContextByMsg reads the entity number and business keys out of the event.
 * initCoreInfo then loads the matching change records and takes the change event and category from
 * the first one. getEmployeeIdsFromContext collects their employees, and delayProcessing blocks
 * until each of those employees is mapped to a platform user. If the mapping never appears,
 * delayProcessing throws with PLATFORM_USER_NOT_READY, which rethrowIfPlatformUserNotReady lets
 * escape so the event mechanism retries.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;

public class DynaPermEventService {

	private static final Log LOGGER = LogFactory.getLog(DynaPermEventService.class);

	/**
	 * This is one shared instance. Callers recognise the failure by comparing the error code by
	 * reference, so it must not be replaced with an equal copy.
	 */
	public static final ErrorCode PLATFORM_USER_NOT_READY = new ErrorCode(
			"hrcs.dynaperm.platformUserNotReady",
			"platform user not ready, waiting for event retry");


	/**
	 * 将消费到的msg消息中的信息设置到context中
	 */
	public static DynaPermConsumeContext buildConsumeContextByMsg(KDBizEvent kdBizEvent) {
		// Returns null after a warning for a null event, empty serialized content or an unparsable
		// map, so callers must check the result for null.
		if (kdBizEvent == null) {
			LOGGER.warn("DynaPermEventPlugin:param-[KDBizEvent] is empty");
			return null;
		}
		long eventId = kdBizEvent.getEventId();
		// The event is serialized to JSON and read back as a map so its fields can be reached by
		// name. The same JSON text is kept as the event content that the trace record stores.
		final String eventContent = SerializationUtils.toJsonString(kdBizEvent);
		if (StringUtils.isEmpty(eventContent)) {
			LOGGER.warn("DynaPermEventPlugin:param toJsonString result is null");
			return null;
		}
		@SuppressWarnings("unchecked") final Map<String, Object> evtMap = (Map<String, Object>) SerializationUtils
				.fromJsonString(eventContent, HashMap.class);
		if (evtMap == null) {
			LOGGER.warn("DynaPermEventPlugin:param fromJsonString result is null");
			return null;
		}
		DynaPermConsumeContext context = new DynaPermConsumeContext();
		String entityNumber = (String) evtMap.get("entityNumber");
		@SuppressWarnings("unchecked")
		List<String> businessPkIds = (List<String>) evtMap.get("businesskeys");
		List<Long> billIds = null;
		// Business keys arrive as strings and are converted with Long.valueOf, so ["1001","1002"]
		// becomes [1001, 1002]. A non-numeric key throws NumberFormatException. With no keys, the
		// context's business keys stay unset.
		if (!HRCollUtil.isEmpty(businessPkIds)) {
			billIds = businessPkIds.stream().map(Long::valueOf).collect(Collectors.toList());
			context.setBusinessKeys(billIds);
		}
		context.setKdBizEvent(kdBizEvent);
		context.setTraceId(RequestContext.get().getTraceId());
		context.setMessageId(eventId);
		context.setSubscriberId(kdBizEvent.getSubscriptionId());
		context.setEventContent(eventContent);
		context.setEntityNumber(entityNumber);
		if ("hpfs_chgrecord".equals(entityNumber)) {
			context.setHpfsChgRecord(true);
		}
		context.setVariables(HRStringUtils.join(new String[]{kdBizEvent.getVariables(), ","}));
		context.setDealStartTime(new Date());
		//是否启用有效期校验
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		context.setEnableValidateTime(enableValidateTime);
		return context;
	}

	/**
	 * 查询变动记录并初始化变动事件和变动类别
	 */
	public static void initCoreInfo(DynaPermConsumeContext context) {
		// Depends on buildConsumeContextByMsg having set the entity number and business keys.
		List<DynamicObject> needDealChangeRecordDyns = getRecordDyns(context.getEntityNumber(), context.getBusinessKeys());
		// With no records the method returns before setting anything, leaving the context without
		// change records or a category.
		if (needDealChangeRecordDyns == null || needDealChangeRecordDyns.size() == 0) {
			LOGGER.warn("DynaPermEventPlugin:needDealChangeRecordDyns is null");
			return;
		}
		context.setNeedDealChangeRecordDyns(needDealChangeRecordDyns);
		// 取第一条变动记录的变动事件和变动类别
		DynamicObject needDealChangeRecordDyn = needDealChangeRecordDyns.get(0);
		long chgEventId = needDealChangeRecordDyn.getLong("chgcategory.chgevent.id");
		long chgCategoryId = needDealChangeRecordDyn.getLong("chgcategory.id");
		// A category id of 0 means the first record has no category. The records are still stored,
		// but chgevent and chgCategory stay unset.
		if (chgCategoryId == 0) {
			LOGGER.warn("DynaPermEventPlugin:param chgcategory.id is null, nodata to process, method end.");
			return;
		}
		context.setChgevent(chgEventId);
		context.setChgCategory(chgCategoryId);
	}

	/**
	 * 获取change record
	 */
	private static List<DynamicObject> getRecordDyns(String entityNumber, List<Long> billIds) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
		LOGGER.info("DynaPermEventPlugin:param-[KDBizEvent.businesskeys]==>[{}]", billIds);
		QFilter idsQFilter = new QFilter("id", "in", billIds);
		// Only records with datastatus "1" are loaded. When none match, the method returns null
		// rather than an empty list.
		QFilter statusQFilter = new QFilter("datastatus", "=", "1");
		DynamicObject[] needDealChangeRecordDyns = serviceHelper.loadDynamicObjectArray(new QFilter[]{idsQFilter, statusQFilter});
		if (HRObjectUtils.isEmpty(needDealChangeRecordDyns)) {
			LOGGER.warn(
					"DynaPermEventPlugin:query entityNumber:[{}] billIds:[{}] datastatus=1 changeRecordDyns is empty, nodata to process, method end.",
					entityNumber, billIds);
			return null;
		}
		// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
		// remove elements.
		return Arrays.asList(needDealChangeRecordDyns);
	}

	/**
	 * 轮询等待平台用户就绪
	 */
	public static void delayProcessing(List<Long> employeeIds) {
		if (HRCollUtil.isEmpty(employeeIds)) {
			return;
		}
		// The worst case is one immediate check followed by 20 sleeps of 1000 ms, each followed by
		// another check. That is roughly 20000 ms before the timeout exception, which matches the
		// time given in its message.
		long pollIntervalMs = 1000L;
		int maxRetries = 20;
		// 先检查一次，若就绪则快速返回无延迟
		if (checkUserReady(employeeIds)) {
			LOGGER.info("DynaPermEventPlugin:delayProcessing user already ready, no delay needed");
			return;
		}
		LOGGER.info("DynaPermEventPlugin:delayProcessing start polling, employeeIds:{}", employeeIds);
		for (int i = 1; i <= maxRetries; i++) {
			try {
				// An interrupt restores the thread's interrupt flag and stops polling early. The
				// method then falls through to the same timeout exception.
				Thread.sleep(pollIntervalMs);
			} catch (InterruptedException e) {
				LOGGER.error("DynaPermEventPlugin:delayProcessing poll interrupted at retry {}", i, e);
				Thread.currentThread().interrupt();
				break;
			}
			if (checkUserReady(employeeIds)) {
				LOGGER.info("DynaPermEventPlugin:delayProcessing user ready after {} retries ({}ms)", i, i * pollIntervalMs);
				return;
			}
			LOGGER.info("DynaPermEventPlugin:delayProcessing retry {}/{}, user not ready yet", i, maxRetries);
		}
		String timeoutMsg = String.format(
				"DynaPermEventPlugin:delayProcessing timeout after %dms, platform user not ready for employeeIds:%s, will retry by event mechanism",
				maxRetries * pollIntervalMs, employeeIds);
		LOGGER.warn(timeoutMsg);
		throw new KDBizException(PLATFORM_USER_NOT_READY, timeoutMsg);
	}

	/**
	 * 检查hrpi_personuserrel是否已建立员工-用户映射关系
	 */
	private static boolean checkUserReady(List<Long> employeeIds) {
		try {
			QFilter employeeFilter = new QFilter("employee.id", "in", employeeIds);
			// Rows whose user is 0 are not yet a mapping, so they are excluded.
			QFilter userFilter = new QFilter("user", "!=", 0L);
			DynamicObject[] relDyns = new HRBaseServiceHelper("hrpi_personuserrel")
					.queryOriginalArray("employee.id", new QFilter[]{employeeFilter, userFilter});
			if (relDyns == null || relDyns.length == 0) {
				return false;
			}
			Set<Long> readyEmpIds = Arrays.stream(relDyns)
					.map(d -> d.getLong("employee.id"))
					.collect(Collectors.toSet());
			// The employees count as ready only when each requested id has at least one mapped
			// row, and duplicates in the input do not matter because the ids are compared as sets.
			// A failed query counts as not ready, so polling continues.
			return readyEmpIds.containsAll(new HashSet<>(employeeIds));
		} catch (Exception ex) {
			LOGGER.warn("DynaPermEventPlugin:checkUserReady query hrpi_personuserrel failed", ex);
			return false;
		}
	}

	/**
	 * 从 context 中获取变动记录的员工 ID 列表
	 */
	public static List<Long> getEmployeeIdsFromContext(DynaPermConsumeContext context) {
		List<DynamicObject> needDealChangeRecordDyns = context.getNeedDealChangeRecordDyns();
		if (HRCollUtil.isEmpty(needDealChangeRecordDyns)) {
			return Collections.emptyList();
		}
		// Ids of 0 are dropped and repeats removed, keeping first-seen order. An empty result
		// makes delayProcessing return immediately.
		return needDealChangeRecordDyns.stream()
				.map(dyn -> dyn.getLong("employee.id"))
				.filter(empId -> empId != null && empId != 0L)
				.distinct()
				.collect(Collectors.toList());
	}
}
