/*
 * Forwards GDT interstitial callbacks to an InterstitialListener and tags ready ads with type 2.
 * On click or close it stores a per-slot deadline (now plus the configured seconds) under the gdt
 * click or close key. Open and leave-application events do nothing.
 */
package com.zendalia.fs.ad.gdt;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.listener.InterstitialListener;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.comm.util.AdError;

final class GdtInterstitialAdListener implements InterstitialADListener {

    private InterstitialListener listener;
    private GdtAdSlotConfig gdtBean;

    GdtInterstitialAdListener(InterstitialListener listener, GdtAdSlotConfig gdtBean) {
        this.listener = listener;
        this.gdtBean = gdtBean;
    }

    @Override
    public final void onADReceive() {
        if (this.listener != null) {
            // The type is set before onAdReady so it is already in place when the listener reacts;
            // the WK insert wrapper uses 1.
            this.listener.setAdType(2);
            this.listener.onAdReady();
        }
    }

    @Override
    public final void onNoAD(AdError error) {
        if (listener != null) {
            // Only the message and code reach the listener; unlike the banner listener, nothing is
            // logged here.
            listener.onAdError(error.getErrorMsg(), error.getErrorCode());
        }
    }

    @Override
    public final void onADExposure() {
        if (listener != null) {
            listener.onDisplayAd();
        }
    }

    @Override
    public final void onADClicked() {
        // For clickLimitTime 10, a click at time T stores T plus 10000 ms; the deadline is written
        // whether or not a listener is set.
        ProxyCacheUtils.putLong("gdt_click_limit_time" + gdtBean.adSlotId
                , (System.currentTimeMillis() + gdtBean.clickLimitTime * 1000));
        if (listener != null) {
            listener.onClickAd();
        }
    }

    @Override
    public final void onADLeftApplication() {
        // 广告将要离开应用时回调
    }

    @Override
    public final void onADClosed() {
        // Unlike the banner listener, onCloseAd is called here without a close type.
        ProxyCacheUtils.putLong("gdt_close_limit_time" + gdtBean.adSlotId
                , (System.currentTimeMillis() + gdtBean.closeLimitTime * 1000));
        if (listener != null) {
            listener.onCloseAd();
        }
    }

    @Override
    public final void onADOpened() {
        // 广告被打开时回调
    }
}
