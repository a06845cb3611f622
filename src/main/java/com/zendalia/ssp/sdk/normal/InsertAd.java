/*
 * Interstitial ad shown inside an AlertDialog. loadAd fetches it; showAd, on the main thread and
 * only once the ad is ready, displays it through onAdViewShow, which puts the ad view into the
 * dialog. Any dismissal of the dialog calls closeView(2), and onAdClose dismisses the dialog if
 * needed and then removes the ad.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.util.Logger;

public class InsertAd extends AbsNormalAd {

	private AlertDialog dialog;
	private Activity mActivity;

	public InsertAd(Activity activity, String slotId) {
		super(activity, slotId, AdType.INSERT);
		this.mActivity = activity;
		this.dialog = new AlertDialog.Builder(mActivity).create();
		// Not cancelable until the content is in place; onAdViewShow switches this to true.
		this.dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Logger.debug("InsertAd adDialog onDismiss ");
				// Every dismissal, whether by the user or from onAdClose, goes through closeView
				// with type 2.
				closeView(2);
			}
		});
	}

	@Override
	protected NormalAdView createAdView(Context context) {
		return new InsertAdView(context);
	}

	@Override
	protected void onAdViewShow() {
		// If the activity is finishing, the dialog is skipped but the listener still gets
		// onDisplayAd through super.
		if (this.mActivity != null && !mActivity.isFinishing()) {
			this.dialog.show();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					getAdView().getViewSize()[0], getAdView().getViewSize()[1]);
			params.gravity = Gravity.CENTER;
			// The view is sized by getViewSize and centred in the dialog.
			this.dialog.setContentView(getAdView(), params);
			this.dialog.setCancelable(true);
		}
		super.onAdViewShow();
	}

	@Override
	protected void onAdClose(int closeType) {
		try {
			if (dialog != null && dialog.isShowing()) {
				Logger.debug(" InsertAd  onAdClose  adDialog.dismiss()");
				dialog.dismiss();
			}
			Logger.debug(" InsertAd  onAdClose  removeSelf");
			removeSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final class InsertAdView extends NormalAdView {
		public InsertAdView(Context context) {
			super(context);
		}

		@Override
		public final int[] getViewSize() {
			// 90 % of screen width at a 4:3 ratio; 1080 gives 972 × 729.
			int width = (int) (screenSizes[0] * 0.9);
			return new int[] { width, (int) (width * 0.75) };
		}

		@Override
		protected final void drawView(Canvas c) {
			// 绘制广告标签
			drawText(c, getSmartSize(18), "广告", getSmartSize(8),
					Gravity.LEFT | Gravity.TOP);
			drawCloseView(c, getSmartSize(36), null, getSmartSize(12));
			drawLogo(c, 1.3f);
		}
	}

	/**
	 * 展示广告
	 */
	public void showAd() {
		// Compares the current thread id with the main looper's thread id; off the main thread the
		// call only logs an error.
		if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
			if (!mAdInfo.isReady) {
				if (adListener != null) {
					// Calling showAd before the ad has loaded reports code -5 to the listener.
					adListener.onAdError("请先调用InsertAd.loadAd()", -5);
				}
				return;
			}
			mAdInfo.isPreload = false;
			// cacheEnabled takes the result of showAdView; isReady is then cleared, so a second
			// showAd reports -5 until loadAd runs again.
			mAd.cacheEnabled = getAdView().showAdView();
			checkView();
			mAdInfo.isReady = false;
		} else {
			Logger.error("PLZ call InsertAd.showAd() in UI thread");
		}
	}

	public void clearAd() {
		// Removes the ad only while it is loaded and not yet shown.
		if (isAdReady()) {
			removeSelf();
		}
	}
}
