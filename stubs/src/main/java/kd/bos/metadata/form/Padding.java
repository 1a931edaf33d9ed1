/* Stand-in for the host platform: the padding of a control's style, side by side. */
package kd.bos.metadata.form;

import java.io.Serializable;

public class Padding implements Serializable {

    private static final long serialVersionUID = 1L;

    private String left;
    private String right;
    private String top;
    private String bottom;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
