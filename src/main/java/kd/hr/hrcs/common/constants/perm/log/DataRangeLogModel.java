/*
 * Permission-log model: the data range of one business-unit function (orgs, dimension groups, exception groups).
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.ArrayList;
import java.util.List;

/**
 * A serializable log bean holding, for one business-unit function id, the org range now and
 * before, plus the dimension groups and exception groups as lists of log models. Every list starts
 * empty. The four-argument constructor keeps the lists it takes non-null, but the setters store
 * whatever they get, so a null set through them is returned as null.
 */
public class DataRangeLogModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long buCaFuncId;
    private List<OrgModel> orgRangeList = new ArrayList<>();
    /**
     * Not taken by the constructor; it stays an empty list until setBeforeOrgRangeList is called.
     */
    private List<OrgModel> beforeOrgRangeList = new ArrayList<>();
    private List<DimGrpLogModel> dimValues = new ArrayList<>();
    private List<DimGrpLogModel> reDimValues = new ArrayList<>();

    public DataRangeLogModel() {
    }

    /** A function without (exception) groups passes null lists; they read as empty lists. */
    public DataRangeLogModel(Long buCaFuncId, List<OrgModel> orgRangeList, List<DimGrpLogModel> dimValues,
                             List<DimGrpLogModel> reDimValues) {
        this.buCaFuncId = buCaFuncId;
        // Non-null lists are stored as passed, not copied, so later changes made by the caller
        // show here.
        this.orgRangeList = orgRangeList == null ? new ArrayList<>() : orgRangeList;
        this.dimValues = dimValues == null ? new ArrayList<>() : dimValues;
        this.reDimValues = reDimValues == null ? new ArrayList<>() : reDimValues;
    }

    public Long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(Long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
    }

    public List<OrgModel> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<OrgModel> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public List<OrgModel> getBeforeOrgRangeList() {
        return beforeOrgRangeList;
    }

    public void setBeforeOrgRangeList(List<OrgModel> beforeOrgRangeList) {
        this.beforeOrgRangeList = beforeOrgRangeList;
    }

    public List<DimGrpLogModel> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimGrpLogModel> dimValues) {
        this.dimValues = dimValues;
    }

    public List<DimGrpLogModel> getReDimValues() {
        return reDimValues;
    }

    public void setReDimValues(List<DimGrpLogModel> reDimValues) {
        this.reDimValues = reDimValues;
    }
}
