/*
 * Stand-in for the host's snapshot of a thread pool.
 */
package jeus.util.pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ThreadPoolInfo {

    private final int poolSize;
    private final List<String> threads = new ArrayList<>();

    ThreadPoolInfo(java.util.concurrent.ThreadPoolExecutor pool, Collection<Thread> poolThreads, boolean getStackTrace) {
        poolSize = pool.getPoolSize();
        for (Thread thread : poolThreads) {
            threads.add(getStackTrace ? thread.getName() + Arrays.toString(thread.getStackTrace()) : thread.getName());
        }
    }

    public int getPoolSize() {
        return poolSize;
    }

    public List<String> getThreads() {
        return threads;
    }
}
