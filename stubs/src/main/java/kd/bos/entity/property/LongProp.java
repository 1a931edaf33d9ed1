/* Stand-in for the host platform: a field of this value type. */
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {

    public LongProp() {
    }

    public LongProp(String name) {
        super(name);
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }
}
