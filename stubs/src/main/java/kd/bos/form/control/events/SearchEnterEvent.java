/* Stand-in for the host platform: the text a user entered in a search box. */
package kd.bos.form.control.events;

public class SearchEnterEvent {

    private final String text;

    public SearchEnterEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
