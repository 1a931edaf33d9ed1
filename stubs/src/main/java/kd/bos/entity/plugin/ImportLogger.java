/* Stand-in for the host platform's import: the messages of a sheet's rows, kept by row number (fail marks
 * a row as failed, which the host counts from the kept messages). */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, List<String>> logCache = new LinkedHashMap<>();

    public ImportLogger fail() {
        return this;
    }

    public ImportLogger log(Integer rowNum, String msg) {
        logCache.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(msg);
        return this;
    }

    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }
}
