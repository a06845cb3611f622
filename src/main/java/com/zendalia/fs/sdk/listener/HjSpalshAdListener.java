/*
 * Splash ad callbacks for failure with a message and code, display, click and close; there is no
 * ready callback.
 */
package com.zendalia.fs.sdk.listener;

public interface HjSpalshAdListener {
    /**
     * 请求广告失败回调此方法
     * @param errorStr
     * @param errorCode
     */
    void onAdError(String errorStr, int errorCode);

    /**
     * 开屏广告展现时回调此方法
     */
    void onDisplayAd();

    /**
     * 开屏广告点击后回调此方法
     */
    void onClickAd();

    /**
     * 关闭广告
     */
    void onCloseAd();
}
