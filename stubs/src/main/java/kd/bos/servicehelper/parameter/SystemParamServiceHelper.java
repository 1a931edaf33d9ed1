/* Stand-in for the host platform's system parameters: public parameters as an in-memory map. */
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PUBLIC_PARAMETERS = new ConcurrentHashMap<>();

    /** Setup member for the host's part: sets (null: drops) a public parameter. */
    public static void setPublicParameter(String key, Object value) {
        if (value == null) {
            PUBLIC_PARAMETERS.remove(key);
        } else {
            PUBLIC_PARAMETERS.put(key, value);
        }
    }

    public static Object loadPublicParameterFromCache(String key) {
        return PUBLIC_PARAMETERS.get(key);
    }

    private static final Map<String, Object> APP_PARAMETERS = new ConcurrentHashMap<>();

    private static String appKey(String appId, Long orgId, String key) {
        return appId + "|" + orgId + "|" + key;
    }

    /** Setup member for the host's part: sets (null: drops) one app parameter at one org. */
    public static void setAppParameter(String appId, Long orgId, String key, Object value) {
        if (value == null) {
            APP_PARAMETERS.remove(appKey(appId, orgId, key));
        } else {
            APP_PARAMETERS.put(appKey(appId, orgId, key), value);
        }
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return APP_PARAMETERS.get(appKey(param.getAppId(), param.getOrgId(), key));
    }
}
