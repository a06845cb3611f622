/*
 * Base of the display ad formats. It builds the request parameters, asks the renderer made by
 * DexManager for an ad, and renders the answer into its BaseAdView on a pool thread. It then shows
 * the ad on the UI thread unless the load was a preload. After showing, it polls until the view is
 * visible and unobscured, then sends the impression tracker once. Closing goes through closeView,
 * guarded by the closed flag that showAdView resets, and BaseAdView hosts the renderer's AdView,
 * draws the subclass's overlay while its children draw, and turns taps into clicks or a close.
 */
package com.zendalia.ssp.base.core.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zendalia.ssp.base.core.ad.callback.AdListener2;
import com.zendalia.ssp.base.core.ad.callback.AdOverlay;
import com.zendalia.ssp.base.core.ad.callback.ClickAdListener;
import com.zendalia.ssp.base.core.ad.callback.TrackerTaskListener;
import com.zendalia.ssp.base.core.ad.thread.ThreadPools;
import com.zendalia.ssp.base.core.ad.view.AdRenderer;
import com.zendalia.ssp.base.core.ad.view.AdView;
import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.core.report.error.ErrorInfo;
import com.zendalia.ssp.base.core.report.error.ErrorReporter;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.listener.NativeEventListener;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.zendalia.ssp.sdk.normal.NativeResponseImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告基类: 请求广告, 渲染到 BaseAdView, 处理展示、点击、关闭。关闭类型 1 为用户点击关闭按钮。
 */
public abstract class BaseAd implements AdListener2 {

	/**
	 * Flags of the current load; isReady is true only between a successful render and its showing
	 * or removal.
	 */
	public static final class AdInfo {
		public boolean isReady;
		public boolean isReload;
		/** 请求时视图尚未放入界面: 加载完成后不自动展示 */
		public boolean isPreload;
	}

	protected final AdInfo mAdInfo = new AdInfo();
	protected final RequestParams mAdParameter;
	protected final ErrorInfo mErrorInfo = new ErrorInfo();
	protected AdRequest mAd;
	protected NativeEventListener mEventListener;
	protected final Context mContext;
	private final AdRenderer renderer;
	private BaseAdView mAdView;
	/** 本次展示已关闭: 插屏对话框的 OnDismissListener 随用户的关闭而来, 不再通知 */
	private boolean closed;

	protected BaseAd(Context context, String appId, String packageName, String slotId, AdType adType) {
		mContext = context;
		mAdParameter = new RequestParams(appId, slotId, packageName, adType);
		// Request, tracking, click and image work all go to this renderer; the methods below only
		// delegate.
		renderer = DexManager.getInstance(context).createCore(context);
	}

	protected abstract BaseAdView createAdView(Context context);

	public BaseAdView getAdView() {
		// Created on first call; if createAdView returns null, the next call tries again.
		if (mAdView == null) {
			mAdView = createAdView(mContext);
		}
		return mAdView;
	}

	protected void requestAd(int[] size) {
		mAdParameter.slotSize = size;
		// A view not yet placed in a layout marks a preload, e.g. a request made before addView,
		// so onAdReach renders the ad but does not show it.
		mAdInfo.isPreload = getAdView() == null || getAdView().getParent() == null;
		requestAd(mAdParameter, mErrorInfo, this);
	}

	protected void requestAd(RequestParams params, ErrorInfo errorInfo, AdListener2 listener) {
		renderer.requestAd(params, errorInfo, listener);
	}

	public void setTrackerTaskListener(TrackerTaskListener listener) {
		renderer.setTrackerTaskListener(listener);
	}

	public void setClickAdListener(ClickAdListener listener) {
		renderer.setClickAdListener(listener);
	}

	public void clickAd(AdRequest ad) {
		renderer.clickAd(ad);
	}

	public void reportTracker(AdRequest ad, int which) {
		renderer.reportTracker(ad, which);
	}

	public void loadImage(View target, String url) {
		renderer.loadImage(target, url);
	}

