/* Stand-in for the host platform: a check-box (boolean) field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    private boolean dbIgnore;

    public BooleanProp() {
        super(null);
    }

    /** Whether the field is kept out of the database. */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public BooleanProp(String name) {
        super(name);
    }
}
