/*
 * Makes one error upload. The constructor builds the URL from the error endpoint plus the common
 * parameters, and createTask wraps the message in an ErrorReportRequest. A non-200 reply, a
 * failure or a network error writes the message to the local error cache through saveError so that
 * reportCached can resend it. A 200 reply hands its body to handleConfig.
 */
package com.zendalia.ssp.base.core.report.error;

import com.zendalia.ssp.base.SdkUtils;
import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.task.response.ResponseData;

import java.io.UnsupportedEncodingException;

/*brief 错误上报Task
 */
final class ErrorReportTask extends AbstractAdTask {

    private String url, errorMsg;

    ErrorReportTask(String erroMsg) {
        this.errorMsg = erroMsg;
        try {
            url = SdkUtils.getErrorUrl() + buildCommonParams();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected BaseRequest createTask() {
        ErrorReportRequest request = new ErrorReportRequest(url, errorMsg);
        return request;
    }

    @Override
    public void onResponse(ResponseData data) throws Exception {
        int code = data.getCode();
        if (code != 200) {
            ErrorReporter.getInstance().saveError(errorMsg);
        } else {
            String result = data.getString();
            // 上传成功服务控制下是否开启 错误上报
            ErrorReporter.getInstance().handleConfig(result);
        }
    }

    @Override
    public void onFailed(String message, int code) {
        ErrorReporter.getInstance().saveError(errorMsg);
    }

    @Override
    public void onNetworkError() {
        ErrorReporter.getInstance().saveError(errorMsg);
    }

    @Override
    public void process() {
        // enabled is the static switch that handleConfig can turn off from a server reply; while
        // it is off, new reports and cache resends are dropped without any request.
        if (!ErrorReporter.enabled) {
            return;
        }
        super.process();
    }
}
