/* Stand-in for the host platform: one row of a DataSet; names are looked up ignoring case. */
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.Date;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[rowMeta.getFieldIndex(name)];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Timestamp getTimestamp(String name) {
        Date date = getDate(name);
        return date == null || date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    public Long getLong(int index) {
        Object value = get(index);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Timestamp getTimestamp(int index) {
        Date date = (Date) get(index);
        return date == null || date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
    }

    Object[] values() {
        return values;
    }
}
