/*
 * Persists a batch of permission logs, then announces them through the hrcs.PermLogHandleEvent
 * subscription so handlers can process them; it can also read one log back by id. The save comes
 * first so the objects carry ids, which are joined into the event parameters.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;

public class PermLogServiceHelper implements HRCSBaseConstants {
  private static final Log LOGGER = LogFactory.getLog(PermLogServiceHelper.class);
  private static final HRBaseServiceHelper PERM_LOG_HELPER =
      new HRBaseServiceHelper("hrcs_permlog");

  /**
   * 保存权限日志，并在独立事务中触发日志处理事件
   * 
   * @param dynamicObjects 权限日志动态对象集合
   */
  public static void savePermLogs(final DynamicObjectCollection dynamicObjects) {
    // Any failure, from the save or the transaction, is only logged; callers never see an
    // exception.
    try {
      if (PermCommonUtil.isEnablePermLog() && !Objects.isNull(dynamicObjects)
          && dynamicObjects.size() > 0) {
        // The save is outside the requiresNew transaction, so rolling that back leaves the saved
        // logs in place.
        PERM_LOG_HELPER.save(dynamicObjects);
        // 使用独立事务执行日志处理操作
        try (TXHandle tx = TX.requiresNew()) {
          try {
            // 从已保存的日志中获取ID，直接传递给事件订阅方
            List<Long> permLogIds =
                dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());

            // 直接执行事件触发，传递日志ID列表
            EventServiceHelper.triggerEventSubscribe(
                "hrcs.PermLogHandleEvent", getLogParams(permLogIds));
            tx.commit();
          } catch (Exception ex) {
            // A trigger failure is logged and rolled back without being rethrown.
            LOGGER.error(
                "kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper.savePermLogs-trigger-fail",
                ex);
            tx.markRollback();
          }
        }
      }
    } catch (Exception ex) {
      LOGGER.error(
          "kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper.savePermLogs-fail", ex);
    }
  }

  public static DynamicObject getPermLog(long pkId) {
    return PERM_LOG_HELPER.queryOne(pkId);
  }

  /**
   * 获取权限日志ID列表作为消息参数
   * 
   * @param permLogIds 权限日志ID列表
   * @return JSON格式的日志ID列表字符串
   */
  private static String getLogParams(List<Long> permLogIds) {
    Map<String, Object> paramsMap = Maps.newHashMap();
    // For example, ids 11 and 12 give [{"dataStr":"11,12"}], the list the subscriber reads; an
    // empty list gives an empty dataStr.
    paramsMap.put("dataStr",
        permLogIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
    return JSON.toJSONString(Collections.singletonList(paramsMap));
  }
}
