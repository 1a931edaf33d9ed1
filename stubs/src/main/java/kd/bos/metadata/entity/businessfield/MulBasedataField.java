/* Stand-in for the host platform: the design of a field referring to several basedata objects. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field {

    public void setOpenFuzzyQuery(boolean openFuzzyQuery) {
        props.put("openFuzzyQuery", openFuzzyQuery);
    }

    public void setBaseEntityId(String baseEntityId) {
        props.put("baseEntityId", baseEntityId);
    }
}
