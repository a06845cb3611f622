/*
 * Holds the per-slot settings shared by all ad channels; InitResponseHandler fills these fields
 * from the init config response.
 */
package com.zendalia.fs.ad.model;

/**
 * 广告的 基础业务属性的封装
 *
 */
 
public class AdSlotConfig {

    public String appId = "";

    public String adSlotId = "";

    //按比例分量
    public int percent = 0;
    //广告类型
    public int adType = 0;

    //点击后可用广告的时间
    public int clickLimitTime;
    //关闭后可用广告的时间
    public int closeLimitTime;
}
