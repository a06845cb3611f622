/*
 * Base for runnable jobs. Subclasses supply a name and a priority, and canProcess decides whether
 * process runs. Tasks are equal when their names match, and the executor relies on this to drop
 * queued duplicates.
 */
package com.zendalia.fs.task;

import android.content.Context;

/**
 * <p/>
 * 任务实体
 */
public abstract class Task implements Runnable {

    /**
     * 程序上下文
     */
    protected Context mContext;

    /**
     * 任务执行结果监听器
     */
    protected TaskListener listener;


    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * @param c 程序上下文
     */
    public Task(Context c) {
        this.mContext = c;
    }

    /**
     * 获取任务名
     *
     * @return
     */
    public abstract String getName();


    public abstract int getPriority();

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        // Compares names through toString, so o must be non-null, and any object whose string
        // matches the name counts as equal.
        return toString().equals(o.toString());
    }

    @Override
    public void run() {
        // canProcess is checked again at run time, even when a starter already checked it.
        if (canProcess()) {
            process();
        }
    }


    /**
     * 判断当前是否容许处理
     *
     * @return
     */
    protected abstract boolean canProcess();


    /**
     * 处理方法
     */
    protected abstract void process();
}
