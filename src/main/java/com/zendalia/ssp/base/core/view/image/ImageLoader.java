/*
 * Downloads image bytes with HttpURLConnection and decodes them with BitmapFactory, either
 * synchronously or on the IO pool. loadImage chains getByteArray and decodeBitmap off the main
 * thread, then chooses how to show the result by view type. Non-null bytes that did not decode go
 * to an AdImageView as GIF data. A bitmap becomes an ImageView's image or, for any other view, its
 * background. Every failing step yields null rather than throwing.
 */
package com.zendalia.ssp.base.core.view.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zendalia.ssp.base.core.ad.thread.ThreadPools;
import com.zendalia.ssp.base.core.view.widget.AdImageView;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches ad images over HTTP and decodes them; GIF data is left to AdImageView.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * 异步加载图片到view (ImageView 设图, AdImageView 可播放 GIF, 其它 view 设背景)
     */
    public static void loadImage(final View view, final String url) {
        // Network and decode work runs on the IO pool; only the view update is posted back to the
        // UI thread, where views must be touched.
        ThreadPools.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                final byte[] data = getByteArray(url);
                final Bitmap bitmap = decodeBitmap(view, data);
                SdkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Order matters: AdImageView is an ImageView, so the GIF branch is tested
                        // first. When the bitmap is null and the view is not an AdImageView,
                        // nothing is set.
                        if (bitmap == null && data != null && view instanceof AdImageView) {
                            ((AdImageView) view).setGifData(data);
                        } else if (bitmap != null && view instanceof ImageView) {
                            ((ImageView) view).setImageBitmap(bitmap);
                        } else if (bitmap != null) {
                            // The drawable is built with the view's resources so it takes the
                            // display density into account.
                            view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
                        }
                    }
                });
            }
        });
    }

    /**
     * 同步下载并解码图片, 失败时返回null
     */
    public static Bitmap getBitmap(String url) {
        byte[] data = getByteArray(url);
        // Unlike loadImage, this skips decodeBitmap's GIF check, so GIF bytes go straight to
        // BitmapFactory.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * 同步下载, 非200或出错时返回null
     */
    public static byte[] getByteArray(String url) {
        // Null or empty URLs return before any connection is opened.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            // Leading and trailing whitespace is trimmed before parsing; a malformed URL throws
            // and is caught below.
            conn = (HttpURLConnection) new URL(url.trim()).openConnection();
            // Both timeouts are 10 seconds, so a stalled server costs up to 10 s to connect plus
            // 10 s for each blocked read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // getResponseCode sends the request. Only 200 is accepted; for example, a 204 or a 404
            // is logged with its code and returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn("图片下载失败 " + conn.getResponseCode() + " : " + url);
                return null;
            }
            return com.zendalia.ssp.base.SdkUtils.readStream(conn.getInputStream());
        } catch (Exception e) {
            Logger.warn("图片下载失败 : " + url + " " + e);
            return null;
        } finally {
            // disconnect runs on every path, including the early null returns, so the connection
            // is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 解码静态图片; GIF (或无法解码的数据) 返回null
     */
    public static Bitmap decodeBitmap(View view, byte[] data) {
        // A GIF is recognised by its first three bytes 'G', 'I', 'F', and the length > 3 test
        // keeps those index reads in range. Such data returns null, so loadImage hands it to
        // AdImageView.
        if (data == null || data.length == 0
                || data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return null;
        }
        // Returns null when BitmapFactory cannot decode the bytes.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
