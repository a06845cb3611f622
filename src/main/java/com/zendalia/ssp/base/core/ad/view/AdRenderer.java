/*
 * Contract for the component that requests ads, creates and fills ad views, loads images into
 * views, handles clicks and reports trackers. Results of a request come back through the
 * AdListener2 passed to requestAd. Click state and tracker completion go to the listeners set
 * through the two setter methods.
 */
package com.zendalia.ssp.base.core.ad.view;

import android.content.Context;
import android.view.View;

import com.zendalia.ssp.base.core.ad.callback.AdListener2;
import com.zendalia.ssp.base.core.ad.callback.ClickAdListener;
import com.zendalia.ssp.base.core.ad.callback.TrackerTaskListener;
import com.zendalia.ssp.base.core.report.error.ErrorInfo;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.request.json.RequestParams;

public interface AdRenderer {

    /**
     * 请求广告
     */
    void requestAd(RequestParams mRequestParams, ErrorInfo mErrorInfo, AdListener2 mAdListener2);

    /**
     * 加载图片
     */
    void loadImage(final View target, final String url);

    /**
     * 创建view
     */
    AdView createAdView(Context context, int width, int height);

    /**
     * 点击广告
     */
    void clickAd(final AdRequest ad);

    /**
     * 设置广告点击监听
     */
    void setClickAdListener(ClickAdListener listener);

    /**
     * 上报tracker
     */
    void reportTracker(final AdRequest ad, final int which);

    /**
     * Listener told when tracker reporting finishes, the counterpart of reportTracker.
     */
    void setTrackerTaskListener(TrackerTaskListener taskListener);
}
