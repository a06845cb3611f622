/*
 * Wraps a fixed-size thread pool fed by a queue of 32 slots. A task of unique priority first
 * removes any queued task with the same name, so only the latest one waits. When every thread is
 * busy and the queue is full, the new task is dropped without notice.
 */
package com.zendalia.fs.task;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 远程任务异步执行器(线程池)
 */
public final class TaskExecutor {

    /**
     * 线程空闲存活时间(秒)
     */
    private static long keepAliveSeconds = 5;

    public static int defaultPriority = Thread.MIN_PRIORITY;

    /**
     * 默认线程个数
     */
    public static final int DEFAULT = 1;

    /**
     * 缓冲队列拒绝工作
     */
    private RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {
        // Ignores the rejected runnable, so an overflowing submission is lost without any error.
        @Override
        public void rejectedExecution(Runnable workQuene, ThreadPoolExecutor executor) {
        }
    };

    /**
     * 线程池
     */
    private ThreadPoolExecutor threadPool;


    /**
     * 线程队列
     */
    private ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(32);

    /**
     * @param threadNum 线程个数
     */
    public TaskExecutor(int threadNum) {
        // Core and maximum sizes are equal, so the pool never grows beyond threadNum threads.
        threadPool = new ThreadPoolExecutor(
                threadNum,
                threadNum,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                taskQueue,
                rejectionHandler);
    }

    /**
     * 执行任务
     *
     * @param task
     */
    public final <T extends Task> void execute(T task) {
        if (task.getPriority() == TaskPriority.PRIORITY_UNIQUE) {
            // Removing while iterating works because ArrayBlockingQueue iterators are weakly
            // consistent, and a task that is already running is unaffected.
            for (Runnable taskItem : taskQueue) {
                if (taskItem.equals(task)) {
                    taskQueue.remove(taskItem);
                }
            }
        }
        threadPool.execute(task);
    }


}
