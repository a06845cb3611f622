/*
 * Loads and shows a GDT reward video for one slot. loadIfAllowed refuses to load while a click or
 * close deadline stored for the slot is still in the future, and reports failure instead. The
 * anonymous SDK listener forwards events to the RewardListener, writes new deadlines on click and
 * close, and tracks whether a loaded video is waiting. isReady combines that flag with the SDK's
 * shown state, and show plays the video.
 */
package com.zendalia.fs.ad.gdt.reward;

import android.app.Activity;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.listener.RewardListener;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.zendalia.fs.ad.util.Logger;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

public final class GdtRewardVideoAd {

	private RewardVideoAD rewardVideoAd;
	/**
	 * True from a successful load until the video completes or a load is refused.
	 */
	private boolean rewardReady;
	private GdtAdSlotConfig mGdtBean;
	private RewardListener listener;
	private RewardVideoADListener videoListener = new RewardVideoADListener() {

		@Override
		public final void onVideoCached() {
			Logger.error("RewardVideoActivity:gdt onVideoCachedonVideoCached");
		}

		@Override
		public final void onADShow() {
			Logger.error("RewardVideoActivity:gdt onADShowonADShow");
			if (listener != null) {
				listener.onAdShow();
			}
		}

		@Override
		public final void onReward() {
		}

		@Override
		public final void onADLoad() {
			Logger.error("RewardVideoActivity:gdt onADLoadonADLoad");
			if (listener != null) {
				// The flag is set inside the null check, so without a listener a loaded ad never
				// reports ready; type 2 marks the GDT path.
				rewardReady = true;
				listener.onAdLoad(2);
			}
		}

		@Override
		public final void onADExpose() {
		}

		@Override
		public final void onADClose() {
			Logger.error("RewardVideoActivity:gdt onADCloseclose");
			if (listener != null) {
				// Here deadlines are written only when a listener is set, unlike in the banner and
				// interstitial listeners.
				ProxyCacheUtils.putLong("gdt_close_limit_time" + mGdtBean.adSlotId
						, (System.currentTimeMillis() + mGdtBean.closeLimitTime * 1000));
				listener.onAdClose();
			}
		}

		@Override
		public final void onADClick() {
			Logger.error("RewardVideoActivity:gdt onADClickonADClick");
			if (listener != null) {
				ProxyCacheUtils.putLong("gdt_click_limit_time" + mGdtBean.adSlotId
						, (System.currentTimeMillis() + mGdtBean.clickLimitTime * 1000));
				listener.onAdClick();
			}
		}

		@Override
		public final void onVideoComplete() {
			Logger.error("RewardVideoActivity:gdt onVideoCompleteonVideoComplete");
			if (listener != null) {
				listener.onPlayEnd();
			}
			// Cleared even without a listener, so isReady turns false after playback.
			rewardReady = false;
		}

		@Override
		public final void onError(AdError adError) {
			Logger.error("RewardVideoActivity:gdt onError" + adError.getErrorMsg());
			if (listener != null) {
				// The listener receives only onFail, without the error message.
				listener.onFail();
			}
		}
	};

	public GdtRewardVideoAd(Activity activity, GdtAdSlotConfig gdtBean, RewardListener listener) {
		this.listener = listener;
		this.mGdtBean = gdtBean;
		// The listener is handed over at construction, so callbacks can arrive as soon as loadAD
		// is called.
		rewardVideoAd = new RewardVideoAD(activity, gdtBean.appId, gdtBean.adSlotId, videoListener);
	}

	/**
	 * 拉取广告数据，点击或关闭后的限制时间内不拉取
	 */
	public final void loadIfAllowed() {
		if (mGdtBean != null) {
			// Loading is blocked while now is before either stored deadline: after a click at T
			// with clickLimitTime 60, a call at T plus 10000 ms is refused, and loading is allowed
			// again from T plus 60000 ms.
			if (System.currentTimeMillis() < ProxyCacheUtils.getLong("gdt_click_limit_time" +
					mGdtBean.adSlotId) || System.currentTimeMillis() < ProxyCacheUtils
					.getLong("gdt_close_limit_time" +
							mGdtBean.adSlotId)) {
				rewardReady = false;
				// A refusal goes through the same path as an SDK error, so the caller sees onFail.
				videoListener.onError(new AdError(-1, "在控制时间内"));
			} else {
				rewardVideoAd.loadAD();
			}
		}
	}

	/**
	 * 广告实际展示
	 */
	public final void show() {
		if (rewardVideoAd != null) {
			rewardVideoAd.showAD();
		}
	}

	/**
	 * 检查广告是否已加载且尚未展示
	 */
	public final boolean isReady() {
		// A finished load is not enough: hasShown also excludes a video that was shown but did not
		// complete, since rewardReady is cleared only on completion.
		return rewardVideoAd != null && rewardReady && !rewardVideoAd.hasShown();
	}

	/**
	 * 销毁广告
	 */
	public final void onDestroy() {
		if (rewardVideoAd != null) {
			// After this, show does nothing and isReady returns false.
			rewardVideoAd = null;
		}
	}
}
