/* Stand-in for the host platform: the rows a user selected in a list form, by primary key. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;

public class ListSelectedRowCollection extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection(Object... primaryKeyValues) {
        super(Arrays.asList(primaryKeyValues));
    }

    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
