/*
 * Builds the page view for the ad dialog and drives its WebView. The root FrameLayout stacks the
 * WebView, with a bottom margin of one toolbar height, a full-size error overlay, and a
 * four-button toolbar at the bottom; a thin progress bar is added at the top on first progress.
 * The WebViewClient sends tel and sms links to the system, keeps the user on http(s) and reports
 * page start and finish to WebViewListener. The DownloadListener submits file downloads to
 * DownloadManager and tracks pending URLs in downloadingUrls, which WebDownloadCallback clears.
 */
package com.zendalia.ssp.base.core.webdialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class AdWebView implements View.OnClickListener {
    /**
     * Created lazily by the chrome client on the first progress report below 100, not in the
     * constructor.
     */
    private ProgressBar plProgressbar;
    /**
     * Shown by onReceivedError and hidden by onPageFinished only when no error was recorded since
     * the page started.
     */
    private ViewGroup errorView;
    /**
     * onClick matches buttons by index into this array. Each tag also names its icon asset,
     * zendalia_ad/<tag>.png, so renaming a tag needs the asset renamed too.
     */
    private static final String[] buttonTags = new String[]{"back", "forward", "refesh", "close"};
    /**
     * Drives every size in the layout; the constructor sets it to 14% of the first value from
     * SdkUtils.getScreenSize, e.g. 1080 gives 151.
     */
    private int toolbarHeight;
    /**
     * Assigned only after the whole layout is built, so an IOException while building leaves it
     * null and getView returns null.
     */
    private ViewGroup rootView;
    private WebViewListener listener;//广告监听接口
    private Context context;
    private WebView webView;

    /**
     * URLs submitted to DownloadManager and not yet finished or failed. The contains check keeps
     * each URL in it once; WebDownloadCallback removes entries.
     */
    ArrayList<String> downloadingUrls = new ArrayList<>();

    AdWebView(Context ctx, WebViewListener listener) {
        this.toolbarHeight = (int) (SdkUtils.getScreenSize(ctx, true)[0] * 0.14D);
        this.listener = listener;
        try {
            this.context = ctx;
            FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(-1, -1);
            // The bottom margin keeps page content from sitting under the toolbar, which overlaps
            // the frame's bottom edge.
            webParams.setMargins(0, 0, 0, this.toolbarHeight);
            FrameLayout flContent = new FrameLayout(this.context);
            this.webView = new WebView(this.context);
            this.webView.setInitialScale(0);
            final Context ctx1 = this.context;
            final WebView wv = this.webView;
            WebViewClient webViewClient = new WebViewClient() {
                // Set to 200 at each page start and overwritten by onReceivedError; onPageFinished
                // reads it to decide whether to hide the error view.
                private int errorCode;

                @Override
                public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Logger.debug("shouldOverrideUrlLoading   :   " + url);
                    Intent intent;
                    // tel links open the dialer with the number and are never loaded in the
                    // WebView.
                    if (url.startsWith("tel:")) {
                        intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                        if (AdWebView.this.context != null) {
                            AdWebView.this.context.startActivity(intent);
                        }

                        return true;
                    } else if (!url.startsWith("smsto:") && !url.startsWith("sms:")) {
                        // Any other non-http(s) scheme is swallowed: returning true with no load
                        // means nothing happens.
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            return true;
                        } else {
                            try {
                                int type = view.getHitTestResult().getType();
                                // An anchor hit is loaded explicitly in this view. Every other type,
                                // and any exception, returns false so the WebView loads the URL
                                // itself.
                                if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                                    Logger.info("shouldOverrideUrlLoading    超链     ：   " + url);
                                    view.loadUrl(url);
                                    return true;
                                } else if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
                                    Logger.info("shouldOverrideUrlLoading     302    ：   " + url);
                                    return false;
                                } else {
                                    return false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                    } else {
                        intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        if (AdWebView.this.context != null) {
                            AdWebView.this.context.startActivity(intent);
                        }

                        return true;
                    }
                }

                @Override
                public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    Logger.info("onPageStarted     页面开始加载    ：   " + url);
                    this.errorCode = 200;
                    if (AdWebView.this.listener != null) {
                        AdWebView.this.listener.onWebPageStarted();
                    }

                }

                @Override
                public final void onPageFinished(WebView view, String url) {
                    Logger.info("onPageFinished     页面加载完成    ：   " + url);
                    if (this.errorCode == 200) {
                        // An error recorded after onPageStarted keeps the overlay visible even
                        // though the page reports finished.
                        AdWebView.this.errorView.setVisibility(View.INVISIBLE);
                    }

                    if (AdWebView.this.listener != null) {
                        AdWebView.this.listener.onWebPageFinished();
                    }

                }

                @Override
                public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    this.errorCode = errorCode;
                    AdWebView.this.errorView.setVisibility(View.VISIBLE);
                    Logger.debug("onReceivedError() \n errorCode:" + errorCode + "\n description" + description + "\n failingUrl" + failingUrl);
                }

                @Override
                public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling the handler stops the load on any SSL certificate error; the page
                    // does not proceed.
                    handler.cancel();
                }
            };
            WebChromeClient chromeClient = new WebChromeClient() {
                // Progress last pushed to the bar; updates are throttled against it.
                private int lastProgress;

                @Override
                public final void onProgressChanged(WebView view, int newProgress) {
                    Logger.debug("newProgress:" + newProgress);
                    // Reaching 100 hides the bar and resets lastProgress to 0, so the next load's
                    // progress is measured from zero.
                    if (newProgress > 99) {
                        if (AdWebView.this.plProgressbar != null) {
                            AdWebView.this.plProgressbar.setVisibility(View.INVISIBLE);
                            this.lastProgress = 0;
                            AdWebView.this.plProgressbar.setProgress(this.lastProgress);
                        }
                    } else if (AdWebView.this.plProgressbar == null) {
                        // This creating call does not set a progress value; bar updates start with
                        // the next report.
                        AdWebView.this.plProgressbar = new ProgressBar(AdWebView.this.context, null, android.R.attr.progressBarStyleHorizontal);
                        // The ClipDrawable clips the color horizontally (orientation 1) from the
                        // start edge by level, which ProgressBar sets from progress.
                        ClipDrawable pd = new ClipDrawable(new ColorDrawable(Color.parseColor("#ff8800")), Gravity.START, 1);
                        AdWebView.this.plProgressbar.setProgressDrawable(pd);
                        // The bar is one fifteenth of the toolbar height, e.g. 151 gives 10 px,
                        // pinned to the top of the root.
                        AdWebView.this.rootView.addView(AdWebView.this.plProgressbar, new FrameLayout.LayoutParams(-1, AdWebView.this.toolbarHeight / 15, Gravity.TOP));
                    } else if (newProgress - this.lastProgress > 4) {
                        this.lastProgress = newProgress;
                        AdWebView.this.plProgressbar.setProgress(this.lastProgress);
                        AdWebView.this.plProgressbar.setVisibility(View.VISIBLE);
                    }

                }
            };
            final WebSettings webViewSettings = wv.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets an https page load some http subresources from Android
                // 5.0 on.
                webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            webViewSettings.setSupportZoom(true);
            webViewSettings.setJavaScriptEnabled(true);
            webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webViewSettings.setBuiltInZoomControls(true);
            // Wide viewport with overview mode lays out the page at its declared width and zooms
            // out to fit the screen.
            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setLoadWithOverviewMode(true);
            webViewSettings.setBlockNetworkImage(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // This switch is static, so it turns off remote debugging for every WebView in the
                // process.
                WebView.setWebContentsDebuggingEnabled(false);
            }

            webViewSettings.setDomStorageEnabled(true);
            // 5242880 bytes is 5 MiB of application cache, stored under the app's cache directory.
            webViewSettings.setAppCacheMaxSize(5242880L);
            webViewSettings.setAppCachePath(ctx1.getCacheDir().getAbsolutePath());
            webViewSettings.setAllowFileAccess(false);
            webViewSettings.setAppCacheEnabled(true);
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) wv.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            int densityDpi = dm.densityDpi;
            // High, xhigh and TV densities use FAR, medium uses MEDIUM and low uses CLOSE; any
            // other density keeps the WebView default.
            if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
                webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            } else if (densityDpi == DisplayMetrics.DENSITY_LOW) {
                webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
            } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            } else if (densityDpi == DisplayMetrics.DENSITY_TV) {
                webViewSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            }

            wv.setWebViewClient(webViewClient);
            wv.setWebChromeClient(chromeClient);
            wv.setHorizontalScrollBarEnabled(false);
            wv.setVerticalScrollBarEnabled(false);
            this.webView.setDownloadListener(new DownloadListener() {
                // Helper built from the last submitted download URL; it persists across calls and
                // is replaced after each submission.
                private com.zendalia.ssp.base.SdkUtils apkHelper;

                @Override
                public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                    // An empty URL or a non-positive content length starts no download.
                    if (!TextUtils.isEmpty(url) && contentLength > 0L) {
                        // A URL still in progress only shows a toast instead of being submitted
                        // twice.
                        if (AdWebView.this.downloadingUrls.contains(url)) {
                            SdkUtils.showToast("正在下载...");
                            return;
                        } else if (this.apkHelper != null && url.equals(this.apkHelper.getAppKey())
                                && DownloadManager.isAppInstalled(this.apkHelper.getPackageName())) {
                            // Same URL as the last finished download and its app is installed: open it;
                            // otherwise the URL is submitted again below
                            String appPackage1 = this.apkHelper.getPackageName();
                            DownloadManager.getInstance(AdWebView.this.context);
                            if (DownloadManager.openApp(appPackage1, -1)) {
                                Logger.debug("WebView 打开 已安装 app--->" + appPackage1);
                            }
                            return;
                        } else {
                            // The URL is added before submitting so that a callback fired during
                            // submitDownload finds it to remove.
                            AdWebView.this.downloadingUrls.add(url);
                            DownloadItem item = new DownloadItem();
                            // The stored name is the encoded URL, while the download URL is
                            // trimmed; downloadingUrls and the callback keep the untrimmed url as
                            // the key.
                            item.setName(CodecUtils.encode(url));
                            item.setDownloadUrl(url.trim());
                            item.setTask(new WebDownloadCallback(AdWebView.this, url));
                            DownloadManager manager = DownloadManager.getInstance(AdWebView.this.context);
                            manager.submitDownload(item);
                            if (!manager.isDownloading(item.getDownloadUrl())) {
                                // A finished item was installed or opened: no task runs to take the URL out
                                AdWebView.this.downloadingUrls.remove(url);
                            }
                            this.apkHelper = new com.zendalia.ssp.base.SdkUtils(url);
                            return;
                        }
                    } else {
                        return;
                    }
                }
            });
            // Children of flContent draw in order, so the error overlay covers the page and the
            // toolbar sits on top of both.
            FrameLayout flWebviewContainer = new FrameLayout(this.context);
            flWebviewContainer.addView(this.webView, new FrameLayout.LayoutParams(-1, -1));
            flContent.addView(flWebviewContainer, webParams);
            flContent.addView(this.createErrorView(), new FrameLayout.LayoutParams(-1, -1));
            flContent.addView(this.createToolbar(), new FrameLayout.LayoutParams(-1, this.toolbarHeight, Gravity.BOTTOM));
            this.rootView = flContent;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Null when the constructor failed to build the layout; AdWebDialog checks this before
     * showing.
     */
    public final View getView() {
        return this.rootView;
    }

    /**
     * Builds a white full-screen overlay with a centered image tagged hj_error; onClick treats
     * that tag as a reload.
     */
    @SuppressLint({"NewApi"})
    private View createErrorView() {
        try {
            this.errorView = new FrameLayout(this.context);
            this.errorView.setBackgroundColor(Color.parseColor("#ffffff"));
            this.errorView.setVisibility(View.INVISIBLE);
            ImageView ctx = new ImageView(this.context);
            ctx.setOnClickListener(this);
            ctx.setTag("hj_error");
            // If the asset cannot be opened, the IOException is caught below and the overlay is
            // returned without its image.
            InputStream is = this.context.getAssets().open(String.format("zendalia_ad/%s.png", "hj_error"));
            Drawable drawable = Drawable.createFromStream(is, "hj_error");
            com.zendalia.ssp.base.SdkUtils.closeQuietly(is);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                ctx.setBackgroundDrawable(drawable);
            } else {
                ctx.setBackground(drawable);
            }

            // The retry image is four toolbar heights square, e.g. 151 gives 604 px.
            int btnSize = this.toolbarHeight << 2;
            this.errorView.addView(ctx, new FrameLayout.LayoutParams(btnSize, btnSize, Gravity.CENTER));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return this.errorView;
    }

    /**
     * Unlike createErrorView, this passes IOException from asset loading to the constructor, which
     * then leaves rootView null.
     */
    @SuppressLint({"NewApi"})
    private View createToolbar() throws IOException {
        LinearLayout toolbar = new LinearLayout(this.context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < 4; ++i) {
            FrameLayout btnLayout = new FrameLayout(this.context);
            btnLayout.setTag(buttonTags[i]);
            int strokeColor = Color.rgb(248, 247, 247);
            int fillColor = Color.rgb(226, 226, 226);
            GradientDrawable normalColor = com.zendalia.ssp.base.SdkUtils.createStrokeDrawable(strokeColor, strokeColor);
            GradientDrawable pressedColor = com.zendalia.ssp.base.SdkUtils.createStrokeDrawable(fillColor, fillColor);
            StateListDrawable drawable = new StateListDrawable();
            // StateListDrawable uses the first matching state set, so the pressed entry must come
            // before the enabled-only entry.
            drawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedColor);
            drawable.addState(new int[]{android.R.attr.state_enabled}, normalColor);
            drawable.addState(new int[0], normalColor);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                btnLayout.setBackgroundDrawable(drawable);
            } else {
                btnLayout.setBackground(drawable);
            }

            btnLayout.setOnClickListener(this);
            // Zero width with equal weight 4 on all four buttons gives each a quarter of the
            // toolbar width.
            LinearLayout.LayoutParams lpBackBtn = new LinearLayout.LayoutParams(0, -1, 4.0F);
            btnLayout.setLayoutParams(lpBackBtn);
            toolbar.addView(btnLayout);
            ImageView btnImage = new ImageView(this.context);
            InputStream is = this.context.getAssets().open(String.format("zendalia_ad/%s.png", buttonTags[i]));
            Drawable iconDrawable = Drawable.createFromStream(is, buttonTags[i]);
            com.zendalia.ssp.base.SdkUtils.closeQuietly(is);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                btnImage.setBackgroundDrawable(iconDrawable);
            } else {
                btnImage.setBackground(iconDrawable);
            }

            // Icons are half the toolbar height, e.g. 151 gives 75 px, centered in their button.
            int rIcon = (int) (this.toolbarHeight * 0.5D);
            btnLayout.addView(btnImage, new FrameLayout.LayoutParams(rIcon, rIcon, Gravity.CENTER));
            // Each button except the last gets a 1 px divider at its end edge, 0.8 toolbar heights
            // tall.
            if (i != 3) {
                View line = new View(this.context);
                line.setBackgroundColor(Color.parseColor("#d5d4d4"));
                int xInset = (int) (this.toolbarHeight * 0.8D);
                btnLayout.addView(line, new FrameLayout.LayoutParams(1, xInset, Gravity.END | Gravity.CENTER_VERTICAL));
            }
        }

        return toolbar;
    }

    public final void loadUrl(String url) {
        // A null or empty URL is ignored; otherwise the back and forward history is cleared before
        // the load.
        if (this.webView != null && !TextUtils.isEmpty(url)) {
            this.webView.clearHistory();
            this.webView.loadUrl(url);
        }

    }

    @Override
    public final void onClick(View v) {
        // Tags are the toolbar names from buttonTags or hj_error from the error image; other views
        // give no match and are ignored.
        String tag = (String) v.getTag();
        if (buttonTags[0].equals(tag)) {
            this.goBack();
        } else if (buttonTags[1].equals(tag)) {
            if (this.webView != null && this.webView.canGoForward()) {
                this.webView.goForward();
            }
        } else if (!buttonTags[2].equals(tag) && !"hj_error".equals(tag)) {
            if (buttonTags[3].equals(tag) && this.listener != null) {
                this.listener.onWebPageClose();
            }
        } else if (this.webView != null) {
            this.webView.reload();
        }

    }

    /**
     * Returns whether a back step was taken; AdWebDialog.onKey uses this to consume the back key
     * or let the dialog close.
     */
    final boolean goBack() {
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the listener to close first, then destroys the WebView, so no page callbacks reach a
     * destroyed view.
     */
    final void destroy() {
        if (this.listener != null) {
            this.listener.onWebPageClose();
        }

        if (this.webView != null) {
            this.webView.destroy();
        }

    }

    /**
     * Implemented by AdWebDialog: page start and finish drive state reports and click tracks, and
     * close dismisses the dialog.
     */
    public interface WebViewListener {
        void onWebPageStarted();

        void onWebPageFinished();

        void onWebPageClose();
    }
}
