/*
 * Stand-in for the host platform's open-API utilities: a business object as nested maps and lists.
 * A referenced object becomes the map of its fields (with "x_id" beside "x"), entry and multi-select
 * rows become lists of maps.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {

    private static final int MAX_DEPTH = 4;

    public static Map<String, Object> serializeToMap(DynamicObject object) {
        return toMap(object, 0);
    }

    private static Map<String, Object> toMap(DynamicObject object, int depth) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (object == null) {
            return map;
        }
        for (IDataEntityProperty property : new ArrayList<>(object.getDynamicObjectType().getProperties())) {
            String name = property.getName();
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row, depth + 1));
                }
                map.put(name, rows);
            } else if (value instanceof DynamicObject) {
                map.put(name, depth < MAX_DEPTH ? toMap((DynamicObject) value, depth + 1) : null);
                map.put(name + "_id", ((DynamicObject) value).getPkValue());
            } else if (value instanceof ILocaleString) {
                map.put(name, ((ILocaleString) value).getLocaleValue());
            } else {
                map.put(name, value);
                if ("fbasedataid".equals(name)) {
                    map.put(name + "_id", value);
                }
            }
        }
        return map;
    }
}
