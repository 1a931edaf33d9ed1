/*
 * Stand-in for the host platform: a property of a dynamic entity type; base of the field classes.
 * A property of registered metadata may carry its designed default.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {

    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private int ordinal = -1;
    private Object defValue;

    public DynamicProperty(String name) {
        this.name = name;
        this.alias = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The Java type of the values: Object unless a field class says more. */
    @Override
    public Class<?> getPropertyType() {
        return Object.class;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The designed default: what a new object of the registered type holds here (null: none). */
    public Object getDefValue() {
        return defValue;
    }

    /** Setup member: the designed default. */
    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
