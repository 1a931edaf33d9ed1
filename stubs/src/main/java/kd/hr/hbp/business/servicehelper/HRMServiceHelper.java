/* Stand-in for the HR base layer's calls into other HR apps: handed on to the host's dispatch stand-in. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService("hrmp", appId, serviceName, methodName, params);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }
}
