/*
 * Handles the cancel button of the download dialog by reporting state 33, the same code a dialog
 * cancel produces.
 */
package com.zendalia.ssp.base.core;

import android.content.DialogInterface;

final class NegativeListener implements DialogInterface.OnClickListener {
    private AdManager2 adManager;

    NegativeListener(AdManager2 adManager) {
        this.adManager = adManager;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        adManager.onClickAdStateChang(33);
    }
}
