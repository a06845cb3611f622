/*
 * Sends all stored crash reports in one request. run builds the body from
 * CrashHandler.loadExceptions before calling the base run, and getBody reads it back as UTF-8
 * bytes. When no body can be built, the request is skipped.
 */
package com.zendalia.ssp.base.core.crash;

import android.text.TextUtils;

import com.zendalia.ssp.base.SdkUtils;
import com.zendalia.ssp.base.core.ad.thread.Task.TaskMode;
import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 崩溃日志上传接口请求
 */
final class CrashUploadTask extends BaseRequest {

    /**
     * Set in run before super.run, so getBody sees the current batch.
     */
    private String reportBody;

    CrashUploadTask() {
        super(RequestType.CRASH_UPLOAD);
    }

    @Override
    public final int getPriority() {
        return TaskMode.ONE_TIME;
    }

    @Override
    public final String getName() {
        return getClass().getSimpleName();
    }

    @Override
    protected final byte[] getBody() {
        try {
            return reportBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected final String getUrl() throws Exception {
        // The crash URL template is filled with "SSP_SDK", and then the shared common parameters
        // are appended.
        String urlCrash = String.format(SdkUtils.getCrashUrl(), "SSP_SDK");
        return urlCrash + AbstractAdTask.buildCommonParams();
    }

    @Override
    public final void run() {
        // A null or empty body ends the run without any network call.
        reportBody = buildReportBody();
        if (TextUtils.isEmpty(reportBody)) {
            Logger.info( "没有异常日志上报");
            return;
        }
        super.run();
    }

    /**
     * Wraps every stored row in {"exception":[...]}; for example, two rows give
     * {"exception":[{...},{...}]}. It returns null when there are no rows. It also returns null
     * when any row fails to parse as JSON, which drops the whole batch for this run while the rows
     * stay stored.
     */
    private static String buildReportBody() {
        try {
            Map<String, String> loadExceptions = CrashHandler.getInstance().loadExceptions();
            if (loadExceptions.isEmpty()) {
                return null;
            }
            JSONStringer jsonstringer = new JSONStringer();
            jsonstringer.object().key("exception").array();
            for (Map.Entry<String, String> entry : loadExceptions.entrySet()) {
                jsonstringer.value(new JSONObject(entry.getValue()));
            }
            jsonstringer.endArray().endObject();
            return jsonstringer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds no headers beyond what the base request sets.
     */
    @Override
    protected final void configureConnection(HttpURLConnection httpURLConnection) {
    }
}
