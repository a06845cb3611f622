/*
 * Static helpers shared by the SDK. init stores the application context and a main-thread Handler;
 * most other methods dereference these, so init has to run first. On top of that state it offers
 * UI-thread posting and toasts, screen size and orientation queries, a rapid-click guard, an
 * occlusion test for ad views, preference-based timing, and decoding of response streams.
 */
package com.zendalia.ssp.base.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;


import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class SdkUtils {


    /**
     * Compared verbatim against clipboard text by hasClipboardToken.
     */
    private static String clipboardToken = "c372e6227d4a89c55d36addf72c7ea3f";

    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    /**
     * Keeps the application context, so a caller's Activity is not retained. The Handler is
     * created only once, and the debug flag selects log level 5 or 0.
     */
    public static synchronized void init(Context context, boolean debugMode) {
        SdkUtils.mContext = context.getApplicationContext();
        if (getMainHandler() == null) {
            SdkUtils.mainHandler = new Handler(getContext().getMainLooper());
        }
        Logger.setLevel(debugMode ? 5 : 0);
    }

    /**
     * Returns true only when the first clipboard item's text equals the token exactly. An empty
     * clipboard, null clip or null text throws inside the try and yields false.
     */
    public static boolean hasClipboardToken() {
        try {
            ClipboardManager clipboard = (ClipboardManager) SdkUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            ClipData.Item item = clip.getItemAt(0);
            String text = item.getText().toString();
            if (TextUtils.equals(clipboardToken, text)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Holds the "dwlconfirm" switch read by AdManager2 and the timestamps read by isTimeExpired.
     */
    public static SharedPreferences getAdInfoPrefs() {
        return SdkUtils.getContext().getSharedPreferences("zendalia_ad_info", Context.MODE_PRIVATE);
    }

    private static Handler mainHandler;

    /**
     * 获取主UI线程Handler
     */
    private static synchronized Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * 在UI线程执行
     */
    public static void runOnUiThread(Runnable runnable) {
        // Compares thread ids: on the main thread the runnable runs inline and at once; otherwise
        // it is queued on the main Handler.
        boolean isUiThread;

        isUiThread = Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();

        if (isUiThread) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }


    /**
     * 在UI线程上执行
     * post到MessageQueue
     */
    public static void postToMainThread(Runnable runnable) {
        // Relies on init having created the Handler.
        getMainHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMills) {
        getMainHandler().postDelayed(runnable, delayMills);
    }

    public static void removeCallbacks(Runnable runnable) {
        getMainHandler().removeCallbacks(runnable);
    }

    /**
     * 获取SDK版本号
     */
    public static String getSdkVersion() {
        return "1.10.8";
    }

    /**
     * 获取资源管理对象
     */
    public static Resources getResources() {
        return SdkUtils.getContext().getResources();
    }

    /**
     * toast
     */
    public static void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SdkUtils.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取屏幕分辨率 宽，高
     *
     * @param isAutoPortrait 如果true，则自动处理是横屏时输出横屏分辨率并且自动转换成竖屏分辨率后输出
     * @return 返回结果 int[0]=宽  int[1]=高
     */
    public static int[] getScreenSize(Context context, boolean isAutoPortrait) {
        // A null context falls back to the SDK context. When isAutoPortrait is set and the device
        // is not in portrait, width and height are swapped, so a 1920x1080 landscape display
        // yields {1080, 1920}. Any failure returns {0, 0}.
        try {
            if (context == null) {
                context = getContext();
            }
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            if (isAutoPortrait && !isPortrait()) {
                return new int[]{display.getHeight(), display.getWidth()};
            }
            return new int[]{display.getWidth(), display.getHeight()};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[]{0, 0};
    }

    public static int[] getScreenSize(boolean isAutoPortrait) {
        return getScreenSize(null, isAutoPortrait);
    }

    public static boolean isPortrait() {
        // Reads the SDK context's configuration, not the context given to getScreenSize; an
        // undefined orientation returns false as well.
        final int orientation = SdkUtils.getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        } else return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private static long lastClickTime;


    /**
     * 判断两次点击的时间间隔（单位：毫秒）
     *
     * @return true 用户两次点击时间间隔小于500毫秒，否则返回false。
     */
    public static boolean isRapidClick() {
        // A click counts as rapid when it comes more than 0 and less than 500 ms after the last
        // accepted one. Rapid clicks do not update lastClickTime, so with clicks at 0, 300 and 600
        // ms the second is rejected and the third is accepted.
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - lastClickTime;
        if (500 > interval && interval > 0) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }


    /**
     * 判断view是否被其他view遮挡
     */
    public static boolean isViewObscured(View view) {
        // Reports the view as obscured if it is not visible at all, if less than half its measured
        // area is on screen, or if, at any ancestor level, a parent is hidden or a visible later
        // sibling with a background or click handling covers more than half of it. An exception
        // yields false.
        try {
            float currentArea = view.getMeasuredHeight() * view.getMeasuredWidth();
            Rect currentViewRect = new Rect();
            boolean visible = view.getGlobalVisibleRect(currentViewRect);
            Logger.debug("currentViewRect:" + currentViewRect.toShortString());
            //view 不可见
            if (!visible) {
                return true;
            }
            //当前可见的区域
            float currentVisible = (currentViewRect.bottom - currentViewRect.top) * (currentViewRect.right - currentViewRect.left);
            //可见的地方少于50%
            if ((currentVisible / currentArea) < 0.5) {
                return true;
            }
            View childView = view;
            while (childView.getParent() instanceof ViewGroup) {
                ViewGroup currentParent = (ViewGroup) childView.getParent();
                if (currentParent.getVisibility() != View.VISIBLE) {
                    return true;
                }
                // Only siblings after childView are checked, because later children draw on top.
                // If childView is not found, start stays at the count and no siblings are checked.
                int start = currentParent.getChildCount();
                for (int i = 0; i < currentParent.getChildCount(); i++) {
                    if (currentParent.getChildAt(i) == childView) {
                        start = i + 1;
                        break;
                    }
                }
                for (int i = start; i < currentParent.getChildCount(); i++) {
                    Rect viewRect = new Rect();
                    // The overlap is always measured against the original view's rectangle, not
                    // against the ancestor at this level.
                    view.getGlobalVisibleRect(viewRect);
                    View otherView = currentParent.getChildAt(i);
                    Rect otherViewRect = new Rect();
                    otherView.getGlobalVisibleRect(otherViewRect);
                    Logger.debug("viewRect:" + viewRect.toShortString());
                    Logger.debug("otherViewRect:" + otherViewRect.toShortString());
                    if (otherView.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    // 判断布局中是否有view在加载的view的上方(index在后面的view会在前面的view的上方)
                    if (Rect.intersects(viewRect, otherViewRect) && (otherView.getBackground() != null || otherView.isClickable())) {
                        float overlapArea = 0;
                        //两个view相交区域的坐标
                        int left = Math.max(viewRect.left, otherViewRect.left);
                        int top = Math.max(viewRect.top, otherViewRect.top);
                        int right = Math.min(viewRect.right, otherViewRect.right);
                        int bottom = Math.min(viewRect.bottom, otherViewRect.bottom);
                        // For view (0,0,100,100) and sibling (40,0,140,100) the overlap is 60x100
                        // = 6000, and 6000/10000 = 0.6 > 0.5, so the view counts as obscured.
                        if (!(left >= right || top >= bottom)) {
                            //两个view相交区域
                            overlapArea = (right - left) * (bottom - top);
                        }
                        if ((overlapArea / currentArea) > 0.5) {
                            return true;
                        }
                    }
                }
                // Climbs one level; the loop ends at the root, whose parent is not a ViewGroup.
                childView = (View) childView.getParent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //未被其他view遮挡
        return false;
    }

    /**
     * 从父容器中移除
     */
    public static void removeFromParent(View view) {
        Logger.debug(" -----  removeSelf  -----");
        // Does nothing for a null view or a parent that is not a ViewGroup.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    /**
     * 获取SDK包名
     */
    public static String getSdkPackageName() {

        String name = "";
        try {

            // Removes the first ".base" and everything after it from the class name, leaving
            // "com.zendalia.ssp".
            name = SdkUtils.class.getName().replaceAll("\\.base.+", "");
        } catch (Exception e) {
            Logger.error("获取SDK包名出错");
        }

        return name;
    }


    /**
     * 判断距本地记录的时间是否已超过指定间隔(毫秒)
     */
    public static boolean isTimeExpired(String key, long intervalMillis) {
        // A key that was never stored defaults to 0, so it counts as expired for any interval up
        // to the current time.
        long lastTime = getAdInfoPrefs().getLong(key, 0);
        if ((System.currentTimeMillis() - lastTime) >= intervalMillis) {
            return true;
        }
        return false;
    }

    public static BufferedInputStream wrapEncodedStream(InputStream inputStream, String encodeType) throws IOException {
        BufferedInputStream buffer;
        // Encoding names are matched case-insensitively; a null, empty or unknown encoding gets a
        // plain buffer. Building the GZIP stream reads its header here, so a bad header throws
        // IOException from this call.
        if (TextUtils.isEmpty(encodeType)) {
            buffer = new BufferedInputStream(inputStream);
        } else if (encodeType.toLowerCase().equals("gzip")) {
            buffer = new BufferedInputStream(new GZIPInputStream(inputStream));
        } else if (encodeType.toLowerCase().equals("deflate")) {
            buffer = new BufferedInputStream(new InflaterInputStream(inputStream));
        } else {
            buffer = new BufferedInputStream(inputStream);
        }

        return buffer;
    }

    /**
     * Decodes as UTF-8 and joins lines without separators, so "a\nb" becomes "ab". Null input
     * returns null, and both streams are closed in finally even when reading fails.
     */
    public static String readStreamToString(BufferedInputStream inputStream) throws Exception {
        String response = null;

        if (inputStream != null) {
            BufferedReader reader = null;
            try {
                StringBuilder sb = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    Logger.debug(line);
                    sb.append(line);
                }

                response = new String(sb);
            } finally {
                com.zendalia.ssp.base.SdkUtils.closeQuietly(inputStream);
                com.zendalia.ssp.base.SdkUtils.closeQuietly(reader);
            }
        }
        return response;
    }

}
