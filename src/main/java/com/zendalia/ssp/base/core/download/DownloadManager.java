/*
 * Singleton that owns app downloads keyed by URL. items maps each URL to its record, and tasks
 * holds the DownloadTask running for it; presence in tasks is what prevents a second start.
 * Callbacks from DownloadTask save the record, refresh the notification and pass the event to the
 * item's own listener task. Completion starts the install, and PACKAGE_ADDED marks the item
 * installed and sends its trackers. getInstance must run before the static isAppInstalled and
 * openApp, since they use the static context it sets.
 */
package com.zendalia.ssp.base.core.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.download.db.DownloadDbHelper;
import com.zendalia.ssp.base.core.download.engine.DownloadTaskListener;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.ssp.base.util.DeviceInfo;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the app downloads: one DownloadTask per URL, the items kept in DownloadDbHelper, a
 * notification per item whose taps are DownloadReceiver's broadcasts, then install and open.
 * Item states: 1 downloading, 3 paused, 4 failed, 5 downloaded, 6 installed, 7 cancelled.
 */
public final class DownloadManager implements DownloadTaskListener {

    private static DownloadManager instance;
    private static Context context;

    private final DownloadDbHelper db;
    private final NotificationManager notificationManager;
    /**
     * Every known download, including downloaded and installed ones, until it is cancelled.
     */
    private final Map<String, DownloadItem> items = new ConcurrentHashMap<String, DownloadItem>();
    /**
     * A key here means a download is running for that URL.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

    private DownloadManager(Context ctx) {
        context = ctx.getApplicationContext();
        db = DownloadDbHelper.getInstance(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // init(false) only loads records; nothing is resumed at creation.
        init(false);
    }

    public static synchronized DownloadManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new DownloadManager(ctx);
        }
        return instance;
    }

    /**
     * Drops the expired downloads, loads the stored ones and, when resume is set and a network is
     * up, restarts those that were cut off (failed, or downloading when the process ended).
     */
    public synchronized void init(boolean resume) {
        // query(true) yields the expired records; the loaded copy is cancelled when there is one,
        // so that a running task sees state 7.
        for (DownloadItem item : db.query(true)) {
            Logger.debug("下载已过期 : " + item.getDownloadUrl());
            cancelTask(items.containsKey(item.getDownloadUrl()) ? items.get(item.getDownloadUrl()) : item);
        }
        for (DownloadItem item : db.query(false)) {
            // Items already in memory win over stored copies, keeping their live state and task
            // links.
            if (!items.containsKey(item.getDownloadUrl())) {
                items.put(item.getDownloadUrl(), item);
            }
        }
        // A network type of -1 is taken as no network.
        if (resume && DeviceInfo.getNetworkType() != -1) {
            for (DownloadItem item : items.values()) {
                // State 1 here is a download cut off with the process; startDownload skips any
                // item that still has a running task.
                if (item.getCurrentState() == 4 || item.getCurrentState() == 1) {
                    startDownload(item);
                }
            }
        }
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the app, through the download's deep link when it has one that resolves, and sends
     * the open (and deep link) trackers of the download it came from.
     */
    public static boolean openApp(String packageName, int notificationId) {
        // -1 means there is no notification to clear.
        if (notificationId != -1) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
        // Only items that are at least downloaded (state 5 or more) match, by package name.
        DownloadItem item = instance == null ? null : instance.findByPackage(packageName);
        try {
            Intent intent = null;
            if (item != null && !TextUtils.isEmpty(item.getDeepLinkPath())) {
                intent = Intent.parseUri(item.getDeepLinkPath(), Intent.URI_INTENT_SCHEME);
                // A deep link that no activity handles falls back to the launch intent, and its
                // deep link trackers are not sent.
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    intent = null;
                } else {
                    sendTracks(item.getDeepLinkTracker());
                }
            }
            if (intent == null) {
                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
            if (intent == null) {
                return false;
            }
            // Needed because context is the application context, not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (item != null) {
                sendTracks(item.getOpenTracker());
                if (item.getTask() != null) item.getTask().onOpened();
            }
            return true;
        } catch (Exception e) {
            Logger.error("打开应用失败 : " + packageName + " " + e);
            return false;
        }
    }

