/* Stand-in for the host platform's permission cache: the cloud of each app, from the app metadata. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.cache.model.permbase.Cloud;

public class CloudHelper {

    public static Map<String, Cloud> getCloudMap(Set<String> appIds) {
        Map<String, Cloud> clouds = new HashMap<>(appIds.size());
        for (String appId : appIds) {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            if (app != null) {
                clouds.put(appId, new Cloud(app.getCloudId()));
            }
        }
        return clouds;
    }
}
