/*
 * Permission-log model: a role whose dimension range of a business unit is touched by an entity-control change.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * roleId is a String, buId a boxed Long that may be null, and dimensionId a primitive long that
 * reads 0 when the no-arg constructor is used.
 */
public class DimRoleInfoModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private Long buId;
    private long dimensionId;
    /**
     * Stored exactly as given, with no check against any fixed set of codes.
     */
    private String opType;

    public DimRoleInfoModel() {
    }

    /**
     * Sets all four fields, so an instance built here has no unset fields apart from any null
     * arguments.
     */
    public DimRoleInfoModel(String roleId, Long buId, long dimensionId, String opType) {
        this.roleId = roleId;
        this.buId = buId;
        this.dimensionId = dimensionId;
        this.opType = opType;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getBuId() {
        return buId;
    }

    public void setBuId(Long buId) {
        this.buId = buId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
