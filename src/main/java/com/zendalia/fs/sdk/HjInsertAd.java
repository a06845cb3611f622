/*
 * Serves an interstitial for one slot from one or two channels (wk and gdt) behind a single
 * HjAdListener. The constructor reads the cached SlotChannelConfig into currentState and builds
 * the channel objects; loadAd starts the first channel and blocks repeat calls with the loading
 * flag until any proxy callback clears it. In the two-channel states, proxyListener tries the
 * other channel once per loadAd before passing on an error. setAdType records which channel
 * succeeded, and show uses that value; destroy releases both channel objects.
 */
package com.zendalia.fs.sdk;

import android.app.Activity;

import com.zendalia.fs.ad.listener.InterstitialListener;
import com.zendalia.fs.ad.gdt.GdtInterstitialAd;
import com.zendalia.fs.ad.wk.WkInsertAd;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.fs.ad.model.AdSlotConfig;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.zendalia.fs.ad.model.WkAdSlotConfig;
import com.zendalia.fs.sdk.listener.HjAdListener;
import com.evnodor.ProxyCacheUtils;
import com.youdao.a.SlotChannelConfig;

import java.util.ArrayList;

public class HjInsertAd {

    private static final String TAG = "HjInsertAdInner";
	private WkInsertAd wkInsertAd;
	private GdtInterstitialAd gdtInsertAd;
    private HjAdListener mAdListener;
    /**
     * Starts at -1, which loadAd treats as "do nothing", until the constructor chooses a state.
     */
    private int currentState = -1;// 渠道状态: 1 wk, 2 gdt, 3 无广告配置, 4 暂无广告, 12 先wk后gdt, 21 先gdt后wk
    private boolean goon = true;
    private WkAdSlotConfig mWkBean;
    private GdtAdSlotConfig mGdtBean;//广点通
    /**
     * Set when loadAd starts a channel; while true, further loadAd calls return at once. It is
     * cleared by every proxy callback and by states 3 and 4 and the default case.
     */
    private boolean loading;
    /**
     * Written only by setAdType; show does nothing while it is neither 1 nor 2.
     */
    private int successChannel;//成功的渠道

    public HjInsertAd(Activity activity, String adslotId) {
        if (null == activity || null == adslotId)
            return;
        destroy();
        if (ProxyCacheUtils.isRequestAllowed()) {
            SlotChannelConfig channelConfig = ProxyCacheUtils.getCachedAd(adslotId);
            if (null == channelConfig) {
                currentState = 1;
                mWkBean = new WkAdSlotConfig();
                mWkBean.adSlotId = adslotId;
                initWkInsert(activity, mWkBean);
                return;
            }
            ArrayList<AdSlotConfig> adslots = channelConfig.getWkGdtSlots();
            switch (adslots.size()) {
                case 0:
                    currentState = 3;
                    break;
                case 1:
                    initOne(activity, adslots);
                    break;
                case 2:
                    initTwo(activity, adslots);
                    break;
                default:
                    break;
            }
        } else {
            currentState = 3;
        }
    }

    /**
     * For state 21 the wk object is built from index 1 and the gdt object from index 0; both
     * exist, so the fallback can start the other channel at once.
     */
    private void initTwo(Activity activity, ArrayList<AdSlotConfig> adslots) {
        if (adslots.get(0).adType == 1) {
            currentState = 12;
            initWkInsert(activity, adslots.get(0));
            initGdtInsert(activity, adslots.get(1));
        } else {
            currentState = 21;
            initWkInsert(activity, adslots.get(1));
            initGdtInsert(activity, adslots.get(0));
        }
        Logger.error(TAG + " initTwo channel: " + adslots.get(0).adType+"  currentState:"+currentState);
    }

    private void initOne(Activity activity, ArrayList<AdSlotConfig> adslots) {
        Logger.error(TAG + " initOne channel: " + adslots.get(0).adType);
        if (adslots.get(0).adType == 1) {
            currentState = 1;
            initWkInsert(activity, adslots.get(0));
        } else {
            currentState = 2;
            initGdtInsert(activity, adslots.get(0));
        }
    }

    private void initWkInsert(Activity activity, AdSlotConfig adSlotConfig) {
    	// Only the first config is kept; a later call leaves the existing object and mWkBean
    	// unchanged.
    	if(wkInsertAd==null) {
            this.mWkBean = (WkAdSlotConfig) adSlotConfig;
            wkInsertAd = new WkInsertAd(activity, mWkBean, proxyListener);
    	}
    }

    private void initGdtInsert(Activity activity, AdSlotConfig adSlotConfig) {
    	if (null == gdtInsertAd) {
            this.mGdtBean = (GdtAdSlotConfig) adSlotConfig;
            gdtInsertAd = new GdtInterstitialAd(activity, mGdtBean, proxyListener);
    	}
    }

    public void setAdListener(HjAdListener adListener) {
        // A null argument is ignored, so the previous listener stays in place.
        if (null != adListener) {
            this.mAdListener = adListener;
        }
    }

    //展示广告
    public void show() {
    	// Channels 1 and 2 take the same path: wk is shown if its object exists and isReady,
    	// otherwise gdt. Example: after setAdType(2), a ready wk ad is still the one shown.
    	switch (successChannel) {
		case 1://wk渠道
		case 2://gdt
			if (null != wkInsertAd && wkInsertAd.isReady()) {
				Logger.error(TAG + wkInsertAd.isReady());
				wkInsertAd.showAd();
			} else {
				showGdt();
			}
			break;
		default:
			break;
		}
    }

