/* Stand-in for the host platform: global id generation, from the store's one counter. */
package kd.bos.servicehelper;

import kd.bos.orm.impl.MemoryStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return MemoryStore.nextId();
    }

    public static long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
