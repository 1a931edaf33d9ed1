/*
 * Stand-in for the host platform: the design of one control of a form. Its design properties are
 * kept by name; createControl gives the control's metadata as the client receives it.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    private String key;
    private String id;
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setWidth(LocaleString width) {
        props.put("width", width == null ? null : width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        props.put("height", height == null ? null : height.getLocaleValue());
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    public void setBackColor(String backColor) {
        props.put("backColor", backColor);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setStyle(Style style) {
        props.put("style", style);
    }

    public void setCustomeStyles(String customeStyles) {
        props.put("customeStyles", customeStyles);
    }

    public void setVisible(String visible) {
        props.put("visible", visible);
    }

    /** The control's metadata: type, key, id and the design properties set. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName());
        control.put("key", key);
        control.put("id", id);
        control.putAll(props);
        return control;
    }
}
