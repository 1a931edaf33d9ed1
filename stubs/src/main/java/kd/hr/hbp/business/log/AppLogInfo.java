/* Stand-in for the HR base layer: one business log record (user, app, object, bill, content, time). */
package kd.hr.hbp.business.log;

import java.util.Date;

public class AppLogInfo {

    private long userID;
    private String bizAppID;
    private String bizObjID;
    private Date opTime;
    private String opName;
    private String modifyBillID;
    private String modifyBillNo;
    private String modifyContent;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getModifyBillID() {
        return modifyBillID;
    }

    public void setModifyBillID(String modifyBillID) {
        this.modifyBillID = modifyBillID;
    }

    public String getModifyBillNo() {
        return modifyBillNo;
    }

    public void setModifyBillNo(String modifyBillNo) {
        this.modifyBillNo = modifyBillNo;
    }

    public String getModifyContent() {
        return modifyContent;
    }

    public void setModifyContent(String modifyContent) {
        this.modifyContent = modifyContent;
    }
}
