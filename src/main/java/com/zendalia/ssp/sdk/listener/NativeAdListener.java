/*
 * Callback pair that NativeAd posts to the main thread: onAdReach gets a non-empty response list,
 * and onAdError gets a message and code, such as -7 for an empty result.
 */
package com.zendalia.ssp.sdk.listener;

import com.zendalia.ssp.sdk.normal.NativeAd;

import java.util.List;

public interface NativeAdListener {

	/**
	 * 广告数据成功返回回调
	 * 
	 * @param response
	 */
	public void onAdReach(List<NativeAd.NativeResponse> response);

	/**
	 * 获取广告错误后条用方法，包含了错误原因
	 * 
	 * @param msg
	 * @param errorCode
	 */
	public void onAdError(String msg, int errorCode);

}
