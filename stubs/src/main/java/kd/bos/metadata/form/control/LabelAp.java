/* Stand-in for the host platform: the design of a label. */
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public void setTextAlign(String textAlign) {
        props.put("textAlign", textAlign);
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    public void setCtlTips(Tips tips) {
        props.put("ctlTips", tips);
    }
}
