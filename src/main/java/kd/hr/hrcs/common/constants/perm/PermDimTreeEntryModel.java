/* One row chosen in the dimension picker tree, kept as JSON in the page cache (originalEntryValue). */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;

/**
 * A plain serializable bean with only the implicit no-argument constructor, so it is made empty
 * and filled through setters. It holds a row's text identity, its position, and a flag telling
 * whether the row has children.
 */
public class PermDimTreeEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private boolean haschildren;
    /**
     * An int, so it is 0 until setSeq is called.
     */
    private int seq;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The boolean getter is named isHaschildren, so JavaBeans-style serializers see the property
     * as "haschildren".
     */
    public boolean isHaschildren() {
        return haschildren;
    }

    public void setHaschildren(boolean haschildren) {
        this.haschildren = haschildren;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
