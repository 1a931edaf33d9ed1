/* Stand-in for the host platform: a form plugin (a confirmation's callback goes back to it). */
package kd.bos.form.plugin;

public interface IFormPlugin extends kd.bos.form.control.events.ClickListener {
}
