/* Stand-in for the host platform: the metadata of an entity or entry type (its fields, alias, primary key). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    private String alias;
    private ISimpleProperty primaryKey;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return alias;
    }

    /** Setup member: the table name of the entity. */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Setup member: the primary key property; it is added to the fields too. */
    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
        addProperty(primaryKey);
    }

    @Override
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = super.getProperty(name);
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    /** Adds a field and makes this type its parent. */
    @Override
    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        super.addProperty(property);
    }
}
