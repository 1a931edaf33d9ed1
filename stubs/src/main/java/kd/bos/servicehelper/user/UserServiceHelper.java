/*
 * Stand-in for the host platform: the current user, taken from the request context; a user's main
 * org, the department (dpt) of the first row of the bos_user entry "entryentity" that is not a
 * part-time job (ispartjob).
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** One map per user that has a main org: user id -> main org id. */
    public static List<Map<Long, Long>> getUserMainOrgId(List<Long> userIds) {
        List<Map<Long, Long>> result = new ArrayList<>();
        for (DynamicObject user : MemoryStore.load("bos_user", new QFilter[]{new QFilter("id", "in", userIds)}, null, -1)) {
            user.getDynamicObjectCollection("entryentity").stream().filter(row -> !row.getBoolean("ispartjob"))
                    .findFirst().ifPresent(row -> result.add(
                            Collections.singletonMap(user.getLong("id"), row.getLong("dpt"))));
        }
        return result;
    }
}
