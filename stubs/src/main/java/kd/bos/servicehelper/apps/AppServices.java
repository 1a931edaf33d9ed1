/*
 * Stand-in for the other apps of the host whose services the module calls by a fixed name: offers
 * each of them in the dispatch registry from the start.
 */
package kd.bos.servicehelper.apps;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class AppServices {

    private AppServices() {
    }

    public static void registerAll() {
        DispatchServiceHelper.register("hrpi", "IHRPIEmployeeService", new HrpiEmployeeService());
        DispatchServiceHelper.register("hrpi", "IHRPIEmpSupRelService", new HrpiEmpSupRelService());
        DispatchServiceHelper.register("hrpi", "IHRPIEmployeeModelConfigService", new HrpiEmployeeModelConfigService());
        DispatchServiceHelper.register("haos", "IHAOSStructProjectService", new HaosStructProjectService());
        DispatchServiceHelper.register("hrom", "IProofDocSignConsumerService", new HromProofDocSignService());
        DispatchServiceHelper.register("brm", "IBRMPolicyService", new RuleEngineServer());
        DispatchServiceHelper.register("task", "ITaskService", new SscTaskServer());
        DispatchServiceHelper.register("ccas", "ESignIntegrationService", new XkESignServer());
    }

    static Object unknown(String service, String method) {
        throw new kd.bos.exception.KDBizException("No method " + method + " in " + service);
    }
}