    private void showGdt() {
        if (null != gdtInsertAd) {
            gdtInsertAd.showAd();
        }
    }
    //加载广告
    public void loadAd() {
    	// Returns while an earlier load has had no callback yet.
    	if(loading) {
    		return;
    	}
    	loading=true;
        this.goon = true;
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
                // States that report at once clear loading here, since no channel callback will
                // arrive to clear it.
                loading = false;
                if (null != mAdListener)
                    mAdListener.onAdError("检查配置联系客服人员", -1);
                break;
            case 4:
                loading = false;
    			if (null != mAdListener)
    				mAdListener.onAdError("暂无广告,请稍后重试", -1);
                break;
            default:
                loading = false;
                break;
        }
    }

    private void loadGdt() {
        if (null != gdtInsertAd) {
			Logger.error(TAG + "loadGdt:");
            // If the current time is before either stored limit time for this slot, the error goes
            // through proxyListener, which clears loading and may start the wk fallback.
            if (null != mGdtBean && (System.currentTimeMillis() < ProxyCacheUtils.getLong("gdt_click_limit_time" + mGdtBean.adSlotId)
                    || System.currentTimeMillis() < ProxyCacheUtils.getLong("gdt_close_limit_time" + mGdtBean.adSlotId))) {
                proxyListener.onAdError("暂无广告,请稍后重试", -1);
                Logger.error(TAG + " loadGdt: 暂无广告,请稍后重试");
                return;
            }
            gdtInsertAd.loadAd();
        }
    }

    private void loadWk() {
        // Unlike the banner, this calls the channel's loadAd, and the result arrives through
        // proxyListener.
        if (null != wkInsertAd) {
			Logger.error(TAG + " loadWk:");
            // The limit-time check is skipped when mWkBean is null.
            if (null != mWkBean && (System.currentTimeMillis() < ProxyCacheUtils.getLong("wk_click_limit_time" + mWkBean.adSlotId)
                    || System.currentTimeMillis() < ProxyCacheUtils.getLong("wk_close_limit_time" + mWkBean.adSlotId))) {
                proxyListener.onAdError("暂无广告,请稍后重试", -1);
                Logger.error(TAG + " loadWk: 暂无广告,请稍后重试");
                return;
            }
            wkInsertAd.loadAd();
        }
    }

    private boolean onFailCheckNext(int currentState) {
        // The first failure after loadAd uses up the single fallback; a second failure returns
        // false and reaches the caller.
        if (goon) {
            goon = false;
        } else {
            return false;
        }
        if (currentState == 12) {
            Logger.error(TAG + ":wk onFail go gdt   state:" + currentState);
            if (null != gdtInsertAd) {
                loadGdt();
                return true;
            }
        } else {
            Logger.error(TAG + ":gdt onFail go wk   state:" + currentState);
            if (null != wkInsertAd) {
                loadWk();// gdt如果去拉时失败的话,检查wk的新逻辑
                return true;
            }
        }
        // Also reached when the other channel's object is null.
        return false;
    }


	/**
	 * Every callback clears loading, so any response from a channel ends the pending load.
	 */
	private InterstitialListener proxyListener = new InterstitialListener() {
		@Override
		public void onDisplayAd() {
			Logger.error(TAG + " onDisplayAd " + "state: " + currentState);
			loading=false;
			if (null != mAdListener) {
				mAdListener.onDisplayAd();
			}
		}

		@Override
		public void onClickAd() {
			loading=false;
			Logger.error(TAG + " onClickAd " + "state: " + currentState);
			if (null != mAdListener) {
				mAdListener.onClickAd();
			}
		}

		@Override
		public void onCloseAd() {
			loading=false;
			Logger.error(TAG + " onCloseAd " + "state: " + currentState);
			if (null != mAdListener) {
				mAdListener.onCloseAd();
			}
		}

		@Override
		public void onAdReady() {
			Logger.error(TAG + " onAdReady " + "state: " + currentState);
			loading=false;
			if (null != mAdListener) {
				mAdListener.onAdReady();
			}
		}

		@Override
		public void setAdType(int type) {
			loading=false;
			successChannel=type;
		}

		@Override
		public void onAdError(String error, int code) {
			loading=false;
			Logger.error(TAG + "onAdError " + "currentState: " + currentState + "  msg: " + error + "  code : " + code);
			// loading is already cleared when the fallback starts the second channel's load.
			if (currentState == 12 || currentState == 21) {
				if (!onFailCheckNext(currentState)) {
					if (null != mAdListener)
						mAdListener.onAdError(error, code);
				}
			} else {
				if (null != mAdListener) {
					mAdListener.onAdError(error, code);
				}
			}
		}
	};	
  
	/**
	 * Calls onDestroy on each channel object and sets it to null; currentState and successChannel
	 * are left as they are, and show and the load paths skip null channel objects.
	 */
	public void destroy() {
		if(null != wkInsertAd){
			wkInsertAd.onDestroy();
			wkInsertAd = null;
		}
		if(null != gdtInsertAd){
			gdtInsertAd.onDestroy();
			gdtInsertAd = null;
		}
	}
}
