/*
 * Stand-in for the host platform: the metadata of a main entity: fields (entries with their own
 * fields), alias, main org field, permission control. Registered by the host's part in
 * EntityMetadataCache.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType implements Cloneable {

    private String mainOrg;
    private PermissionControlType permissionControlType;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    /** Setup member: the main org field. */
    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    /** Setup member. */
    public void setPermissionControlType(PermissionControlType permissionControlType) {
        this.permissionControlType = permissionControlType;
    }

    /** All fields by name, those of the entries included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(EntityType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(((EntryProp) property).getItemType(), fields);
            } else {
                fields.put(property.getName(), property);
            }
        }
    }

    /** A field of the entity or of one of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        return property != null ? property : getAllFields().get(name);
    }

    /** A copy holding the same fields; fields registered on the copy leave this type unchanged. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setAlias(getAlias());
        copy.mainOrg = mainOrg;
        copy.permissionControlType = permissionControlType;
        copy.getProperties().addAll(getProperties());
        if (getPrimaryKey() != null) {
            copy.setPrimaryKey(getPrimaryKey());
        }
        return copy;
    }

    public void registerCollectionProperty(IDataEntityProperty property) {
        addProperty(property);
    }

    public void registerSimpleProperty(IDataEntityProperty property) {
        addProperty(property);
    }
}
