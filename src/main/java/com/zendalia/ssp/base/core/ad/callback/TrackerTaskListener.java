/*
 * Single callback signalling that a tracker reporting task has finished.
 */
package com.zendalia.ssp.base.core.ad.callback;

public interface TrackerTaskListener {

    /**
     * tracker上报任务完成
     */
    void onTrackerTaskFinished();
}
