package com.zendalia.ssp.base.dex.config;

import com.zendalia.ssp.base.SdkUtils;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.thread.Task.TaskMode;
import com.zendalia.ssp.base.core.common.DeviceInfo;

import java.net.HttpURLConnection;

/**
 * @ClassName: DexConfigRequest
 */
final class DexConfigRequest extends BaseRequest {

    DexConfigRequest() {
        super(RequestType.DEX_UPDATE);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getUrl() throws Exception {
        return String.format(SdkUtils.getCheckUpdateUrl(),
                DeviceInfo.sdkVersion, DeviceInfo.sdkFlag, DeviceInfo.channel);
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
