/* Stand-in for the host platform: the factory of in-memory DataSets. */
package kd.bos.algo;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
