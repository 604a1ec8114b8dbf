/*
 * Stand-in for the host's thread pool: the JDK pool that remembers its threads for snapshots.
 */
package jeus.util.pool;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor {

    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();

    public ThreadPoolExecutor(int minThreads, int maxThreads, long maxIdleTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue, ThreadPoolThreadFactory threadFactory) {
        super(minThreads, maxThreads, maxIdleTime, unit, workQueue, threadFactory);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        threads.add(t);
    }

    public ThreadPoolInfo getThreadPoolInfo(boolean getStackTrace) {
        threads.removeIf(t -> !t.isAlive());
        return new ThreadPoolInfo(this, threads, getStackTrace);
    }
}
