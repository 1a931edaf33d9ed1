/* Stand-in for the host platform: builds a DataSet row by row. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> data = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        data.add(values);
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, data);
    }
}
