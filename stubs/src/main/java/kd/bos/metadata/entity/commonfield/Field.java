/* Stand-in for the host platform: the design of a field of an entity. */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    private String id;
    private String key;
    private LocaleString name;
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    /** The field's metadata: type, key, id, name and the design properties set. */
    public Map<String, Object> createField() {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("type", getClass().getSimpleName());
        field.put("key", key);
        field.put("id", id);
        field.put("name", name == null ? null : name.getLocaleValue());
        field.putAll(props);
        return field;
    }
}
