/* Stand-in for the HR base layer: the values of one dimension a user may see, with include-subordinates flags. */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Set;

public class DimValueResultWithSub implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean all;
    private Set<DimValueSubInfo> dimValues;

    public DimValueResultWithSub(boolean all) {
        this.all = all;
    }

    public DimValueResultWithSub(boolean all, Set<DimValueSubInfo> dimValues) {
        this.all = all;
        this.dimValues = dimValues;
    }

    public boolean isAll() {
        return all;
    }

    public Set<DimValueSubInfo> getDimValues() {
        return dimValues;
    }
}
