/* Stand-in for the host platform: a text field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name) {
        super(name);
    }
}
