/*
 * Shared static helpers for the dynamic-permission event services. They dispatch remote service
 * calls, turn code values from remote results into ids, mask sensitive keys before results are
 * logged, and classify an entity type. They also let the "platform user not ready" error escape a
 * caller's catch block so the event is redelivered.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perm.dyna.DynaApiInfo;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaRuleParam;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

public class DynaPermCommonService {

	private static final Log LOGGER = LogFactory.getLog(DynaPermCommonService.class);

	public static Object invokeMservice(String cloudNumber, String appNumber, DynaApiInfo apiInfo, Object[] invokeParamArr) {
		return invokeMservice(apiInfo.getIsv(), cloudNumber, appNumber, apiInfo.getServiceClass(), apiInfo.getMethod(), invokeParamArr);
	}

	/**
	 * 远程调用公共方法
	 */
	public static Object invokeMservice(String isv, String cloudNumber, String appNumber, String serviceClass, String method, Object[] invokeParamArr) {
		Object result;
		// Calls with isv equal to this literal go through invokeBizService and all others through
		// invokeService. In both cases the cloud number is lower-cased with the root locale, so
		// the result does not depend on the server's default locale.
		if ("kingdee".equals(isv)) {
			result = HRMServiceHelper.invokeBizService(cloudNumber.toLowerCase(Locale.ROOT), appNumber, serviceClass, method,
					invokeParamArr);
		} else {
			result = HRMServiceHelper.invokeService(cloudNumber.toLowerCase(Locale.ROOT), appNumber, serviceClass, method,
					invokeParamArr);
		}
		return result;
	}

	/**
	 * null值转""
	 */
	public static String objectToString(Object obj) {
		// The trace writer relies on this so that a null value is stored as an empty string.
		if (Objects.isNull(obj)) {
			return "";
		}
		return obj.toString();
	}

	/**
	 * 从远程服务返回map中取属性值，编码属性转换为对应id
	 */
	public static Object getPropValFromMserviceMap(Map<String, Object> mserviceMap, String propKey, DynaPermConsumeContext context, Long ruleParamId) {
		Object paramValue = mserviceMap.get(propKey);
		// Keys ending in ".number", compared ignoring case, hold a code rather than an id. For
		// example, "org.number" with value "A01" is resolved by looking up the row whose number is
		// "A01" in the entity type configured on the rule parameter, and that row's id is
		// returned. Other keys return the raw map value.
		if (HRStringUtils.endsWithIgnoreCase(propKey, ".number")) {
			DynaRuleParam dynaRuleParam = context.getAllRuleParamMap().get(ruleParamId);
			String entityNumber = dynaRuleParam.getEntityType();
			paramValue = getIdByNumber(entityNumber, (String) paramValue);
		}
		return paramValue;
	}

	/**
	 * 获取number值对应的id
	 */
	private static Object getIdByNumber(String entityNumber, String number) {
		if (HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(number)) {
			return null;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		QFilter numberQFilter = new QFilter("number", "=", number);
		// Entities built on the history model keep several versions per number, so the
		// current-version filter limits the match to one row.
		if (HisModelServiceHelper.isInheritHisModelTemplate(entityNumber)) {
			numberQFilter = numberQFilter.and(HRPermCommonUtil.buildCurVersionQFilter());
		}
		DynamicObject dynamicObject = helper.queryOriginalOne("id", numberQFilter);
		if (!Objects.isNull(dynamicObject)) {
			return dynamicObject.get("id");
		}
		return null;
	}

	/**
	 * 将远程调用服务中的敏感信息去掉
	 */
	public static Object dealPrivacyLog(Object mserviceResult) {
		// Non-list results pass through unchanged. List results are copied map by map into a new
		// list, and the input is left untouched.
		if (!(mserviceResult instanceof List)) {
			return mserviceResult;
		}
		List<Map<String, Object>> mserviceResultList = (List<Map<String, Object>>) mserviceResult;
		List<Map<String, Object>> dealedMserviceResultList = Lists.newArrayListWithExpectedSize(mserviceResultList.size());
		Map<String, Object> map;
		Map<String, Object> dealedMap;
		String key;
		for (Map<String, Object> stringObjectMap : mserviceResultList) {
			map = stringObjectMap;
			dealedMap = Maps.newHashMapWithExpectedSize(map.size());
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				key = entry.getKey();
				// The match is a case-sensitive substring test, so any key containing these words,
				// such as "mobilephone", is masked.
				if (key.contains("headsculpture") || key.contains("phone")) {
					dealedMap.put(key, "******");
				} else {
					dealedMap.put(key, entry.getValue());
				}
			}
			dealedMserviceResultList.add(dealedMap);
		}
		return dealedMserviceResultList;
	}

	/**
	 * 判断实体对应实体是否为单据实体
	 */
	public static boolean isBillEntityType(String entityId) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		// Returns true only for a bill type that is not also a basedata type.
		return dataEntityType instanceof BillEntityType && !(dataEntityType instanceof BasedataEntityType);
	}

	/**
	 * 平台用户未就绪异常向上抛出，由事件机制重试
	 */
	public static void rethrowIfPlatformUserNotReady(Exception ex) {
		if (ex instanceof KDBizException) {
			KDBizException bizEx = (KDBizException) ex;
			// The error code is compared by reference, so only exceptions built with the shared
			// constant are rethrown. Any other exception returns normally and the caller continues
			// its own handling.
			if (bizEx.getErrorCode() == DynaPermEventService.PLATFORM_USER_NOT_READY) {
				throw bizEx;
			}
		}
	}
}
