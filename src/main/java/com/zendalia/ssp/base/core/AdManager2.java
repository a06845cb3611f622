/*
 * Handles an ad for the renderer: it forwards ad requests to AdRequestManager, reports display,
 * click and deep-link events through TrackManager, and routes each click. A click first tries the
 * deep link in adUrl. Only when that fails does it fall back on requestMode, using the userAgent
 * field as the target for the browser, the download or the in-app web dialog. On some network
 * types a download first shows a confirmation dialog, and that dialog's listeners call back into
 * onClickAdStateChang and startDownload.
 */
package com.zendalia.ssp.base.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zendalia.ssp.base.core.ad.callback.AdListener2;
import com.zendalia.ssp.base.core.ad.callback.ClickAdListener;
import com.zendalia.ssp.base.core.ad.callback.TrackerTaskListener;
import com.zendalia.ssp.base.core.ad.view.AdRenderer;
import com.zendalia.ssp.base.core.ad.view.AdView;
import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.DownloadWorker;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.report.error.ErrorInfo;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.adrequest.AdRequestManager;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;
import com.zendalia.ssp.base.core.view.AdLayout;
import com.zendalia.ssp.base.core.view.image.ImageLoader;
import com.zendalia.ssp.base.core.webdialog.AdWebDialog;
import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.ssp.base.util.DeviceInfo;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import java.net.URISyntaxException;
import java.util.Arrays;

public class AdManager2 implements AdRenderer {
    /**
     * Used to resolve and launch deep-link intents, to build the confirmation dialog and to obtain
     * DownloadManager; because launched intents carry FLAG_ACTIVITY_NEW_TASK, this need not be an
     * Activity.
     */
    private Context mContext;
    private TrackerTaskListener trackerListener;
    /**
     * May stay null: onClickAdStateChang checks for that, and the same listener is handed to
     * AdWebDialog so its events arrive at one place.
     */
    private ClickAdListener clickListener;

    public AdManager2(Context context) {
        mContext = context;
    }


    /**
     * 设置track回调
     */
    @Override
    public final synchronized void setTrackerTaskListener(TrackerTaskListener listener) {
        this.trackerListener = listener;
    }


    /**
     * 设置点击回调
     */
    @Override
    public final void setClickAdListener(ClickAdListener listener) {
        this.clickListener = listener;
    }

    ErrorInfo mErrorInfo;

    @Override
    public final synchronized void requestAd(RequestParams param, ErrorInfo error, AdListener2 listener) {
        this.mErrorInfo = error;
        // The result reaches the caller only through listener; this method returns as soon as the
        // request has been forwarded to the shared request manager.
        AdRequestManager.getInstance().requestAd(param, error, listener);
    }

    /**
     * Passes a click-state code to the listener, or does nothing when none is set; in this package
     * 32 means the download dialog was shown, 33 declined or cancelled, and 34 confirmed.
     */
    final void onClickAdStateChang(int callbackState) {
        if (clickListener == null) {
            return;
        }

        clickListener.onClickAdStateChang(callbackState);

    }

    /**
     * Builds a DownloadItem from the ad and submits it. Tracker URLs for states 3, 4 and 5 travel
     * with the item as Arrays.toString text, for example "[u1, u2]", so the download side can
     * report them later.
     */
    final void startDownload(AdRequest adItem) {
        // With maxRetries 3 the click is reported now; with 4 its click URLs are stored on the
        // item instead, leaving the report to the download side.
        if (adItem.maxRetries == 3) {
            reportTracker(adItem, 1);
        }


        DownloadManager downloadManager = DownloadManager.getInstance(mContext);
        DownloadItem downloadItem = new DownloadItem();
        // Callers in this package reach here only through clickAd, which has already returned
        // early on an empty userAgent.
        downloadItem.setName(CodecUtils.safeName(adItem.userAgent));
        downloadItem.setDownloadUrl(adItem.userAgent.trim());
        downloadItem.setDeepLinkPath(adItem.adUrl);
        // 下载完成
        downloadItem.setDownloadedTracker(Arrays.toString(adItem.buildUrls(3).toArray()));
        // 安装完成
        downloadItem.setInstalledTracker(Arrays.toString(adItem.buildUrls(4).toArray()));
        //  打开
        downloadItem.setOpenTracker(Arrays.toString(adItem.buildUrls(5).toArray()));
        // The deep-link tracker is attached only when a deep link exists, matching the deep-link
        // path set above.
        if (!TextUtils.isEmpty(adItem.adUrl)) {
            /* deeplink */
            downloadItem.setDeepLinkTracker(Arrays.toString(adItem.buildUrls(6).toArray()));
        }

        if (adItem.maxRetries == 4) {
            downloadItem.setClickTracker(Arrays.toString(adItem.buildUrls(1).toArray()));
        }

        // The worker holds this manager so that download callbacks can reach back into it.
        DownloadWorker worker = new AdDownloadWorker(this);
        downloadItem.setTask(worker);

        downloadManager.submitDownload(downloadItem);
    }


