/*
 * Network task that runs only while a network is connected. It GETs the subclass's URL, decodes
 * the body by its Content-Encoding and passes the status code and text to the listener, or passes
 * the error text with the last known code.
 */
package com.zendalia.fs.task;

import android.content.Context;

import com.zendalia.fs.ad.util.IoUtils;
import com.zendalia.ssp.base.util.DeviceInfo;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求任务: GET getURL(), 结果交给监听器
 */
public abstract class BaseRequestTask extends Task {

    public BaseRequestTask(Context c) {
        super(c);
    }

    public abstract String getURL();

    protected int getType() {
        return TaskType.TYPE_FIRST;
    }

    @Override
    protected boolean canProcess() {
        return DeviceInfo.isNetworkConnected(mContext);
    }

    @Override
    protected void process() {
        // Stays -1 when the failure comes before a response code is read, so connection errors
        // reach onError as -1.
        int code = -1;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getURL()).openConnection();
            conn.setRequestMethod("GET");
            code = conn.getResponseCode();
            String text = IoUtils.readText(IoUtils.openDecodedStream(conn.getInputStream(), conn.getContentEncoding()));
            listener.onSuccess(code, text);
        } catch (Exception e) {
            listener.onError(code, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
