/*
 * Wraps the WK BannerAd for one slot: the constructor creates it and attaches a forwarding
 * listener, and callers toggle its close button and place the view returned by getView.
 */
package com.zendalia.fs.ad.wk;

import android.app.Activity;
import android.view.View;

import com.zendalia.fs.ad.listener.BannerListener;
import com.zendalia.fs.ad.model.WkAdSlotConfig;
import com.zendalia.ssp.sdk.normal.BannerAd;

public final class WkBannerAd {

	private BannerAd bannerAd;

	public WkBannerAd(Activity activity, WkAdSlotConfig slotConfig, BannerListener listener) {
		bannerAd = new BannerAd(activity, slotConfig.adSlotId);
		bannerAd.setHjAdListener(new WkBannerAdListener(listener, slotConfig));

	}

	/**
	 * 设置是否显示自带关闭按钮
	 */
	public final void setCloseVisible(boolean visible) {
		if (bannerAd != null) {
			// The close button belongs to the view from getAdView, not to the BannerAd itself.
			bannerAd.getAdView().setCloseBtnVisible(visible);
		}
	}

	public final View getView() {
		if (bannerAd != null) {
			return bannerAd.getAdView();
		}
		return null;
	}
}
