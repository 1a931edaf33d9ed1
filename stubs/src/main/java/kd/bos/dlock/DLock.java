/* Stand-in for the host platform's distributed lock: one in-process lock per key, taken without waiting. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock if no one holds the key; never waits. */
    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null;
    }

    /** Releases the lock if this instance holds it. */
    public void unlock() {
        HELD.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }
}
