/* Stand-in for the host platform: settings of a local memory cache. */
package kd.bos.cache;

public class CacheConfigInfo {

    /** Seconds an item lives; 0 or less means no expiry. */
    private int timeout;
    private int maxMemSize;
    /** Most items kept; 0 or less means no limit. */
    private int maxItemSize;
    /** true: an item expires timeout seconds after it was put; false: after it was last read. */
    private boolean timeToLive;

    public CacheConfigInfo() {
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
