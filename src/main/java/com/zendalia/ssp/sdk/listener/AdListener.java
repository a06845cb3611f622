/*
 * Callbacks a display ad raises as it becomes ready, shows, is clicked, closes or fails.
 */
package com.zendalia.ssp.sdk.listener;

/**
 * 横幅、插屏、开屏广告的回调接口
 */
public interface AdListener {

	void onAdReady();

	void onDisplayAd();

	void onClickAd(int clickArea);

	void onCloseAd(int closeType);

	void onAdError(String msg, int errorCode);
}
