/*
 * Wraps a GDT InterstitialAD: the constructor creates it and installs a forwarding listener,
 * loadAd requests an ad, showAd displays it, and onDestroy releases it.
 */
package com.zendalia.fs.ad.gdt;

import android.app.Activity;

import com.zendalia.fs.ad.listener.InterstitialListener;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.qq.e.ads.interstitial.InterstitialAD;

public final class GdtInterstitialAd {

    private InterstitialAD interstitialAd;

    public GdtInterstitialAd(Activity activity, GdtAdSlotConfig gdtBean, InterstitialListener adListener) {
        // If construction throws, the exception is printed and interstitialAd stays null, so every
        // later method does nothing.
        try {
            interstitialAd = new InterstitialAD(activity, gdtBean.appId, gdtBean.adSlotId);
            interstitialAd.setADListener(new GdtInterstitialAdListener(adListener, gdtBean));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadAd() {
        if (interstitialAd != null) {
            interstitialAd.loadAD();
        }
    }

    public final void showAd() {
        if (interstitialAd != null) {
            try {
                // Exceptions from show are printed and swallowed instead of reaching the caller.
                interstitialAd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }
}
