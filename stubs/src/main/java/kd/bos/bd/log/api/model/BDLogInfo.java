/* Stand-in for the host platform's base-data log: records of one kind to log. */
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {

    private final String type;
    private final List<Map<String, Object>> records;
    private final boolean async;

    public BDLogInfo(String type, List<Map<String, Object>> records, boolean async) {
        this.type = type;
        this.records = records;
        this.async = async;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public boolean isAsync() {
        return async;
    }
}
