/*
 * Reports the outcome of one TrackRequest batch. Each failed URL is saved for resend and reported
 * as an error. success drops to false on any failure. When the last URL is handled, the listener
 * is notified only if every URL succeeded. A non-retry batch then triggers
 * TrackManager.resendSavedTracks.
 */
package com.zendalia.ssp.base.core.track;

import com.zendalia.ssp.base.core.ad.callback.TrackerTaskListener;
import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.task.response.ResponseData;
import com.zendalia.ssp.base.core.report.error.ErrorInfo;
import com.zendalia.ssp.base.core.report.error.ErrorReporter;
import com.zendalia.ssp.base.util.Logger;

import java.util.Set;

/**
 * 监播 发送<br>
 */
final class TrackSendTask extends AbstractAdTask {

    private TrackRequest request;
    private TrackerTaskListener callback;
    /**
     * Starts true for the batch, and any failure sets it to false for the rest of the batch.
     */
    private boolean success = true;
    /**
     * True for resend batches, which stops them from starting another resend.
     */
    private boolean fromRetry = false;

    TrackSendTask(Set<String> set, TrackerTaskListener listener, boolean withRetry) {
        this.callback = listener;
        this.fromRetry = withRetry;
        request = new TrackRequest(set);
    }

    @Override
    protected final BaseRequest createTask() {
        return request;
    }

    @Override
    public final void onResponse(ResponseData response) throws Exception {
        boolean success = true;
        // Codes below 300 count as success and leave the flag as it was. Any other code saves the
        // URL and marks the batch failed.
        if (response.getCode() < 300) {
            this.success = this.success && success;
        } else {
            Logger.error( "  httpCode：" + response.getCode());
            recordFailure("监播发送失败 ,   httpCode：" + response.getCode() + " , URL：" + request.getUrl());
            this.success = false;
        }
        // Only the callback for the last URL finishes the batch.
        if (!request.isLast()) {
            return;
        }
        TrackerTaskListener listener;
        if (this.success && (listener = this.callback) != null) {
            listener.onTrackerTaskFinished();
        }
        // 非补发任务发送完成后，补发数据库中保存的监播
        if (!this.fromRetry) {
            TrackManager.getInstance().resendSavedTracks();
        }
    }

    @Override
    public final void onFailed(String errorMsg, int errorCode) {
        // Saves the current URL. For non-retry batches, a resend is started only after the last
        // URL.
        recordFailure("监播发送失败, error_msg : " + errorMsg+"  \nURL："+request.getUrl());
        this.success = false;
        if (!this.fromRetry) {
            if (request.isLast()) {
                TrackManager.getInstance().resendSavedTracks();
            }
        }
    }

    @Override
    public final void onNetworkError() {
        // Only records the failure; it does not start a resend or notify the listener.
        recordFailure("监播发送失败,网络错误，URL："+request.getUrl());
        this.success = false;
    }

    private void recordFailure(String str) {
        // request.getUrl returns the URL the request currently holds, which is saved for resend.
        // The failure is then reported with code -11.
        TrackManager.getInstance().saveTrack(request.getUrl());
        ErrorReporter.getInstance().report(new ErrorInfo(), -11, str);
    }
}
