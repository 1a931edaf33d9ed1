/* Stand-in for the host platform's permission cache: org names (bos_org) and org pattern types (bos_org_pattern). */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

public class OrgHelper {

    public static Map<String, String> getAllOrgNameMap() {
        Map<String, String> names = new HashMap<>();
        for (DynamicObject org : MemoryStore.query("bos_org", "id,name", null, null, -1)) {
            names.put(org.getString("id"), org.getString("name"));
        }
        return names;
    }

    public static Map<String, String> getOrgPatternTypeMap() {
        Map<String, String> types = new HashMap<>();
        for (DynamicObject pattern : MemoryStore.query("bos_org_pattern", "id,patterntype", null, null, -1)) {
            types.put(pattern.getString("id"), pattern.getString("patterntype"));
        }
        return types;
    }
}
