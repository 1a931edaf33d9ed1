/* Stand-in for the workflow engine (a whole other program): the default engine, only for its configuration. */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class ProcessEngines {

    private static final ProcessEngines DEFAULT = new ProcessEngines();
    private final ProcessEngineConfigurationImpl configuration = new ProcessEngineConfigurationImpl();

    public static ProcessEngines getDefaultProcessEngine() {
        return DEFAULT;
    }

    public Object getProcessEngineConfiguration() {
        return configuration;
    }
}
