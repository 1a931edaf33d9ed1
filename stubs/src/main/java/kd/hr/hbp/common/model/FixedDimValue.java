/* Stand-in for the HR base layer: a dimension value that a dynamic condition resolved to. */
package kd.hr.hbp.common.model;

import java.io.Serializable;

public class FixedDimValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private boolean containsSub;
    private Long structProjectId;

    public FixedDimValue() {
    }

    public FixedDimValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    @Override
    public String toString() {
        return value + (containsSub ? "+sub" : "");
    }
}
