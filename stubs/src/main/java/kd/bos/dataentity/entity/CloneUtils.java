/* Stand-in for the host platform: copies DynamicObjects with their entry rows. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return dataEntity instanceof DynamicObject ? copy((DynamicObject) dataEntity, null) : dataEntity;
    }

    private DynamicObject copy(DynamicObject source, Object parent) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        target.setParent(parent);
        for (Map.Entry<String, Object> entry : source.values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copied.add(copy(row, target));
                }
                value = copied;
            } else if (value instanceof LocaleString) {
                // a multi-language field's value is held as an OrmLocaleValue, as the host holds it
                OrmLocaleValue localeValue = new OrmLocaleValue();
                localeValue.putAll((LocaleString) value);
                value = localeValue;
            } else if (clearPrimaryKeyValue && "id".equals(entry.getKey())) {
                value = 0L;
            }
            target.values.put(entry.getKey(), value);
        }
        return target;
    }
}
