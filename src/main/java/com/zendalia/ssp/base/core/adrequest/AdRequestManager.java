/*
 * Entry point for ad requests. Each requestAd call builds and starts a new AdRequestTask, so calls
 * share no task state. getInstance is synchronized and creates the singleton on first use.
 */
package com.zendalia.ssp.base.core.adrequest;

import com.zendalia.ssp.base.core.ad.callback.AdListener2;
import com.zendalia.ssp.base.core.report.error.ErrorInfo;
import com.zendalia.ssp.base.core.request.json.RequestParams;

/**
 * 广告请求调度
 *
 */
public final class AdRequestManager {
	private static AdRequestManager instance;

	private AdRequestManager() {
	}

	/**
	 * 获取实例
	 */
	public static synchronized AdRequestManager getInstance() {
		if (instance == null) {
			instance = new AdRequestManager();
		}
		return instance;
	}

	/**
	 * 执行广告请求
	 */
	public static void requestAd(RequestParams adParameter, ErrorInfo mErrorInfo, AdListener2 adLoadListener) {
		new AdRequestTask(adParameter, mErrorInfo,adLoadListener).process();
	}
}
