/* Stand-in for the host platform: the multi-language value of a field held by a DynamicObject. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }
}
