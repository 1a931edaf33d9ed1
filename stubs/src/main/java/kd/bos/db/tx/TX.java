/* Stand-in for the host platform: starts transactions on the current thread. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(null, true));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static TXHandle required() {
        TXHandle current = active();
        return push(current == null ? new TXHandle(null, true) : new TXHandle(current, true));
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null, false));
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }

    private static TXHandle active() {
        TXHandle top = STACK.get().peek();
        return top == null || !top.isSupported() ? null : top.owner();
    }

    /** The connection of the route inside the running transaction, or null outside one. */
    public static Connection connectionOf(String route, Supplier<Connection> opener) {
        TXHandle current = active();
        return current == null ? null : current.connection(route, opener);
    }

    /** Records how to undo a change of the in-memory store if the running transaction rolls back. */
    public static void onRollback(Runnable undo) {
        TXHandle current = active();
        if (current != null) {
            current.addUndo(undo);
        }
    }
}
