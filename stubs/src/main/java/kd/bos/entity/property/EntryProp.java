/* Stand-in for the host platform: an entry field of an entity, holding the entry's type. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
