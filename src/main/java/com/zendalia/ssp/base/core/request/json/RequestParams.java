package com.zendalia.ssp.base.core.request.json;

import com.zendalia.ssp.base.core.common.ConstantPool;

/**
 * 广告请求参数
 */
public final class RequestParams {

    public String appId;
    public String slotId;
    public ConstantPool.AdType channel;
    public int[] slotSize;

    String packageName;

    /**
     * slotSize is not set here and stays null until assigned; the builder then sends width and
     * height 0.
     */
    public RequestParams(String appId, String slotId, String packageName, ConstantPool.AdType channel) {
        this.appId = appId;
        this.slotId = slotId;
        this.packageName = packageName;
        this.channel = channel;
    }
}
