package com.zendalia.fs.task;

/**
 * 任务优先级
 * 
 * 
 */
public final class TaskPriority {

    /**
     * 排队后全局只有一个
     */
    public static final int PRIORITY_UNIQUE = 1;

    /**
     * 排队后全局可以存在多个
     */
    public static final int PRIORITY_QUEUED = 2;

    /**
     * 静态集合
     */
    private static final int[] values = { PRIORITY_UNIQUE, PRIORITY_QUEUED };

    /**
     * 构造方法
     */
    protected TaskPriority() {

    }

}
