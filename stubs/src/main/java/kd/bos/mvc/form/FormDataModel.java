/*
 * Stand-in for the host platform: the data model of an open form, in memory: one object of the
 * form's entity with its entry rows, the current row of each entry, and the changed flag. An entry's
 * rows are of the entry type the form's metadata (registered by the host's part) gives, so a new row
 * holds every field of the entry.
 */
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {

    private final String entityNumber;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private boolean dataChanged;
    private boolean initializing;

    public FormDataModel(String entityNumber) {
        this.entityNumber = entityNumber;
        this.dataEntity = new DynamicObject(new DynamicObjectType(entityNumber));
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return row < 0 ? getValue(key) : rowOf(key, row).get(key);
    }

    /**
     * Only stores the value and, outside beginInit/endInit, marks the data changed; no
     * property-change event reaches the form's plugins, unlike the host platform's model.
     */
    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        dataChanged = dataChanged || !initializing;
    }

    /** Sets the field of the entry row that holds it (the first entry whose rows know the field). */
    @Override
    public void setValue(String key, Object value, int row) {
        if (row < 0) {
            setValue(key, value);
            return;
        }
        rowOf(key, row).set(key, value);
        dataChanged = dataChanged || !initializing;
    }

    private DynamicObject rowOf(String key, int row) {
        for (Object value : dataEntity.getDynamicObjectType().getProperties().stream()
                .map(p -> dataEntity.get(p.getName())).toArray()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (row < rows.size() && rows.get(row).containsProperty(key)) {
                    return rows.get(row);
                }
            }
        }
        throw new IllegalArgumentException("no entry row " + row + " holds " + key);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (!(dataEntity.get(entryKey) instanceof DynamicObjectCollection) && entityNumber != null) {
            IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(entryKey);
            if (entry instanceof EntryProp) {
                DynamicObjectType rowType = new DynamicObjectType(entryKey);
                ((EntryProp) entry).getItemType().getProperties().forEach(rowType::addProperty);
                dataEntity.set(entryKey, new DynamicObjectCollection(rowType, dataEntity));
            }
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /**
     * The new row gets no default field values and fires no row events, unlike the host platform's
     * model.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        newRow.setParent(dataEntity);
        rows.add(Math.max(0, Math.min(row, rows.size())), newRow);
        currentRows.put(entryKey, rows.indexOf(newRow));
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The rows are the model's own, so the client's copy is the same. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
