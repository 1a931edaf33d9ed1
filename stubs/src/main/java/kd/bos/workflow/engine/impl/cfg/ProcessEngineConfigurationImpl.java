/* Stand-in for the workflow engine (a whole other program): the engine configuration with its command executor. */
package kd.bos.workflow.engine.impl.cfg;

public class ProcessEngineConfigurationImpl {

    private final Object commandExecutor = new Object();

    public Object getCommandExecutor() {
        return commandExecutor;
    }
}