    /**
     * A new URL is stored and started; a known one is installed when downloaded, opened when
     * installed, and otherwise (re)started, its events now going to the new item's task.
     */
    public synchronized void submitDownload(DownloadItem item) {
        DownloadItem old = items.get(item.getDownloadUrl());
        if (old == null) {
            // Default path is the cache download directory plus the encoded URL and .apk, so the
            // same URL always maps to the same file.
            if (TextUtils.isEmpty(item.getSavePath())) {
                item.setSavePath(com.zendalia.ssp.base.SdkUtils.getCacheDir(com.zendalia.ssp.base.SdkUtils.isSdcardMounted(), "download")
                        + CodecUtils.encode(item.getDownloadUrl()) + ".apk");
            }
            items.put(item.getDownloadUrl(), item);
            db.save(item);
            sendTracks(item.getClickTracker());
            startDownload(item);
            return;
        }
        // Events of the existing record now go to the new caller's task.
        old.setTask(item.getTask());
        // Checks run in this order: a running download, an installed app, a downloaded file, and
        // otherwise a restart. So a state 6 item whose app was removed is reinstalled from its
        // file when the file is still there.
        if (tasks.containsKey(old.getDownloadUrl())) {
            SdkUtils.showToast("正在下载...");
        } else if (old.getCurrentState() == 6 && isAppInstalled(old.resolvePackageName(context))) {
            openApp(old.resolvePackageName(context), -1);
        } else if (old.getCurrentState() >= 5 && new File(old.getSavePath()).exists()) {
            installApk(old);
        } else {
            startDownload(old);
        }
    }

    public boolean isDownloading(String url) {
        return tasks.containsKey(url);
    }

    public DownloadItem findByUrl(String url) {
        return url == null ? null : items.get(url);
    }

