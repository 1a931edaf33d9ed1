/*
 * Stand-in for the host platform: the type of a DynamicObject. Its name is the entity number; its
 * properties grow as values are set on objects of the type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The primary key: the property "id" once objects of the type hold one. */
    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        return getProperty("id");
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public void addProperty(IDataEntityProperty property) {
        if (!properties.containsKey(property.getName())) {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).getOrdinal() < 0) {
                ((DynamicProperty) property).setOrdinal(properties.size());
            }
            properties.add(property);
        }
    }
}
