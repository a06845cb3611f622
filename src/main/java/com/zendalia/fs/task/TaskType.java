/*
 * Integer constants for two task types. getValues returns a copy of the array, so callers cannot
 * change the shared one.
 */
package com.zendalia.fs.task;

/**
 * 任务类型
 * 
 */
public final class TaskType {

    public static final int TYPE_FIRST = 1;

    public static final int TYPE_SECOND = 2;

    /**
     * 静态值集合
     */
    private static final int[] VALUES = new int[] { TYPE_FIRST, TYPE_SECOND };

    /**
     * 构造函数
     */
    protected TaskType() {

    }

    /**
     * 获取静态值集合的clone
     * 
     * @return
     */
    public static int[] getValues() {
        return VALUES.clone();
    }

}
