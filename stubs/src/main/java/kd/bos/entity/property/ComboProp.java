/* Stand-in for the host platform: a combo field and its items, as registered with the entity's metadata. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name);
        this.comboItems.addAll(comboItems);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
