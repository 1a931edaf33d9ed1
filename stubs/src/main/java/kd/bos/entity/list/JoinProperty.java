/* Stand-in for the host platform: a reference field that a query entity joins in. */
package kd.bos.entity.list;

import kd.bos.entity.property.BasedataProp;

public class JoinProperty extends BasedataProp {

    public JoinProperty(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
