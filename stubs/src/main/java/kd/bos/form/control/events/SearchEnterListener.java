/* Stand-in for the host platform: answers a search entered in a search box. */
package kd.bos.form.control.events;

@FunctionalInterface
public interface SearchEnterListener {

    void search(SearchEnterEvent event);
}
