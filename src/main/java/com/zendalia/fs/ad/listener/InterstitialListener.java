/*
 * Adds setAdType, which the wrappers call before onAdReady to tag the source (2 for GDT, 1 for
 * WK).
 */
package com.zendalia.fs.ad.listener;

import com.zendalia.fs.sdk.listener.HjAdListener;

public interface InterstitialListener extends HjAdListener {

	void setAdType(int type);
}
