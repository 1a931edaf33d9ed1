/* Stand-in for the host platform: a list-backed result set, read once through its cursor. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

    public RowMeta getRowMeta() {
        return rowMeta;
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

    /** Joins this set with another; name the keys with on, the columns with select, then finish. */
    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    /** Joins keeping every row of the other set (right outer join); unmatched rows get nulls on this side. */
    public JoinDataSet rightJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    /** The remaining rows sorted by the fields ("name" or "name desc"), as a new set. */
    public DataSet orderBy(String[] fields) {
        java.util.Comparator<Row> comparator = (a, b) -> 0;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            java.util.Comparator<Row> next = (a, b) -> kd.bos.orm.query.QFilter.compare(a.get(parts[0]), b.get(parts[0]));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        List<Row> sorted = new ArrayList<>(remaining());
        sorted.sort(comparator);
        List<Object[]> data = new ArrayList<>();
        for (Row row : sorted) {
            data.add(row.values());
        }
        close();
        return new DataSet(rowMeta, data);
    }

    /** The remaining rows meeting the condition (see RowCondition), as a new set. */
    public DataSet where(String condition) {
        return filter(condition, null);
    }

    public DataSet filter(String condition) {
        return filter(condition, null);
    }

    /** As filter(String); a bare name after in names a collection in params. */
    public DataSet filter(String condition, Map<String, Object> params) {
        RowCondition.Node node = RowCondition.parse(condition, params);
        List<Object[]> data = new ArrayList<>();
        for (Row row : remaining()) {
            if (node.test(row)) {
                data.add(row.values());
            }
        }
        close();
        return new DataSet(rowMeta, data);
    }

    /** The remaining rows of this set followed by those of the other, matched by position; this set's names are kept. */
    public DataSet union(DataSet other) {
        List<Object[]> data = new ArrayList<>();
        for (Row row : remaining()) {
            data.add(row.values());
        }
        for (Row row : other.remaining()) {
            data.add(row.values());
        }
        close();
        other.close();
        return new DataSet(rowMeta, data);
    }

    List<Row> remaining() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
