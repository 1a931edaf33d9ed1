/* Stand-in for the host platform: a listener a plugin registers on a form control (no client here raises it). */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
}
