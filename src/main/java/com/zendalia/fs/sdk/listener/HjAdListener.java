/*
 * Callbacks an app implements to learn that an ad request loaded, was shown, clicked or closed, or
 * failed with a message and code.
 */
package com.zendalia.fs.sdk.listener;

public interface HjAdListener {
	/**
	 * 请求广告成功回调此方法
	 */
    void onAdReady();

    /**
     * 开屏广告展现时回调此方法
     */
    void onDisplayAd();

    /**
     * 开屏广告点击后回调此方法
     */
    void onClickAd();


    /**
     * 请求广告失败回调此方法
     *
     * @param errorStr
     */
    void onAdError(String errorStr, int errorCode);
    
    /**
     * 关闭广告
     * 
     */
    void onCloseAd();

}