	public void setNativeEventListener(NativeEventListener eventListener) {
		mEventListener = eventListener;
	}

	/** 原生广告的返回 (NativeAd 处理) */
	public void nativeResponseSuccess(List<NativeAd.NativeResponse> ads) {
	}

	protected void checkView() {
		checkView(getAdView(), mAd);
	}

	/**
	 * 视图显示且未被遮挡时上报一次展示; 每秒检查一次, 最多 30 次
	 */
	public void checkView(final View view, final AdRequest ad) {
		if (view == null || ad == null) {
			return;
		}
		SdkUtils.postToMainThread(new Runnable() {
			private int tries;

			@Override
			public void run() {
				// Once ad.clickable is set, polling stops without a report.
				if (ad.clickable) {
					return;
				}
				if (view.isShown() && !SdkUtils.isViewObscured(view)) {
					// Tracker 0 is sent once, and the runnable is not posted again after that.
					reportTracker(ad, 0);
				} else if (++tries < 30) {
					SdkUtils.postDelayed(this, 1000);
				}
			}
		});
	}

	protected void closeView(int closeType) {
		// Only the first close of a showing is passed on; showAdView clears closed for the next
		// showing.
		if (closed) {
			return;
		}
		closed = true;
		onAdClose(closeType);
		onCloseAd(closeType);
	}

	protected abstract void onAdClose(int closeType);

	protected abstract void onCloseAd(int closeType);

	protected void removeSelf() {
		mAdInfo.isReady = false;
		// isReady is cleared so the removed view is not taken for a loaded ad.
		SdkUtils.removeFromParent(mAdView);
	}

	protected abstract void onAdReady();

	protected abstract void onAdViewShow();

	@Override
	public void onStart() {
		mAdInfo.isReady = false;
	}

