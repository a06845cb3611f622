/*
 * Shared base of the banner, interstitial and native ads: it keeps one AdListener and turns BaseAd
 * lifecycle hooks into listener calls. A static map records which slot id each instance is using,
 * keyed by hashCode(). Entries are added in requestAd and removed on error, in removeSelf, or when
 * the view detaches, so a second ad on the same slot is only logged.
 */
package com.zendalia.ssp.sdk.normal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;

import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.core.display.BaseAd;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.listener.AdListener;

public abstract class AbsNormalAd extends BaseAd {

	/**
	 * Static, so it is shared by every ad instance in the process; it only detects duplicate slot
	 * ids and never blocks a request.
	 */
	private static SparseArray<String> slotIds = new SparseArray<String>();
	
	AdListener adListener;

	AbsNormalAd(Context context, String appId, AdType adType) {
		// Subclasses pass their slot id as the third argument here.
		super(context, "", "", appId, adType);
	}

	/**
	 * 设置广告回调接口
	 * 
	 * @param listener
	 */
	public void setHjAdListener(AdListener listener) {
		// A null listener is ignored, so any previously set listener stays active.
		if (null != listener) {
			this.adListener = listener;
		}
	}

	/**
	 * 移除广告
	 */
	@Override
	protected void removeSelf() {
		super.removeSelf();
		slotIds.remove(hashCode());
	}

	/**
	 * 重新加载广告
	 */
	final void reloadAd() {
		// reloadAd and loadAd differ only in the isReload flag; both request with the current view
		// size.
		mAdInfo.isReload = true;
		requestAd(getAdView().getViewSize());
	}

	/**
	 * 加载广告
	 */
	public void loadAd() {
		mAdInfo.isReload = false;
		requestAd(getAdView().getViewSize());
	}

	abstract class NormalAdView extends BaseAd.BaseAdView {

		@SuppressLint("ClickableViewAccessibility")
		protected NormalAdView(Context context) {
			super(context);
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			slotIds.remove(AbsNormalAd.this.hashCode());
		}

		@Override
		protected void onClickAd(int clickArea) {
			if (adListener != null)
				adListener.onClickAd(clickArea);
		}
	}

	@Override
	protected void onAdViewShow() {
		Logger.debug("start call onDisplayAd() "
				+ Logger.formatTime(System.currentTimeMillis()));
		Logger.info("广告展示");
		if (this.adListener != null) {
			adListener.onDisplayAd();
		}
	}

	@Override
	protected void onAdReady() {
		// With no listener nothing is posted; otherwise onAdReady is delivered on the main thread.
		if (adListener == null)
			return;
		SdkUtils.postToMainThread(new Runnable() {

			@Override
			public void run() {
				adListener.onAdReady();
			}
		});
	}

	/**
	 * 关闭类型为 4 时不通知回调
	 * 
	 * @param closeType
	 */
	@Override
	protected void onCloseAd(int closeType) {
		if (adListener != null && closeType != 4) {
			adListener.onCloseAd(closeType);
		}
	}

	public boolean isAdReady() {
		return this.mAdInfo.isReady;
	}

	@Override
	protected void requestAd(int[] screenSizes) {
		// A duplicate slot id is only logged; the request still goes ahead.
		if (slotIds.indexOfValue(mAdParameter.slotId) != -1) {
			Logger.info("一个adSlotId 只支持一个广告位");
		}
		// Native ads are never recorded, so several native ads may share one slot id.
		if (mAdParameter.channel != AdType.NATIVE)
			slotIds.put(hashCode(), mAdParameter.slotId);
		super.requestAd(screenSizes);
	}

	@Override
	public void onAdError(final String msg, final int cause) {
		// The slot entry is cleared before the listener runs on the UI thread and before BaseAd
		// handles the error.
		slotIds.remove(hashCode());
		SdkUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (adListener != null)
					adListener.onAdError(msg, cause);
			}
		});
		super.onAdError(msg, cause);
	}
}
