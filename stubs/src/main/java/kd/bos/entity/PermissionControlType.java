/* Stand-in for the host platform: how rows of an entity are permission-controlled (dimension and its field). */
package kd.bos.entity;

public class PermissionControlType {

    private String dimension;
    private String dataDimensionField;

    public PermissionControlType(String dimension, String dataDimensionField) {
        this.dimension = dimension;
        this.dataDimensionField = dataDimensionField;
    }

    public String getDimension() {
        return dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }
}
