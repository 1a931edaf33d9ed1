/*
 * Plain stand-in for the search server (a whole other program): documents written to an index are
 * kept in memory by index name and document id.
 */
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EsIndexService {

    private static final Map<String, Map<Object, Map<String, Object>>> INDICES = new ConcurrentHashMap<>();

    /** Writes the documents (each with its "id") into the index; returns how many were written. */
    public static int bulkIndex(String indexName, List<Map<String, Object>> documents) {
        Map<Object, Map<String, Object>> index = INDICES.computeIfAbsent(indexName, k -> new LinkedHashMap<>());
        synchronized (index) {
            for (Map<String, Object> document : documents) {
                index.put(document.get("id"), document);
            }
        }
        return documents.size();
    }

    /** Setup member for the host's part: the documents of an index. */
    public static List<Map<String, Object>> documents(String indexName) {
        Map<Object, Map<String, Object>> index = INDICES.getOrDefault(indexName, new LinkedHashMap<>());
        synchronized (index) {
            return new ArrayList<>(index.values());
        }
    }
}
