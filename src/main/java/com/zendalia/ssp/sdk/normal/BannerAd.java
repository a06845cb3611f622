/*
 * Self-refreshing banner: after tracker tasks finish, refreshRunnable re-requests the ad after
 * max(DeviceInfo.timeoutMillis, 10 s). Retryable errors schedule the same runnable after
 * max(timeoutMillis, 60 s) instead of ending the ad. Attaching the view triggers reloadAd,
 * detaching cancels any pending refresh, and click states pause or resume the cycle.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;

import com.zendalia.ssp.base.core.ad.callback.ClickAdListener;
import com.zendalia.ssp.base.core.ad.callback.TrackerTaskListener;
import com.zendalia.ssp.base.core.report.error.ErrorReporter;
import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.util.SdkUtils;

public class BannerAd extends AbsNormalAd implements ClickAdListener {

	private Runnable refreshRunnable;

	public BannerAd(Activity activity, String slotID) {
		super(activity, slotID, AdType.BANNER);
		this.refreshRunnable = new Runnable() {

			@Override
			public void run() {
				// A refresh that fires after the view has left the window does nothing, so a
				// detached banner stops cycling.
				if (!getAdView().isAttachToWindow()) {
					return;
				}

				try {
					// 重新请求广告
					if (mAd != null) {
						// Caching is turned off before each refresh request.
						mAd.cacheEnabled = false;
						requestAd(mAdParameter, mErrorInfo, BannerAd.this);
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		};
		this.setTrackerTaskListener(new TrackerTaskListener() {

			@Override
			public void onTrackerTaskFinished() {
				// For example, with timeoutMillis 3000 the next refresh comes after 10000 ms, and
				// with 15000 it comes after 15000 ms.
				SdkUtils.postDelayed(refreshRunnable, Math.max(
						DeviceInfo.timeoutMillis, 10000L));
			}
		});
		setClickAdListener(this);
	}

	@Override
	public void onAdError(String msg, int cause) {
		// Only these five codes keep the banner alive; any other code goes to AbsNormalAd, which
		// clears the slot entry and reports the error.
		boolean needRetry = cause == 6
				|| cause == -1280
				|| cause == -2
				|| cause == -3
				|| cause == -4;
		if (!needRetry) {
			super.onAdError(msg, cause);
			return;
		}

		// On retry the listener is called directly on the current thread, not posted to the UI
		// thread, and the slot entry is kept.
		if (adListener != null) {
			adListener.onAdError(msg, cause);
		}
		// For example, with timeoutMillis 3000 the retry comes after 60000 ms.
		SdkUtils.postDelayed(refreshRunnable, Math.max(DeviceInfo.timeoutMillis, 60000L));
		ErrorReporter.getInstance().report(mErrorInfo, cause, msg);
	}

	@Override
	protected void onAdClose(int closeType) {
		removeSelf();
	}

	public final class BannerAdView extends NormalAdView {
		BannerAdView(Context context) {
			super(context);
		}

		@Override
		public final int[] getViewSize() {
			// Full screen width, with height at 16 % of it; a width of 1080 gives 1080 × 0.16 =
			// 172.8, which becomes 172.
			return new int[] { screenSizes[0],
					(int) (screenSizes[0] * 0.16) };
		}

		@Override
		protected final void drawView(Canvas c) {
			// 绘制广告标签
			drawText(c, getSmartSize(14), "广告", getSmartSize(4),
					Gravity.LEFT | Gravity.BOTTOM);
			drawCloseView(c, getSmartSize(30), null, getSmartSize(8));
			drawLogo(c, 1f);
		}

		@Override
		protected final void onAttachedToWindow() {
			super.onAttachedToWindow();
			reloadAd();
		}

		@Override
		protected final void onDetachedFromWindow() {
			// Pending refreshes are removed before the detach handling in the base class, so none
			// runs after the view is gone.
			SdkUtils.removeCallbacks(refreshRunnable);
			super.onDetachedFromWindow();
		}
	}

	@Override
	protected NormalAdView createAdView(Context context) {
		return new BannerAdView(context);
	}

	@Override
	public void onClickAdStateChang(int state) {
		// States 1 and 16 pause the refresh; states 2, 17 and 18 schedule a refresh one second
		// later.
		switch (state) {
		case 1:
			SdkUtils.removeCallbacks(refreshRunnable);
			break;
		case 2:
			SdkUtils.postDelayed(refreshRunnable, 1000);
			break;
		case 16:
			SdkUtils.removeCallbacks(refreshRunnable);
			break;
		case 17:
		case 18:
			SdkUtils.postDelayed(refreshRunnable, 1000);
			break;
		default:
			break;
		}
	}

}
