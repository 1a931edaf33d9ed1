/*
 * Data-permission model of a role: one dimension of a group and its chosen values, keyed by value id (or orgId#structId).
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A serializable bean built empty and filled through setters. Every field but the value map is a
 * plain int or String. Only getDimValues adds logic, so a caller can put values into the model
 * even after the map was set to null.
 */
public class DimModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private int seq;
    private String dimId;
    private String dimNumber;
    private String name;
    private String showType;
    private String dataSource;
    private String limit;
    /**
     * Each entry maps a value key to that value's own property map; LinkedHashMap keeps the order
     * in which entries were added.
     */
    private Map<String, Map<String, Object>> dimValues = new LinkedHashMap<>();

    public DimModel() {
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    /** Values cleared with null (an unlimited dimension) read as no values. */
    public Map<String, Map<String, Object>> getDimValues() {
        // The new map is stored before it is returned, so values put into it stay in the model and
        // this getter never returns null.
        if (dimValues == null) {
            dimValues = new LinkedHashMap<>();
        }
        return dimValues;
    }

    /**
     * Accepts null; the next getDimValues call then replaces it with an empty map.
     */
    public void setDimValues(Map<String, Map<String, Object>> dimValues) {
        this.dimValues = dimValues;
    }
}
