/*
 * Posts an already built JSON string as the UTF-8 request body to the URL given at construction,
 * adding no connection settings of its own.
 */
package com.zendalia.ssp.base.core.report.error;

import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.thread.Task;
import com.zendalia.ssp.base.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/*http请求类
 */
final class ErrorReportRequest extends BaseRequest {

    private String url;
    private String body;

    ErrorReportRequest(String url, String json) {
        super(RequestType.POST);
        this.url = url;
        this.body = json;
    }

    @Override
    protected void configureConnection(HttpURLConnection urlConnection) {
    }

    @Override
    public int getPriority() {
        // ONE_TIME rather than KEYED, so a TaskManager would not drop an earlier queued report
        // that shares this name.
        return Task.TaskMode.ONE_TIME;
    }

    @Override
    protected byte[] getBody() {
        try {
            Logger.verbose("错误信息  ：  " + body);
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getUrl() throws Exception {
        return url;
    }

    @Override
    public String getName() {
        // Every instance has the same name, the simple name of this class.
        return getClass().getSimpleName();
    }

}
