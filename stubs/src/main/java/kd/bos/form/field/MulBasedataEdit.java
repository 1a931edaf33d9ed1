/* Stand-in for the host platform: the editor of a multi-select basedata field. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    private String displayProp;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
