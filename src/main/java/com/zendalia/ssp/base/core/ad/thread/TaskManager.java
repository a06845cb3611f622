/*
 * Runs tasks on one single-thread named pool. A task whose getPriority equals KEYED first unqueues
 * any still-waiting task submitted under the same name, so only the newest of them runs.
 */
package com.zendalia.ssp.base.core.ad.thread;

import java.util.HashMap;

public final class TaskManager {

    private HashMap<String, Task> tasks = new HashMap<String, Task>();

    private ThreadPools.PoolExecutor executor = ThreadPools.getNamedPool(hashCode() + "");

    public final synchronized void submit(Task task) {

        // 同名任务只保留最新的一个，旧任务从队列中移除
        if (task.getPriority() == Task.TaskMode.KEYED) {
            Task t = tasks.put(task.getName(), task);
            executor.remove(t);
        }
        executor.execute(task);
    }

    public final void release() {
        // A later submit still works after release, because PoolExecutor.execute rebuilds an
        // executor that has been shut down.
        executor.shutdown();
        tasks.clear();
    }
}
