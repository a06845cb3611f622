/*
 * Video ad callbacks for load success or failure, show, click, play end and close, plus a failure
 * callback that carries only a message.
 */
package com.zendalia.fs.sdk.listener;

public interface HjVideolistener {
	/**
	 * 显示视频时回调
	 */
	public void onAdShow();
	/**
	 * 视频播放完毕回调
	 */
	public void onPlayEnd();
	/**
	 * 视频点击回调
	 */
	public void onAdClick();
	/**
	 * 请求广告成功回调
	 */
	public void onSuccess();
	/**
	 * 请求广告失败回调
	 */
	public void onFail();
	/**
	 * 关闭广告回调
	 */
	public void onAdClose();
	/**
	 * 请求视频失败回调错误信息
	 */
	public void onAdFailed(String errorMessage);

}
