/*
 * Permission-log model: one dimension value of a dimension group.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * Of the id fields, dimId is a primitive long that reads 0 when unset, while structProject is a
 * Long normalised to 0L; containsSub and all default to false.
 */
public class DimLogModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String dimName;
    /**
     * Primitive, so it cannot be null; an instance from the no-arg constructor reports 0.
     */
    private long dimId;
    /**
     * The initial value of 0L, together with the null checks in the constructor and setter, means
     * this class's own code never stores null here.
     */
    private Long structProject = 0L;
    private String structProjectName;
    private boolean containsSub;
    private String dimVal;
    private String valType;
    private String dimValName;
    private boolean all;
    /**
     * Unlike structProject, this Long is not normalised and stays null until setDynaCondId is
     * called.
     */
    private Long dynaCondId;

    public DimLogModel() {
    }

    /**
     * Sets seven fields; valType, dimValName and dynaCondId stay null and all stays false, so
     * callers that need them must call the setters afterwards.
     */
    public DimLogModel(String dimNumber, String dimName, long dimId, Long structProject, String structProjectName, boolean containsSub, String dimVal) {
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.dimId = dimId;
        // For example, passing null as structProject makes getStructProject() return 0L instead of
        // null.
        this.structProject = structProject == null ? 0L : structProject;
        this.structProjectName = structProjectName;
        this.containsSub = containsSub;
        this.dimVal = dimVal;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public Long getStructProject() {
        return structProject;
    }

    /**
     * Same null-to-0L rule as the constructor: setStructProject(null) followed by
     * getStructProject() gives 0L, so comparisons with 0L work without a null check.
     */
    public void setStructProject(Long structProject) {
        this.structProject = structProject == null ? 0L : structProject;
    }

    public String getStructProjectName() {
        return structProjectName;
    }

    public void setStructProjectName(String structProjectName) {
        this.structProjectName = structProjectName;
    }

    public boolean getContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public String getDimValName() {
        return dimValName;
    }

    public void setDimValName(String dimValName) {
        this.dimValName = dimValName;
    }

    /**
     * The accessor uses a get prefix rather than is, so bean-style tools see a property named all
     * that reads false unless it has been set.
     */
    public boolean getAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public Long getDynaCondId() {
        return dynaCondId;
    }

    public void setDynaCondId(Long dynaCondId) {
        this.dynaCondId = dynaCondId;
    }
}
