/*
 * Sends workflow lifecycle events for activity instances to a message queue configured for each
 * business entity. notifyClient reads the hrcs_activityclientconf record whose bizobj.number
 * equals the entity number. It takes that record's cloud number as the region and its queuename as
 * the queue, both lowercased with Locale.ROOT, and publishes a map holding the event name and the
 * affected instance ids. sendMQ logs any publishing error and does not rethrow it.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;

/**
 * 工作流生命周期事件帮助类
 */
public class WorkflowStatusEventServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(WorkflowStatusEventServiceHelper.class);

    /**
     * 获取活动多终端配置，通知对应的渠道
     * @param entityNumber 业务实体
     * @param type 工作流事件类型
     * @param activityInsIds 实例Id
     */
    public static void notifyClient(String entityNumber, WorkflowEventEnum type, Set<Long> activityInsIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityclientconf");
        // When no configuration exists for the entity, only an error is logged and no message is
        // sent.
        DynamicObject item = serviceHelper.queryOne("cloud,queuename", new QFilter[]{new QFilter("bizobj.number", "=", entityNumber)});
        if (Objects.nonNull(item)) {
            String region = item.getDynamicObject("cloud").getString("number").toLowerCase(Locale.ROOT);
            String queue = item.getString("queuename").toLowerCase(Locale.ROOT);
            // 构建消息体
            Map<String, Object> data = new HashMap<>();
            data.put("eventType", type.name());
            // Ids are joined with commas in the set's iteration order, e.g. {3, 7} may give "3,7",
            // and an empty set gives an empty string.
            data.put("influencedInstanceIds", activityInsIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            // 发送消息，不保证消息发送成功
            sendMQ(region, queue, data);
        } else {
            LOGGER.error("Can not find queue from activity client with bill: {}.", entityNumber);
        }
    }

    /**
     * Exceptions from publishing are logged here and never reach notifyClient's caller.
     */
    private static void sendMQ(String region, String queue, Map<String, Object> map) {
        try {
            HRProducerServiceHelper.publishByDynamicQueue(region, queue, map);
        } catch (Exception exception) {
            LOGGER.error("Can not send mq.", exception);
        }
    }


}
