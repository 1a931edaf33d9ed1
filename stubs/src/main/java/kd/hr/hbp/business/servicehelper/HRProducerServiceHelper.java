/*
 * Plain stand-in for the message broker (a whole other program) behind the HR base layer's
 * producer: published messages are kept in memory per region and queue.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRProducerServiceHelper {

    private static final Map<String, List<Map<String, Object>>> QUEUES = new ConcurrentHashMap<>();

    public static void publishByDynamicQueue(String region, String queue, Map<String, Object> message) {
        List<Map<String, Object>> messages = QUEUES.computeIfAbsent(region + "/" + queue, k -> new ArrayList<>());
        synchronized (messages) {
            messages.add(message);
        }
    }

    /** Setup member for the host's part: the messages published to a queue so far. */
    public static List<Map<String, Object>> published(String region, String queue) {
        List<Map<String, Object>> messages = QUEUES.getOrDefault(region + "/" + queue, new ArrayList<>());
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
