/*
 * Handle for one loaded native feed ad. The caller asks for its kind and whether it is an app,
 * then binds its images, title and description into its own views by view id. It reports
 * impressions, clicks and close taps back through this same handle.
 */
package com.zendalia.fs.sdk.listener;

import android.view.View;

public interface HjNativeAdDataRef {

	/**
	 * 类别
	 */
	int getType();
	
	/**
	 * 是否是app
	 */
	boolean isApp();

	/**
	 * 绑定 一份 小图
	 * 
	 * @param viewId
	 *            用于摆放 小图的视图
	 */
	void bindingImgSmall(int viewId);

	/**
	 * 绑定 一份 大图
	 * 
	 * @param viewId
	 *            用于摆放 大图的视图
	 */
	void bindingImgBig(int viewId);

	/**
	 * 绑定 三份 大图
	 * 
	 * @param viewIds
	 *            用于摆放 三张大图的视图
	 */
	void bindingImg3(int[] viewIds);

	/**
	 * 绑定 标题
	 * 
	 * @param viewId
	 *            用于摆放 标题的视图
	 */
	void bindingTitle(int viewId);

	/**
	 * 绑定 描述
	 * 
	 * @param viewId
	 *            用于摆放 描述的视图
	 */
	void bindingDesc(int viewId);
	
	/**
	 * 展现记录
	 */
	void recordImpression(View view);

	/**
	 * 点击处理
	 */
	void handlerClick(View view);
	
	/**
	 * 关闭按钮(点X)处理操作 调用此方法后 子视图会删除掉
	 */
	void handleClose();
	
}
