/* Stand-in for the workflow engine (a whole other program): the variables an expression sees, over a business object. */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessModelVariableScope {

    private final DynamicObject businessObject;
    private final Map<String, Object> transientVariables = new HashMap<>();

    public BusinessModelVariableScope(DynamicObject businessObject) {
        this.businessObject = businessObject;
    }

    public DynamicObject getBusinessObject() {
        return businessObject;
    }

    public void setTransientVariable(String name, Object value) {
        transientVariables.put(name, value);
    }

    public Object getTransientVariable(String name) {
        return transientVariables.get(name);
    }
}
