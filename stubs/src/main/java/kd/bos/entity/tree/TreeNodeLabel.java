/* Stand-in for the host platform: a coloured label shown after the text of a tree node. */
package kd.bos.entity.tree;

import java.io.Serializable;

public class TreeNodeLabel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String color;
    private String label;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
