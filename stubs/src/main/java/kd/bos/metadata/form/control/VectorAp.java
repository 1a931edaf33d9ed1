/* Stand-in for the host platform: the design of an icon (vector) control. */
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    public void setNeedHoverClass(boolean needHoverClass) {
        props.put("needHoverClass", needHoverClass);
    }

    public void setCtlTips(Tips tips) {
        props.put("ctlTips", tips);
    }
}
