/* Stand-in for the host platform: the metadata of a base-data entity, a kind of bill entity as in the host. */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
