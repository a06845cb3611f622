// Stand-in for Youdao's ad SDK (com.youdao.sdk): a reward video. loadAd answers on the main looper
// (onSuccess then the event listener's onReady, or onFail for an empty placement id); play() opens
// a dialog with a "Youdao video" text (onPlayStart, onImpression), the video then ends at once
// (onPlayEnd); a click on the text is onClick, dismissing the dialog is onClosed.
package com.youdao.sdk.video;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.youdao.sdk.nativeads.NativeErrorCode;
import com.youdao.sdk.nativeads.RequestParameters;

public class YouDaoVideo {
    private final String placementId;
    private final String userId;
    private final Context context;
    private final YouDaoVideoListener listener;
    private YouDaoVideoEventListener events;
    private final Handler main = new Handler(Looper.getMainLooper());
    private VideoAd ad;
    private Dialog dialog;

    public YouDaoVideo(String placementId, String userId, Context context, YouDaoVideoListener listener) {
        this.placementId = placementId;
        this.userId = userId;
        this.context = context;
        this.listener = listener;
    }

    public void setmYouDaoVideoEventListener(YouDaoVideoEventListener events) {
        this.events = events;
    }

    public void loadAd(RequestParameters parameters) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.onFail(NativeErrorCode.NETWORK_NO_FILL);
                    return;
                }
                ad = new VideoAd(placementId);
                listener.onSuccess(ad);
                events.onReady(ad);
            }
        });
    }

    public void play() {
        if (ad == null) {
            return;
        }
        final VideoAd played = ad;
        TextView view = new TextView(context);
        view.setText("Youdao video " + placementId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                events.onClick(played);
            }
        });
        dialog = new Dialog(context);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                events.onClosed(played);
            }
        });
        dialog.show();
        events.onPlayStart(played);
        events.onImpression(played);
        main.post(new Runnable() {
            @Override
            public void run() {
                events.onPlayEnd(played, userId);
            }
        });
    }

    public void destroy() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        ad = null;
    }

    public interface YouDaoVideoListener {
        void onFail(NativeErrorCode errorCode);

        void onSuccess(VideoAd videoAd);
    }

    public interface YouDaoVideoEventListener {
        void onReady(VideoAd videoAd);

        void onError(VideoAd videoAd, NativeErrorCode errorCode);

        void onPlayStart(VideoAd videoAd);

        void onPlayStop(VideoAd videoAd);

        void onPlayEnd(VideoAd videoAd, String userId);

        void onImpression(VideoAd videoAd);

        void onClick(VideoAd videoAd);

        void onClosed(VideoAd videoAd);
    }
}
