/*
 * Serves a banner for one slot from one or two channels (wk and gdt) behind a single HjAdListener,
 * and shows the loaded channel's view in one FrameLayout. The constructor reads the cached
 * SlotChannelConfig and sets currentState; loadAd picks the first channel from that state.
 * proxyListener receives callbacks from both channels; in the two-channel states it calls
 * onFailCheckNext, which tries the other channel once per loadAd before passing the error on.
 * Per-slot click and close limit times stored in ProxyCacheUtils block a channel until the current
 * time passes them.
 */
package com.zendalia.fs.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zendalia.fs.ad.listener.BannerListener;
import com.zendalia.fs.ad.gdt.GdtBannerAd;
import com.zendalia.fs.ad.wk.WkBannerAd;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.fs.ad.model.AdSlotConfig;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.zendalia.fs.ad.model.WkAdSlotConfig;
import com.zendalia.fs.sdk.listener.HjAdListener;
import com.evnodor.ProxyCacheUtils;
import com.youdao.a.SlotChannelConfig;

import java.util.ArrayList;

public class HjBannerAd {
	private String TAG = "HjBannerAdInner: ";
	private FrameLayout parent;
	private FrameLayout mBannerView;// 对外的view
	private Activity mActivity;// 外部传入activity
	private WkBannerAd mWkBannerAd;// wk banner对象
	private WkAdSlotConfig mWkBean;// wk广告位
	private GdtBannerAd gdtBannerAd;
	private GdtAdSlotConfig mGdtBean;// 广点通
	private HjAdListener mAdListener;// 外部监听
	/**
	 * loadAd sets this to true and the first fallback sets it to false, so each load switches to
	 * the second channel at most once.
	 */
	private boolean goon = true;
	private boolean isShowClose;
	/**
	 * Left at 0 when the constructor returns early on null arguments or the config has more than
	 * two slots; loadAd then returns false without a callback.
	 */
	private int currentState;// 渠道状态: 1 wk, 2 gdt, 3 无广告配置, 12 先wk后gdt, 21 先gdt后wk

	/**
	 * With no cached config, wk alone is used with a bare WkAdSlotConfig that carries only the
	 * slot id. If requests are not allowed, or the slot list is empty, state 3 makes loadAd report
	 * a config error.
	 */
	public HjBannerAd(Activity mActivity, String adSlotId) {
		if (null == mActivity || null == adSlotId)
			return;
		this.mActivity = mActivity;
		if (ProxyCacheUtils.isRequestAllowed()) {
			SlotChannelConfig channelConfig = ProxyCacheUtils.getCachedAd(adSlotId);
			if (null == channelConfig) {
				currentState = 1;
				mWkBean = new WkAdSlotConfig();
				mWkBean.adSlotId = adSlotId;
				initWkBanner(mActivity, mWkBean);
				return;
			}
			ArrayList<AdSlotConfig> adslots = channelConfig.getWkGdtSlots();
			switch (adslots.size()) {
				case 0:
					currentState = 3;
					break;
				case 1:
					initOne(mActivity, adslots);
					break;
				case 2:
					initTwo(mActivity, adslots);
					break;
				default:
					break;
			}
		}else {
			currentState = 3;
		}
	}

	/**
	 * List order decides which channel is first: adType 1 at index 0 gives 12 (wk first), any
	 * other value gives 21. Both channel objects are built here, so a fallback needs no further
	 * setup.
	 */
	private void initTwo(Activity mActivity, ArrayList<AdSlotConfig> adslots) {
		Logger.error(TAG + " initTwo channel: " + adslots.get(0).adType);
		if (adslots.get(0).adType == 1) {
			currentState = 12;
			initWkBanner(mActivity, adslots.get(0));
			initGDTBanner(this.mActivity, adslots.get(1));
		} else {
			currentState = 21;
			initGDTBanner(this.mActivity, adslots.get(0));
			initWkBanner(mActivity, adslots.get(1));
		}
	}

