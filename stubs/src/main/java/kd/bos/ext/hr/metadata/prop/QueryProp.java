/* Stand-in for the host platform's HR extension: a field referring to one object of a query entity. */
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.BasedataProp;

public class QueryProp extends BasedataProp {

    public QueryProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
