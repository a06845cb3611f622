/*
 * Static entry point of the ad SDK. init checks its arguments, sets up SdkUtils and DeviceInfo on
 * the caller's thread, then hands crash handling, pending error reports, dex loading, host mapping
 * and download setup to the single thread pool. Every ad method first calls isAdInit, which needs
 * both SdkUtils.getContext() and DeviceInfo.channel to be set, so init must run before any ad
 * call. onDestroy undoes what init set up: it releases the dex manager, unregisters the download
 * receiver and shuts down the thread pools.
 */
package com.zendalia.ssp.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.ad.thread.ThreadPools;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.crash.CrashHandler;
import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.hostmapping.HostMappingManager;
import com.zendalia.ssp.base.core.report.error.ErrorReporter;
import com.zendalia.ssp.base.core.view.PermissionUtil;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.listener.AdListener;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.listener.NativeEventListener;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.zendalia.ssp.sdk.normal.NormalAdManager;
import com.zendalia.ssp.sdk.normal.SplashAd;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @category SDK接口调用类
 */
public final class AdManager {

	/**
	 * Only static members are used, so no instance can be created.
	 */
	private AdManager() {
	}

	/**
	 * 使用SDK之前需要创建应用
	 * <p>
	 * 创建后生成一串appid 在初始化的时候调用以便使用后台功能
	 * <p>
	 * 在Application的onCreate 调用
	 * 
	 * @param context
	 * @param appid
	 * @return false表示初始化失败，请查看时候漏传参数
	 */
	public static boolean init(final Context context, String appid) {
		return init(context, appid, false);
	}

	/**
	 * @param context
	 * @param appid
	 * @param debug
	 *            是否为debug 模式
	 * @return false表示初始化失败，请查看时候漏传参数
	 */
	public static boolean init(final Context context, String appid, boolean debug) {
		// Returns false before any state is touched; for example, init(ctx, "") and init(null,
		// "x") both leave the SDK uninitialised.
		if (null == context || TextUtils.isEmpty(appid)) {
			return false;
		}
		// These two calls run synchronously, before the background task and before true is
		// returned.
		SdkUtils.init(context, debug);
		DeviceInfo.init(appid);
		// The rest runs later on the single pool in the order written, so true means only that the
		// arguments were valid, not that these steps finished or succeeded.
		ThreadPools.getSinglePool().execute(new Runnable() {

			@Override
			public void run() {
				CrashHandler.getInstance().install();
				CrashHandler.getInstance().reportCrash();
				ErrorReporter.getInstance().reportCached();
				ErrorReporter.getInstance().reportInstallFailed();
				DexManager.getInstance(context).loadAll();
				// 初始化域名映射
				HostMappingManager.getInstance();
				HostMappingManager.refreshHosts();
				// 注册下载广播
				DownloadReceiver.registerReceiver(context);
				// 初始化下载信息
				DownloadManager.getInstance(context);
			}

		});

		return true;
	}

	/**
	 * 开屏广告接口
	 * 
	 * @param activity
	 * @param splashAd
	 */
	public static void showSplashAd(Activity activity, SplashAd splashAd) {
		showSplashAd(activity, splashAd, null);
	}

	public static void showSplashAd(Activity activity, SplashAd splashAd,
			AdListener listener) {
		// When the SDK is not initialised the call returns quietly and the listener is never
		// invoked; the other ad methods below behave the same way.
		if (!isAdInit())
			return;
		NormalAdManager.showSplashAd(activity, splashAd, listener);
	}

	/**
	 * 开屏广告接口
	 * 
	 * @param activity
	 * @param mainClass
	 * @param adSlotId
	 */
	public static void showSplashAd(Activity activity, Class mainClass,
			String adSlotId) {
		showSplashAd(activity, mainClass, adSlotId, null);
	}

	public static void showSplashAd(Activity activity, Class mainClass,
			String adSlotId, AdListener listener) {
		if (!isAdInit())
			return;
		NormalAdManager.showSplashAd(activity, mainClass, adSlotId, listener);
	}

