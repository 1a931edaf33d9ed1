/*
 * Permission-log model: one row of an entity-control record (field, dimension, range, required).
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * Every field is set either through the four-argument constructor or one by one through the
 * setters; isMust defaults to false.
 */
public class EntityCtrlEntryRowModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String dimensionName;
    /**
     * The range is kept as plain text, not as an id, so it can be shown as it is but not joined
     * back to its source.
     */
    private String authRange;
    /**
     * The accessors are named getIsMust and setIsMust, so java.beans introspection exposes a
     * property called isMust rather than must.
     */
    private boolean isMust;

    public EntityCtrlEntryRowModel() {
    }

    /**
     * Assigns the four values in parameter order; the first three are Strings, so passing them in
     * the wrong order still compiles.
     */
    public EntityCtrlEntryRowModel(String fieldName, String dimensionName, String authRange, boolean isMust) {
        this.fieldName = fieldName;
        this.dimensionName = dimensionName;
        this.authRange = authRange;
        this.isMust = isMust;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getAuthRange() {
        return authRange;
    }

    public void setAuthRange(String authRange) {
        this.authRange = authRange;
    }

    public boolean getIsMust() {
        return isMust;
    }

    public void setIsMust(boolean isMust) {
        this.isMust = isMust;
    }
}
