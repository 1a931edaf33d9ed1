/* Stand-in for the host platform: saves business objects in the in-memory store under their type's entity. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = MemoryStore.save(objects[i].getDynamicObjectType().getName(), objects[i]);
        }
        return ids;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
