/* Stand-in for the host platform: the data lock service of the current request (who holds locks). */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Who takes locks through this service: the current user (key "userid"). */
    public Map<String, String> getLockInfo() {
        Map<String, String> info = new HashMap<>(2);
        info.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
        return info;
    }
}
