/*
 * Forwards the download events of an ad's app download to its AdManager2 as click-ad states: 16
 * start, 17 finished, 18 error, 19 installed, 20 opened.
 */
package com.zendalia.ssp.base.core;

import com.zendalia.ssp.base.core.download.DownloadWorker;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.report.error.ErrorReporter;

final class AdDownloadWorker implements DownloadWorker {
    private AdManager2 adManager;

    AdDownloadWorker(AdManager2 adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onError(String requestContent) {
        adManager.onClickAdStateChang(18);

        // An error is also reported with code -8 against the manager's own mErrorInfo, so it
        // carries that ad's error context.
        ErrorReporter.getInstance().report(adManager.mErrorInfo, -8, requestContent);
    }

    @Override
    public void onStart(DownloadItem downloadBeans) {
        adManager.onClickAdStateChang(16);
    }

    // 下载完毕
    @Override
    public void onFinish(DownloadItem downloadBeans) {
        adManager.onClickAdStateChang(17);
    }


    @Override
    public void onInstalled(DownloadItem downloadItem) {
        adManager.onClickAdStateChang(19);
    }

    @Override
    public void onOpened() {
        adManager.onClickAdStateChang(20);
    }

}
