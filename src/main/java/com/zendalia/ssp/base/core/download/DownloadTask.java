/*
 * Downloads one item's remote file into its save path, resuming where the earlier attempt stopped
 * when it can. createTask builds a RangeDownloadRequest for the item, and onResponse then checks
 * the response's ETag, or the URL when there is none, against the tag recorded on the item. If the
 * tags differ it resets both sizes and calls process() again; otherwise it appends the body to the
 * file, counting bytes into localFileSize and notifying the listener. The item's currentState is
 * shared with outside code: copying goes on only while it stays 1. Failed reads, request errors,
 * network errors and a size mismatch all end in fail.
 */
package com.zendalia.ssp.base.core.download;

import android.text.TextUtils;

import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.task.response.ResponseData;
import com.zendalia.ssp.base.core.download.engine.DownloadTaskListener;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DownloadTask extends AbstractAdTask {

    private DownloadTaskListener listener;
    private DownloadItem      item;

    DownloadTask(DownloadItem item) {
        this.item = item;
    }

    public void setListener(DownloadTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected BaseRequest createTask() {
        return new RangeDownloadRequest(item);
    }

    @Override
    public void onResponse(ResponseData data) throws Exception {
        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            String ETag = "";
            try {
                ETag = data.getConnection().getHeaderField("ETag");
            } catch (Exception e) {
                e.printStackTrace();
            }
            long totalLength = data.getLength();
            // A missing header and a failed lookup both end up empty here, so the URL stands in as
            // the tag and resumes match for as long as the URL stays the same.
            if (TextUtils.isEmpty(ETag)) {
                ETag = item.getDownloadUrl();
            }

            // A totalFileSize of 0 means no earlier attempt was recorded, so this response's
            // length becomes the expected size and its tag is kept for later resumes.
            if (item.getTotalFileSize() == 0) {
                item.setTotalFileSize(totalLength);
                item.setETag(ETag);
            } else {
                if (!ETag.equals(item.getETag())) {
                    // the remote file changed, so the download starts over
                    item.setTotalFileSize(0);
                    item.setLocalFileSize(0);
                    Logger.info("reDownLoad");
                    process();
                    return;
                }
            }

            // Any code other than 206 means the server ignored the Range header and is sending the
            // whole file. Example: with 500 bytes on disk and a 200 reply of 2000 bytes, local
            // becomes 0 and total becomes 2000, so the old file is deleted below and written again
            // from the start.
            if (data.getCode() != 206) {
                item.setLocalFileSize(0);
                item.setTotalFileSize(totalLength);
            }

            File fp = new File(item.getSavePath());
            // With nothing counted as written, a leftover file is removed so that the append below
            // starts from an empty file.
            if (item.getLocalFileSize() == 0 && fp.exists()) {
                if (fp.delete()) {
                    Logger.debug("删除文件成功");
                } else {
                    Logger.error("删除文件失败");
                }
            }

            if (listener != null)
                listener.onStart(item);
            item.setCurrentState(1);

            // The file is opened in append mode, so resumed bytes land after the ones already on
            // disk.
            outputStream = new FileOutputStream(fp, true);
            byte[] buffer = new byte[2048];
            int len;
            inputStream = new BufferedInputStream(data.getInputStream());
            long lastNotifyTime = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                // stop as soon as the state was changed from outside
                if (item.getCurrentState() != 1) {
                    break;
                }
                outputStream.write(buffer, 0, len);
                item.setLocalFileSize(item.getLocalFileSize() + len);
                long currentTimeMillis = System.currentTimeMillis();
                // Progress is sent at most once a second, and because lastNotifyTime starts at 0
                // the first chunk always reports.
                if (currentTimeMillis - lastNotifyTime > 1000) {
                    if (listener != null)
                        listener.onProgress(item);
                    lastNotifyTime = currentTimeMillis;
                }
            }

            int state = item.getCurrentState();
            switch (state) {
                case 3:
                case 4:
                case 7:
                    if (listener != null) {
                        listener.onStop(item);
                    }
                    break;
                default:
                    // Completion needs a nonzero total that equals the bytes counted. Example: a
                    // total of 2000 recorded earlier, 500 bytes found on disk and a 206 body of
                    // 1500 bytes give a local size of 2000, so the state becomes 5.
                    if (item.getTotalFileSize() != 0 && item.getTotalFileSize() == item.getLocalFileSize()) {
                        item.setCurrentState(5);
                        if (listener != null) {
                            listener.onComplete(item);
                        }
                    } else {
                        fail("File Size Cannot Match !");
                    }
                    break;
            }

        } catch (IOException e) {
            fail("下载失败 : " + Logger.stackTraceToString(e));
            e.printStackTrace();
        } finally {
            com.zendalia.ssp.base.SdkUtils.closeQuietly(inputStream, outputStream);
        }

    }

    @Override
    public void onFailed(String eroMsg, int eroCode) {
        Logger.error("----- onErrorReceived -----");
        Logger.error("----- eroCode : " + eroCode);
        Logger.error("----- eroMsg : " + eroMsg);
        fail("下载失败 : eroCode : " + eroCode + " , eroMsg : " + eroMsg);
    }

    @Override
    public void onNetworkError() {
        Logger.error("----- onNetworkError -----");
        fail("网络错误");
    }

    /**
     * Shows a retry toast, sets state 4 and sends the listener the reason with the URL added.
     */
    private void fail(String reason) {
        SdkUtils.showToast("下载失败，请重试");
        item.setCurrentState(4);
        if (listener != null) {
            listener.onError(item, reason + "\n DownloadUrl : " + item.getDownloadUrl());
        }
    }

}