    @Override
    public final synchronized void reportTracker(AdRequest adItem, int state) {

        if (adItem == null) {
            return;
        }


        switch (state) {
            // 展示
            case 0:
                if (adItem.clickable) return;
                adItem.clickable = true;
                Logger.debug("广告展示:" + Logger.formatTime(System.currentTimeMillis()));
                break;
            // 点击
            case 1:
                if (adItem.autoRefresh) return;
                adItem.autoRefresh = true;
                Logger.debug("广告点击:" + Logger.formatTime(System.currentTimeMillis()));
                break;
            // DeepLink打开
            case 6:
                if (adItem.debugMode) return;
                adItem.debugMode = true;
                Logger.debug("广告DeepLink打开:" + Logger.formatTime(System.currentTimeMillis()));
                break;
            default:
                break;
        }

        TrackManager trackManager = TrackManager.getInstance();
        // The URLs come from the ad for this exact state, and the outcome goes to whatever tracker
        // listener is current at send time.
        trackManager.sendTracksWithCallback(state, this.trackerListener, adItem.buildUrls(state));
    }


    /**
     * 加载图片
     */
    @Override
    public final void loadImage(View view, String url) {
        ImageLoader.loadImage(view, url);
    }


    @Override
    public final AdView createAdView(Context context, int width, int height) {
        return new AdLayout(context, width, height);
    }

    @Override
    public final void clickAd(AdRequest adItem) {
        Logger.debug("clickAd----" + Logger.formatTime(System.currentTimeMillis()));
        String url = adItem.adUrl;
        if (!TextUtils.isEmpty(url)) {
            try {
                // URI_INTENT_SCHEME accepts intent: URIs as well as plain schemes. Clearing the
                // component and selector and adding BROWSABLE limits matches to activities that
                // accept browsable links.
                Intent popIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                popIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                popIntent.setComponent(null);
                popIntent.setSelector(null);
                popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Resolving first lets an unhandled link fall through to normal click handling
                // instead of throwing.
                if (mContext.getPackageManager().resolveActivity(popIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    mContext.startActivity(popIntent);
                    Logger.info("DeepLink 跳转成功   ：  " + url);


                    // Reports both click and deep-link open, then returns so that no fallback
                    // action runs as well.
                    reportTracker(adItem, 1);
                    reportTracker(adItem, 6);
                    return;
                } else {
                    Logger.error("DeepLink NotFound  :  " + url);
                }
            } catch (ActivityNotFoundException e2) {
                Logger.error("DeepLink NotFound  :  " + url);
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
                Logger.error("DeepLink NotFound  :  " + url);
            }
        }

        // A network type of -1 is treated as no connection: a toast is shown and nothing is
        // tracked.
        if (DeviceInfo.getNetworkType() == -1) {
            Logger.error("点击广告时当前网络不可用");
            SdkUtils.showToast("无网络");
            return;
        }

        if (TextUtils.isEmpty(adItem.userAgent)) {
            Logger.error("点击地址为空");
            return;
        }

        // Mode 3 opens the browser, 2 opens or downloads an app, and 1 shows the web dialog; any
        // other value does nothing.
        switch (adItem.requestMode) {
            // 浏览器打开
            case 3:
                reportTracker(adItem, 1);
                DeviceInfo.openUrlInBrowser(adItem.userAgent);
                break;
            // 下载或打开应用
            case 2: {
                String appId = adItem.appId.trim();
                boolean installed = false;

                DownloadManager downloadManager = DownloadManager.getInstance(mContext);
                // An installed app is opened instead of downloaded, and this branch sends no click
                // tracker.
                boolean isInstall = downloadManager.isAppInstalled(appId);

                if (isInstall) {
                    DownloadManager downloadManager2 = DownloadManager.getInstance(mContext);
                    boolean openOk = downloadManager2.openApp(appId, -1);
                    if (openOk) {
                        Logger.debug("打开 已安装 app--->" + appId);
                    }
                    installed = true;
                }

                if (!installed) {
                    // Confirmation is asked only when the network type is not 2 and the
                    // "dwlconfirm" preference, true by default, is set. Otherwise the download
                    // starts at once.
                    if (DeviceInfo.getNetworkType() != 2 && SdkUtils.getAdInfoPrefs().getBoolean("dwlconfirm", true)) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                .setTitle("提示")
                                .setMessage("确认使用移动网络进行下载？")
                                .setNegativeButton("取消", new NegativeListener(this))
                                .setPositiveButton("确认", new ConfirmListener(this, adItem))
                                .setOnCancelListener(new CancelListener(this))
                                .create();
                        if (alertDialog != null) {
                            boolean isTypeSystemAlert = false;
                            if ("ASDK".equals("SSP_SDK")) {
                                if (!(mContext instanceof Activity)) {
                                    isTypeSystemAlert = true;
                                }
                            }
                            if (isTypeSystemAlert) {
                                Window window = alertDialog.getWindow();
                                if (window != null) {
                                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                }
                            }
                            if (!alertDialog.isShowing()) {
                                alertDialog.show();
                            }
                            // Reported after show, so the listener learns the click is waiting on
                            // the user.
                            onClickAdStateChang(32);
                        }
                    } else {
                        startDownload(adItem);
                    }
                }
                break;
            }
            // 内部网页打开
            case 1:
                String clickUrl = adItem.userAgent;
                if ("SSP_SDK".equalsIgnoreCase("SSP_SDK")) {
                    // The dialog receives the same click listener, so web-dialog events reach the
                    // host like other click states.
                    AdWebDialog dlg = new AdWebDialog(mContext, adItem);
                    dlg.setListener(clickListener);
                    dlg.showUrl(clickUrl);
                }
                break;
        }
    }


}
