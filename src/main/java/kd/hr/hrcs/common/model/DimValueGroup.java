/* One dimension group of a role or assignment: the values per dimension id (the dimensions of a group are ANDed). */
package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DimValueGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, List<DimValue>> dimValuesMap = new HashMap<>();

    public DimValueGroup() {
    }

    public DimValueGroup(Map<Long, List<DimValue>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }

    public Map<Long, List<DimValue>> getDimValuesMap() {
        return dimValuesMap;
    }

    public void setDimValuesMap(Map<Long, List<DimValue>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }

    @Override
    public String toString() {
        return "DimValueGroup" + dimValuesMap;
    }
}
