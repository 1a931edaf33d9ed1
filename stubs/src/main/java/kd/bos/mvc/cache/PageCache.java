/* Stand-in for the host platform: the string cache of one open page, kept in memory per page id. */
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    /**
     * batchSave is ignored here: every put is stored at once, unlike the host platform's page
     * cache, which holds batched writes until saveChanges.
     */
    public PageCache(String pageId, boolean batchSave) {
        this.pageId = pageId;
    }

    private Map<String, String> page() {
        return PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return page().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            page().remove(key);
        } else {
            page().put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> values) {
        values.forEach(this::put);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(page());
    }

    @Override
    public void remove(String key) {
        page().remove(key);
    }

    @Override
    public void saveChanges() {
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }
}
