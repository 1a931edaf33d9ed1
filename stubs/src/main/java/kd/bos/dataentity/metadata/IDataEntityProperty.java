/* Stand-in for the host platform: the description of one property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    /** The type the property belongs to (an entry's fields: the entry type). */
    default IDataEntityType getParent() {
        return null;
    }

    /** The position of the property in its type. */
    default int getOrdinal() {
        return -1;
    }

    default boolean isDbIgnore() {
        return false;
    }
}
