/* Stand-in for the host platform's permission log: numbers of new permission log records. */
package kd.bos.permission.log.util;

import kd.bos.orm.impl.MemoryStore;

public class PermLogUtil {

    public static String getPermLogFnumber() {
        return "PERMLOG" + MemoryStore.nextId();
    }
}
