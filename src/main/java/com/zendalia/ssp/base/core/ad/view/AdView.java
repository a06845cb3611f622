package com.zendalia.ssp.base.core.ad.view;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.zendalia.ssp.base.core.ad.callback.AdOverlay;
import com.zendalia.ssp.base.core.request.json.AdRequest;

/**
 * A single ad view. An AdRequest is rendered into it, and text and the logo are drawn on its
 * canvas.
 */
public interface AdView {

    /**
     * 渲染广告
     */
    boolean renderAdView(AdRequest ad);

    /**
     * 设置广告view的状态监听
     */
    void setAdListener(AdOverlay adListener);

    /**
     * 返回广告view是否有广告
     */
    boolean hasAd();

    /**
     * 在view的canvas上渲染文本
     */
    RectF drawText(Canvas canvas, String text, int textSize, int margin, int padding, int gravity, boolean dropType);

    /**
     * 在view的canvas上渲染logo
     */
    void drawProgress(Canvas canvas, float level);

    /**
     * 获取广告view
     */
    View getView();
}
