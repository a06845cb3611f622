// Stand-in for Tencent's ad SDK (com.qq.e): a splash ad, fetched and shown when constructed. On the
// main looper: an empty position id gets onNoAD; else a "GDT splash" text fills the container
// (onADPresent, onADExposure, onADTick), a click on it is onADClicked, and after 5 s it is removed
// (onADDismissed).
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    static final long SHOW_MILLIS = 5000;

    public SplashAD(final Activity activity, final ViewGroup container, String appId, final String posId,
                    final SplashADListener listener, int fetchDelay) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(5004, "没有广告"));
                    return;
                }
                final TextView ad = new TextView(activity);
                ad.setText("GDT splash " + posId);
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onADPresent();
                listener.onADExposure();
                // onADTick is called only once here, with the full 5 s, whereas the Tencent SDK
                // calls it repeatedly as the countdown runs; fetchDelay is ignored, whereas the
                // Tencent SDK uses it as the longest wait for an ad.
                listener.onADTick(SHOW_MILLIS);
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(ad);
                        listener.onADDismissed();
                    }
                }, SHOW_MILLIS);
            }
        });
    }
}
