/*
 * Extends ImageView to play animated GIF bytes through android.graphics.Movie, falling back to
 * normal ImageView drawing when no movie is set or drawing is paused. setGifData decodes the bytes
 * and resets the clock. onDraw picks the frame from elapsed uptime modulo the duration, scales it
 * to the GIF size or the view size, and invalidates itself to draw the next frame.
 * beginUpdate/endUpdate pause and resume this loop, while setImageBitmap and free drop the movie.
 */
package com.zendalia.ssp.base.core.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that also plays GIF data (android.graphics.Movie), scaled into the GIF size.
 */
public class AdImageView extends ImageView {

    public enum DisplayMode {
        /** 拉伸铺满 GIF 尺寸 */
        FILL
    }

    private DisplayMode displayMode = DisplayMode.FILL;
    private Movie movie;
    /**
     * Uptime of the first drawn frame; 0 means not started, and onDraw sets it on the next draw.
     */
    private long movieStart;
    private int gifWidth;
    private int gifHeight;
    private boolean updating;

    public AdImageView(Context context) {
        super(context);
        // Movie 不能在硬件加速的画布上绘制
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    public void setGifSize(int width, int height) {
        gifWidth = width;
        gifHeight = height;
    }

    public void setGifData(byte[] data) {
        // A null movie, from null or undecodable data, makes onDraw fall back to ImageView
        // drawing.
        movie = data == null ? null : Movie.decodeByteArray(data, 0, data.length);
        movieStart = 0;
        // While updating, the redraw is left to endUpdate, which invalidates.
        if (!updating) {
            invalidate();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        movie = null;
        super.setImageBitmap(bm);
    }

    /** 暂停绘制, 直到 endUpdate */
    public void beginUpdate() {
        updating = true;
    }

    public void endUpdate() {
        updating = false;
        invalidate();
    }

    /** 停止播放并释放 GIF */
    public void free() {
        movie = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Movie m = movie;
        if (m == null || updating || m.width() <= 0 || m.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = m.duration();
        // Example: with a duration of 1200 ms and 2500 ms elapsed, the frame time is 100. A
        // duration of 0 always shows time 0.
        m.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        // A GIF size of 0 or less falls back to the view's current width and height.
        float w = gifWidth > 0 ? gifWidth : getWidth();
        float h = gifHeight > 0 ? gifHeight : getHeight();
        canvas.save();
        if (displayMode == DisplayMode.FILL) {
            canvas.scale(w / m.width(), h / m.height());
        }
        m.draw(canvas, 0, 0);
        canvas.restore();
        // Requesting another draw straight away keeps the animation running for as long as a movie
        // is set.
        invalidate();
    }
}
