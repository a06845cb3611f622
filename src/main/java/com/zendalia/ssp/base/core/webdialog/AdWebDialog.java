/*
 * Shows an ad landing page full screen in a title-less AlertDialog whose content is the view built
 * by AdWebView, and forwards the dialog's and page's events to a ClickAdListener as numeric
 * states. showUrl opens the dialog, sizes its window, attaches the page view and then loads the
 * URL. Page start or finish sends the request's click tracks once, depending on mAd.maxRetries.
 * Dismissing the dialog destroys the WebView, and the back key steps back through the page history
 * before it closes the dialog.
 */
package com.zendalia.ssp.base.core.webdialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zendalia.ssp.base.core.ad.callback.ClickAdListener;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.util.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class AdWebDialog implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener,
        DialogInterface.OnShowListener, AdWebView.WebViewListener {
    /**
     * Receives state 1 on show, 3 on page start, 4 on page finish and 2 on dismiss; it may stay
     * null, since every call checks it.
     */
    private ClickAdListener listener;//监听广告打开状态的接口
    private Context context;
    private AlertDialog dialog;
    private AdWebView webPage;
    /**
     * Read and updated by the page callbacks: autoRefresh is set once the click tracks have been
     * sent.
     */
    private AdRequest mAd;//广告对象

    public AdWebDialog(Context context, AdRequest ref) {
        this.context = context;
        this.mAd = ref;
        // Any exception is only printed, which can leave dialog null; showUrl then does nothing.
        try {
            this.webPage = new AdWebView(this.context, this);

            this.dialog = new AlertDialog.Builder(this.context).create();
            this.dialog.setOnKeyListener(this);
            this.dialog.setOnShowListener(this);
            this.dialog.setOnDismissListener(this);
            // Window features must be requested before the dialog gets content, so this comes
            // before any show.
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void showUrl(String url) {
        // Showing a dialog over an Activity that is finishing can fail with a bad window token, so
        // the call is dropped.
        if (this.context != null && this.context instanceof Activity && ((Activity) this.context).isFinishing()) {
            return;
        }
        // A call while the dialog is already showing is ignored, so its URL is not loaded.
        if (this.dialog != null && !this.dialog.isShowing()) {
            Window window = this.dialog.getWindow();
            if (window == null) {
                Logger.warn("window == null");
                return;
            } else if (this.webPage.getView() == null) {
                // getView returns null when AdWebView could not build its layout: nothing is shown.
                return;
            } else {
                // show() comes first because AlertDialog builds its own layout when first shown,
                // which would replace content set earlier.
                this.dialog.show();
                WindowManager.LayoutParams params = window.getAttributes();
                // -1 is MATCH_PARENT, so the window fills the screen in both directions.
                params.width = -1;
                params.height = -1;
                window.setAttributes(params);
                this.dialog.setContentView(this.webPage.getView(), new ViewGroup.LayoutParams(-1, -1));
                // Let the page's input fields take focus and show the soft keyboard
                this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                // The URL is loaded only after the page view is attached to the shown dialog.
                this.webPage.loadUrl(url);
                return;
            }
        } else {
            return;
        }
    }

    public final void setListener(ClickAdListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        if (this.listener != null) {
            this.listener.onClickAdStateChang(1);
        }

    }

    @Override
    public final void onWebPageStarted() {
        if (listener != null) {
            this.listener.onClickAdStateChang(3);
        }
        // With maxRetries 1 and autoRefresh false, the tracks from buildUrls(1) go out here.
        // autoRefresh is set first, so later page starts or finishes on this request do not send
        // them again.
        if (mAd.maxRetries == 1L && !mAd.autoRefresh) {
            Logger.debug("web 页开始加载   页面开始加载发送点击监播");
            mAd.autoRefresh = true;
            TrackManager.getInstance();
            TrackManager.sendTracks(mAd.buildUrls(1));
        }
    }

    @Override
    public final void onWebPageFinished() {
        if (this.listener != null) {
            this.listener.onClickAdStateChang(4);
        }
        // Same pattern as page start, but for maxRetries 2: the tracks go out once the first page
        // finishes loading.
        if (mAd.maxRetries == 2L && !mAd.autoRefresh) {
            Logger.debug("web 页加载完毕   页面加载完毕之后发送点击监播");
            mAd.autoRefresh = true;
            TrackManager.getInstance();
            TrackManager.sendTracks(mAd.buildUrls(1));
        }
    }

    /**
     * Reached from the toolbar's close button and from AdWebView.destroy; the isShowing check
     * makes the second of these a no-op.
     */
    @Override
    public final void onWebPageClose() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

    }

    /**
     * Destroying the page here calls onWebPageClose again, but the dialog is no longer showing, so
     * nothing loops.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (this.listener != null) {
            this.listener.onClickAdStateChang(2);
        }
        this.webPage.destroy();
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only a back key release with history to go back to is consumed. Otherwise it returns
        // false and the dialog handles back itself, closing. goBack runs only for the release, so
        // one press takes one step.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && this.webPage.goBack();
    }
}
