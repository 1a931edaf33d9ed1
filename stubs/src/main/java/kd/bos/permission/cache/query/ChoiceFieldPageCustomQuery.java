/* Stand-in for the host platform's permission pages: the fields of an entity that a field permission can name. */
package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class ChoiceFieldPageCustomQuery {

    /** One {field_id, field_name} per field of the entity and its entries (the primary key left out). */
    public List<Map<String, String>> parseProperty(MainEntityType mainEntityType) {
        List<Map<String, String>> fields = new ArrayList<>();
        for (IDataEntityProperty property : mainEntityType.getAllFields().values()) {
            if ("id".equals(property.getName())) {
                continue;
            }
            Map<String, String> field = new LinkedHashMap<>(2);
            field.put("field_id", property.getName());
            field.put("field_name", property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue());
            fields.add(field);
        }
        return fields;
    }

    /** The same fields; the page's custom parameters and filter narrow nothing here. */
    public List<Map<String, String>> parseProperty(MainEntityType mainEntityType, Object page, Map<String, Object> customs,
            String filter) {
        return parseProperty(mainEntityType);
    }
}
