/* Stand-in for the host platform: a date-time field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name) {
        super(name);
    }
}
