/* Stand-in for the host platform: an HTML control; keeps its content (the setter is spelled as the platform spells it). */
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public String getConent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
    }
}
