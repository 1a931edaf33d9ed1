/* Stand-in for the host platform's base-data log: each record is stored as a "bd_log_<type>" object of the store. */
package kd.bos.bd.log.helper;

import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

public class BDLogHelper {

    public static void addBDLog(BDLogInfo info) {
        String entity = "bd_log_" + info.getType();
        for (Map<String, Object> record : info.getRecords()) {
            DynamicObject log = MemoryStore.newObject(entity);
            record.forEach(log::set);
            MemoryStore.save(entity, log);
        }
    }
}
