/* Stand-in for the host platform: a list-backed result set, read once through its cursor. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> data) {
        this.rowMeta = rowMeta;
        for (Object[] values : data) {
            rows.add(new Row(rowMeta, values));
        }
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.subList(cursor, rows.size()).iterator();
    }

    public DataSet copy() {
        List<Object[]> data = new ArrayList<>();
        for (Row row : rows.subList(cursor, rows.size())) {
            data.add(row.values());
        }
        return new DataSet(rowMeta, data);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
