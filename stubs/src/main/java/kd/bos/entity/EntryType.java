/* Stand-in for the host platform: the metadata of an entry (rows of a parent entity). */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
