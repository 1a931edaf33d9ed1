/*
 * Stand-in for the host platform: the availability policy of a distributed cache. The stand-in
 * keeps one in-memory store per region, so the flags are kept but change nothing.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean failover;
    private final boolean replicate;

    public DistributeCacheHAPolicy(boolean failover, boolean replicate) {
        this.failover = failover;
        this.replicate = replicate;
    }

    public boolean isFailover() {
        return failover;
    }

    public boolean isReplicate() {
        return replicate;
    }
}
