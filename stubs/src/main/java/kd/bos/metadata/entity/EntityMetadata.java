/* Stand-in for the host platform: the design metadata of an entity. */
package kd.bos.metadata.entity;

public class EntityMetadata {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
