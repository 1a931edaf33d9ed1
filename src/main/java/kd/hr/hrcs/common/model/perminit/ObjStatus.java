/*
 * A named object with its status as a check sees it (a permission item, a data rule, a permission file).
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * All seven fields are plain values that start null, with no checks in the setters.
 */
public class ObjStatus {

    private String name;
    private String permId;
    /**
     * enable and status are Strings, not booleans or enums, so any test on them is a string
     * comparison and is case-sensitive.
     */
    private String enable;
    private String status;
    private String number;
    /**
     * orgNumber and orgId are set separately, so one can be filled while the other is still null.
     */
    private String orgNumber;
    private Long orgId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public void setPermId(String permId) {
        this.permId = permId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
