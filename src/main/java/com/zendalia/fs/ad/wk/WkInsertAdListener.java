/*
 * Forwards WK insert ad events to an InterstitialListener, tags ready ads with type 1 and logs
 * error codes. Click and close each store a per-slot deadline of now plus the configured seconds
 * under the wk click or close key.
 */
package com.zendalia.fs.ad.wk;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.listener.InterstitialListener;
import com.zendalia.fs.ad.model.WkAdSlotConfig;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.ssp.sdk.listener.AdListener;

final class WkInsertAdListener implements AdListener {

    private InterstitialListener listener;
    private WkAdSlotConfig slotConfig;

    WkInsertAdListener(InterstitialListener listener, WkAdSlotConfig slotConfig) {
        this.listener = listener;
        this.slotConfig = slotConfig;
    }

    @Override
    public final void onDisplayAd() {
        if (listener != null) {
            listener.onDisplayAd();
        }
    }

    @Override
    public final void onClickAd(int clickArea) {
        // For clickLimitTime 20, a click at T stores T plus 20000 ms; this is written before the
        // listener check and regardless of it.
        ProxyCacheUtils.putLong("wk_click_limit_time" + slotConfig.adSlotId
                , (System.currentTimeMillis() + slotConfig.clickLimitTime * 1000));
        if (listener != null) {
            listener.onClickAd();
        }
    }

    @Override
    public final void onCloseAd(int closeType) {
        // Unlike the WK banner listener, every close type sets the deadline, and the type is not
        // passed on.
        ProxyCacheUtils.putLong("wk_close_limit_time" + slotConfig.adSlotId
                , (System.currentTimeMillis() + slotConfig.closeLimitTime * 1000));
        if (listener != null) {
            listener.onCloseAd();
        }
    }

    @Override
    public final void onAdReady() {
        if (listener != null) {
            // Type 1 is set before onAdReady, the same as the shortcut in WkInsertAd.loadAd.
            listener.setAdType(1);
            listener.onAdReady();
        }
    }

    @Override
    public final void onAdError(String msg, int code) {
        // Only the code is logged; the message goes on to the listener.
        Logger.error("WkInsertAd onAdErrorCode:" + code);
        if (listener != null) {
            listener.onAdError(msg, code);
        }
    }
}
