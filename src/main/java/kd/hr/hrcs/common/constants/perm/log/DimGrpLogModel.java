/*
 * Permission-log model: one dimension group of a business-unit function, with its earlier values.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Both constructors leave beforeDimValues null, and only setBeforeDimValues fills it, so any code
 * that reads the earlier values must handle a null list.
 */
public class DimGrpLogModel implements java.io.Serializable {

    /**
     * Java serialization checks this fixed value, so streams written by another build still read
     * as long as it stays 1L, even after fields are added; changing it makes older serialized
     * instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an instance built with the no-arg constructor reports null here rather than
     * 0.
     */
    private Long id;
    private Long buCaFuncId;
    private List<DimLogModel> dimValues;
    private List<DimLogModel> beforeDimValues;

    public DimGrpLogModel() {
    }

    /**
     * The list argument is stored as the same reference, so later changes the caller makes to that
     * list also show through getDimValues.
     */
    public DimGrpLogModel(Long id, Long buCaFuncId, List<DimLogModel> dimValues) {
        this.id = id;
        this.buCaFuncId = buCaFuncId;
        this.dimValues = dimValues;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(Long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
    }

    /**
     * Returns the stored list itself, so adding to the result changes this model.
     */
    public List<DimLogModel> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimLogModel> dimValues) {
        this.dimValues = dimValues;
    }

    public List<DimLogModel> getBeforeDimValues() {
        return beforeDimValues;
    }

    public void setBeforeDimValues(List<DimLogModel> beforeDimValues) {
        this.beforeDimValues = beforeDimValues;
    }
}
