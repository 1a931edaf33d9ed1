/*
 * Stand-in for the host platform's dispatch of calls into other apps' micro-services: a call reaches
 * the handler registered under its app and service name; the other apps' services whose names the
 * module fixes (kd.bos.servicehelper.apps) are registered from the start, services named by
 * configured data are registered by the host's part; an unregistered name throws KDBizException.
 */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    /** What another app offers under one service name: answers a method called with its arguments. */
    @FunctionalInterface
    public interface ServiceHandler {
        Object invoke(String methodName, Object[] params);
    }

    private static final Map<String, ServiceHandler> SERVICES = new ConcurrentHashMap<>();

    static {
        kd.bos.servicehelper.apps.AppServices.registerAll();
    }

    /** Setup member for the host's part: offers {@code handler} as app {@code appId}'s service. */
    public static void register(String appId, String serviceName, ServiceHandler handler) {
        if (handler == null) {
            SERVICES.remove(appId + "/" + serviceName);
        } else {
            SERVICES.put(appId + "/" + serviceName, handler);
        }
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        ServiceHandler handler = SERVICES.get(appId + "/" + serviceName);
        if (handler == null) {
            throw new KDBizException("No service " + serviceName + " of app " + appId + " (cloud " + cloudId + ")");
        }
        return handler.invoke(methodName, params);
    }
}
