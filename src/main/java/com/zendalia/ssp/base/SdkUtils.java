/*
 * Builds the SDK's server URLs and offers static helpers for images, cache directories, streams
 * and file digests. Every URL getter picks a host from DeviceInfo.getDefaultDeviceType() on each
 * call, so nothing is cached and the host follows that value at call time. getCacheDir builds a
 * path from getSdcardAppDir or the internal data path and hands it to ensureDir to create.
 * readStream and fileMd5 close their streams through closeQuietly. An instance holds only the app
 * key and a package name taken from an encoded random UUID.
 */
package com.zendalia.ssp.base;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.ssp.base.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.UUID;

// SdkUtils : 服务地址以及图片、目录、流等工具方法

public final class SdkUtils {
    // SDK 的key
    private String appKey;
    /**
     * Random for each instance; the constructor encodes it into packageName.
     */
    private String uuid = UUID.randomUUID().toString();

    private String packageName;

    public final String getPackageName() {
        return packageName;
    }

    public final String getAppKey() {
        return appKey;
    }

    /**
     * Maps the device type to a base URL that ends in a slash. Values 1 to 4 each have a host, and
     * any other value falls back to the same host as 4. The getters below append their paths
     * directly, so the trailing slash must stay.
     */
    private static String getHost() {
        String host;
        switch (DeviceInfo.getDefaultDeviceType()) {
            case 3:
                host = "http://sandbox.sspapi.ads-test.example/";
                break;
            case 4:
                host = "http://sspapi.ads.example/";
                break;
            case 1:
                host = "http://dev.sspapi.ads-test.example/";
                break;
            case 2:
                host = "http://sspapi.ads-test.example/";
                break;
            default:
                host = "http://sspapi.ads.example/";
        }
        return host;
    }

    public static String getAdUrl() {
        // The %s is a format slot for the reqjson value; this method neither fills nor escapes it.
        return getHost() + "v2.0/getad?reqjson=%s";
    }

    public static String getErrorUrl() {
        // Ends in ? so that the caller appends its own query parameters; getMappingUrl works the
        // same way.
        return getHost() + "RBI/error?";
    }

    public static String getMappingUrl() {
        return getHost() + "v1.0/mapping?";
    }

    /**
     * Crash reports use their own host table instead of getHost. Only value 3 shares getHost's
     * host, and an unlisted value again matches 4. The %s is the slot for the from parameter.
     */
    public static String getCrashUrl() {
        String crashUrl;

        switch (DeviceInfo.getDefaultDeviceType()) {
            case 3:
                crashUrl = "http://sandbox.sspapi.ads-test.example/";
                break;
            case 4:
                crashUrl = "http://errorlog.ads.example/";
                break;
            case 1:
                crashUrl = "http://dev.errorlog.ads-test.example/";
                break;
            case 2:
                crashUrl = "http://errorlog.ads-test.example/";
                break;
            default:
                crashUrl = "http://errorlog.ads.example/";
        }
        return crashUrl + "RBI/crash?from=%s";
    }

    /**
     * A third host table, in which values 2 and 3 share a host; the three %s slots are filled in
     * order as svr, channel_id and app_id.
     */
    public static String getCheckUpdateUrl() {
        String checkUpdateUrl;

        switch (DeviceInfo.getDefaultDeviceType()) {
            case 3:
                checkUpdateUrl = "http://sdktest.checkupdate.ads-test.example/";

                break;
            case 4:
                checkUpdateUrl = "http://sdk.checkupdate.ads.example/";
                break;
            case 1:
                checkUpdateUrl = "http://dev.checkupdate.ads-test.example/";

                break;
            case 2:
                checkUpdateUrl = "http://sdktest.checkupdate.ads-test.example/";

                break;
            default:
                checkUpdateUrl = "http://sdk.checkupdate.ads.example/";
        }
        return checkUpdateUrl + "sspsdk/checkupdate?svr=%s&channel_id=%s&app_id=%s";
    }

    public SdkUtils(String appKey) {
        // 设置AppKey
        this.appKey = appKey;
        // name starts as null, so the else branch always runs and packageName becomes the encoded
        // uuid, which differs for every new instance.
        String name = null;
        if (!TextUtils.isEmpty(name)) {
            this.packageName = name;
        } else {
            this.packageName = CodecUtils.encode(uuid);

        }
        CodecUtils.encode(appKey);// app key

    }

    // 构造带描边的矩形背景
    public static GradientDrawable createStrokeDrawable(int fillColor, int strokeColor) {
        // Builds a new drawable on each call: a rectangle filled with fillColor and a 1 pixel
        // stroke in strokeColor, with corner radius 0 so the corners stay square.
        GradientDrawable gradientDrawable = new GradientDrawable();
        //设置矩形
        gradientDrawable.setGradientType(GradientDrawable.RECTANGLE);
        //填充色
        gradientDrawable.setColor(fillColor);
        //描边厚度、颜色
        gradientDrawable.setStroke(1, strokeColor);
        //圆角大小
        gradientDrawable.setCornerRadius(0);

        return gradientDrawable;
    }

