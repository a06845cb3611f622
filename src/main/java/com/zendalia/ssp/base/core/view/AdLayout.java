/*
 * Renders one ad either as a full-size image or GIF, or as an icon-and-text card, and draws a logo
 * and text labels on top. renderAdView stores the request and loads the bytes the chosen form
 * needs, returning whether enough arrived. hasAd must follow it: it adds the matching child view
 * behind this layout in the parent container and binds those bytes. maxAds picks the form, 2 for
 * the image and 3 for the card. drawProgress and drawText are drawing hooks that receive a canvas,
 * while onDraw forwards to the AdOverlay set through setAdListener.
 */
package com.zendalia.ssp.base.core.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendalia.ssp.base.core.ad.callback.AdOverlay;
import com.zendalia.ssp.base.core.ad.view.AdView;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.view.image.ImageLoader;
import com.zendalia.ssp.base.core.view.widget.AdImageView;
import com.zendalia.ssp.base.util.DeviceInfo;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import java.io.IOException;
import java.io.InputStream;

public final class AdLayout extends FrameLayout implements AdView {

    /**
     * Construction size: width is the base for every size computed by scale, and both values size
     * the GIF in hasAd.
     */
    private int width;
    private int height;

    private AdOverlay overlay;

    /**
     * One Paint is shared by all drawText calls, so style, color and shadow set for one label
     * carry over to the next.
     */
    private Paint paint;

    /**
     * Set by renderAdView and read by hasAd and drawProgress; null until the first non-null
     * request.
     */
    private AdRequest adData;

    private ContentLayout contentLayout;
    private AdImageView gifView;

    /**
     * Either the remote logo loaded in renderAdView or the packaged logo loaded lazily in
     * drawProgress; recycled on detach.
     */
    private Bitmap logoBitmap;

    public AdLayout(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        paint = new Paint();
        paint.setAntiAlias(true);
        // The 00 alpha byte makes the background fully transparent, so only the overlay drawing
        // shows over the ad views behind.
        setBackgroundColor(Color.parseColor("#00ff0000"));
    }

