/*
 * One permission file given a role: its validity, whether the member has its own (custom) data
 * scope ("1") or the role's ("0"), and the relation it comes from (0 for a new one).
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.Date;

public class RoleMemberDetailModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long permFileId;
    private Date validStart;
    private Date validEnd;
    private String customEnable;
    private long relationId;

    public RoleMemberDetailModel() {
    }

    public RoleMemberDetailModel(Long permFileId, Date validStart, Date validEnd, String customEnable,
            long relationId) {
        this.permFileId = permFileId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.customEnable = customEnable;
        this.relationId = relationId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public long getRelationId() {
        return relationId;
    }
}