    // Bitmap转圆角图
    public static Bitmap toRoundBitmap(Bitmap bitmap, float cornerRadius) {

        try {
            // Draws an opaque rounded-rectangle mask on a transparent ARGB_8888 bitmap of the same
            // size. It then draws the source with SRC_IN so that only pixels inside the mask
            // survive and the corners become transparent.
            Bitmap roundBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundBitmap);
            Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            final RectF rectf = new RectF(new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight()));
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            canvas.drawRoundRect(rectf, cornerRadius, cornerRadius, paint);

            // SRC_IN must be set only after the mask is drawn; set earlier, the mask would be
            // drawn against the empty canvas and nothing would show.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            canvas.drawBitmap(bitmap, src, rect, paint);
            return roundBitmap;
        } catch (Exception e) {
            // Any exception while building the copy returns the input unchanged, so the caller
            // still gets a bitmap, with square corners.
            return bitmap;
        }

    }

    // SD卡是否可用
    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the created directory path ending in a separator, or null. Example:
     * getCacheDir(true, "img") tries <sdcard app dir>img/; if ensureDir fails there, it recurses
     * once with false and gets /data/data/<package>/cache/img/; if that fails too, it returns
     * null. The recursion stops because the inner call never takes the SD branch.
     */
    public static String getCacheDir(boolean isSdcard, String dirName) {
        try {
            StringBuilder sb = new StringBuilder();
            if (isSdcard) {
                sb.append(getSdcardAppDir());
            } else {
                sb.append(File.separator + "data" + File.separator + "data" + File.separator + com.zendalia.ssp.base.util.SdkUtils.getContext().getPackageName() + File.separator + "cache" + File.separator);
            }
            sb.append(dirName).append(File.separator);
            String sdPath = sb.toString();
            boolean flag = ensureDir(sdPath);
            if (flag) {
                Logger.debug("   创建SD卡路径  :  " + sdPath);
                return sdPath;
            } else {
                if (isSdcard) {
                    Logger.debug("   在SD上创建目录失败" + sdPath);
                    // SD卡上失败时改用内部缓存目录
                    return getCacheDir(false, dirName);
                }

                return null;
            }
        } catch (Exception e) {
            // An exception skips the internal-storage fallback and ends in null.
            Logger.error("   获取SD卡路径失败  :  " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return 应用sd卡下的根目录
     */
    public static String getSdcardAppDir() {
        // Builds <external storage>/Android/data/<package>/ with a trailing separator, so
        // getCacheDir can append a directory name directly.
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        sb.append(File.separator);
        sb.append("Android");
        sb.append(File.separator);
        sb.append("data");
        sb.append(File.separator);
        sb.append(com.zendalia.ssp.base.util.SdkUtils.getContext().getPackageName());
        sb.append(File.separator);
        Logger.debug("SD下的应用目录   :   " + sb.toString());
        return sb.toString();
    }


    /**
     * Returns false for an empty path or a failed mkdirs; otherwise true, when the path already
     * exists or mkdirs creates it.
     */
    public static boolean ensureDir(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        }
        File tempFilePath = new File(dirPath);
        boolean isExists = true;
        // A plain file sitting at the path is deleted first so that a directory can be created in
        // its place.
        if (tempFilePath.exists() && !tempFilePath.isDirectory()) {
            if (tempFilePath.delete()) {
                Logger.debug("文件删除成功");
            } else {
                Logger.warn("文件删除失败");
            }
        }

        if (!tempFilePath.exists()) {
            boolean flag;
            if (tempFilePath.mkdirs()) {
                flag = true;
                Logger.debug("创建" + dirPath + "   成功");
            } else {
                flag = false;
                Logger.debug("创建" + dirPath + "   失败");
            }
            isExists = isExists && flag;
        }
        return isExists;
    }

    /**
     * Reads to the end in 1024-byte chunks; an empty stream gives an empty array. The input stream
     * is always closed here, so callers must not reuse it.
     */
    public static byte[] readStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // a stream cut off partway gives no data rather than a truncated copy
            return null;
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still works after
            // this.
            closeQuietly(baos, is);
        }
        return baos.toByteArray();
    }

    /**
     * Null entries are skipped, and an IOException from one close is printed without stopping the
     * remaining ones from closing.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable stream : closeables) {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts null; any exception from close, not only IOException, is printed and swallowed.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the whole file read-only and feeds it to MD5 in a single update, returning the digest
     * as hex through CodecUtils.toHex. On failure the random fallback differs on every call, so it
     * will not match a stored digest.
     */
    public static String fileMd5(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            return CodecUtils.toHex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        // 计算失败时返回随机值
        return UUID.randomUUID().toString();
    }
}
