/*
 * Checks that LruPolicyCacheMap with capacity 2 evicts the least recently used key.
 */
package kd.hr.hrcs.bussiness.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LruPolicyCacheMapTest {

    @Test
    void theLeastRecentlyUsedPolicyGoesFirst() {
        LruPolicyCacheMap cache = new LruPolicyCacheMap(2);
        cache.put("a", List.of());
        cache.put("b", List.of());
        // Reading "a" makes "b" the least recently used, so putting "c" evicts "b" and leaves {a,
        // c}.
        cache.get("a");
        cache.put("c", List.of());
        assertEquals(Set.of("a", "c"), cache.keySet());
    }
}
