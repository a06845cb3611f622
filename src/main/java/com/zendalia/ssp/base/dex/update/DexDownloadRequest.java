package com.zendalia.ssp.base.dex.update;

import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.thread.Task.TaskMode;

import java.net.HttpURLConnection;

/**
 * @ClassName: DexDownloadRequest
 * @Description: 下载dex的请求
 */
final class DexDownloadRequest extends BaseRequest {

    DexDownloadRequest() {
        super(RequestType.DEX_UPDATE);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getUrl() throws Exception {
        return SdkUtils.getAdInfoPrefs().getString("dex_url", "");
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) {
    }

    @Override
    protected byte[] getBody() {
        return new byte[]{};
    }

    @Override
    public int getPriority() {
        return TaskMode.KEYED;
    }
}
