/*
 * Builds a GET request with an empty body for an item's download URL. It runs once and asks the
 * server for the bytes that follow the ones already held locally.
 */
package com.zendalia.ssp.base.core.download;

import com.zendalia.ssp.base.core.ad.thread.Task.TaskMode;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.download.model.DownloadItem;

import java.io.File;
import java.net.HttpURLConnection;

final class RangeDownloadRequest extends BaseRequest {

    private DownloadItem item;

    RangeDownloadRequest(DownloadItem item) {
        super(RequestType.GET);
        this.item = item;
    }

    @Override
    public int getPriority() {
        return TaskMode.ONE_TIME;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    protected byte[] getBody() {
        return new byte[0];
    }

    @Override
    protected String getUrl() throws Exception {
        return item.getDownloadUrl();
    }

    @Override
    protected void configureConnection(HttpURLConnection connection) {
        // When a total is recorded, the local size is read again from the file on disk, so the
        // range starts after the bytes actually present. Example: a 1024-byte file sends
        // "bytes=1024-". With no total, the current localFileSize is used as it stands.
        if (item.getTotalFileSize() != 0) {
            File temp = new File(item.getSavePath());
            if (temp.exists()) {
                item.setLocalFileSize(temp.length());
            } else {
                item.setLocalFileSize(0);
            }
        }
        connection.setRequestProperty("Range", "bytes=" + item.getLocalFileSize() + "-");
    }

}