	private void initOne(Activity mActivity, ArrayList<AdSlotConfig> adslots) {
		Logger.error(TAG + " initOne channel: " + adslots.get(0).adType);
		if (adslots.get(0).adType == 1) {
			currentState = 1;
			initWkBanner(mActivity, adslots.get(0));
		} else {
			currentState = 2;
			initGDTBanner(this.mActivity, adslots.get(0));
		}
	}

	/**
	 * One listener is passed to both channel objects, so callbacks from either channel end up here
	 * and go to mAdListener only if it has been set.
	 */
	private BannerListener proxyListener = new BannerListener() {
		@Override
		public void onDisplayAd() {
			Logger.error(TAG + " onDisplayAd " + "state: " + currentState);
			if (null != mAdListener)
				mAdListener.onDisplayAd();
		}

		@Override
		public void onClickAd() {
			Logger.error(TAG + " onClickAd " + "state: " + currentState);
			if (null != mAdListener)
				mAdListener.onClickAd();
		}

		@Override
		public void onCloseAd(int closeType) {
			Logger.error(TAG + " onCloseAd " + "state: " + currentState + " CloseType: " + closeType);
			// A close of type 3 is dropped; every other close type reaches the caller.
			if (closeType == 3) {
				return;
			} else {
				if (null != mAdListener)
					mAdListener.onCloseAd();
			}
		}

		@Override
		public void onAdReady() {
			Logger.error(TAG + " onAdReady " + "state: " + currentState);
			if (null != mAdListener)
				mAdListener.onAdReady();
		}

		@Override
		public void onAdError(String error, int code) {
			Logger.error(TAG + "onAdError " + "currentState: " + currentState + "  msg: " + error + "  code : " + code);
			// Example: state 12, wk fails, goon is true, so loadGdt runs and the caller hears
			// nothing yet; if gdt then fails, goon is false and the error goes through. The same
			// happens when gdt is within a limit time, because loadGdt reports that through this
			// method.
			if (currentState == 12 || currentState == 21) {
				if (!onFailCheckNext(currentState)) {
					if (null != mAdListener)
						mAdListener.onAdError(error, code);
				}
			} else {
				if (null != mAdListener)
					mAdListener.onAdError(error, code);
			}
		}

	};

	public void setADListener(HjAdListener adListener) {
		this.mAdListener = adListener;
	}

	private void initWkBanner(Activity mActivity, AdSlotConfig adSlotConfig) {
		this.mWkBean = (WkAdSlotConfig) adSlotConfig;
		mWkBannerAd = new WkBannerAd(mActivity, mWkBean, proxyListener);
	}

	private void initGDTBanner(Activity mActivity, AdSlotConfig adSlotConfig) {
		this.mGdtBean = (GdtAdSlotConfig) adSlotConfig;
		gdtBannerAd = new GdtBannerAd(mActivity, mGdtBean, proxyListener);
	}

	/**
	 * 设置是否显示关闭按钮
	 * 
	 * @param isShowClose
	 *            true 显示关闭按钮 false 不显示
	 */
	public void setCloseBtnVisible(boolean isShowClose) {
		this.isShowClose = isShowClose;
	}

	/**
	 * 获取HjBannerAd中的view
	 */
	public FrameLayout getAdView() {
		// Created lazily and shared with insertFramlayout, so a view taken before loading later
		// receives the banner.
		if (null == mBannerView) {
			mBannerView = getFrameLayout(mActivity);
		}
		return mBannerView;
	}

	/**
	 * 加载广告
	 */
	public boolean loadAd() {
		this.goon = true;
		// States 1 and 12 start with wk, 2 and 21 with gdt; true only means a load was started,
		// not that an ad arrived.
		switch (currentState) {
			case 1:
				loadWk();
				break;
			case 12:
				loadWk();
				break;
			case 2:
				loadGdt();
				break;
			case 21:
				loadGdt();
				break;
			case 3:
				if (null != mAdListener)
					mAdListener.onAdError("检查配置联系客服人员", -1);
				return false;
			default:
				return false;
		}
		return true;
	}

