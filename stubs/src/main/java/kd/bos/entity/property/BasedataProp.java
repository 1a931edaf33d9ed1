/* Stand-in for the host platform: a field referring to one object of a basedata entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private IDataEntityType complexType;
    private String displayProp;
    private String editSearchProp;

    public BasedataProp() {
        this(null, null);
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The metadata of the referred basedata entity: as set, else that of the base entity. */
    public MainEntityType getComplexType() {
        return complexType instanceof MainEntityType ? (MainEntityType) complexType
                : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public void setComplexType(IDataEntityType complexType) {
        this.complexType = complexType;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    /** The metadata of the referred basedata entity, as the type of the property's value. */
    public MainEntityType getDynamicComplexPropertyType() {
        return getComplexType();
    }
}
