/*
 * Runs a splash ad. Once the view is shown, a countdown runnable redraws it about once a second
 * and closes it when autoCloseTime is reached. Any close, or an error when jumping on failure is
 * enabled, removes the view; if a target intent is set, it starts that activity and finishes the
 * current one. The jumped flag lets that navigation happen only once, even if both close and error
 * paths run.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.Gravity;

import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.util.SdkUtils;

/**
 * 开屏广告: 全屏展示, 倒计时结束或用户关闭后跳转目标页面并关闭当前 Activity
 */
public class SplashAd extends AbsNormalAd {

	private Activity mActivity;
	private Intent mIntent;
	private boolean isJumpTargetWhenFail = true;
	private boolean isShowCountDown;
	/** 展示多久后自动关闭 (默认同展示时长 5 秒), 0 为不自动关闭 */
	private long autoCloseTime = 5000;
	/** 倒计时显示的广告时长 */
	private long showAdTime = 5000;
	private long showStartTime;
	private boolean jumped;

	private final Runnable countDownRunnable = new Runnable() {

		@Override
		public void run() {
			long shown = System.currentTimeMillis() - showStartTime;
			if (autoCloseTime > 0 && shown >= autoCloseTime) {
				closeView(0);
				return;
			}
			getAdView().invalidate();
			// The next tick never lands past the close deadline. For example, with autoCloseTime
			// 5000 and 4600 ms shown, the delay is 400 ms, so the close is on time rather than up
			// to a second late.
			SdkUtils.postDelayed(this, autoCloseTime > 0 ? Math.min(1000, autoCloseTime - shown) : 1000);
		}
	};

	public SplashAd(Activity activity, Class mainClass, String slotId) {
		super(activity, slotId, AdType.SPLASH);
		this.mActivity = activity;
		if (mainClass != null) {
			this.mIntent = new Intent(activity, mainClass);
		}
	}

	/** 广告结束后跳转的页面 */
	public void setIntent(Intent intent) {
		this.mIntent = intent;
	}

	/** 广告出错时是否跳转 */
	public void setIsJumpTargetWhenFail(boolean jumpTargetWhenFail) {
		this.isJumpTargetWhenFail = jumpTargetWhenFail;
	}

	public void setAutoCloseTime(long millis) {
		this.autoCloseTime = millis;
	}

	public void showCountDown(boolean show) {
		this.isShowCountDown = show;
	}

	public void setShowAdTime(long millis) {
		this.showAdTime = millis;
	}

	@Override
	protected NormalAdView createAdView(Context context) {
		return new SplashAdView(context);
	}

	@Override
	protected void onAdViewShow() {
		showStartTime = System.currentTimeMillis();
		// The first tick waits one second, or less when autoCloseTime is shorter. An autoCloseTime
		// of 0 ticks every second and never closes by itself.
		SdkUtils.postDelayed(countDownRunnable, autoCloseTime > 0 ? Math.min(1000, autoCloseTime) : 1000);
		super.onAdViewShow();
	}

	@Override
	protected void onAdClose(int closeType) {
		SdkUtils.removeCallbacks(countDownRunnable);
		// The countdown is removed first so it cannot call closeView again after the view is gone.
		removeSelf();
		jump();
	}

	@Override
	public void onAdError(String msg, int cause) {
		super.onAdError(msg, cause);
		// Removal and navigation are posted to the UI thread because they touch views and start an
		// activity.
		SdkUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				removeSelf();
				if (isJumpTargetWhenFail) {
					jump();
				}
			}
		});
	}

	private void jump() {
		if (jumped || mIntent == null) {
			return;
		}
		jumped = true;
		mActivity.startActivity(mIntent);
		mActivity.finish();
	}

	public final class SplashAdView extends NormalAdView {

		SplashAdView(Context context) {
			super(context);
		}

		@Override
		protected final void drawView(Canvas c) {
			// 绘制广告标签
			drawText(c, getSmartSize(16), "广告", getSmartSize(8),
					Gravity.LEFT | Gravity.BOTTOM);
			// Seconds round up: 4001 ms left shows 5, 1 ms shows 1 and 0 ms shows 0. showAdTime
			// only drives this label; autoCloseTime decides the actual close.
			long left = Math.max(0, showAdTime - (System.currentTimeMillis() - showStartTime));
			drawCloseView(c, getSmartSize(32), isShowCountDown ? "跳过 " + (left + 999) / 1000 : null,
					getSmartSize(12));
			drawLogo(c, 1.3f);
		}

		@Override
		protected final void onDetachedFromWindow() {
			// Also cancels the countdown when the view leaves the window by any route, so no
			// runnable keeps invalidating a detached view.
			SdkUtils.removeCallbacks(countDownRunnable);
			super.onDetachedFromWindow();
		}
	}
}
