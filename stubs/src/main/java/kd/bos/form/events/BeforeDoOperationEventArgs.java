/* Stand-in for the host platform: the event before a form operation runs; a plugin may cancel it. */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {

    private boolean cancel;
    private Object source;

    public BeforeDoOperationEventArgs() {
    }

    /** source: the operation that is about to run. */
    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