	/**
	 * 插屏广告
	 * 
	 * @param activity
	 * @param adSlotId
	 */
	public static void showInsertAdView(Activity activity, String adSlotId) {
		showInsertAdView(activity, adSlotId, null);

	}

	public static void showInsertAdView(Activity activity, String adSlotId,
			AdListener listener) {
		if (!isAdInit())
			return;
		NormalAdManager.showInsertAdView(activity, adSlotId, listener);
	}

	/**
	 * banner 广告
	 * 
	 * @param activity
	 * @param adSlotId
	 * @param bannerLayout
	 */
	public static void showBanner(Activity activity, String adSlotId,
			int bannerLayout) {
		showBanner(activity, adSlotId, bannerLayout, null);

	}

	public static void showBanner(Activity activity, String adSlotId,
			int bannerLayout, AdListener listener) {
		if (!isAdInit())
			return;
		NormalAdManager.showBanner(activity, adSlotId, bannerLayout, listener);
	}

	/**
	 * 原生广告
	 * 
	 * @param nativeAd
	 */
	public static void reqNativeAd(NativeAd nativeAd,
			NativeAdListener nativeAdListener) {
		if (!isAdInit())
			return;
		// A null nativeAd is ignored, and nativeAdListener then gets no callback.
		if (nativeAd != null) {
			nativeAd.requestAd(nativeAdListener);
		}

	}

	/**
	 * 请求原生接口，包括界面交互的事件回调接口
	 * 
	 * @param nativeAd
	 * @param nativeAdListener
	 * @param nativeEventListener
	 */
	public static void reqNativeEventAd(NativeAd nativeAd,
			NativeAdListener nativeAdListener,
			NativeEventListener nativeEventListener) {
		if (!isAdInit()) {
			return;
		}

		if (nativeAd != null) {
			nativeAd.requestAd(nativeAdListener);
			// The event listener is attached after the request has started, so it is stored on the
			// ad alongside the request.
			nativeAd.setNativeEventListener(nativeEventListener);
		}
	}

	/**
	 * 适用于API 23以上权限申请
	 * 
	 * @param context
	 */
	public static void requestPermission(Activity context) {

		PermissionUtil.getInstance();

		// A null activity only logs a warning, and nothing is requested.
		if (context == null) {
			Logger.warn(" activity == null");
			return;
		}

		List<String> permissionList = new ArrayList<String>();

		if (!PermissionUtil
				.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
			permissionList.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (!PermissionUtil
				.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if (!PermissionUtil
				.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		String[] permissions = permissionList
				.toArray(new String[permissionList.size()]);
		// toArray never returns null here, so only the length matters; below API 23 nothing is
		// requested, and the result arrives in the activity's onRequestPermissionsResult with
		// request code 10001.
		if (permissions != null && permissions.length > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				context.requestPermissions(permissions, 10001);
			}
		} else {
			Logger.info("没有权限需要申请");
		}
	}

	/**
	 * 释放SDK占用的资源并注销下载广播
	 */
	public static void onDestroy() {
		// Without init, SdkUtils.getContext() has no context to hand to the release and unregister
		// calls, so nothing is done.
		if (!isAdInit()) {
			return;
		}

		DexManager.getInstance(SdkUtils.getContext()).release();
		DownloadReceiver.unregisterReceiver(SdkUtils.getContext());
		ThreadPools.onDestroy();
	}

	/**
	 * 是否广告SDK 初始化
	 */
	public static boolean isAdInit() {
		// Both the context and a non-empty DeviceInfo.channel are required; either one missing
		// makes every ad call a no-op.
		if (SdkUtils.getContext() == null || TextUtils.isEmpty(DeviceInfo.channel)) {
			Logger.info("未初始化！Utils.getContext()==" + SdkUtils.getContext());
			return false;
		}
		return true;
	}

	public static void crashTest() {
		// Outside the RELEASE device type, the dereference of null below throws a
		// NullPointerException to the caller.
		if (DeviceInfo.getDefaultDeviceType() == DeviceInfo.DeviceTypes.RELEASE)
			return;
		String s = null;
		s.toString();
	}
}
