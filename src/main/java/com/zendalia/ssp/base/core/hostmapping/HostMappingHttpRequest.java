package com.zendalia.ssp.base.core.hostmapping;

import com.zendalia.ssp.base.SdkUtils;
import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.thread.Task;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

final class HostMappingHttpRequest extends BaseRequest {

    @Override
    protected final byte[] getBody() {
        // A GET request, so the body is empty.
        return new byte[0];
    }

    @Override
    protected final String getUrl() throws Exception {
        // The common params are appended directly to the mapping URL; no separator is inserted
        // here.
        try {
            String mappingUrl = SdkUtils.getMappingUrl();
            StringBuffer buffer = new StringBuffer(mappingUrl);
            String param = AbstractAdTask.buildCommonParams();
            return buffer + param;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when encoding fails, giving an empty URL.
        return "";
    }

    HostMappingHttpRequest() {
        super(RequestType.GET);
    }

    @Override
    protected final void configureConnection(HttpURLConnection conn) {
    }

    @Override
    public final int getPriority() {
        // Runs as a one-time task mode.
        return Task.TaskMode.ONE_TIME;
    }

    @Override
    public final String getName() {
        return this.getClass().getSimpleName();
    }
}
