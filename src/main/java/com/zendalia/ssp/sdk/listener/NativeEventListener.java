/*
 * Two callbacks raised when a native ad is closed or clicked.
 */
package com.zendalia.ssp.sdk.listener;

/**
 * 原生广告界面交互事件回调
 */
public interface NativeEventListener {

	void onAdClose();

	void onAdClick();
}
