/* Stand-in for the host platform's HR extension: a field referring to several objects of a query entity. */
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.MulBasedataProp;

public class MulQueryProp extends MulBasedataProp {

    public MulQueryProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
