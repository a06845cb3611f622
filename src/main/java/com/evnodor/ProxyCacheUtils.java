/*
 * Bundles four cache collaborators passed to a package-private constructor with static helpers:
 * argument checks, UTF-8 URL coding, quiet closing, MD5 hex keys, cache directory lookup, device
 * identifier reads, SharedPreferences access and ad config gating. The helpers share one static
 * state, a Context and a main-thread Handler, and init must run before any helper that reads
 * mContext, such as getPrefs, getImei, getAndroidId, getSdAppDirPath, or hasPermission on M and
 * above. getCachedAd and isRequestAllowed choose their result by the value of SdkStatus.status.
 */
package com.evnodor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dralafen.policy.FileVisitor;
import com.dralafen.policy.KeyMapper;
import com.dralafen.store.CacheStore;
import com.youdao.a.SlotChannelConfig;
import com.zendalia.fs.ad.model.InitResponseHandler;
import com.zendalia.fs.ad.model.SdkStatus;
import com.zendalia.fs.ad.util.CuidProvider;
import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.fs.sdk.HjAdClient;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class ProxyCacheUtils {
    /**
     * All four references are stored as given by the constructor and cannot be reassigned
     * afterwards.
     */
    public final File cacheDir;
    public final KeyMapper keyMapper;
    public final FileVisitor fileVisitor;
    public final CacheStore cacheStore;

    /**
     * No null checks are made here, so a null collaborator is stored unchanged.
     */
    ProxyCacheUtils(File cacheRoot, KeyMapper keyMapper,
                    FileVisitor fileVisitor, CacheStore cacheStore) {
        this.cacheDir = cacheRoot;
        this.keyMapper = keyMapper;
        this.fileVisitor = fileVisitor;
        this.cacheStore = cacheStore;
    }
    /**
     * Returning the argument lets the check be used inline inside an assignment or call.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        } else {
            return reference;
        }
    }

    static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * URLEncoder turns a space into '+' and '/' into %2F, so "a b/c" becomes "a+b%2Fc"; the
     * checked encoding exception is rethrown unchecked.
     */
    static String encode(String url) {
        try {
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Error encoding url", e);
        }
    }

    /**
     * Reverses encode, so "a+b%2Fc" decodes back to "a b/c"; a '+' always becomes a space.
     */
    static String decode(String url) {
        try {
            return URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Error decoding url", e);
        }
    }

    /**
     * A null argument is ignored, and an IOException is logged rather than thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e("ProxyCache", "Error closing resource", e);
        }
    }

    /**
     * The digest is 16 bytes and each byte is printed as two lowercase hex digits, giving a
     * 32-character key; a negative byte such as -1 prints as "ff". The input is turned into bytes
     * with the platform default charset.
     */
    public static String md5(String string) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digestBytes = messageDigest.digest(string.getBytes());
            StringBuffer sb = new StringBuffer();
            for (byte b : digestBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only builds the path; the "video-cache" folder itself is not created here.
     */
    public static File getVideoCacheDir(Context context) {
        File appCacheDir = getAppCacheDir(context);
        return new File(appCacheDir, "video-cache");
    }

    /**
     * Tries the external Android/data/<package>/cache folder first, then context.getCacheDir(),
     * then a fixed path under /data/data.
     */
    private static File getAppCacheDir(Context context) {
        String state = "";
        // If reading the storage state throws a NullPointerException, state stays "", so the
        // mounted check fails and the external folder is skipped.
        try {
            state = Environment.getExternalStorageState();
        } catch (NullPointerException ignored) {
        }
        File appCacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File externalRoot = new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"),
                    context.getPackageName());
            File filesDir = new File(externalRoot, "cache");
            // exists() is checked first so an existing folder is reused; mkdirs also creates any
            // missing parents.
            if (filesDir.exists() || filesDir.mkdirs()) {
                appCacheDir = filesDir;
            } else {
                Log.w("ProxyCache", "Unable to create external cache directory");
            }
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            Log.w("ProxyCache", "Can't define system cache directory! '" + cacheDirPath + "%s' will be used.");
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }
    /**
     * Returns the external Android/data/<package> path with a trailing separator, without creating
     * it; it reads mContext, so init must have run.
     */
    public static String getSdAppDirPath() {
        StringBuilder dirStr = new StringBuilder();
        dirStr.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        dirStr.append(File.separator);
        dirStr.append("Android");
        dirStr.append(File.separator);
        dirStr.append("data");
        dirStr.append(File.separator);
        dirStr.append(mContext.getPackageName());
        dirStr.append(File.separator);
        Logger.debug("SD下的应用目录   :   " + dirStr.toString());
        return dirStr.toString();
    }
    /**
     * Closes each non-null entry in order; an IOException is printed and the loop continues, so
     * the later entries still get closed.
     */
    public static void closeAll(Closeable... array) {
        for (int i = 0; i < array.length; ++i) {
            Closeable closeable = array[i];
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Looks for the interface named wlan0, ignoring case, and joins its hardware bytes as
     * uppercase hex with colons, for example six bytes giving "AA:BB:CC:DD:EE:FF". It returns ""
     * when no such interface exists, the address is null, or any exception occurs.
     */
    private static String getWlanMacAddress() {
        try {
            List<NetworkInterface> all = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                // Starts empty so that below Gingerbread the loop adds nothing and the result is
                // "".
                byte[] macBytes = new byte[0];
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    macBytes = nif.getHardwareAddress();
                }
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                // Removes the trailing colon left by the last byte; an empty builder is left as it
                // is.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception ex) {
        }
        return "";
    }
    /**
     * Reads the address through WifiManager's connection info and returns whatever getMacAddress
     * gives. It returns "" when init has not set a context, and also when an exception is printed.
     */
    private static String getWifiMacAddress() {
        String wlanMacAddress = "";
        Context context = null;
        try {
            context = mContext;
            if (null != context) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wifiManager.getConnectionInfo();
                wlanMacAddress = wInfo.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wlanMacAddress;
    }
    /**
     * Below M this returns true without touching the context.
     */
    public static boolean hasPermission(String permission) {
        // The version check short-circuits, so mContext is only used on M and above.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Reads the value cached in prefs first, then asks TelephonyManager if the value is empty and
     * READ_PHONE_STATE is granted. If it is still empty, it recurses with trytime - 1, so
     * getImei(2) tries up to three times.
     */
    public static String getImei(int trytime) {
        String imei = "";
        try {
            SharedPreferences prefs = getPrefs();
            imei = prefs.getString("imei", "");
            if (TextUtils.isEmpty(imei) && hasPermission("android.permission.READ_PHONE_STATE")) {
                Context context = mContext;
                if (null != context) {
                    TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    imei = mTelephonyMgr.getDeviceId();
                }
            }
            if (TextUtils.isEmpty(imei) && trytime > 0) {
                imei = getImei(trytime - 1);
            }
            // An empty result turns into the all-zero fallback, which is returned but never
            // stored.
            if (TextUtils.isEmpty(imei)) {
                return "000000000000000";
            } else {
                if (!"000000000000000".equals(imei)) {
                    // commit writes synchronously, so later calls find the stored value in prefs.
                    prefs.edit().putString("imei", imei).commit();
                }

            }
        } catch (Exception ex) {
            // After an exception, the method returns whatever imei held at that point.
            ex.printStackTrace();
        }
        Logger.debug("    imei  :   "+imei);
        return imei;
    }
    /**
     * Trims the ANDROID_ID and forces it to exactly 16 characters, cutting longer values and
     * padding shorter ones with '2'. For example, "abc123" (6 characters) gets 10 '2's and becomes
     * "abc1232222222222".
     */
    public static String getAndroidId() {
        String androidId = "nul";
        String deviceId = "";
        try {
            androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID).trim();
            int missing = 16 - androidId.length();
            if (missing <= 0) {
                deviceId = androidId.substring(0, 16);
            } else {
                // pad to 16 characters with '2'
                StringBuilder padded = new StringBuilder(androidId);

                for(int i = 0; i < missing; ++i) {
                    padded.append("2");
                }

                deviceId = padded.toString();
            }
        } catch (Exception ex) {
            Logger.warn("获取Android ID 失败");
            ex.printStackTrace();
            // If the read or trim failed before assignment, androidId is still "nul" and that is
            // returned.
            deviceId = androidId;
        }

        return deviceId;
    }

    /**
     * Passes the value of CuidProvider.getCuid() with the input to CodecUtils.encrypt; on any
     * exception the input is returned unchanged.
     */
    private static String encrypt(String str) {
        try {
            str = CodecUtils.encrypt(CuidProvider.getCuid(), str);
        } catch (Exception ex) {
            Logger.warn("encrypt ChannelID error." + ex);
        }

        return str;
    }

    /**
     * Passes 0, so getImei makes no retries.
     */
    public static String getEncryptedImei() {
        return encrypt(getImei(0));
    }

    /**
     * On M and above the address is read from the wlan0 interface, and below M it comes from
     * WifiManager.
     */
    public static String getEncryptedDeviceId() {
        String deviceId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceId = getWlanMacAddress();
        } else {
            deviceId = getWifiMacAddress();
        }
        return encrypt(deviceId);
    }



    /**
     * Holds the application context from init and stays null until init runs.
     */
    private static Context mContext;
    private static Handler mainHandler;

    public static Context getContext() {
        return mContext;
    }

    /**
     * Synchronized with getMainHandler. A later init replaces the context, but the Handler from
     * the first call is kept.
     */
    public static synchronized void init(Context context, boolean debug) {
        mContext = context.getApplicationContext();
        if (mainHandler == null)
            mainHandler = new Handler(mContext.getMainLooper());
        Logger.setLevel(debug ? 5 : 0);
    }

    /**
     * Each call fetches the private "zendalia_fusion_info" preferences through mContext.
     */
    public static SharedPreferences getPrefs() {
        return mContext.getSharedPreferences("zendalia_fusion_info",
                Context.MODE_PRIVATE);
    }

    /**
     * apply writes asynchronously, unlike the commit used in getImei.
     */
    public static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    /**
     * Returns 0 when the key is missing.
     */
    public static long getLong(String key) {
        return getPrefs().getLong(key, 0);
    }

    public static synchronized Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * @param codeId : SLOTID
     * @return null 未初始化成功
     */
    public static SlotChannelConfig getCachedAd(String codeId) {
        // Returns null when HjAdClient.map is null or codeId is empty.
        if (HjAdClient.map == null || TextUtils.isEmpty(codeId))
            return null;
        switch (SdkStatus.status) {
            case 2:
                return HjAdClient.map.get(codeId);
            // For status 3 or 1, the stored "result" JSON is parsed with
            // InitResponseHandler.parseAdConfig before codeId is looked up in HjAdClient.map. A
            // missing result or a parse failure gives null, and so does any status other than 1, 2
            // or 3.
            case 3:
            case 1:
                String result = getPrefs().getString("result", "");
                if (TextUtils.isEmpty(result)) {
                    return null;
                }
                try {
                    InitResponseHandler.parseAdConfig(new JSONObject(result));
                    return HjAdClient.map.get(codeId);
                } catch (Exception e) {
                    Logger.debug(
                            "sp初始化失败"
                    );
                    e.printStackTrace();
                }
        }
        return null;
    }

    /**
     * @return 是否可以发广告请求
     */
    public static boolean isRequestAllowed() {
        // Status 2 always allows a request; status 1 and status 3 allow one only while the stored
        // failTimes count is below 3; any other status refuses.
        if (SdkStatus.status == 2) {
            return true;
        } else if (SdkStatus.status == 1) {
            return getPrefs().getInt("failTimes", 0) < 3;
        } else if (SdkStatus.status == 3) {
            int failTimes = getPrefs().getInt("failTimes", 0);

            // When mode is 1 it is lowered to 0 before HjAdClient.initConfig() runs, so the next
            // status-3 call skips this step unless mode is set back to 1.
            if (SdkStatus.mode == 1) {
                SdkStatus.mode = SdkStatus.mode - 1;
                HjAdClient.initConfig();
            }

            return failTimes < 3;
        } else {
            return false;
        }
    }

}
