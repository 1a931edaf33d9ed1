/* Stand-in for the host platform: flat queries over the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        return query(entityName, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy) {
        return query(entityName, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy,
                                                int top) {
        return MemoryStore.query(entityName, fields, filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters,
                                       String orderBy) {
        DynamicObjectCollection rows = query(entityName, fields, filters, orderBy, -1);
        List<IDataEntityProperty> properties = rows.getDynamicObjectType().getProperties();
        Field[] columns = new Field[properties.size()];
        for (int i = 0; i < columns.length; i++) {
            // In this stub every column is typed DataType.UnknownType, whatever the field holds.
            // The platform's queryDataSet gives each column the data type of its entity field.
            columns[i] = new Field(properties.get(i).getName(), DataType.UnknownType);
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i].getName());
            }
            data.add(values);
        }
        return new DataSet(new RowMeta(columns), data);
    }
}
