/* Stand-in for the host platform: the type of a DataSet column. */
package kd.bos.algo;

public final class DataType {

    public static final DataType StringType = new DataType("String");
    public static final DataType UnknownType = new DataType("Unknown");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
