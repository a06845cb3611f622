/*
 * Initializes and releases the ad stack through static calls. init rejects a null context or an
 * empty appId, then starts the proxy cache and the Youdao SDK, gives the appId to RequestSigner,
 * starts the config request and returns AdManager's own init result. onDestroy releases AdManager
 * and terminates the Youdao SDK.
 */
package com.zendalia.fs.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zendalia.fs.config.RequestSigner;
import com.zendalia.fs.task.TaskExecutor;
import com.zendalia.fs.ad.model.InitResponseHandler;
import com.zendalia.ssp.sdk.AdManager;
import com.evnodor.ProxyCacheUtils;
import com.youdao.a.SlotChannelConfig;
import com.youdao.sdk.common.YoudaoSDK;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HjAdClient {
	public static Map<String, SlotChannelConfig> map = new ConcurrentHashMap<>();

	public static void init(Context context, String appId) {
		init(context, appId, false);
	}

	public static boolean init(Context context, String appId, boolean isDebug) {
		// Returns false before any SDK is touched, so none of the later steps run.
		if (null == context || TextUtils.isEmpty(appId)) {
			return false;
		}
		ProxyCacheUtils.init(context, isDebug);
		YoudaoSDK.init(context);
		// RequestSigner gets the appId before initConfig signs the config request.
		RequestSigner.init(appId);
		initConfig();
		return AdManager.init(context, appId, isDebug);
	}

	public static void initConfig() {
		// The config handler runs on a TaskExecutor built with its DEFAULT setting; initConfig is
		// public and can be called again without the other init steps.
		InitResponseHandler handler = new InitResponseHandler();
		handler.setExecutor(new TaskExecutor(TaskExecutor.DEFAULT));
		handler.start();
	}

	public static void requestPermission(Activity activity) {
		AdManager.requestPermission(activity);
	}

	public static void onDestroy() {
		// 释放广告SDK资源
		AdManager.onDestroy();
		YoudaoSDK.terminate();
	}
}
