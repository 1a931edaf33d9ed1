/* Stand-in for the host platform's permission forms: one org of an admin group's org tree as the search source keeps it. */
package kd.bos.permission.formplugin.bean;

import java.io.Serializable;

public class AdminGroupOrgSearchBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String orgName;
    private String longNumber;
    private boolean corporate;
    private String detail;
    private String number;

    public AdminGroupOrgSearchBean() {
    }

    public AdminGroupOrgSearchBean(String id, String orgName, String longNumber, boolean corporate, String detail,
            String number) {
        this.id = id;
        this.orgName = orgName;
        this.longNumber = longNumber;
        this.corporate = corporate;
        this.detail = detail;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isCorporate() {
        return corporate;
    }

    public void setCorporate(boolean corporate) {
        this.corporate = corporate;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
