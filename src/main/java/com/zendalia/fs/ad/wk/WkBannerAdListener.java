/*
 * Forwards WK banner events to a BannerListener and logs errors. On click or close it stores a
 * per-slot deadline of now plus the configured seconds under the wk click or close key.
 */
package com.zendalia.fs.ad.wk;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.listener.BannerListener;
import com.zendalia.fs.ad.model.WkAdSlotConfig;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.ssp.sdk.listener.AdListener;

final class WkBannerAdListener implements AdListener {

	private BannerListener listener;
	private WkAdSlotConfig slotConfig;

	WkBannerAdListener(BannerListener listener, WkAdSlotConfig slotConfig) {
		this.listener = listener;
		this.slotConfig = slotConfig;
	}

	@Override
	public final void onDisplayAd() {
		if (listener != null) {
			listener.onDisplayAd();
		}
	}

	@Override
	public final void onClickAd(int clickArea) {
		ProxyCacheUtils.putLong("wk_click_limit_time" + slotConfig.adSlotId
				, (System.currentTimeMillis() + slotConfig.clickLimitTime * 1000));
		if (listener != null) {
			listener.onClickAd();
		}
	}

	@Override
	public final void onCloseAd(int closeType) {
		// Close type 3 is still forwarded but sets no close deadline; any other type does, for
		// example closeLimitTime 30 gives now plus 30000 ms.
		if (closeType != 3) {
			ProxyCacheUtils.putLong("wk_close_limit_time" + slotConfig.adSlotId
					, (System.currentTimeMillis() + slotConfig.closeLimitTime * 1000));
		}
		if (listener != null) {
			// The SDK's close type is passed on unchanged, unlike the fixed value used by the GDT
			// banner listener.
			listener.onCloseAd(closeType);
		}
	}

	@Override
	public final void onAdReady() {
		if (listener != null) {
			listener.onAdReady();
		}
	}

	@Override
	public final void onAdError(String msg, int code) {
		Logger.error("WkBannerAd onNoAD msg: " + msg + " " + " code: " + code);
		if (listener != null) {
			listener.onAdError(msg, code);
		}
	}
}
