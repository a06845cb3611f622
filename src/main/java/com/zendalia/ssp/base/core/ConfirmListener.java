/*
 * Handles the confirm button of the download dialog: it reports state 34, then starts the download
 * for the ad this listener was built with.
 */
package com.zendalia.ssp.base.core;

import android.content.DialogInterface;

import com.zendalia.ssp.base.core.request.json.AdRequest;

final class ConfirmListener implements DialogInterface.OnClickListener {
    private AdManager2 adManager;
    private AdRequest adItem;

    ConfirmListener(AdManager2 adManager, AdRequest request) {
        this.adManager = adManager;
        this.adItem = request;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        adManager.onClickAdStateChang(34);
        adManager.startDownload(adItem);
    }
}
