/* Stand-in for the host platform: the design of a tab page; createControl gives its client metadata. */
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {

    private String key;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The page's metadata as the client takes it: key, type and name. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("type", "tabpage");
        control.put("name", name == null ? null : name.getLocaleValue());
        return control;
    }
}