    @Override
    public final void setAdListener(AdOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final boolean renderAdView(AdRequest requestData) {
        // A null request leaves the earlier adData untouched and reports no ad.
        if (requestData == null) {
            return false;
        }
        adData = requestData;
        SharedPreferences prefs = SdkUtils.getAdInfoPrefs();
        // The remote logo is fetched only when the prefs switch is on (default true), retryLimit
        // is exactly 1 and extraData is non-empty; otherwise drawProgress falls back to the
        // packaged asset.
        if (prefs.getBoolean("lg_swh", true) && requestData.retryLimit == 1 && !TextUtils.isEmpty(requestData.extraData)) {
            logoBitmap = ImageLoader.getBitmap(requestData.extraData);
        }

        // 2: single image or GIF, 3: icon with title and subtitle
        switch (requestData.maxAds) {
            case 2:
                long beforeTime = System.currentTimeMillis();
                Logger.info("start call ImageLoader.getByteArray() ");
                // The bytes are kept in body for hasAd to decode; missing or empty bytes make the
                // render fail.
                requestData.body = ImageLoader.getByteArray(requestData.slotId);
                Logger.info("end call ImageLoader.getByteArray() cast " + (System.currentTimeMillis() - beforeTime));
                return requestData.body != null && requestData.body.length > 0;
            case 3:
                InputStream is = null;
                final DeviceInfo info = requestData.networkType;
                try {
                    info.compressedData = ImageLoader.getByteArray(info.androidId);
                    // With no ssid, the right image comes from a packaged asset; otherwise its
                    // bytes are loaded from ssid.
                    if (TextUtils.isEmpty(info.ssid)) {
                        // requestMode 0, 1 or 2 picks its own asset, and 3 or more maps to 1; e.g.
                        // requestMode 5 opens zendalia_ad/ac_1.png.
                        String path = String.format("zendalia_ad/ac_%s.png", requestData.requestMode >= 3 ? 1 : requestData.requestMode);
                        is = getContext().getAssets().open(path);
                        if (is != null) {
                            info.rawData = com.zendalia.ssp.base.SdkUtils.readStream(is);
                        }
                    } else {
                        info.rawData = ImageLoader.getByteArray(info.ssid);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when the asset open throws, so is may still be null here.
                    com.zendalia.ssp.base.SdkUtils.closeQuietly(is);
                }
                // The card needs icon bytes and a non-empty macAddress, which bindData shows as
                // the title; a missing right image does not fail the render.
                return info.compressedData != null && info.compressedData.length > 0 && !TextUtils.isEmpty(info.macAddress);

            default:
                return false;
        }
    }

    @Override
    public final boolean hasAd() {
        boolean hasAd = false;
        ViewGroup container = (ViewGroup) getParent();
        switch (adData.maxAds) {
            case 3:
                if (contentLayout == null) {
                    contentLayout = new ContentLayout(getContext());
                    // Index 0 puts the card first among the parent's children, so it is drawn
                    // beneath this layout and its overlay; -1 is MATCH_PARENT for both sides.
                    container.addView(contentLayout, 0, new FrameLayout.LayoutParams(-1, -1));
                }
                hasAd = contentLayout.bindData(adData.networkType);
                break;

            case 2:
                if (gifView == null) {
                    gifView = new AdImageView(getContext());
                    gifView.setScaleType(ImageView.ScaleType.FIT_XY);
                    container.addView(gifView, 0, new FrameLayout.LayoutParams(-1, -1));
                }
                byte[] compresedData = adData.body;
                // A null from decodeBitmap is taken to mean the bytes are a GIF, which the view
                // then plays at the construction size.
                Bitmap bitmap = ImageLoader.decodeBitmap(gifView, compresedData);
                if (bitmap == null) {
                    gifView.setDisplayMode(AdImageView.DisplayMode.FILL);
                    gifView.setGifSize(width, height);
                    gifView.setGifData(compresedData);
                    Logger.info("Gif图片");
                } else {
                    Logger.info("常规图片");
                    gifView.setImageBitmap(bitmap);
                }
                hasAd = compresedData != null;
                // Clearing body drops this object's reference to the image bytes once they are
                // handed to the view.
                adData.body = null;
                break;

            default:
                return false;
        }
        // Only the child for the current maxAds stays visible, so switching forms between renders
        // hides the other child without removing it.
        if (gifView != null) {
            gifView.setVisibility(adData.maxAds == 2 ? View.VISIBLE : View.INVISIBLE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(adData.maxAds == 3 ? View.VISIBLE : View.INVISIBLE);
        }
        container.setVisibility(View.VISIBLE);
        return hasAd;
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The logo bitmap is only drawn from, never shown by a view, so it can be recycled once
        // this view leaves the window.
        if (logoBitmap != null && !logoBitmap.isRecycled()) {
            logoBitmap.recycle();
            logoBitmap = null;
        }
        if (gifView != null) {
            gifView.free();
        }
    }

    /**
     * Read once when the class loads and shared by all instances.
     */
    private static String sdkVersion = SdkUtils.getSdkVersion();

    @Override
    public final void drawProgress(Canvas canvas, float level) {
        if (logoBitmap == null) {
            if (adData == null) {
                Logger.warn("ad == null");
                return;
            }
            SharedPreferences prefs = SdkUtils.getAdInfoPrefs();
            if (!prefs.getBoolean("lg_swh", true)) {
                Logger.warn("logo switch  ==  false");
                return;
            }

            if (adData.retryLimit != 1 || TextUtils.isEmpty(adData.extraData)) {
                Logger.info("显示本地logo");
                InputStream logo = null;
                try {
                    logo = getContext().getAssets().open("zendalia_ad/trade_logo.png");
                    logoBitmap = BitmapFactory.decodeStream(logo);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    com.zendalia.ssp.base.SdkUtils.closeQuietly(logo);
                }
            }
        }
        if (logoBitmap != null) {
            Matrix matrix = new Matrix();
            // String.compareTo compares the version strings as text. Versions above 1.3.3 scale by
            // density times level over 1.5, so density 3 and level 1 give a factor of 2; otherwise
            // the factor is level alone.
            if (sdkVersion.compareTo("1.3.3") > 0) {
                matrix.postScale(com.zendalia.ssp.base.core.common.DeviceInfo.getDensity() * level / 1.5f, com.zendalia.ssp.base.core.common.DeviceInfo.getDensity() * level / 1.5f);
            } else {
                matrix.postScale(level, level);
            }

            try {
                // A new scaled bitmap is created on every call, and any failure only skips the
                // logo for this frame.
                Bitmap bitmap = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix, true);
                canvas.drawBitmap(bitmap, getWidth() - bitmap.getWidth(), getHeight() - bitmap.getHeight(), null);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn("展示Logo失败");
            }
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The overlay draws on this layout, which sits above the ad views that hasAd adds at index
        // 0 of the parent.
        if (overlay != null) {
            overlay.draw(canvas);
        }
    }

    /**
     * Draws a text label at the given gravity and returns its bounds enlarged by a touch margin,
     * clipped to this view.
     */
    @Override
    public final RectF drawText(Canvas canvas, String text, int size, int margin, int padding, int gravity, boolean dropType) {
        RectF rect = new RectF();
        Rect bounds = new Rect();
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The low nibble of gravity chooses left or right and the high nibble top or bottom; any
        // other value, such as center, leaves that pair of edges at 0. With RIGHT|TOP, margin 10,
        // padding 4, text bounds 30 by 12 and measured width 300, the rect is left 252, right 290,
        // top 10, bottom 30.
        if ((gravity & 0x0f) == Gravity.LEFT) {
            rect.left = margin;
            rect.right = rect.left + bounds.width() + padding * 2;
        } else if ((gravity & 0x0f) == Gravity.RIGHT) {
            rect.right = getMeasuredWidth() - margin;
            rect.left = rect.right - bounds.width() - padding * 2;
        }
        if ((gravity & 0xf0) == Gravity.TOP) {
            rect.top = margin;
            rect.bottom = rect.top + bounds.height() + padding * 2;
        } else if ((gravity & 0xf0) == Gravity.BOTTOM) {
            rect.bottom = getHeight() - margin;
            rect.top = rect.bottom - bounds.height() - padding * 2;
        }

        // Three backings: a translucent rounded box when dropType is set, a grey-shadowed stroked
        // glyph for "×", otherwise a rectangle inset by half the padding plus 1 pixel.
        if (dropType && !"×".equals(text)) {
            paint.setColor(Color.parseColor("#66000000"));
            canvas.drawRoundRect(rect, size * 0.5f, size * 0.5f, paint);
        } else if ("×".equals(text)) {
            paint.setShadowLayer(25, 0, 0, Color.GRAY);
            paint.setColor(Color.parseColor("#66000000"));
            paint.setStrokeWidth(4);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawText(text, rect.left + padding, rect.bottom - padding - 2, paint);
        } else {
            paint.setColor(Color.parseColor("#66000000"));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect.left + padding / 2 + 1, rect.top + padding / 2 + 1, rect.right - padding / 2 - 1, rect.bottom - padding / 2 - 1, paint);
        }
        // The text is drawn last in translucent white over whichever backing was chosen, with its
        // baseline padding plus 2 above the bottom.
        paint.setColor(Color.parseColor("#aaffffff"));
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, rect.left + padding, rect.bottom - padding - 2, paint);

        // The touch margin is scale(0.35); with width 720 it is (int)(720 × 0.14 × 0.35) = 35, and
        // the enlarged rect is clamped to the view bounds.
        int extra = scale(0.35);
        float left = Math.max(0, rect.left - extra);
        float top = Math.max(0, rect.top - extra);
        float right = Math.min(getWidth(), rect.right + extra);
        float bottom = Math.min(getHeight(), rect.bottom + extra);
        return new RectF(left, top, right, bottom);
    }

    /**
     * All card and touch sizes are multiples of 0.14 of the construction width, truncated to int;
     * width 720 gives scale(0.74) = 74.
     */
    private int scale(double times) {
        return (int) (width * 0.14 * times);
    }

    /**
     * Card layout that hasAd creates for maxAds 3: a square icon on the left, an image at the
     * right, and a title over a subtitle between them.
     */
    public final class ContentLayout extends RelativeLayout {

        private TextView titleView;
        private TextView subtitleView;
        private AdImageView iconView;
        private AdImageView rightImageView;

        public ContentLayout(Context pContext) {
            super(pContext);
            setBackgroundColor(Color.parseColor("#333333"));

            iconView = new AdImageView(getContext());
            // Ids are taken from hashCode only so the RelativeLayout rules have something to
            // reference; each must be set before a later rule reads getId.
            iconView.setId(iconView.hashCode());
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(scale(0.74), scale(0.74));
            iconLp.leftMargin = scale(0.20);
            iconLp.addRule(RelativeLayout.CENTER_VERTICAL);
            iconView.setLayoutParams(iconLp);
            addView(iconView, iconLp);

            rightImageView = new AdImageView(getContext());
            rightImageView.setId(rightImageView.hashCode());
            rightImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams rightIvLp = new RelativeLayout.LayoutParams(scale(0.54), scale(0.44));
            rightIvLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightIvLp.addRule(RelativeLayout.CENTER_VERTICAL);
            rightIvLp.rightMargin = scale(0.54);
            rightImageView.setLayoutParams(rightIvLp);
            addView(rightImageView, rightIvLp);

            titleView = new TextView(getContext());
            titleView.setId(titleView.hashCode());
            titleView.setIncludeFontPadding(false);
            titleView.setSingleLine();
            titleView.setTextColor(Color.parseColor("#ffffff"));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(0.24));
            RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, scale(0.28));
            titleLp.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
            titleLp.addRule(RelativeLayout.ALIGN_TOP, iconView.getId());
            titleLp.addRule(RelativeLayout.LEFT_OF, rightImageView.getId());
            titleLp.leftMargin = scale(0.18);
            titleLp.rightMargin = scale(0.40);
            titleView.setLayoutParams(titleLp);
            addView(titleView, titleLp);

            subtitleView = new TextView(getContext());
            subtitleView.setId(subtitleView.hashCode());
            subtitleView.setIncludeFontPadding(false);
            subtitleView.setGravity(Gravity.CENTER_VERTICAL);
            subtitleView.setMaxLines(2);
            // Placeholder text that bindData replaces.
            subtitleView.setText("副标题");
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(0.16));
            subtitleView.setTextColor(Color.parseColor("#80FFFFFF"));
            subtitleView.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams subtitleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, scale(0.4));
            subtitleLp.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
            subtitleLp.addRule(RelativeLayout.LEFT_OF, rightImageView.getId());
            subtitleLp.addRule(RelativeLayout.BELOW, titleView.getId());
            subtitleLp.topMargin = scale(0.1);
            subtitleLp.leftMargin = scale(0.18);
            subtitleLp.rightMargin = scale(0.40);
            subtitleView.setLayoutParams(subtitleLp);
            addView(subtitleView, subtitleLp);
        }

        /**
         * Fills the texts from macAddress and serialNumber and the colors from language and imsi,
         * then shows each byte array as a rounded bitmap, or as a GIF when it does not decode.
         * Each array is nulled after use, so a later bind skips it until renderAdView loads it
         * again. Any failure outside the color step returns false.
         */
        public final boolean bindData(DeviceInfo deviceInfo) {
            try {
                titleView.setText(deviceInfo.macAddress);
                subtitleView.setText(deviceInfo.serialNumber);

                try {
                    // language and imsi are hex color digits without the #; for the subtitle, 80
                    // is prepended as a half-transparent alpha. A malformed value is caught here,
                    // so the text and images still bind.
                    titleView.setTextColor(Color.parseColor("#" + deviceInfo.language));
                    subtitleView.setTextColor(Color.parseColor("#80" + deviceInfo.language));
                    setBackgroundColor(Color.parseColor("#" + deviceInfo.imsi));
                } catch (Exception e) {
                    Logger.warn("服务器给的图文中，颜色字段格式不对");
                }

                if (deviceInfo.compressedData != null && deviceInfo.compressedData.length != 0) {
                    Bitmap bitmap = ImageLoader.decodeBitmap(iconView, deviceInfo.compressedData);
                    if (bitmap != null) {
                        bitmap = com.zendalia.ssp.base.SdkUtils.toRoundBitmap(bitmap, scale(0.08));
                        iconView.setImageBitmap(bitmap);
                    } else {
                        iconView.setDisplayMode(AdImageView.DisplayMode.FILL);
                        iconView.setGifSize(scale(0.74), scale(0.74));
                        iconView.beginUpdate();
                        iconView.setGifData(deviceInfo.compressedData);
                        iconView.endUpdate();
                    }
                    deviceInfo.compressedData = null;
                }

                if (deviceInfo.rawData != null && deviceInfo.rawData.length != 0) {
                    Bitmap bitmap = ImageLoader.decodeBitmap(rightImageView, deviceInfo.rawData);
                    if (bitmap != null) {
                        bitmap = com.zendalia.ssp.base.SdkUtils.toRoundBitmap(bitmap, scale(0.04));
                        rightImageView.setImageBitmap(bitmap);
                    } else {
                        rightImageView.setDisplayMode(AdImageView.DisplayMode.FILL);
                        rightImageView.setGifSize(scale(0.54), scale(0.44));
                        rightImageView.setGifData(deviceInfo.rawData);
                    }
                    deviceInfo.rawData = null;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Each redraw of the card also asks both text views to redraw.
            titleView.invalidate();
            subtitleView.invalidate();
        }
    }

}
