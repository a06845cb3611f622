/*
 * Holds the mutable state of one download: its URL, save path, byte counts, state code, tag,
 * trackers, app details and notification builder. DownloadTask, RangeDownloadRequest and
 * DownloadDbHelper all read and change the same object, so a change to a size or to the state is
 * seen by each of them. Equality and hashing use only downloadUrl, so two items with the same URL
 * count as the same entry in collections.
 */
package com.zendalia.ssp.base.core.download.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.download.DownloadWorker;

public final class DownloadItem {

    /**
     * Starts empty rather than null, but setDownloadUrl can still store null, and equals and
     * hashCode handle that case.
     */
    private String downloadUrl = "";
    private String description;
    private String savePath;
    /**
     * localFileSize counts bytes already written to savePath; totalFileSize is the expected
     * total, where 0 means none has been recorded yet.
     */
    private long localFileSize;
    private long totalFileSize;
    /**
     * DownloadTask writes only while this is 1, sets 4 on failure and 5 on completion, and treats
     * 3, 4 and 7 as stopped.
     */
    private int currentState;
    private DownloadWorker task;
    private String downloadedTracker;
    private String installedTracker;
    private String openTracker;
    private String clickTracker;
    private String deepLinkTracker;

    private String deepLinkPath;
    private String name;
    private Bitmap icon;
    /**
     * The default is 24 hours in milliseconds, 86,400,000. DownloadDbHelper adds this value to
     * start_time to decide expiry.
     */
    private long expirationTime = 24 * 3600 * 1000L;
    private String packageName;
    private NotificationCompat.Builder builder;
    private String eTag;
    private int type = 2;


    public String getDeepLinkTracker() {
        return deepLinkTracker;
    }

    public void setDeepLinkTracker(String deepLinkTracker) {
        this.deepLinkTracker = deepLinkTracker;
    }

    public void setDeepLinkPath(String deepLinkPath) {
        this.deepLinkPath = deepLinkPath;
    }

    public String getDeepLinkPath() {
        return deepLinkPath;
    }

    public DownloadWorker getTask() {
        return task;
    }

    public void setTask(DownloadWorker task) {
        this.task = task;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The package name is read from the archive at savePath the first time and cached. When the
     * archive can't be parsed the result is empty, and because an empty name is not treated as
     * cached, the next call reads the archive again.
     */
    public String resolvePackageName(Context context) {
        if (TextUtils.isEmpty(packageName)) {
            String savePath = this.savePath;
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageArchiveInfo(savePath, PackageManager.GET_ACTIVITIES);
            packageName = packageInfo == null ? "" : packageInfo.applicationInfo.packageName;
        }
        return packageName;
    }


    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getDownloadedTracker() {
        return downloadedTracker;
    }

    public void setDownloadedTracker(String downloadedTracker) {
        this.downloadedTracker = downloadedTracker;
    }

    public String getInstalledTracker() {
        return installedTracker;
    }

    public void setInstalledTracker(String installedTracker) {
        this.installedTracker = installedTracker;
    }

    public String getOpenTracker() {
        return openTracker;
    }

    public void setOpenTracker(String openTracker) {
        this.openTracker = openTracker;
    }

    public String getClickTracker() {
        return clickTracker;
    }

    public void setClickTracker(String clickTracker) {
        this.clickTracker = clickTracker;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void setBuilder(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public long getLocalFileSize() {
        return localFileSize;
    }

    public void setLocalFileSize(long localFileSize) {
        this.localFileSize = localFileSize;
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(long totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    @Override
    public String toString() {
        return "DownloadItem{" +
                "downLoadUrl='" + downloadUrl + '\'' +
                ", description='" + description + '\'' +
                ", savePath='" + savePath + '\'' +
                ", downloadedTracker='" + downloadedTracker + '\'' +
                ", installedTracker='" + installedTracker + '\'' +
                ", openTracker='" + openTracker + '\'' +
                ", name='" + name + '\'' +
                ", clickTracker='" + clickTracker + '\'' +
                ", expirationTime=" + expirationTime +
                ", packageName='" + packageName + '\'' +
                ", builder=" + builder +
                ", localFileSize=" + localFileSize +
                ", totalFileSize=" + totalFileSize +
                ", currentState=" + currentState +
                ", eTag='" + eTag + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Items are compared by URL alone. When this item's downloadUrl is null, the method
        // returns false for every argument, and hashCode falls back to identity.
        if (downloadUrl != null && obj instanceof DownloadItem) {
            return downloadUrl.equals(((DownloadItem) obj).downloadUrl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return downloadUrl == null ? super.hashCode() : downloadUrl.hashCode();
    }

}
