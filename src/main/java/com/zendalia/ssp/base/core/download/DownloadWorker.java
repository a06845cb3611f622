/*
 * Callbacks for one download's lifecycle. Only start, finish and error must be implemented; the
 * progress, pause, installed and opened events do nothing unless overridden.
 */
package com.zendalia.ssp.base.core.download;

import com.zendalia.ssp.base.core.download.model.DownloadItem;

/**
 * The events DownloadManager forwards to item.getTask(); a caller overrides the ones it needs.
 */
public interface DownloadWorker {

    void onStart(DownloadItem item);

    /** The file is complete (before installing). */
    void onFinish(DownloadItem item);

    void onError(String errMsg);

    default void onProgress(DownloadItem item) {
    }

    default void onPause() {
    }

    default void onInstalled(DownloadItem item) {
    }

    default void onOpened() {
    }
}
