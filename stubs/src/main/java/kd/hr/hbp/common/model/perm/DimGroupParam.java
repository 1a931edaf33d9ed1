/*
 * Stand-in for the HR base layer: one dimension group, its values per dimension id.
 */
package kd.hr.hbp.common.model.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DimGroupParam implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, List<DimValueParam>> dimValuesMap = new LinkedHashMap<>();

    public DimGroupParam() {
    }

    public Map<Long, List<DimValueParam>> getDimValuesMap() {
        return dimValuesMap;
    }

    public void setDimValuesMap(Map<Long, List<DimValueParam>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }
}
