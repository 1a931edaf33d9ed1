/* Stand-in for the host platform: the grid showing an entry on a form; keeps the rows the user selected. */
package kd.bos.form.control;

public class EntryGrid {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects one row; -1 clears the selection. */
    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[]{row};
    }

    /** Selects the rows, as the user would. */
    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }
}
