/* Stand-in for the host platform: DynamicObject helpers of the HR layer. */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {

    /** Copies every property value except the id from source to target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            if (!"id".equals(property.getName())) {
                target.set(property.getName(), source.get(property.getName()));
            }
        }
    }

    /** The id of a reference field, whether it holds an object or a bare id. */
    public static Long getDynamicObjectFieldId(DynamicObject object, String field) {
        Object value = object.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
