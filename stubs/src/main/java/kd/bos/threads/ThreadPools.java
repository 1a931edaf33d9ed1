/* Stand-in for the host platform's thread pools: a task handed on runs at once on the calling thread. */
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }
}
