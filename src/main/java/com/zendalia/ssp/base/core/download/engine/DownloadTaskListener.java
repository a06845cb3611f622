/*
 * Receives a download task's lifecycle events, each carrying the affected DownloadItem; onError
 * also gets a message string.
 */
package com.zendalia.ssp.base.core.download.engine;

import com.zendalia.ssp.base.core.download.model.DownloadItem;

/**
 * DownloadTask's listener.
 */
public interface DownloadTaskListener {

    void onStart(DownloadItem item);

    void onProgress(DownloadItem item);

    void onStop(DownloadItem item);

    void onComplete(DownloadItem item);

    void onError(DownloadItem item, String msg);
}
