/*
 * Stand-in for the host platform: an inner join of two DataSets on one key column each; the result
 * has the selected columns of the left rows followed by those of the right rows, one row per
 * matching pair (keys compared as text).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private String leftKey;
    private String rightKey;
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    private final boolean rightOuter;

    JoinDataSet(DataSet left, DataSet right) {
        this(left, right, false);
    }

    JoinDataSet(DataSet left, DataSet right, boolean rightOuter) {
        this.left = left;
        this.right = right;
        this.rightOuter = rightOuter;
    }

    public JoinDataSet on(String leftKey, String rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        return this;
    }

    /** Columns named from either side; a name of the left set is taken from the left. */
    public JoinDataSet select(String[] fields) {
        List<String> leftNames = new ArrayList<>();
        List<String> rightNames = new ArrayList<>();
        for (String field : fields) {
            if (hasField(left, field)) {
                leftNames.add(field);
            } else {
                rightNames.add(field);
            }
        }
        return select(leftNames.toArray(new String[0]), rightNames.toArray(new String[0]));
    }

    private static boolean hasField(DataSet set, String name) {
        for (Field field : set.getRowMeta().getFields()) {
            if (field.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        // Every result column gets UnknownType in this stub, whereas the platform's join keeps
        // each selected column's type from its source set.
        Field[] columns = new Field[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            columns[i] = new Field(leftFields[i], DataType.UnknownType);
        }
        for (int i = 0; i < rightFields.length; i++) {
            columns[leftFields.length + i] = new Field(rightFields[i], DataType.UnknownType);
        }
        List<Row> rightRows = new ArrayList<>(right.remaining());
        List<Object[]> data = new ArrayList<>();
        List<Row> matchedRight = new ArrayList<>();
        for (Row leftRow : new ArrayList<>(left.remaining())) {
            String key = String.valueOf(leftRow.get(leftKey));
            for (Row rightRow : rightRows) {
                if (key.equals(String.valueOf(rightRow.get(rightKey)))) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < leftFields.length; i++) {
                        values[i] = leftRow.get(leftFields[i]);
                    }
                    for (int i = 0; i < rightFields.length; i++) {
                        values[leftFields.length + i] = rightRow.get(rightFields[i]);
                    }
                    data.add(values);
                    matchedRight.add(rightRow);
                }
            }
        }
        if (rightOuter) {
            for (Row rightRow : rightRows) {
                if (!matchedRight.contains(rightRow)) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < rightFields.length; i++) {
                        values[leftFields.length + i] = rightRow.get(rightFields[i]);
                    }
                    data.add(values);
                }
            }
        }
        left.close();
        right.close();
        return new DataSet(new RowMeta(columns), data);
    }
}
