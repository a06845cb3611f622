// Stand-in for Tencent's ad SDK (com.qq.e): a banner view. loadAD answers on the main looper: an
// empty position id gets onNoAD, else a "GDT banner" text is shown (onADReceiv, onADExposure); a
// click on the view is onADClicked, a click on its close mark (setShowClose) is onADClosed.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {
    private final String posId;
    private BannerADListener listener;
    private boolean showClose;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.posId = posId;
    }

    public void setADListener(BannerADListener listener) {
        this.listener = listener;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(5004, "没有广告"));
                    return;
                }
                removeAllViews();
                TextView ad = new TextView(getContext());
                ad.setText("GDT banner " + posId);
                ad.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                addView(ad);
                if (showClose) {
                    TextView close = new TextView(getContext());
                    close.setText("×");
                    close.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeAllViews();
                            listener.onADClosed();
                        }
                    });
                    addView(close);
                }
                listener.onADReceiv();
                listener.onADExposure();
            }
        });
    }
}
