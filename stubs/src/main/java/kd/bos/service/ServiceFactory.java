/*
 * Stand-in for the host platform's service lookup: answers the implementation registered for an
 * interface; the platform's own (operation log, basedata control) are offered from the start, and
 * an unregistered one throws KDBizException naming it.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(kd.bos.log.api.ILogService.class, new kd.bos.log.api.StoreLogService());
        SERVICES.put(IBaseDataService.class, new StoreBaseDataService());
    }

    /** Setup member for the host's part: offers {@code service} as the implementation of {@code type}. */
    public static <T> void register(Class<T> type, T service) {
        if (service == null) {
            SERVICES.remove(type);
        } else {
            SERVICES.put(type, service);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new KDBizException("No service registered for " + type.getName());
        }
        return (T) service;
    }
}
