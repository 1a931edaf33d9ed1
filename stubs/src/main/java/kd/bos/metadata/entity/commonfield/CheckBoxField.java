/* Stand-in for the host platform: the design of a check-box field. */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {

    public void setShowStyle(int showStyle) {
        props.put("showStyle", showStyle);
    }

    public void setDefValue(boolean defValue) {
        props.put("defValue", defValue);
    }
}
