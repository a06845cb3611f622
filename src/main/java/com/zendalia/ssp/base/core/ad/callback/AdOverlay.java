/*
 * Hook through which an ad view paints extras onto its own canvas.
 */
package com.zendalia.ssp.base.core.ad.callback;

import android.graphics.Canvas;

/**
 * Draws on top of an ad view's canvas (labels, close button, logo); AdLayout.onDraw calls it.
 */
public interface AdOverlay {

    void draw(Canvas canvas);
}
