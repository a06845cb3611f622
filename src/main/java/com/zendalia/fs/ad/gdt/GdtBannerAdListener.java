/*
 * Adapts GDT banner callbacks to BannerListener. On close or click it also stores a per-slot
 * deadline through ProxyCacheUtils, under keys of the form gdt_close_limit_time or
 * gdt_click_limit_time plus the slot id; GdtRewardVideoAd.loadIfAllowed reads keys of the same
 * form. Open, overlay and leave-application events do nothing.
 */
package com.zendalia.fs.ad.gdt;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.listener.BannerListener;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.zendalia.fs.ad.util.Logger;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.comm.util.AdError;

final class GdtBannerAdListener implements BannerADListener {

	private BannerListener listener;
	private GdtAdSlotConfig gdtBean;

	GdtBannerAdListener(BannerListener listener, GdtAdSlotConfig gdtBean) {
		this.listener = listener;
		this.gdtBean = gdtBean;
	}

	@Override
	public final void onNoAD(AdError error) {
		// The error is logged before the null check, so it is recorded even when no listener is
		// set.
		Logger.error("GdtBannerAd onNoAD: " + error);
		if (listener != null) {
			listener.onAdError(error.getErrorMsg(), error.getErrorCode());
		}
	}

	@Override
	public final void onADReceiv() {
		if (listener != null) {
			listener.onAdReady();
		}
	}

	@Override
	public final void onADExposure() {
		if (listener != null) {
			listener.onDisplayAd();
		}
	}

	@Override
	public final void onADClosed() {
		// The deadline is written whether or not a listener is set; closeLimitTime is in seconds,
		// so a value of 30 stores now plus 30000 ms.
		ProxyCacheUtils.putLong("gdt_close_limit_time" + gdtBean.adSlotId
				, (System.currentTimeMillis() + gdtBean.closeLimitTime * 1000));
		if (listener != null) {
			// The close type is always 6 here because the GDT callback carries none.
			listener.onCloseAd(6);
		}
	}

	@Override
	public final void onADClicked() {
		// Same deadline scheme as close, using clickLimitTime under the click key.
		ProxyCacheUtils.putLong("gdt_click_limit_time" + gdtBean.adSlotId
				, (System.currentTimeMillis() + gdtBean.clickLimitTime * 1000));
		if (listener != null) {
			listener.onClickAd();
		}
	}

	@Override
	public final void onADLeftApplication() {
		// 广告将要打开其他应用时回调
	}

	@Override
	public final void onADOpenOverlay() {
		// 当广告点击后弹出全屏广告展示页面时回调
	}

	@Override
	public final void onADCloseOverlay() {
		// 当从点击广告后展示的页面返回当前应用时回调
	}
}
