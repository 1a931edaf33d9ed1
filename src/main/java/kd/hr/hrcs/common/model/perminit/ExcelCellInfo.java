/*
 * A header cell of an import sheet: its text, its column and whether its column holds an error line.
 */
package kd.hr.hrcs.common.model.perminit;

public class ExcelCellInfo {

    private final String name;
    private final int colIndex;
    private final boolean hasErrorLine;

    public ExcelCellInfo(String name, int colIndex, boolean hasErrorLine) {
        this.name = name;
        this.colIndex = colIndex;
        this.hasErrorLine = hasErrorLine;
    }

    public String getName() {
        return name;
    }

    public int getColIndex() {
        return colIndex;
    }

    public boolean isHasErrorLine() {
        return hasErrorLine;
    }
}
