/*
 * Gates and runs the upload of stored crash reports. process checks a switch stored in preferences
 * against the current network kind, then a 24-hour interval, and only then runs the base task,
 * which sends a CrashUploadTask. A successful response stamps the send time and clears the stored
 * reports. Failures only log, so stored rows remain for a later attempt.
 */
package com.zendalia.ssp.base.core.crash;

import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.task.response.ResponseData;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.DeviceInfo;
import com.zendalia.ssp.base.util.SdkUtils;

/**
 * 崩溃异常日志 上报处理类<br>
 */
final class CrashReporter extends AbstractAdTask {

    @Override
    protected final BaseRequest createTask() {
        return new CrashUploadTask();
    }

    // 上报成功处理
    @Override
    public final void onResponse(ResponseData responseData) throws Exception {
        Logger.debug( "上传崩溃日志成功");
        // The timestamp feeds the 24-hour check in process. Rows are cleared only here, after the
        // server has answered.
        SdkUtils.getAdInfoPrefs().edit().putLong("report_exception_last_time", System.currentTimeMillis()).commit();
        CrashHandler.getInstance().clearExceptions();
    }

    // 上报失败处理
    @Override
    public final void onFailed(String errorMsg, int errorCode) {
        Logger.error("上传崩溃日志失败" + "   eroCode   :  " + errorCode + "    eroMsg   ：  " + errorMsg);
    }

    // 因网络问题上报处理
    @Override
    public final void onNetworkError() {
        Logger.error( "上传崩溃日志  网络错误");
    }

    /**
     * 受崩溃日志上传开关,网络类型,发送时间间隔控制上报<br>
     * 注意逻辑顺序<br>
     *
     * @see AbstractAdTask#process()
     */
    @Override
    public final void process() {
        int networkKind = DeviceInfo.getNetworkKind();
        // 获取崩溃日志上传开关，默认为 0
        int reportSwitch = SdkUtils.getAdInfoPrefs().getInt("is_report_crash_log_switch", 0);
        Logger.debug("崩溃日志上传开关 : " + reportSwitch);
        // Reporting needs the switch to be at least the network kind. With the default switch of
        // 0, a network kind of 1 blocks the upload, while a kind of 0 lets it through.
        boolean canReport = reportSwitch >= networkKind;
        if (!canReport) {
            Logger.info("不符合上报崩溃信息网络条件 " +
                    "当前网络类型：" + DeviceInfo.getNetworkKind());
            return;
        }
        // 86400000 ms is 24 hours, measured from the time saved in onResponse.
        boolean timeJudge = SdkUtils.isTimeExpired("report_exception_last_time", 86400000L);
        if (!timeJudge) {
            Logger.info("距离上次发送时间未达到24小时，中断上报");
            return;
        }
        super.process();
    }

}
