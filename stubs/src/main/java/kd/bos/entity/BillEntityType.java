/* Stand-in for the host platform: the metadata of a bill entity (registered by the host's part). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
