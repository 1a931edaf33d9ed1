/*
 * A row of the role data-range sheet: org range and dimension values of a role for one BU function.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.List;
import java.util.Map;

/**
 * Adds the org-range and dimension-value parts to the role and BU function carried by
 * DimAndDataRangeBaseModel. Every field starts null, and each getter returns the stored object
 * itself. A caller that wants to fill a map or list through a getter must set one first.
 */
public class DataRangeInitModel extends DimAndDataRangeBaseModel {

    private String orgRange;
    private Map<String, String> structValueMap;
    private List<Long> orgRangeList;
    private Map<Long, String> orgRangeContainsSubMap;
    /**
     * Each DimValueBean carries its own all, containsSub and structure-project settings, so these
     * flags are held per value in this list rather than once on the row.
     */
    private List<DimValueBean> dimValues;

    public String getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(String orgRange) {
        this.orgRange = orgRange;
    }

    public Map<String, String> getStructValueMap() {
        return structValueMap;
    }

    public void setStructValueMap(Map<String, String> structValueMap) {
        this.structValueMap = structValueMap;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public Map<Long, String> getOrgRangeContainsSubMap() {
        return orgRangeContainsSubMap;
    }

    public void setOrgRangeContainsSubMap(Map<Long, String> orgRangeContainsSubMap) {
        this.orgRangeContainsSubMap = orgRangeContainsSubMap;
    }

    public List<DimValueBean> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimValueBean> dimValues) {
        this.dimValues = dimValues;
    }
}
