/*
 * Permission-log model: one base-info field of a role (label, key, value, values per language).
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a field's label, key and single value, plus a per-language list that is filled separately.
 */
public class FieldModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private String fieldKey;
    private String value;
    /**
     * Not set by the three-argument constructor, so it stays null for fields built that way unless
     * setMulValueList is called.
     */
    private List<MulValue> mulValueList;

    public FieldModel() {
    }

    /**
     * Sets label, fieldKey and value in that order; all three are Strings, so swapped arguments
     * still compile.
     */
    public FieldModel(String label, String fieldKey, String value) {
        this.label = label;
        this.fieldKey = fieldKey;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<MulValue> getMulValueList() {
        return mulValueList;
    }

    public void setMulValueList(List<MulValue> mulValueList) {
        this.mulValueList = mulValueList;
    }
}
