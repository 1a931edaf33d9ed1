/* Stand-in for the host platform: a tab container; keeps the listeners registered on it. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private final List<java.util.Map<String, Object>> pages = new ArrayList<>();
    private String currentTab;

    /** The pages added to the tab (their client metadata). */
    public List<java.util.Map<String, Object>> getPages() {
        return pages;
    }

    public void addControls(List<java.util.Map<String, Object>> controls) {
        pages.addAll(controls);
    }

    public void deleteControls(String[] keys) {
        List<String> removed = java.util.Arrays.asList(keys);
        pages.removeIf(page -> removed.contains(String.valueOf(page.get("key"))));
    }

    public void activeTab(String key) {
        currentTab = key;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }
}
