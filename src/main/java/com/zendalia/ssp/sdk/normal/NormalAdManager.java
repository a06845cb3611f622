/*
 * Entry points that build a splash, insert or banner ad and attach the caller's listener. They
 * differ in who adds the view and what triggers loading.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.view.ViewGroup;

import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.listener.AdListener;

/**
 * 开屏、插屏、横幅广告的展示入口
 */
public final class NormalAdManager {

	private NormalAdManager() {
	}

	/**
	 * 开屏广告：广告视图需已加入界面
	 */
	public static void showSplashAd(Activity activity, SplashAd splashAd, AdListener listener) {
		splashAd.setHjAdListener(listener);
		splashAd.loadAd();
	}

	public static void showSplashAd(Activity activity, Class mainClass, String slotId, AdListener listener) {
		SplashAd splashAd = new SplashAd(activity, mainClass, slotId);
		((ViewGroup) activity.getWindow().getDecorView()).addView(splashAd.getAdView());
		showSplashAd(activity, splashAd, listener);
	}

	/**
	 * 插屏广告：加载完成后展示
	 */
	public static void showInsertAdView(Activity activity, String slotId, AdListener listener) {
		// This anonymous subclass shows the ad as soon as it is ready, posting showAd to the main
		// thread so the view work runs there.
		InsertAd insertAd = new InsertAd(activity, slotId) {
			@Override
			protected void onAdReady() {
				super.onAdReady();
				SdkUtils.postToMainThread(new Runnable() {

					@Override
					public void run() {
						showAd();
					}
				});
			}
		};
		insertAd.setHjAdListener(listener);
		insertAd.loadAd();
	}

	/**
	 * 横幅广告：视图加入容器后自行加载
	 */
	public static void showBanner(Activity activity, String slotId, int containerId, AdListener listener) {
		BannerAd bannerAd = new BannerAd(activity, slotId);
		bannerAd.setHjAdListener(listener);
		((ViewGroup) activity.findViewById(containerId)).addView(bannerAd.getAdView());
	}
}
