/* Stand-in for the host platform's org utilities: copies the field values of one object onto another. */
package kd.bos.org.utils;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : new ArrayList<>(source.getDynamicObjectType().getProperties())) {
            target.set(property.getName(), source.get(property.getName()));
        }
    }
}
