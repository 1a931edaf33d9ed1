/*
 * Turns permission-log events into handler calls and writes role operation logs into hrcs_permlog.
 * handleEvent reads a comma-separated list of log ids from the event JSON and loads those records.
 * For each record, it has invoke reflectively create the class named in the record's
 * logtype.handlerclass and call that class's doHandler with the record. The static initPermLog
 * builds one log record for a role add, delete, modify or copy and saves it through
 * PermLogServiceHelper.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;

/**
 * 权限操作日志
 */
@SuppressWarnings("unchecked")
public class PermLogService implements IEventServicePlugin, HRCSBaseConstants {

	private static final Log LOGGER = LogFactory.getLog(PermLogService.class);

	/**
	 * Log type ids that initPermLog stores in logtype: add uses NEW, copy uses COPY, modify uses
	 * MODIFY and del uses DELETE.
	 */
	public static final long LOG_TYPE_NEW = 1010L;

	public static final long LOG_TYPE_COPY = 1015L;

	public static final long LOG_TYPE_MODIFY = 1025L;

	public static final long LOG_TYPE_DELETE = 1030L;

	private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");
	
	@Override
	public Object handleEvent(KDBizEvent evt) {
		LOGGER.info("PermLogService-dataStr:{}", evt.getSource());
		try {
			// Only the first map's dataStr is read, so any later maps are ignored. An empty list,
			// a missing key or a bad id throws, which the catch below logs.
			List<Map<String, Object>> params = SerializationUtils.fromJsonStringToList(evt.getSource(), Map.class);
			String permLogIdsStr = (String) params.get(0).get("dataStr");
			// An empty dataStr splits to one empty string, and Long.valueOf then throws
			// NumberFormatException. Spaces around commas also fail, because ids are not trimmed.
			List<Long> permLogIds = Arrays.asList(permLogIdsStr.split(","))
					.stream()
					.map(Long::valueOf)
					.collect(Collectors.toList());
			DynamicObject[] dynamicObjects = PERM_LOG_HELPER.loadDynamicObjectArray(permLogIds.toArray()); 
			// A failure from one record's handler is logged, and the records after it are still
			// handled.
			for(DynamicObject dynamicObject : dynamicObjects) {
				 String handlerClass = dynamicObject.getString("logtype.handlerclass");
				 try {
					 this.invoke(handlerClass, "doHandler", dynamicObject);
				 } catch (Exception ex) {
					 LOGGER.error("PermLogService-consumer-entryJob-fail", ex);
				 }
			}
		} catch (Exception ex) {
			LOGGER.error("PermLogService-consumer-entryJob-fail", ex);
		}
		// The result is always null, whether the handlers succeed or fail.
		return null;
	}
	
	/**
	 * Each catch logs the exception and rethrows it unchanged, so handleEvent's catch logs it a
	 * second time.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	private Object invoke(String clazzName, String methodName, DynamicObject params) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		try {
			Class<?> clazz = Class.forName(clazzName);
            // Class.newInstance needs an accessible no-argument constructor. The handler also
            // needs a public doHandler(DynamicObject), or getMethod throws NoSuchMethodException.
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod(methodName, DynamicObject.class);
            return method.invoke(instance, params);
		} catch (ClassNotFoundException exception) {
			LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.ClassNotFoundException:", exception);
			throw exception;
		} catch (InstantiationException exception) {
			LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.InstantiationException:", exception);
			throw exception;
		} catch (IllegalAccessException exception) {
			LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.IllegalAccessException:", exception);
			throw exception;
		} catch (NoSuchMethodException exception) {
			LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.NoSuchMethodException:", exception);
			throw exception;
		} catch (SecurityException exception) {
			LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.SecurityException:", exception);
			throw exception;
		} catch (IllegalArgumentException exception){
			LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.IllegalArgumentException:", exception);
			throw exception;
		} catch (InvocationTargetException exception){
			// This exception wraps the exception that doHandler itself threw.
			LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.InvocationTargetException:", exception);
			throw exception;
		}
	}
	
	/**
	 * 生成角色操作日志
	 * */
	public static void initPermLog(String opType, RoleInfoLogModel beforeRoleInfoLogModel, RoleInfoLogModel roleInfoLogModel, String roleId) {
		HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_permlog");
		DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
		DynamicObject permLogDy = logHelper.generateEmptyDynamicObject();
		
		// The number is a 14-digit second-precision timestamp followed by the fixed suffix 001,
		// giving 17 characters.
		permLogDy.set("number", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss") + "001");
		permLogDy.set("operator", RequestContext.get().getCurrUserId());
		permLogDy.set("operationtime", new Date());
		permLogDy.set("role", roleId);
		permLogDy.set("description", "");

		permLogDy.set("clienttype", "web");

		// If opType is none of the four handled values, opentitytype, opbtnname and logtype stay
		// unset, but the record is still saved.
		if (HRStringUtils.equals(opType, "add")) {
			permLogDy.set("opentitytype", "hrcs_newrole");
			permLogDy.set("opbtnname", ResManager.loadKDString("新增", "PermLogService_3", "hrmp-hrcs-business", new Object[0]));
			permLogDy.set("logtype", LOG_TYPE_NEW);
		} else if (HRStringUtils.equals(opType, "del")) {
			permLogDy.set("opentitytype", "hrcs_role");
			permLogDy.set("opbtnname", ResManager.loadKDString("删除", "PermLogService_4", "hrmp-hrcs-business", new Object[0]));
			permLogDy.set("logtype", LOG_TYPE_DELETE);
		} else if (HRStringUtils.equals(opType, "modify")) {
			permLogDy.set("opentitytype", "hrcs_modifyrole");
			permLogDy.set("opbtnname", ResManager.loadKDString("修改", "PermLogService_5", "hrmp-hrcs-business", new Object[0]));
			permLogDy.set("logtype", LOG_TYPE_MODIFY);
		} else if (HRStringUtils.equals(opType, "copy")) {
			// Copy reuses the entity type and button text of modify; only logtype separates the
			// two.
			permLogDy.set("opentitytype", "hrcs_modifyrole");
			permLogDy.set("opbtnname", ResManager.loadKDString("修改", "PermLogService_5", "hrmp-hrcs-business", new Object[0]));
			permLogDy.set("logtype", LOG_TYPE_COPY);
		}

		// Both role snapshots are stored as JSON text, so a log viewer can compare the role before
		// and after the operation.
		permLogDy.set("beforeopdata", SerializationUtils.toJsonString(beforeRoleInfoLogModel));
		permLogDy.set("afteropdata",  SerializationUtils.toJsonString(roleInfoLogModel));
		dynamicObjectCollection.add(permLogDy);

		PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
	}
	
}
