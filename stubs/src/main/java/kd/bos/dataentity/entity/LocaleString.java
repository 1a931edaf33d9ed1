/* Stand-in for the host platform: a text held once per language, keyed by language name. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            localeString.putAll(map);
        }
        return localeString;
    }

    private static String currentLang() {
        return RequestContext.get().getLang().name();
    }

    @Override
    public String getLocaleValue() {
        String value = get(currentLang());
        return value != null ? value : get("zh_CN");
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public void setItem(String locale, String value) {
        put(locale, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
