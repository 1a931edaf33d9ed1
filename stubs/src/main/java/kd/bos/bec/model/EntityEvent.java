/* Stand-in for the host platform's business event center: an event raised on business objects of one entity. */
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {

    private String entityNumber;
    private List<String> businesskeys;
    private String operation;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
