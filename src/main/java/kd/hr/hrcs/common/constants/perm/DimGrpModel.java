/*
 * Data-permission model of a role: one dimension group, its dimensions keyed by dimension number.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.TreeMap;

/**
 * A serializable bean filled through its no-argument constructor and setters; the dimension map is
 * a TreeMap, so iteration follows the natural order of its String keys, for example "B" put before
 * "A" still comes after it.
 */
public class DimGrpModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private int seq;
    private String dimGroup;
    /**
     * Starts empty rather than null, but setDimMap can store null, and getDimMap then returns
     * null.
     */
    private TreeMap<String, DimModel> dimMap = new TreeMap<>();

    public DimGrpModel() {
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getDimGroup() {
        return dimGroup;
    }

    public void setDimGroup(String dimGroup) {
        this.dimGroup = dimGroup;
    }

    public TreeMap<String, DimModel> getDimMap() {
        return dimMap;
    }

    public void setDimMap(TreeMap<String, DimModel> dimMap) {
        this.dimMap = dimMap;
    }
}
