/* Stand-in for the host platform: a search box control; search(text) plays the user's entry. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Setup member for the host's part: the user enters the text. */
    public void search(String text) {
        for (SearchEnterListener listener : listeners) {
            listener.search(new SearchEnterEvent(text));
        }
    }
}
