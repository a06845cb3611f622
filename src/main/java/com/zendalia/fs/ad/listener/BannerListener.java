/*
 * Callbacks a banner wrapper sends to its caller, covering readiness or error, display, click and
 * close.
 */
package com.zendalia.fs.ad.listener;

public interface BannerListener {

	void onAdReady();

	void onAdError(String msg, int code);

	void onDisplayAd();

	void onClickAd();

	void onCloseAd(int closeType);

}
