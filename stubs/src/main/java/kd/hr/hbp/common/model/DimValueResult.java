/* Stand-in for the HR base layer: the values of one dimension a user may see (all, or the listed ones). */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Set;

public class DimValueResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean all;
    private Set<String> dimValues;

    public DimValueResult(boolean all, Set<String> dimValues) {
        this.all = all;
        this.dimValues = dimValues;
    }

    public boolean isAll() {
        return all;
    }

    public Set<String> getDimValues() {
        return dimValues;
    }
}
