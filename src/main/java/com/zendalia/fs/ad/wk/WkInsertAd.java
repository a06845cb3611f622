/*
 * Wraps the WK InsertAd for one slot. loadAd reuses an ad that is already ready and reports it
 * straight to the listener with type 1; otherwise it loads, and the attached WkInsertAdListener
 * reports the result. showAd displays the ad, isReady asks the SDK, and onDestroy clears and drops
 * it so later calls do nothing.
 */
package com.zendalia.fs.ad.wk;

import android.app.Activity;

import com.zendalia.fs.ad.listener.InterstitialListener;
import com.zendalia.fs.ad.model.WkAdSlotConfig;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.ssp.sdk.normal.InsertAd;

public final class WkInsertAd {

    private InsertAd insertAd;
    private InterstitialListener listener;

    public WkInsertAd(Activity activity, WkAdSlotConfig wkBean, InterstitialListener listener) {
        this.listener = listener;
        try {
            if (insertAd == null) {
                insertAd = new InsertAd(activity, wkBean.adSlotId);
                insertAd.setHjAdListener(new WkInsertAdListener(listener, wkBean));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadAd() {
        if (insertAd != null) {
            Logger.error("WkInsertAd:  loadAd");
            if (!insertAd.isAdReady()) {
                Logger.error("WkInsertAd: not Ready need load");
                insertAd.loadAd();
            } else {
                // A ready ad is reported synchronously here, with the same type and call order as
                // WkInsertAdListener.onAdReady, so callers see one sequence whichever way
                // readiness arrives.
                if (listener != null) {
                    Logger.error("WkInsertAd:  onAdReady");
                    listener.setAdType(1);
                    listener.onAdReady();
                }
            }
        }
    }

    public final void showAd() {
        if (insertAd != null) {
            Logger.error("WkInsertAd wk ::  showAd");
            insertAd.showAd();
        }
    }

	public final boolean isReady() {
		if (insertAd != null) {
			return insertAd.isAdReady();
		}
		return false;
	}

    public final void onDestroy() {
        if (insertAd != null) {
            // The SDK ad is cleared before the reference is dropped.
            insertAd.clearAd();
            insertAd = null;
        }
    }

}
