/*
 * Base for ad tasks. A subclass supplies a BaseRequest through createTask, and process links that
 * request back to this task and runs it. It runs either on the TaskManager set on the task or,
 * when none is set, on a shared thread pool chosen by task type. buildCommonParams assembles the
 * device parameters shared by requests into one query string.
 */
package com.zendalia.ssp.base.core.ad.task;

import com.zendalia.ssp.base.core.ad.thread.TaskManager;
import com.zendalia.ssp.base.core.ad.thread.ThreadPools;
import com.zendalia.ssp.base.core.adrequest.AdRequestTask;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.download.DownloadTask;
import com.zendalia.ssp.base.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class AbstractAdTask implements Task {

    /**
     * Optional; while it stays null, process falls back to the shared pools in ThreadPools.
     */
    private TaskManager taskManager = null;

    public final void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * Each call builds a fresh request through createTask, so createTask must not return null,
     * because getName is called on the result at once.
     */
    public void process() {
        BaseRequest task = createTask();
        Logger.log(task.getName() + "  start process");
        task.setTask(this);

        if (taskManager != null) {
            taskManager.submit(task);
        } else { // 未设置任务管理器时按任务类型选择线程池
            // Download tasks run on the net pool and ad request tasks on the io pool; every other
            // subclass uses the default pool.
            if (this instanceof DownloadTask) {
                Logger.log("当前任务是下载任务");
                ThreadPools.getNetPool().execute(task);
            } else if (this instanceof AdRequestTask) {
                Logger.log("当前任务是请求广告");
                ThreadPools.getIoPool().execute(task);
            } else {
                ThreadPools.getDefaultPool().execute(task);
            }
        }
    }

    protected abstract BaseRequest createTask();

    /**
     * Most values are URL-encoded as UTF-8, but channel_id and sn are inserted unencoded, and the
     * network type is turned into a string by concatenation before encoding. The result starts
     * with &, so it can be appended after an existing query parameter.
     */
    public static String buildCommonParams() throws UnsupportedEncodingException {
        return "&channel_id=" + DeviceInfo.sdkFlag +
                "&device=" + URLEncoder.encode(DeviceInfo.getDeviceName(), "utf-8") +
                "&cuid=" + URLEncoder.encode(DeviceInfo.getDeviceKey(), "utf-8") +
                "&client_id=" + URLEncoder.encode(DeviceInfo.getEncryptedImei(), "utf-8") +
                "&device_id=" + URLEncoder.encode(DeviceInfo.getEncryptedMacAddress(), "utf-8") +
                "&os_level=" + URLEncoder.encode(DeviceInfo.getSdkLevel(), "utf-8") +
                "&sn=" + DeviceInfo.sdkName +
                "&ovr=" + URLEncoder.encode(DeviceInfo.getOsVersion(), "utf-8") +
                "&svr=" + URLEncoder.encode(DeviceInfo.sdkVersion, "utf-8") +
                "&os_id=" + URLEncoder.encode(DeviceInfo.getAndroidId(), "utf-8") +
                "&net_type=" + URLEncoder.encode(com.zendalia.ssp.base.util.DeviceInfo.getNetworkType() + "", "utf-8");
    }
}
