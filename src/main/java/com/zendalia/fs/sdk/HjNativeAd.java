/*
 * Loads native ads for one slot. The constructor reads the cached slot configuration and records
 * in currentState whether the slot may be served. loadData needs setListener to have been called
 * first; it turns states 2, 3 and 4 into errors and otherwise calls loadSspAd. That path refuses
 * to request while a click or close cooldown stored per slot in ProxyCacheUtils is still running,
 * then wraps each returned response in a NativeAdAdapter for the listener. Click and close events
 * write new cooldown deadlines, which the next load reads.
 */
package com.zendalia.fs.sdk;

import android.app.Activity;
import android.util.Log;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.NativeAdAdapter;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.fs.ad.model.AdSlotConfig;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.zendalia.fs.ad.model.WkAdSlotConfig;
import com.zendalia.fs.sdk.listener.HjNativeAdDataRef;
import com.zendalia.fs.sdk.listener.HjNativeAdListener;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.listener.NativeEventListener;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.youdao.a.SlotChannelConfig;

import java.util.ArrayList;
import java.util.List;

public class HjNativeAd {

    private Activity mActivity;
    private String adSlotId;
    private int clickLimitTime;
    private int closeLimitTime;
    private HjNativeAdListener mHjNativeAdListener;
    private NativeAD gdtNativeAD;
    private NativeAd sspNativeAd;
    /**
     * 1 lets the SSP path load and is also set when no config is cached. 2 marks a GDT-configured
     * slot, 3 means requests are not allowed, and 4 marks a slot of any other config type. It
     * stays 0 when the constructor returns early on a null argument.
     */
    private int currentState;
    /**
     * Number of ads requested in one GDT load.
     */
    private static int GDT_COUNT = 1;

    public HjNativeAd(Activity activity, String adSlotId) {
        if (activity == null || adSlotId == null) return;
        this.adSlotId = adSlotId;
        this.mActivity = activity;
        if (ProxyCacheUtils.isRequestAllowed()) {
            SlotChannelConfig channelConfig = ProxyCacheUtils.getCachedAd(adSlotId);
            if (channelConfig == null) {
                currentState = 1;
                return;
            }
            // Only the first entry of the slot list decides the state and supplies both cooldown
            // lengths, which are in seconds.
            AdSlotConfig slotConfig = channelConfig.getWkGdtSlots().get(0);
            clickLimitTime = slotConfig.clickLimitTime;
            closeLimitTime = slotConfig.closeLimitTime;
            if (slotConfig != null && slotConfig instanceof GdtAdSlotConfig) {
                currentState = 2;//广告台配置为广点通
            } else if (slotConfig != null && slotConfig instanceof WkAdSlotConfig) {
                currentState = 1;
            } else {
                currentState = 4;
            }

        } else {
            currentState = 3;
        }
    }

    /**
     * With state 0 the else branch runs, and loadSspAd returns at once because mActivity is null,
     * so no callback fires.
     */
    public void loadData() {
        if (mHjNativeAdListener == null) {
            Log.e("Exception", "必须设置监听才可加载数据");
            return;
        }
        if (currentState == 3) {
            mHjNativeAdListener.onADError("初始化失败", -1);
        } else if (currentState == 2) {
            mHjNativeAdListener.onADError("无广告", -2);
        } else if (currentState == 4) {
            mHjNativeAdListener.onADError("广告位关闭", -3);
        } else {
            loadSspAd();
        }
    }

    private void loadSspAd() {
        if (mActivity == null) return;
        Logger.error("HjNativeAdcurTime: " + System.currentTimeMillis() + " nextTime: " + ProxyCacheUtils.getLong("wk_close_limit_time" + adSlotId));
        // Blocks the request while the current time is before either deadline. Example: a close at
        // 1,000,000 ms with closeLimitTime 30 stores 1,030,000, so loads fail with -1 until then.
        if (System.currentTimeMillis() < ProxyCacheUtils.getLong("wk_click_limit_time" + adSlotId) || System.currentTimeMillis() < ProxyCacheUtils.getLong("wk_close_limit_time" + adSlotId)) {
            if (mHjNativeAdListener != null)
                mHjNativeAdListener.onADError("暂无广告,请稍后重试", -1);
            return;
        }
        sspNativeAd = new NativeAd(mActivity, adSlotId);
        AdManager.reqNativeEventAd(sspNativeAd, new NativeAdListener() {
            @Override
            public void onAdReach(List<NativeAd.NativeResponse> nativeResponses) {
                // One adapter per response, in the SDK's order; an empty response list reaches
                // onADLoaded as an empty list.
                List<HjNativeAdDataRef> list = new ArrayList<>();
                for (int i = 0; i < nativeResponses.size(); i++) {
                    NativeAdAdapter adAdapter = new NativeAdAdapter();
                    adAdapter.nativeResponse = nativeResponses.get(i);
                    list.add(adAdapter);
                }

                mHjNativeAdListener.onADLoaded(list);
            }

            @Override
            public void onAdError(String msg, int errorCode) {
                mHjNativeAdListener.onADError(msg, errorCode);
            }
        }, new NativeEventListener() {
            @Override
            public void onAdClose() {
                Logger.error("HjNativeAd :onAdClose closeLimitTime:" + closeLimitTime * 1000);
                // The deadline is now plus the seconds times 1000, stored under the same key that
                // the check at the start of loadSspAd reads.
                ProxyCacheUtils.putLong("wk_close_limit_time" + adSlotId, System.currentTimeMillis() + (closeLimitTime * 1000));
            }

            @Override
            public void onAdClick() {
                Logger.error("HjNativeAd :onAdClick clickLimitTime:" + clickLimitTime * 1000);
                ProxyCacheUtils.putLong("wk_click_limit_time" + adSlotId, System.currentTimeMillis() + (clickLimitTime * 1000));
            }
        });

    }

    /**
     * Creates the GDT NativeAD only when none exists, so any call after the first requests
     * nothing.
     */
    private void loadGdtAd() {
        if (gdtNativeAD == null && mActivity != null) {
            gdtNativeAD = new NativeAD(mActivity, "YOUR_GDT_APP_ID", "YOUR_GDT_NATIVE_POS_ID", new NativeAD.NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    List<HjNativeAdDataRef> hjl = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        NativeAdAdapter adAdapter = new NativeAdAdapter();
                        list.get(i);
                        hjl.add(adAdapter);
                    }
                    mHjNativeAdListener.onADLoaded(hjl);
                }

                @Override
                public void onNoAD(AdError adError) {
                    mHjNativeAdListener.onADError("广告返回为空", 7);
                }

                @Override
                public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
                    mHjNativeAdListener.onADError(adError.getErrorMsg(), adError.getErrorCode());

                }

                @Override
                public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                }
            });
            gdtNativeAD.loadAD(GDT_COUNT);
        }
    }

    /**
     * Must be set before loadData; the SSP callbacks call it without a null check.
     */
    public void setListener(HjNativeAdListener hjNativeAdListener) {
        this.mHjNativeAdListener = hjNativeAdListener;
    }

}
