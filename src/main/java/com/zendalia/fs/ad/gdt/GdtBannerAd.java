/*
 * Wraps a GDT BannerView for one slot: the constructor builds the view and attaches a listener
 * that forwards SDK events to the caller's BannerListener, and callers then load the ad and place
 * the view from getView.
 */
package com.zendalia.fs.ad.gdt;

import android.app.Activity;
import android.view.View;

import com.zendalia.fs.ad.listener.BannerListener;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;

public final class GdtBannerAd {

	private BannerView bannerView;

	public GdtBannerAd(Activity activity, GdtAdSlotConfig gdtBean, BannerListener listener) {
		bannerView = new BannerView(activity, ADSize.BANNER, gdtBean.appId, gdtBean.adSlotId);
		bannerView.setADListener(new GdtBannerAdListener(listener, gdtBean));
	}

	/**
	 * 设置是否显示自带关闭按钮
	 */
	public final void setCloseVisible(boolean visible) {
		if (bannerView != null) {
			bannerView.setShowClose(visible);
		}
	}

	/**
	 * 拉取广告数据
	 */
	public final void loadAd() {
		if (bannerView != null) {
			// The result arrives later through the listener set in the constructor, not as a
			// return value.
			bannerView.loadAD();
		}
	}

	public final View getView() {
		if (bannerView != null) {
			return bannerView;
		}
		return null;
	}
}
