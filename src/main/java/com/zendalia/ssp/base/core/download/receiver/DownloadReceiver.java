/*
 * Routes download-notification actions, network changes and package installs to the
 * DownloadManager through one shared receiver instance. registerReceiver registers that instance
 * under three filters, each only while its static filter field is null, so repeated calls add
 * nothing. unregisterReceiver clears the fields and removes the instance, so a later registration
 * starts fresh. onReceive hands every broadcast to a single-thread pool, where the URL extra is
 * looked up and the action chooses the manager call.
 */
package com.zendalia.ssp.base.core.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.zendalia.ssp.base.core.ad.thread.ThreadPools;
import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.util.Logger;

public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Each filter field also acts as a flag that its registration has been made; null means that
     * filter is not registered.
     */
    private static IntentFilter mPackageIntentFilter;
    private static IntentFilter mDownloadIntentFilter;
    private static IntentFilter mNetWorkChangeIntentFilter;

    /**
     * One instance serves all three filters, so a single Context.unregisterReceiver call removes
     * every registration at once.
     */
    private static DownloadReceiver mReceiver = new DownloadReceiver();

    public static final String ACTION_DOWNLOAD_PAUSE = "com.ssp.download.action.ACTION_DOWNLOAD_PAUSE";
    public static final String ACTION_DOWNLOAD_CONTINUE = "com.ssp.download.action.ACTION_DOWNLOAD_CONTINUE";
    public static final String ACTION_DOWNLOAD_INSTALL = "com.ssp.download.action.ACTION_DOWNLOAD_INSTALL";
    public static final String ACTION_DOWNLOAD_OPEN = "com.ssp.download.action.ACTION_DOWNLOAD_OPEN";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.ssp.download.action.ACTION_CANCEL_DOWNLOAD";

    /**
     * Extra keys that onReceive reads from the action intents; senders must use the same keys.
     */
    public static final String PACKAGE_NAME = "package_name";
    public static final String DOWNLOAD_URL = "download_url";
    public static final String NOTIFICATION_ID = "notification_id";


    /**
     * Synchronized with unregisterReceiver so the null checks and field writes of two calls cannot
     * interleave. Any exception is printed and swallowed, so callers never see a registration
     * failure.
     */
    public static synchronized void registerReceiver(Context context) {
        try {
            if (mPackageIntentFilter == null) {
                mPackageIntentFilter = new IntentFilter();
                // Package broadcasts carry a package: URI, and a filter with no data scheme would
                // match none of them.
                mPackageIntentFilter.addDataScheme("package");
                mPackageIntentFilter.addAction("android.intent.action.PACKAGE_ADDED");
                context.registerReceiver(mReceiver, mPackageIntentFilter);
            }

            if (mDownloadIntentFilter == null) {
                mDownloadIntentFilter = new IntentFilter();
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_PAUSE);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_CONTINUE);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_INSTALL);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_OPEN);
                mDownloadIntentFilter.addAction(ACTION_CANCEL_DOWNLOAD);
                // From Android 13, RECEIVER_NOT_EXPORTED limits these custom actions to broadcasts
                // sent from within this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(mReceiver, mDownloadIntentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Before 13: only senders with the signature permission that the manifest declares
                    context.registerReceiver(mReceiver, mDownloadIntentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
            }

            if (mNetWorkChangeIntentFilter == null) {
                mNetWorkChangeIntentFilter = new IntentFilter();
                mNetWorkChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(mReceiver, mNetWorkChangeIntentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the fields first lets the next registerReceiver register all three filters again.
     * If the instance was never registered, the platform's exception is printed and ignored.
     */
    public static synchronized void unregisterReceiver(Context context) {
        try {
            if (mPackageIntentFilter != null) {
                mPackageIntentFilter = null;
            }
            if (mDownloadIntentFilter != null) {
                mDownloadIntentFilter = null;
            }
            if (mNetWorkChangeIntentFilter != null) {
                mNetWorkChangeIntentFilter = null;
            }
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        ThreadPools.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {
                final String action = intent.getAction();
                String downloadUrl = intent.getStringExtra(DOWNLOAD_URL);
                DownloadManager mgr = DownloadManager.getInstance(context);
                // The lookup runs for every action, including connectivity and package broadcasts
                // that carry no URL. Only the pause, continue, install and cancel cases use the
                // item.
                DownloadItem item = mgr.findByUrl(downloadUrl);
                switch (action) {
                    case ACTION_DOWNLOAD_PAUSE:
                        DownloadManager.getInstance(context).pauseTask(item);
                        break;
                    case ACTION_DOWNLOAD_CONTINUE:
                        DownloadManager.getInstance(context).startDownload(item);
                        break;
                    case ACTION_DOWNLOAD_INSTALL:
                        DownloadManager.getInstance(context).installApk(item);
                        break;
                    case ACTION_DOWNLOAD_OPEN:
                        String packageName = intent.getStringExtra(PACKAGE_NAME);
                        // -1 is passed on when the sender set no notification id.
                        int notificationId = intent.getIntExtra(NOTIFICATION_ID, -1);
                        DownloadManager.getInstance(context).openApp(packageName, notificationId);
                        break;
                    case ACTION_CANCEL_DOWNLOAD:
                        DownloadManager.getInstance(context).cancelTask(item);
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // Any connectivity change re-runs the manager's init with true.
                        DownloadManager.getInstance(context).init(true);
                        break;
                    case Intent.ACTION_PACKAGE_ADDED:
                        // The scheme-specific part of a package: URI is the package name, e.g.
                        // package:com.example.app gives com.example.app.
                        String data = intent.getData().getSchemeSpecificPart();
                        DownloadManager.getInstance(context).onAppInstalled(data);
                        break;
                }
                Logger.debug("DownloadReceiver Action   :  " + action);
            }
        });
    }
}
