/*
 * Stand-in for the HR base layer's extension-plugin proxy: calls the extension plugins registered
 * under an extension point (the host's part registers them), with the default implementation
 * standing in when none replaces it.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPoint;

    public HRPluginProxy(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPoint = extPoint;
    }

    /** Setup member for the host's part: adds (or with null, removes all) plugins of an extension point. */
    public static void register(String extPoint, Object plugin) {
        if (plugin == null) {
            PLUGINS.remove(extPoint);
        } else {
            PLUGINS.computeIfAbsent(extPoint, k -> new CopyOnWriteArrayList<>()).add(plugin);
        }
    }

    private List<T> plugins() {
        List<T> plugins = new ArrayList<>();
        for (Object plugin : PLUGINS.getOrDefault(extPoint, new ArrayList<>())) {
            plugins.add(type.cast(plugin));
        }
        return plugins;
    }

    /** The registered plugins' results, or the default's when none is registered. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<T> plugins = plugins();
        if (plugins.isEmpty() && defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    /** The default's result (if any) followed by the registered plugins' results. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        for (T plugin : plugins()) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
