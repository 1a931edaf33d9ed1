/* Stand-in for the host platform: the object-relational layer; here id generation from one global counter. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return MemoryStore.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    public String[] genStringIds(String entityName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(MemoryStore.nextId());
        }
        return ids;
    }

    /** The rest of the DataSet's rows as plain objects, named as its columns. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        Field[] fields = dataSet.getRowMeta().getFields();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                object.set(fields[i].getName(), row.get(i));
            }
            rows.add(object);
        }
        return rows;
    }

    /** One page of the query's rows: at most limit rows from row start on. */
    public DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy,
            int start, int limit) {
        DataSet all = QueryServiceHelper.queryDataSet(algoKey, entityName, fields, filters, orderBy);
        Field[] columns = all.getRowMeta().getFields();
        List<Object[]> data = new ArrayList<>();
        for (int index = 0; all.hasNext(); index++) {
            Row row = all.next();
            if (index >= start && data.size() < limit) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(i);
                }
                data.add(values);
            }
        }
        return new DataSet(all.getRowMeta(), data);
    }
}
