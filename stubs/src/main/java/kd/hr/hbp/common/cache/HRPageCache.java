/*
 * Stand-in for the HR base layer: a form's page cache holding objects as JSON; a value written as a
 * plain string through IPageCache reads back as that string.
 */
package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : SerializationUtils.toJsonString(value));
    }

    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        try {
            Object value = SerializationUtils.fromJsonString(text, (Class<?>) (type == String.class ? Object.class : type));
            return type == String.class ? type.cast(value instanceof String ? value : text) : type.cast(value);
        } catch (IllegalArgumentException notJson) {
            if (type == String.class || type == Object.class) {
                return type.cast(text);
            }
            throw notJson;
        }
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
