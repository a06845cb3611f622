/*
 * Callback a task uses to report a typed result or an error.
 */
package com.zendalia.fs.task;

/**
 * 任务处理事件监听器
 */
public interface TaskListener<T> {
    void onSuccess(int code, T result);

    void onError(int errorCode, String errorMsg);
}
