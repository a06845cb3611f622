package com.zendalia.ssp.base.core.webdialog;

import com.zendalia.ssp.base.core.download.DownloadWorker;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.report.error.ErrorReporter;

/**
 * Receives download events for one URL submitted from the web page and removes that URL from
 * AdWebView.downloadingUrls on finish or error, so the same link can be downloaded again. Errors
 * are also passed to ErrorReporter with code -8; start, progress and pause do nothing.
 */
final class WebDownloadCallback implements DownloadWorker {
	private AdWebView adWebView;
    /**
     * The untrimmed URL, matching the entry added to downloadingUrls.
     */
    private String url;

    WebDownloadCallback(AdWebView ref, String url) {
        this.adWebView = ref;
        this.url = url;
    }

    @Override
    public final void onStart(DownloadItem item) {
    }

    @Override
    public final void onFinish(DownloadItem item) {
        this.adWebView.downloadingUrls.remove(this.url);
    }

    @Override
    public final void onError(String errMsg) {
        this.adWebView.downloadingUrls.remove(this.url);
        ErrorReporter.getInstance().report(null, -8, errMsg);
    }

    @Override
    public final void onProgress(DownloadItem item) {
    }

    @Override
    public final void onPause() {
    }
}
