/* Stand-in for the host platform: a text held once per language. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    void setItem(String locale, String value);
}
