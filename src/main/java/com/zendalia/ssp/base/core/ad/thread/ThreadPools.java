/*
 * Lazily creates shared PoolExecutor wrappers: five fixed-purpose pools guarded by the class
 * monitor, and single-thread pools keyed by name guarded by poolLock. A wrapper only records its
 * sizes until its first execute, which builds the underlying ThreadPoolExecutor. After a shutdown,
 * the next execute builds a fresh executor, so a wrapper stays usable. onDestroy shuts down and
 * forgets every named pool and stops the download pool at once, dropping its queued work.
 */
package com.zendalia.ssp.base.core.ad.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {

    private static PoolExecutor defaultPool;
    private static PoolExecutor singlePool;
    private static PoolExecutor netPool;
    private static PoolExecutor downloadPool;
    private static PoolExecutor ioPool;
    /**
     * Named single-thread pools, created on demand by getNamedPool and guarded by poolLock rather
     * than the class monitor used by the fixed pools.
     */
    private static Map<String, PoolExecutor> namedPools = new HashMap<String, PoolExecutor>();

    private static final Object poolLock = new Object();

    public synchronized static PoolExecutor getIoPool() {
        if (ioPool == null) {
            ioPool = new PoolExecutor(3, 5, 5L);
        }
        return ioPool;
    }

    public synchronized static PoolExecutor getNetPool() {
        if (netPool == null) {
            netPool = new PoolExecutor(3, 3, 5L);
        }
        return netPool;
    }

    public synchronized static PoolExecutor getDownloadPool() {
        if (downloadPool == null) {
            downloadPool = new PoolExecutor(3, 3, 5L);
        }
        return downloadPool;
    }

    public synchronized static PoolExecutor getDefaultPool() {
        if (defaultPool == null) {
            defaultPool = new PoolExecutor(3, 5, 5L);
        }
        return defaultPool;
    }

    public synchronized static PoolExecutor getSinglePool() {
        if (singlePool == null) {
            singlePool = new PoolExecutor(2, 2, 5L);
        }
        return singlePool;
    }

    /**
     * @param name 线程池名称
     * @return 该名称对应的单线程池，不存在时新建
     */
    public static PoolExecutor getNamedPool(String name) {
        synchronized (poolLock) {
            PoolExecutor pool = namedPools.get(name);
            if (pool == null) {
                pool = new PoolExecutor(1, 1, 1L);
                namedPools.put(name, pool);
            }
            return pool;
        }
    }

    public static void onDestroy() {
        synchronized (poolLock) {
            for (Map.Entry<String, PoolExecutor> executor : namedPools.entrySet()) {
                executor.getValue().shutdown();
            }
            namedPools.clear();
        }
        // The getter creates the download pool if it is absent; stop then does nothing, because
        // that wrapper has not built an executor yet.
        getDownloadPool().stop();
    }

    public final static class PoolExecutor {

        private int coreSize;
        private int maxSize;
        private long keepAliveSeconds;
        /**
         * Built lazily on the first execute and rebuilt whenever the previous one has been shut
         * down.
         */
        private ThreadPoolExecutor executor;

        private PoolExecutor(int coreSize, int maxSize,
                             long keepAliveSeconds) {
            this.coreSize = coreSize;
            this.maxSize = maxSize;
            this.keepAliveSeconds = keepAliveSeconds;
        }

        public final synchronized void execute(Runnable r) {

            if (r == null) {
                return;
            }

            if (executor == null || executor.isShutdown()) {
                // The queue is unbounded, so the pool never starts more than coreSize threads and
                // later tasks wait in the queue; maxSize has no effect.
                executor = new ThreadPoolExecutor(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            }
            executor.execute(r);
        }

        public final synchronized boolean remove(Runnable r) {
            // Succeeds only for a task still waiting in the queue; a running or finished task, a
            // null, or a wrapper with no executor yields false.
            return executor != null && (!executor.isShutdown() || executor.isTerminating()) && executor.getQueue().remove(r);
        }

        final synchronized void stop() {
            if (executor != null && (!executor.isShutdown() || executor.isTerminating())) {
                // Interrupts running threads and discards queued tasks, unlike shutdown below,
                // which lets queued tasks finish.
                executor.shutdownNow();
            }
        }

        final synchronized void shutdown() {
            if (executor != null && (!executor.isShutdown() || executor.isTerminating())) {
                executor.shutdown();
            }
        }
    }
}
