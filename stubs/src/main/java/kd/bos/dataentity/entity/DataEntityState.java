/* Stand-in for the host platform: which properties of one object were changed since it was built or loaded. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private final DynamicObject owner;
    private final Set<String> changed = new LinkedHashSet<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    void markChanged(String name) {
        changed.add(name);
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> result = new ArrayList<>();
        for (IDataEntityProperty property : owner.getDynamicObjectType().getProperties()) {
            if (changed.contains(property.getName())) {
                result.add(property);
            }
        }
        return result;
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return getBizChangedProperties();
    }

    public void setBizChanged(int ordinal, boolean bizChanged) {
        for (IDataEntityProperty property : owner.getDynamicObjectType().getProperties()) {
            if (property.getOrdinal() == ordinal) {
                if (bizChanged) {
                    changed.add(property.getName());
                } else {
                    changed.remove(property.getName());
                }
            }
        }
    }
}