	/**
	 * 拉取广点通广告
	 */
	private void loadGdt() {
		if (null != gdtBannerAd) {
			// If the current time is before either stored limit time for this slot, a "no ad"
			// error goes through proxyListener, so in a two-channel state this still leads to the
			// wk fallback.
			if (null != mGdtBean && (System.currentTimeMillis() < ProxyCacheUtils.getLong("gdt_click_limit_time" + mGdtBean.adSlotId)
					|| System.currentTimeMillis() < ProxyCacheUtils.getLong("gdt_close_limit_time" + mGdtBean.adSlotId))) {
				proxyListener.onAdError("暂无广告,请稍后重试", -1);
				return;
			}
			// isShowClose is applied on each load, so setCloseBtnVisible only affects later loads.
			gdtBannerAd.setCloseVisible(isShowClose);
			gdtBannerAd.loadAd();
			// The gdt view is placed right after loadAd is called, without waiting for onAdReady.
			insertFramlayout(mActivity, gdtBannerAd.getView());
		}
	}

	/**
	 * 拉取wk广告
	 */
	private void loadWk() {
		// The wk path calls no load method; it takes the view straight away and places it. The
		// limit-time check is skipped when mWkBean is null.
		if (null != mWkBannerAd) {
			if (null != mWkBean) {
				Logger.error(TAG + "currentTime: " + System.currentTimeMillis() + " nextTime:" + ProxyCacheUtils.getLong("wk_close_limit_time" + mWkBean.adSlotId));
				if (System.currentTimeMillis() < ProxyCacheUtils.getLong("wk_click_limit_time" + mWkBean.adSlotId)
						|| System.currentTimeMillis() < ProxyCacheUtils.getLong("wk_close_limit_time" + mWkBean.adSlotId)) {
					proxyListener.onAdError("暂无广告,请稍后重试", -1);
					return;
				}
			}
			View contentView = mWkBannerAd.getView();
			mWkBannerAd.setCloseVisible(isShowClose);
			// A null view leaves the container as it was.
			if (null != contentView) {
				insertFramlayout(mActivity, contentView);
			}
		}
	}

	/**
	 * 失败校验是否执行下一个渠道
	 */
	private boolean onFailCheckNext(int currentState) {
		// The parameter has the same name as the field, so the field is only read through the
		// argument passed in.
		if (goon) {
			goon = false;
		} else {
			return false;
		}
		if (currentState == 12) {
			Logger.error(TAG + ":wk onFail go gdt   state:" + currentState);
			if (null != gdtBannerAd) {
				loadGdt();
				return true;
			}
		} else {
			Logger.error(TAG + ":gdt onFail go wk   state:" + currentState);
			if (null != mWkBannerAd) {
				loadWk();// gdt如果去拉时失败的话,检查wk的新逻辑
				return true;
			}
		}
		// Also reached when the other channel's object is null, so the caller receives the error.
		return false;
	}

	/**
	 * banner控件的插入framlayout中去
	 * 
	 * @param context
	 * @param contentView
	 */
	private void insertFramlayout(Context context, View contentView) {
		// Existing children are removed first, so only one banner is shown; any exception is
		// printed and not passed on.
		FrameLayout framcontainer;
		try {
			framcontainer = getFrameLayout(context);
			if (contentView != null) {
				framcontainer.removeAllViews();
				framcontainer.addView(contentView);
			}
			mBannerView = framcontainer;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@NonNull
	private FrameLayout getFrameLayout(Context context) {
		// Built once, full width, wrap-content height and centered; the context of later calls is
		// ignored.
		if (parent == null) {
			parent = new FrameLayout(context);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			parent.setLayoutParams(layoutParams);
		}
		return parent;
	}
}
