/* Stand-in for the host platform: the data model behind an open form (its bill object and entry rows). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String key);

    int getEntryCurrentRowIndex(String entryKey);

    void setDataChanged(boolean dataChanged);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    DynamicObject getDataEntity(boolean includeEntry);

    void updateEntryCache(DynamicObjectCollection rows);

    Object getValue(String key, int row);

    /** Starts a batch of changes made without change events. */
    void beginInit();

    void endInit();

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void insertEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);
}
