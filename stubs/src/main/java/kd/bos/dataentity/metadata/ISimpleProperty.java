/* Stand-in for the host platform: a property holding a plain value. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    /** The Java type of the property's values. */
    Class<?> getPropertyType();
}
