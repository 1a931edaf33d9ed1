/* Stand-in for the host platform: the design of a flex panel and of the controls it holds. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setWrap(boolean wrap) {
        props.put("wrap", wrap);
    }

    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setAlignSelf(String alignSelf) {
        props.put("alignSelf", alignSelf);
    }

    public void setAlignItems(String alignItems) {
        props.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        props.put("justifyContent", justifyContent);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    /** The panel's metadata, with those of its controls under "items". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }
}
