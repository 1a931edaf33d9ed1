/*
 * A LinkedHashMap cache of policy results that drops the least recently accessed key once the size
 * passes the capacity given to the constructor.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.ruleengine.PolicyResult;

/**
 * LRU规则引擎策略缓存
 *
 */
public class LruPolicyCacheMap extends LinkedHashMap<String, List<PolicyResult>> {
    private static final long serialVersionUID = -4649691033656235556L;
    private final int capacity;

    public LruPolicyCacheMap(int capacity) {
        // The third argument true gives access order, so get moves an entry to the end and the
        // head is always the least recently used.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<String, List<PolicyResult>> eldest) {
        // Checked after each insertion. With capacity 2, putting a, b, then get(a), then putting c
        // evicts b.
        return size() > capacity;
    }
}
