/*
 * Stand-in for the workflow engine (a whole other program): parses a text expression; each
 * "${field.path}" is replaced by that field of the business object (empty when it has none).
 */
package kd.bos.workflow.engine.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;

public class TaskServiceImpl {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");
    private Object commandExecutor;

    public TaskServiceImpl(ProcessEngineConfigurationImpl configuration) {
    }

    public void setCommandExecutor(Object commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    public String contentParser(String expression, DynamicObject businessObject, BusinessModelVariableScope scope,
            boolean escape) {
        if (commandExecutor == null) {
            throw new IllegalStateException("The task service has no command executor.");
        }
        Matcher matcher = VARIABLE.matcher(expression);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            Object value = businessObject == null ? null : businessObject.get(matcher.group(1).trim());
            matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}
