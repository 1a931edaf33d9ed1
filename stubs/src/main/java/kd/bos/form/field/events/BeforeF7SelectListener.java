/* Stand-in for the host platform: a listener called before a base-data F7 opens (no client here raises it). */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
