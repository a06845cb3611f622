/*
 * Adapts a native ad response from the SSP SDK to HjNativeAdDataRef. Callers set nativeResponse,
 * record view ids through the binding methods, and then call recordImpression, which pushes the
 * ids into the response according to its type code. Click handling, close handling and the
 * app-download query pass straight through to the response.
 */
package com.zendalia.fs.ad;

import android.view.View;

import com.zendalia.fs.sdk.HjNaviteType;
import com.zendalia.fs.sdk.listener.HjNativeAdDataRef;
import com.zendalia.ssp.sdk.normal.NativeAd;

public final class NativeAdAdapter implements HjNativeAdDataRef {

	/**
	 * Must be set before any method is called, since every method dereferences it.
	 */
	public NativeAd.NativeResponse nativeResponse;

	// 将SDK返回的类型映射为接口类型
	@Override
	public int getType() {
		// Type codes outside 1 to 3 leave the result at 0.
		int type = 0;
		switch (nativeResponse.getType()) {
			case 1:
				type = HjNaviteType.NATIVE_3IMAGE;
				break;
			case 2:
				type = HjNaviteType.NATIVE_1IMAGE_SMALL;
				break;
			case 3:
				type = HjNaviteType.NATIVE_1IMAGE_BIG;
				break;
		}
		return type;
	}

	private int titleId, subTitleId;
	private int[] imgIds;
	private int bigImgId, smallImgId;

	@Override
	public void bindingTitle(int id) {
		titleId = id;
	}

	@Override
	public void bindingDesc(int id) {
		subTitleId = id;
	}

	@Override
	public void bindingImg3(int[] ids) {
		imgIds = ids;
	}

	@Override
	public void bindingImgBig(int id) {
		bigImgId = id;
	}

	@Override
	public void bindingImgSmall(int id) {
		smallImgId = id;
	}

	@Override
	public void recordImpression(View view) {
		// Rejects a null view before any id reaches the response.
		if (view == null) {
			throw new RuntimeException("未设置广告展示的View");
		}
		nativeResponse.bindingTitle(titleId);
		nativeResponse.bindingSub_title(subTitleId);
		// Sends only the image ids that match the type: 1 sends the whole id array, 2 the small
		// id, 3 the big id, and any other code none.
		switch (nativeResponse.getType()) {
			case 1:
				nativeResponse.bindingImgUrl(imgIds);
				break;
			case 2:
				nativeResponse.bindingImgUrl(smallImgId);
				break;
			case 3:
				nativeResponse.bindingImgUrl(bigImgId);
				break;
			default:
				break;
		}
		nativeResponse.recordImpression(view);
	}

	@Override
	public void handlerClick(View view) {
		nativeResponse.handleClick(view);
	}

	@Override
	public boolean isApp() {
		return nativeResponse.isDownloadApp();
	}

	@Override
	public void handleClose() {
		nativeResponse.handleClose();
	}
}
