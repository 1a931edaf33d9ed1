/* Stand-in for the host platform: a text field, which may serve as the primary key. */
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {

    public VarcharProp() {
    }

    public VarcharProp(String name) {
        super(name);
    }
}
