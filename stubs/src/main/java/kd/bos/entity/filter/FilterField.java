/* Stand-in for the host platform: a field of an entity as a filter names it (entry fields with their entry). */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class FilterField {

    private final String fullFieldName;

    private FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    /** The filter field of a property path of the entity, or null when its first part is no field. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        String head = fieldName.split("\\.")[0];
        IDataEntityProperty property = entityType.findProperty(head);
        if (property == null) {
            return null;
        }
        if (property.getParent() instanceof EntryType && entityType.getProperty(head) == null) {
            return new FilterField(property.getParent().getName() + "." + fieldName);
        }
        return new FilterField(fieldName);
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
