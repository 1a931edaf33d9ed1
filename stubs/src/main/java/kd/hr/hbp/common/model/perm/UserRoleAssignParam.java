/*
 * Stand-in for the HR base layer: one user-role assignment (permission file, role, validity,
 * creator, custom data range or not, its source, its data range and the assignment before a change).
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.serialization.SerializationUtils;

public class UserRoleAssignParam implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long permFileId;
    private String roleId;
    private Date validStart;
    private Date validEnd;
    private Long creatorId;
    private boolean customData;
    private AssignSource assignSource = new AssignSource();
    private PermDataRangeParam dataRangeParam = new PermDataRangeParam();
    private UserRoleAssignParam userRoleAssignParamBefore;

    public UserRoleAssignParam() {
    }

    public UserRoleAssignParam(Long permFileId, String roleId, Date validStart, Date validEnd, Long creatorId) {
        this.permFileId = permFileId;
        this.roleId = roleId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.creatorId = creatorId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(Long permFileId) {
        this.permFileId = permFileId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isCustomData() {
        return customData;
    }

    public void setCustomData(boolean customData) {
        this.customData = customData;
    }

    public AssignSource getAssignSource() {
        return assignSource;
    }

    public void setAssignSource(AssignSource assignSource) {
        this.assignSource = assignSource;
    }

    public PermDataRangeParam getDataRangeParam() {
        return dataRangeParam;
    }

    public void setDataRangeParam(PermDataRangeParam dataRangeParam) {
        this.dataRangeParam = dataRangeParam;
    }

    public UserRoleAssignParam getUserRoleAssignParamBefore() {
        return userRoleAssignParamBefore;
    }

    public void setUserRoleAssignParamBefore(UserRoleAssignParam userRoleAssignParamBefore) {
        this.userRoleAssignParamBefore = userRoleAssignParamBefore;
    }

    /** A deep copy, through the JSON form. */
    @Override
    public Object clone() {
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(this), UserRoleAssignParam.class);
    }
}
