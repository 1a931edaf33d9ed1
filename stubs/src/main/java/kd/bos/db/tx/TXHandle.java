/*
 * Stand-in for the host platform: a transaction. It holds one open connection per database route
 * and an undo log of the in-memory store; close() commits, or rolls back when marked.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TXHandle implements AutoCloseable {

    private final TXHandle joined;
    private final boolean supported;
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private final List<Runnable> undoLog = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle joined, boolean supported) {
        this.joined = joined;
        this.supported = supported;
    }

    /** The handle that owns the work: the outer one for a joined transaction. */
    TXHandle owner() {
        return joined != null ? joined.owner() : this;
    }

    boolean isSupported() {
        return supported;
    }

    Connection connection(String route, java.util.function.Supplier<Connection> opener) {
        return connections.computeIfAbsent(route, key -> {
            Connection connection = opener.get();
            try {
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return connection;
        });
    }

    void addUndo(Runnable undo) {
        undoLog.add(undo);
    }

    public void markRollback() {
        owner().rollback = true;
    }

    public void commit() {
        finish(false);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (joined == null) {
            finish(rollback);
        }
    }

    private void finish(boolean undo) {
        for (Connection connection : connections.values()) {
            try {
                if (undo) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        connections.clear();
        if (undo) {
            for (int i = undoLog.size() - 1; i >= 0; i--) {
                undoLog.get(i).run();
            }
        }
        undoLog.clear();
    }
}
