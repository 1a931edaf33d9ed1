/* Stand-in for the host platform: a listener of clicks on a control. */
package kd.bos.form.control.events;

public interface ClickListener {
}
