/*
 * Holds one field's read ban and write ban and gives it value equality, so lists of fields can be
 * compared by content. equals and hashCode both use banRead, banWrite and fieldProp, and
 * SchemeField.hasEquals relies on this through containsAll. Two entries for the same fieldProp
 * that differ only in banWrite therefore count as different fields.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Objects;

/**
 * 字段权限
 */
public class Field {

    private boolean banRead;
    private boolean banWrite;
    private String fieldProp;

    public boolean isBanRead() {
        return banRead;
    }

    public void setBanRead(boolean banRead) {
        this.banRead = banRead;
    }

    public boolean isBanWrite() {
        return banWrite;
    }

    public void setBanWrite(boolean banWrite) {
        this.banWrite = banWrite;
    }

    public String getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(String fieldProp) {
        this.fieldProp = fieldProp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Field)) {
            return false;
        }
        Field other = (Field) o;
        return Objects.equals(banRead, other.banRead)
            && Objects.equals(banWrite, other.banWrite)
            && Objects.equals(fieldProp, other.fieldProp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(banRead, banWrite, fieldProp);
    }

    @Override
    public String toString() {
        return "Field{fieldProp=" + fieldProp + ", banRead=" + banRead + ", banWrite=" + banWrite + "}";
    }

}