    private DownloadItem findByPackage(String packageName) {
        for (DownloadItem item : items.values()) {
            if (item.getCurrentState() >= 5 && TextUtils.equals(packageName, item.resolvePackageName(context))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Runs a DownloadTask for the item unless one runs already; it resumes from the bytes on disk.
     */
    public synchronized void startDownload(DownloadItem item) {
        // The task is put into tasks before process() is called, so a repeated call sees the key
        // and returns.
        if (item == null || tasks.containsKey(item.getDownloadUrl())) {
            return;
        }
        DownloadTask task = new DownloadTask(item);
        task.setListener(this);
        tasks.put(item.getDownloadUrl(), task);
        task.process();
    }

    public void pauseTask(DownloadItem item) {
        stopTask(item, 3);
    }

    /**
     * Stops the download and drops its task, record, notification and file.
     */
    public void cancelTask(DownloadItem item) {
        stopTask(item, 7);
    }

    /**
     * Sets the stop state; a running DownloadTask sees it at its next read and calls onStop itself.
     */
    private void stopTask(DownloadItem item, int state) {
        if (item == null) {
            return;
        }
        // The state is set before the check, so a running task sees it.
        item.setCurrentState(state);
        if (!tasks.containsKey(item.getDownloadUrl())) {
            // With no task running, the stop takes effect right away.
            onStop(item);
        }
    }

    /**
     * Hands the file to the package installer; the install counts as failed until its package is added.
     */
    public void installApk(DownloadItem item) {
        if (item == null) {
            return;
        }
        // Marked as failed first; onAppInstalled clears the mark when the package appears.
        db.addInstallFailed(item.getName(), item.resolvePackageName(context));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(item.getSavePath())), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("安装失败 : " + e);
        }
    }

    /**
     * PACKAGE_ADDED: the download of that package is installed.
     */
    public void onAppInstalled(String packageName) {
        DownloadItem item = findByPackage(packageName);
        if (item == null) {
            return;
        }
        db.removeInstallFailed(packageName);
        // State 6 lets submitDownload open the app instead of downloading it again.
        item.setCurrentState(6);
        db.save(item);
        sendTracks(item.getInstalledTracker());
        notifyItem(item, "安装完成，点击打开", DownloadReceiver.ACTION_DOWNLOAD_OPEN, true);
        if (item.getTask() != null) item.getTask().onInstalled(item);
    }

    @Override
    public void onStart(DownloadItem item) {
        db.save(item);
        notifyItem(item, "正在下载 " + percent(item) + "%，点击暂停", DownloadReceiver.ACTION_DOWNLOAD_PAUSE, false);
        if (item.getTask() != null) item.getTask().onStart(item);
    }

    @Override
    public void onProgress(DownloadItem item) {
        notifyItem(item, "正在下载 " + percent(item) + "%，点击暂停", DownloadReceiver.ACTION_DOWNLOAD_PAUSE, false);
        if (item.getTask() != null) item.getTask().onProgress(item);
    }

    @Override
    public void onStop(DownloadItem item) {
        tasks.remove(item.getDownloadUrl());
        // Cancel drops record, notification and file; any other stop, such as a pause, keeps the
        // record and partial file so the download can resume.
        if (item.getCurrentState() == 7) {
            items.remove(item.getDownloadUrl());
            db.delete(item.getDownloadUrl());
            // The notification id is the URL's hashCode, as in notifyItem.
            notificationManager.cancel(item.getDownloadUrl().hashCode());
            if (item.getSavePath() != null && new File(item.getSavePath()).delete()) {
                Logger.debug("删除下载文件 : " + item.getSavePath());
            }
            return;
        }
        db.save(item);
        notifyItem(item, "已暂停 " + percent(item) + "%，点击继续", DownloadReceiver.ACTION_DOWNLOAD_CONTINUE, false);
        if (item.getTask() != null) item.getTask().onPause();
    }

    @Override
    public void onComplete(DownloadItem item) {
        // Removed from tasks first, so the item no longer counts as downloading.
        tasks.remove(item.getDownloadUrl());
        db.save(item);
        sendTracks(item.getDownloadedTracker());
        if (item.getIcon() == null) {
            // The icon is read from the downloaded APK only once, for the notification.
            item.setIcon(loadApkIcon(item.getSavePath()));
        }
        notifyItem(item, "下载完成，点击安装", DownloadReceiver.ACTION_DOWNLOAD_INSTALL, true);
        if (item.getTask() != null) item.getTask().onFinish(item);
        installApk(item);
    }

    @Override
    public void onError(DownloadItem item, String msg) {
        tasks.remove(item.getDownloadUrl());
        db.save(item);
        notifyItem(item, "下载失败，点击重试", DownloadReceiver.ACTION_DOWNLOAD_CONTINUE, false);
        if (item.getTask() != null) item.getTask().onError(msg);
    }

    private static int percent(DownloadItem item) {
        // Multiplies before dividing, so 2500000 of 10000000 bytes gives 25; an unknown total of 0
        // or less shows 0.
        return item.getTotalFileSize() <= 0 ? 0 : (int) (item.getLocalFileSize() * 100 / item.getTotalFileSize());
    }

    /**
     * Shows the item's notification; a tap sends the action to DownloadReceiver, a swipe of an
     * unfinished download cancels it.
     */
    private void notifyItem(DownloadItem item, String text, String action, boolean done) {
        int id = item.getDownloadUrl().hashCode();
        // One builder per item, so later updates keep the first when time.
        if (item.getBuilder() == null) {
            item.setBuilder(new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis()));
        }
        // FLAG_IMMUTABLE exists from API 23, so it is added only there; FLAG_UPDATE_CURRENT
        // refreshes the extras of an earlier PendingIntent with the same id.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // setPackage limits the broadcast to this app's receivers.
        Intent intent = new Intent(action).setPackage(context.getPackageName())
                .putExtra(DownloadReceiver.DOWNLOAD_URL, item.getDownloadUrl())
                .putExtra(DownloadReceiver.NOTIFICATION_ID, id);
        if (DownloadReceiver.ACTION_DOWNLOAD_OPEN.equals(action)) {
            intent.putExtra(DownloadReceiver.PACKAGE_NAME, item.resolvePackageName(context));
        }
        Intent cancel = new Intent(DownloadReceiver.ACTION_CANCEL_DOWNLOAD).setPackage(context.getPackageName())
                .putExtra(DownloadReceiver.DOWNLOAD_URL, item.getDownloadUrl());
        // Only a running download is ongoing and cannot be swiped away; finished items auto-cancel
        // on tap, and an unfinished one that is swiped sends the cancel broadcast.
        item.getBuilder().setSmallIcon(done ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
                .setLargeIcon(item.getIcon())
                .setContentTitle(item.getName())
                .setContentText(text)
                .setOngoing(DownloadReceiver.ACTION_DOWNLOAD_PAUSE.equals(action))
                .setAutoCancel(done)
                .setContentIntent(PendingIntent.getBroadcast(context, id, intent, flags))
                .setDeleteIntent(done ? null : PendingIntent.getBroadcast(context, id, cancel, flags));
        notificationManager.notify(id, item.getBuilder().getNotification());
    }

    private static Bitmap loadApkIcon(String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            return null;
        }
        // sourceDir must point at the archive for loadIcon to read the icon of an APK that is not
        // installed.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = path;
        Drawable icon = info.applicationInfo.loadIcon(pm);
        // An icon that is not a bitmap gives null.
        return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
    }

    /**
     * Sends a tracker list stored as its Arrays.toString text, e.g. "[http://a, http://b]".
     */
    private static void sendTracks(String trackers) {
        // Two characters or fewer is "[]" or shorter, so there are no trackers.
        if (TextUtils.isEmpty(trackers) || trackers.length() <= 2) {
            return;
        }
        // Strips the brackets and splits on ", "; the HashSet drops duplicate URLs.
        TrackManager.sendTracks(new HashSet<String>(Arrays.asList(trackers.substring(1, trackers.length() - 1).split(", "))));
    }
}
