/* Stand-in for the host platform: a custom control of a form; keeps the data last sent to it. */
package kd.bos.ext.form.control;

public class CustomControl {

    private Object data;

    public void setData(Object data) {
        this.data = data;
    }
}
