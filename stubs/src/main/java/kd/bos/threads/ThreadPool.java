/* Stand-in for the host platform's thread pools: a named pool; tasks handed to ThreadPools run on the calling thread. */
package kd.bos.threads;

public class ThreadPool {

    private final String name;

    ThreadPool(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