	@Override
	public void onAdReach(final AdRequest ad) {
		mAd = ad;
		// Rendering runs on a pool thread; showing must happen on the UI thread, hence the nested
		// post.
		ThreadPools.getDefaultPool().execute(new Runnable() {
			@Override
			public void run() {
				BaseAdView view = getAdView();
				// A null view or a failed render reports -3 on the main thread and leaves isReady
				// false.
				if (view == null || !view.adView.renderAdView(ad)) {
					postError("广告素材加载失败", -3);
					return;
				}
				mAdInfo.isReady = true;
				// onAdReady runs on the pool thread, before any showing.
				onAdReady();
				if (!mAdInfo.isPreload) {
					SdkUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// cacheEnabled records whether the view had an ad to show; false
							// reports -4 instead of starting the impression polling.
							ad.cacheEnabled = getAdView().showAdView();
							mAdInfo.isReady = false;
							if (ad.cacheEnabled) {
								checkView(getAdView(), ad);
							} else {
								onAdError("广告展示失败", -4);
							}
						}
					});
				}
			}
		});
	}

	private void postError(final String msg, final int code) {
		SdkUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				onAdError(msg, code);
			}
		});
	}

	@Override
	public void onNativeAdReach(List<AdRequest> ads) {
		List<NativeAd.NativeResponse> responses = new ArrayList<NativeAd.NativeResponse>();
		for (AdRequest ad : ads) {
			// Each ad gets a NativeResponseImpl bound to this BaseAd and to the event listener
			// current at that moment, so setNativeEventListener must come before the ads arrive.
			responses.add(new NativeResponseImpl(ad, this, mEventListener));
		}
		nativeResponseSuccess(responses);
	}

	@Override
	public void onAdError(String msg, int code) {
		ErrorReporter.getInstance().report(mErrorInfo, code, msg);
	}

	/**
	 * 广告视图: 内含渲染器的 AdView, 在其画布上绘制标签、关闭按钮和 logo
	 */
	public abstract class BaseAdView extends FrameLayout implements AdOverlay {

		/**
		 * Field initializers run after super(context) but before the constructor body, so
		 * getViewSize can already use this in the constructor.
		 */
		protected int[] screenSizes = SdkUtils.getScreenSize(getContext(), true);
		private final AdView adView;
		private RectF closeRect;
		private boolean closeBtnVisible = true;
		/**
		 * True only while dispatchDraw runs; this is how draw(Canvas) tells the overlay call from
		 * View.draw.
		 */
		private boolean dispatching;

		protected BaseAdView(Context context) {
			super(context);
			int[] size = getViewSize();
			// getViewSize is called from the constructor, so an override cannot rely on subclass
			// fields, which are set later.
			setLayoutParams(new ViewGroup.LayoutParams(size[0], size[1]));
			adView = renderer.createAdView(context, size[0], size[1]);
			adView.setAdListener(this);
			addView(adView.getView(), new FrameLayout.LayoutParams(-1, -1));
			// Starts INVISIBLE, so checkView's isShown test fails until the view is made visible.
			setVisibility(View.INVISIBLE);
		}

		public int[] getViewSize() {
			return screenSizes;
		}

		protected abstract void drawView(Canvas canvas);

		@Override
		protected void dispatchDraw(Canvas canvas) {
			dispatching = true;
			try {
				super.dispatchDraw(canvas);
			} finally {
				// Reset in finally so that a throwing child does not leave later draw calls
				// treated as overlay calls.
				dispatching = false;
			}
		}

		/**
		 * AdOverlay.draw: AdLayout.onDraw calls it while this view draws its children; any other
		 * call is View.draw.
		 */
		@Override
		public void draw(Canvas canvas) {
			if (dispatching) {
				drawView(canvas);
			} else {
				super.draw(canvas);
			}
		}

		/** 浮层随本视图重绘 (硬件加速时 AdView 需单独失效) */
		@Override
		public void invalidate() {
			super.invalidate();
			if (adView != null) {
				adView.getView().invalidate();
			}
		}

		protected RectF drawText(Canvas canvas, int size, String text, int margin, int gravity) {
			return adView.drawText(canvas, text, size, margin, size / 4, gravity, false);
		}

		protected void drawCloseView(Canvas canvas, int size, String text, int margin) {
			// closeRect keeps the button's bounds for onTouchEvent; a hidden button gives null, so
			// no tap can close, and a null text draws "×".
			closeRect = closeBtnVisible ? adView.drawText(canvas, text == null ? "×" : text, size, margin,
					size / 4, Gravity.RIGHT | Gravity.TOP, true) : null;
		}

		protected void drawLogo(Canvas canvas, float level) {
			adView.drawProgress(canvas, level);
		}

		/** 以 360 宽的屏幕为基准换算尺寸 */
		protected int getSmartSize(int size) {
			// Example: on a 720-wide screen, size 20 gives 20 * 720 / 360 = 40.
			return (int) (size * screenSizes[0] / 360f);
		}

		public boolean isAttachToWindow() {
			return getWindowToken() != null;
		}

		public void setCloseBtnVisible(boolean visible) {
			closeBtnVisible = visible;
			invalidate();
		}

		public boolean showAdView() {
			// hasAd false means nothing was rendered; closed is then left as it is and
			// onAdViewShow is not called.
			boolean shown = adView.hasAd();
			if (shown) {
				closed = false;
				onAdViewShow();
			}
			invalidate();
			return shown;
		}

		protected void onClickAd(int clickArea) {
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Before any ad has arrived, touches go to FrameLayout as usual.
			if (mAd == null) {
				return super.onTouchEvent(event);
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mAd.downX = event.getX();
				mAd.downY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mAd.upX = event.getX();
				mAd.upY = event.getY();
				// An up inside the close button closes with type 1; anywhere else it counts as a
				// click unless SdkUtils.isRapidClick rejects it.
				if (closeRect != null && closeRect.contains(event.getX(), event.getY())) {
					closeView(1);
				} else if (!SdkUtils.isRapidClick()) {
					onClickAd(1);
					renderer.clickAd(mAd);
				}
			}
			// Consuming every event keeps ACTION_UP coming after ACTION_DOWN.
			return true;
		}
	}
}
