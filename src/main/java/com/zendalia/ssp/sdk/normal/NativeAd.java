/*
 * Native ad with no drawn view of its own. requestAd(NativeAdListener) stores the listener and
 * starts a request with no screen size. Results come back through nativeResponseSuccess as
 * NativeResponse objects that the app binds to its own layout. Errors are posted to the UI thread
 * and reported to ErrorReporter.
 */
package com.zendalia.ssp.sdk.normal;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zendalia.ssp.base.core.report.error.ErrorReporter;
import com.zendalia.ssp.base.core.common.ConstantPool.AdType;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.listener.NativeEventListener;

import java.util.List;

public final class NativeAd extends AbsNormalAd {

	public interface NativeResponse {
		void recordImpression(View rootView); // 绑定数据到视图并记录展示

		/**
		 * Possible values of getType(): several images, small image, big image.
		 */
		int IMAGES = 1;
		int SMALL_IMAGE = 2;
		int BIG_IMAGE = 3;

		int getType(); // 获取广告类型 有 1：多图 2：小图 3：大图
		int getH(); // 获取adSlotID 对应素材高度
		int getW(); // 获取adSlotID 对应素材宽度
		String getTitle(); // 获取广告标题
		String getSubTitle(); // 获取副标题
		String getSource(); // 获取来源
		boolean isDownloadApp(); // 是否为应用广告
		void loadImage(View targetView, String url); // 使用SDK自带图片加载功能
		void bindingTitle(int resourceId); // 要展示的标题文本控件ID

		void bindingSub_title(int resourceId);// 要展示的副标题文本控件ID

		void bindingSource(int resourceId); // 要展示的来源文本控件ID

		void bindingImgUrl(int... resourceId);

		void setImageBindDataProxy(
				BindDataProxy<View[], String[]> bindDataProxy);

		void setTitleBindDataProxy(BindDataProxy<View, String> bindDataProxy);

		void handleClick(View view); // 点击事件

		void handleClose(); // 关闭事件，当用户点击关闭广告时调用
	}

	/**
	 * Lets the app map ad data to its own views; NativeResponseImpl reads the ids of the returned
	 * views.
	 */
	public interface BindDataProxy<T, D> {
		T BindData(D adInfo);
	}

	private NativeAdListener listener;

	public NativeAd(Activity context, String slotId) {
		super(context, slotId, AdType.NATIVE);
	}

	@Override
	protected final void onAdClose(int closeType) {
		// Closing is only logged; no listener is notified.
		Logger.warn(getClass().getSimpleName() + "   AdClose" + " ，"
				+ "closeType" + " ： " + +closeType);
	}

	@Override
	protected final NormalAdView createAdView(Context context) {
		// Returns null because native ads are shown in the app's own layout.
		return null;
	}

	// 原生广告反馈
	@Override
	public final void nativeResponseSuccess(final List<NativeResponse> ads) {
		SdkUtils.postToMainThread(new Runnable() {

			@Override
			public void run() {
				// A null or empty list becomes onAdError with code -7; both paths use the listener
				// stored by requestAd(NativeAdListener).
				if (null != ads && ads.size() > 0) {
					listener.onAdReach(ads);
				} else {
					listener
							.onAdError("广告返回为空", -7);
				}
			}
		});

	}

	@Override
	public final void onAdError(final String msg, final int cause) {
		SdkUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (listener != null)
					listener.onAdError(msg, cause);
			}
		});
		ErrorReporter.getInstance().report(mErrorInfo, cause, msg);
	}

	public final void requestAd(NativeAdListener listener) {
		this.listener = listener;

		// The cast selects the int[] overload in AbsNormalAd rather than this method, and passes
		// no screen size.
		super.requestAd((int[]) null);
	}

	@Override
	public final void setNativeEventListener(NativeEventListener eventListener) {
		mEventListener = eventListener;
	}

}
