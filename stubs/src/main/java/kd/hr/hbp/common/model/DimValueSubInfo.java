/* Stand-in for the HR base layer: one dimension value with its include-subordinates flag; equal by value. */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Objects;

public class DimValueSubInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private boolean containSub;

    public DimValueSubInfo(String value, boolean containSub) {
        this.value = value;
        this.containSub = containSub;
    }

    public String getValue() {
        return value;
    }

    public boolean isContainSub() {
        return containSub;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimValueSubInfo)) {
            return false;
        }
        DimValueSubInfo other = (DimValueSubInfo) o;
        return containSub == other.containSub && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, containSub);
    }

    @Override
    public String toString() {
        return value + (containSub ? "+sub" : "");
    }
}
