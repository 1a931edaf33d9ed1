/* Stand-in for the host platform: the object-relational layer; here id generation from one global counter. */
package kd.bos.orm;

import kd.bos.orm.impl.MemoryStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return MemoryStore.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    public String[] genStringIds(String entityName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(MemoryStore.nextId());
        }
        return ids;
    }
}
