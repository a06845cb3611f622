/*
 * Binds one native ad response to the app's layout. Text and image binders hold the template data
 * and the view ids set by the binding methods or taken from views returned by the proxies.
 * recordImpression writes the data into rootView, and on the first call it sets
 * adInfo.cacheEnabled and calls adView.checkView. handleClick acts only after that flag is set.
 */
package com.zendalia.ssp.sdk.normal;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zendalia.ssp.base.core.display.BaseAd;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.listener.NativeEventListener;

public class NativeResponseImpl implements NativeAd.NativeResponse {

	private AdRequest adInfo;
	private BaseAd adView;
	private TextBinder titleBinder;
	private TextBinder subTitleBinder;
	private TextBinder sourceBinder;
	private ImageBinder imageBinder;

	private NativeAd.BindDataProxy<View, String> titleBindProxy;
	private NativeAd.BindDataProxy<View[], String[]> imageBindProxy;

	private NativeEventListener mEventListener;

	public NativeResponseImpl(AdRequest adInfo, BaseAd adView,
			NativeEventListener eventListener) {
		this.adInfo = adInfo;
		this.adView = adView;
		// adInfo.template must be non-null; title, subtitle, source and image URLs are copied from
		// it once here.
		titleBinder = new TextBinder(adInfo.template.title);
		subTitleBinder = new TextBinder(adInfo.template.subTitle);
		imageBinder = new ImageBinder(adInfo.template.imageUrls);
		sourceBinder = new TextBinder(adInfo.template.source);
		this.mEventListener = eventListener;
	}

	@Override
	public void bindingTitle(int resourceId) {
		// The binding methods only store the view ids; recordImpression looks them up later, and 0
		// means not bound.
		titleBinder.viewId = resourceId;
	}

	@Override
	public void bindingSub_title(int resourceId) {
		subTitleBinder.viewId = resourceId;
	}

	@Override
	public void bindingSource(int resourceId) {
		sourceBinder.viewId = resourceId;
	}

	@Override
	public void bindingImgUrl(int... resourceId) {
		imageBinder.imageIds = resourceId;
	}

	@Override
	public String getTitle() {
		return titleBinder.text;
	}

	@Override
	public String getSubTitle() {
		return subTitleBinder.text;
	}

	@Override
	public String getSource() {
		return sourceBinder.text;
	}

	@Override
	public int getType() {
		return adInfo.template.type;
	}

	@Override
	public int getW() {
		return adInfo.width;
	}

	@Override
	public int getH() {
		return adInfo.height;
	}

	@Override
	public void setImageBindDataProxy(NativeAd.BindDataProxy<View[], String[]> bindDataProxy) {
		imageBindProxy = bindDataProxy;
		// The proxy is called at once with the image URLs, and the ids of the views it returns
		// replace any earlier bindingImgUrl ids; a null or empty result throws.
		View[] images = imageBindProxy.BindData(imageBinder.imageUrls);
		if (images == null || images.length <= 0) {
			throw new RuntimeException("绑定视图不存在");
		}
		int[] ids = new int[images.length];
		for (int i = 0; i < images.length; i++) {
			ids[i] = images[i].getId();
		}
		imageBinder.imageIds = ids;
	}

	@Override
	public void setTitleBindDataProxy(NativeAd.BindDataProxy<View, String> bindDataProxy) {
		titleBindProxy = bindDataProxy;
		View titleView = titleBindProxy.BindData(titleBinder.text);
		// The proxy must return a view, since its id becomes the title binding.
		titleBinder.viewId = titleView.getId();
	}

	@Override
	public void recordImpression(View rootView) {
		// 获取文本视图
		if (titleBindProxy == null) {
			// Without a proxy the title view must exist in rootView, otherwise bindText throws.
			titleBinder.bindText(rootView, true);
		} else {
			// With a proxy the app has already filled the view, so only its presence is checked;
			// the proxy is then cleared, and later calls take the binder path with the same id.
			checkViewExists(rootView, titleBinder.viewId);
			titleBindProxy = null;
		}
		// 获取图片视图
		if (imageBindProxy == null) {
			imageBinder.loadImages(rootView);
		} else {
			for (int id : imageBinder.imageIds) {
				checkViewExists(rootView, id);
			}
			imageBindProxy = null;
		}

		// Subtitle and source are optional: they are skipped when the text is empty or no id is
		// bound, and a missing view is tolerated.
		if (!TextUtils.isEmpty(subTitleBinder.text) && subTitleBinder.viewId != 0) {
			subTitleBinder.bindText(rootView, false);
		}

		if (!TextUtils.isEmpty(sourceBinder.text) && sourceBinder.viewId != 0) {
			sourceBinder.bindText(rootView, false);
		}
		// cacheEnabled serves as the impression-recorded flag, so checkView runs only on the first
		// call for this adInfo.
		if (!adInfo.cacheEnabled) {
			adInfo.cacheEnabled = true;
			adView.checkView(rootView, adInfo);
		}
	}

	private static void checkViewExists(View rootView, int viewId) {
		if (rootView.findViewById(viewId) == null) {
			throw new RuntimeException("view == null");
		}
	}

	@Override
	public void handleClick(View view) {
		// A click counts only after an impression has been recorded and while the view is not
		// obscured; it then triggers clickAd, the event listener and a tracker report with 0.
		if (adInfo.cacheEnabled && !SdkUtils.isViewObscured(view)) {
			adView.clickAd(adInfo);
			if (mEventListener != null) {
				mEventListener.onAdClick();
			}
			adView.reportTracker(adInfo, 0);
		}
	}

	@Override
	public boolean isDownloadApp() {
		// requestMode 2 is what marks an ad as an app download.
		return adInfo.requestMode == 2;
	}

	@Override
	public void handleClose() {
		if (mEventListener != null) {
			mEventListener.onAdClose();
		}

	}

	/**
	 * 加载图片
	 */
	@Override
	public void loadImage(View parentView, String url) {
		if (null == parentView || TextUtils.isEmpty(url)) {
			return;
		}
		// Only http and https URLs are loaded; anything else is ignored.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			adView.loadImage(parentView, url);
		}
	}

	final class ImageBinder {

		/**
		 * The constructor replaces this with the template's array, which may be null; loadImages
		 * guards against that.
		 */
		private String[] imageUrls = new String[0];

		private int[] imageIds = new int[0];

		ImageBinder(String[] imageUrls) {
			this.imageUrls = imageUrls;
		}

		public final void loadImages(View rootView) {
			if (imageUrls != null && imageUrls.length > 0) {

				// Needs at least one bound id per URL; for example, three URLs with two ids fail
				// at i = 2 with ArrayIndexOutOfBoundsException.
				for (int i = 0; i < imageUrls.length; i++) {
					View target = rootView.findViewById(imageIds[i]);
					if (target == null) {
						throw new RuntimeException("数据和视图不匹配");
					}
					adView.loadImage(target, imageUrls[i]);
				}
			}
		}

	}

	final class TextBinder {

		private String text;
		private int viewId;

		TextBinder(String text) {
			this.text = text;
		}

		final void bindText(View rootView, boolean mustExist) {
			TextView view = ((TextView) rootView.findViewById(viewId));
			// When the view is missing, only a required binding (the title) throws; optional ones
			// are skipped.
			if (null != view) {
				view.setText(text);
			} else {
				if (mustExist) {
					throw new RuntimeException("数据和视图不匹配");
				}
			}
		}
	}
}
