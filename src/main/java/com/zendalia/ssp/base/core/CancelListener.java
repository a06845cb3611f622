/*
 * Reports state 33 to AdManager2's click listener when the download confirmation dialog is
 * cancelled without pressing a button.
 */
package com.zendalia.ssp.base.core;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    private AdManager2 adManager;

    CancelListener(AdManager2 adManager) {
        this.adManager = adManager;
    }


    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        adManager.onClickAdStateChang(33);
    }
}
