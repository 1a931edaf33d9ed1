/*
 * Stand-in for the host platform: a container control of a form; keeps the metadata of the
 * controls added to it at run time, in order, until they are deleted by key.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Map<String, Object>> controls = new ArrayList<>();

    public void addControls(List<Map<String, Object>> items) {
        controls.addAll(items);
    }

    public void deleteControls(String... keys) {
        List<String> deleted = Arrays.asList(keys);
        controls.removeIf(control -> deleted.contains(control.get("key")));
    }

    /** The metadata of the controls the container holds. */
    public List<Map<String, Object>> getControls() {
        return controls;
    }
}
