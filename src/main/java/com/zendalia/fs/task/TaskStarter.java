/*
 * Creates a task, registers itself as the task's listener, and runs it if canProcess allows,
 * either on a new thread or through the configured executor.
 */
package com.zendalia.fs.task;

import com.zendalia.fs.ad.util.Logger;

public abstract class TaskStarter<T extends Task, P> implements TaskListener<P> {
    /**
     * 任务异步执行器
     */
    private TaskExecutor executor;

    public final void setExecutor(TaskExecutor executor) {
        this.executor = executor;
    }

    public final void start() {
        T task = createTask();
        task.setListener(this);
        if (task.canProcess()) {
            Logger.debug(task.getName() + "  can process");
            Logger.debug(task.getName() + "  start process");
            // Without setExecutor, each start call spawns its own thread. With an executor, the
            // task may be queued, deduplicated or dropped.
            if (executor == null) {
                Thread thread = new Thread(task);
                thread.start();
            } else if (executor != null) {
                executor.execute(task);
            }
        }
    }

    protected abstract T createTask();
}
