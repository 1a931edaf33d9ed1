/* Stand-in for the host platform: the design of a field control, with its display mask. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private String mask;

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    private Field field;

    public void setField(Field field) {
        this.field = field;
    }

    public void setLabelDirection(String labelDirection) {
        props.put("labelDirection", labelDirection);
    }

    public void setFieldStyle(int fieldStyle) {
        props.put("fieldStyle", fieldStyle);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        props.put("fireUpdEvt", fireUpdEvt);
    }

    public void setShowTitle(boolean showTitle) {
        props.put("showTitle", showTitle);
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        props.put("f7MultipleSelect", f7MultipleSelect);
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        props.put("fieldTextAlign", fieldTextAlign);
    }

    /** The field control's metadata, with its field's under "field". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("field", field == null ? null : field.createField());
        return control;
    }
}
