/*
 * Callbacks from a reward video wrapper: load with a source type, show, click, close, play end and
 * failure.
 */
package com.zendalia.fs.ad.listener;

public interface RewardListener {

	void onAdLoad(int adType);

	void onAdShow();

	void onAdClick();

	void onAdClose();

	void onPlayEnd();

	void onFail();

	void onAdFailed(String msg);

}
