/*
 * Stand-in for the host platform's business event center: an event triggered is handed, with the
 * parameters text as given, to each plugin subscribed to its number (the subscription is host
 * configuration, set by the host's part); here at once, on the caller's thread.
 */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

public class EventServiceHelper {

    private static final Map<String, List<IEventServicePlugin>> SUBSCRIBERS = new ConcurrentHashMap<>();

    /** Setup member for the host's part: subscribes the plugin to the event number. */
    public static void subscribe(String eventNumber, IEventServicePlugin plugin) {
        SUBSCRIBERS.computeIfAbsent(eventNumber, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    /** Setup member for the host's part: ends a subscription. */
    public static void unsubscribe(String eventNumber, IEventServicePlugin plugin) {
        List<IEventServicePlugin> plugins = SUBSCRIBERS.get(eventNumber);
        if (plugins != null) {
            plugins.remove(plugin);
        }
    }

    public static void triggerEventSubscribe(String eventNumber, String params) {
        for (IEventServicePlugin plugin : SUBSCRIBERS.getOrDefault(eventNumber, List.of())) {
            plugin.handleEvent(new KDBizEvent(eventNumber, params));
        }
    }
}
