/*
 * Stand-in for the HR base layer: the data range of one business-unit function (orgs with their include-sub flag, dimension groups, exception groups).
 */
package kd.hr.hbp.common.model.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserBucaPermDataParam implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long bucaId;
    private Map<Long, Boolean> orgInfos = new LinkedHashMap<>();
    private List<DimGroupParam> userDimGroupData = new ArrayList<>();
    private List<DimGroupParam> userExDimGroupData = new ArrayList<>();

    public UserBucaPermDataParam() {
    }

    public UserBucaPermDataParam(Long bucaId) {
        this.bucaId = bucaId;
    }

    public Long getBucaId() {
        return bucaId;
    }

    public void setBucaId(Long bucaId) {
        this.bucaId = bucaId;
    }

    public Map<Long, Boolean> getOrgInfos() {
        return orgInfos;
    }

    public void setOrgInfos(Map<Long, Boolean> orgInfos) {
        this.orgInfos = orgInfos;
    }

    public List<DimGroupParam> getUserDimGroupData() {
        return userDimGroupData;
    }

    public void setUserDimGroupData(List<DimGroupParam> userDimGroupData) {
        this.userDimGroupData = userDimGroupData;
    }

    public List<DimGroupParam> getUserExDimGroupData() {
        return userExDimGroupData;
    }

    public void setUserExDimGroupData(List<DimGroupParam> userExDimGroupData) {
        this.userExDimGroupData = userExDimGroupData;
    }
}
