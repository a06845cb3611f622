/*
 * Static, lazily filled cache of device, app and SDK attributes. Most getters test their field for
 * an empty string, or for a -1 or 0 marker on numbers, then fetch the value once from Build, the
 * display, the config or the util DeviceInfo helper and keep it for later calls. Because the cache
 * test is emptiness, a source that returns empty or null is queried again on every call. init
 * records the channel, reloads the SDK version from the ad-info preferences and saves the system
 * user agent there once. Nothing is synchronized, so concurrent first calls may each fetch.
 */
package com.zendalia.ssp.base.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.ssp.base.util.Config;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

public final class DeviceInfo
{
    /**
     * RELEASE shares the value 2 with PHONE, so values lists only the four distinct device types.
     */
    public static final class DeviceTypes {
        /** 自适应类型 */
        public static final int ADAPTIVE = 1;
        /** 手机类型 */
        public static final int PHONE = 2;
        /** 平板类型 */
        public static final int TABLET = 3;
        /** 默认自适应类型 */
        public static final int DEFAULT_ADAPTIVE = 4;
        /** getDefaultDeviceType() 作为环境开关时的 RELEASE 环境（同 RequestSigner.Environment.RELEASE） */
        public static final int RELEASE = 2;
        private static final int[] values = new int[] { ADAPTIVE, PHONE, TABLET, DEFAULT_ADAPTIVE };

        /** 获取全部的设备类型 */
        public static int[] getValues() {
            // Returns a copy, so callers cannot change the shared array.
            return values.clone();
        }
    }

    /**
     * 0 marks a value not yet computed; getDeviceType replaces it with 5 or 4.
     */
    private static int     deviceType  = 0;
    private static String  serial      = "";
    private static String  sdkLevel    = "";
    private static String  encryptedMacAddress = "";
    private static String  cpuType     = "";
    private static String  cpuSerial   = "";
    /**
     * Public and mutable; sdkName defaults to ConstantPool.SSP_SDK.
     */
    public static  String  sdkName     = ConstantPool.SSP_SDK;
    public static  String  sdkFlag     = "1";
    public static  String  channel     = "";
    private static String  appVersion  = "";
    private static String  deviceKey   = "";
    private static String  encryptedImei = "";
    /**
     * -1 marks unknown; isRooted stores 1 or 0.
     */
    private static int     rootedFlag  = -1;
    /**
     * -1 marks unread; getDensity and getDensityDpi replace it with display metrics.
     */
    private static float   density     = -1;
    private static double  densityDpi  = -1;
    private static String  androidId   = "";
    private static String  imei        = "";
    private static String  imeiMd5     = "";
    private static String  bluetoothMac = "";
    /**
     * The same literal is the fallback in init when no sdk_version preference is stored.
     */
    public static  String  sdkVersion  = "1.10.8";
    private static String  deviceName  = "";
    private static String  macAddress  = "";
    private static String  imsi        = "";
    private static String  osVersion   = "";
    private static String  vendor      = "";
    private static String  model       = "";
    private static String  appPackageName  = "";
    private static final int defaultDeviceType = DeviceTypes.DEFAULT_ADAPTIVE;
    private static String language     = "";
    private static String screenResolution = "" ;
    /**
     * In milliseconds: 60000 is one minute.
     */
    public static long     timeoutMillis = 60000;


    /**
     * 获取当前设备上应用的版本号
     */
    public static final String getAppVersion()
    {
        // The empty test doubles as the not-loaded test, so an empty version name is fetched again
        // on each call.
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = com.zendalia.ssp.base.util.DeviceInfo.getAppVersionName();
        }
        return appVersion;
    }

    /**
     * 获取当前应用程序的包名
     */
    public static final String getAppPackageName()
    {
        if (TextUtils.isEmpty(appPackageName)) {
            // The first call needs SdkUtils to already provide a context.
            appPackageName = SdkUtils.getContext().getPackageName();
        }
        return appPackageName;
    }

    /**
     * 获得设备的类型
     */
    public static final int getDeviceType()
    {
        // Takes the screen-size bits of the configuration: LARGE or XLARGE gives 5, while SMALL,
        // NORMAL or undefined gives 4. The result stays fixed for the process even if the
        // configuration changes.
        if(deviceType == 0) {
            deviceType = ((SdkUtils.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                    ? 5 : 4;
        }
        return deviceType;
    }

    /**
     * 操作系统版本
     */
    public static final String getOsVersion() {
        if (TextUtils.isEmpty(osVersion)) {
            osVersion = android.os.Build.VERSION.RELEASE;
        }
        return osVersion;
    }

    /**
     * 硬件厂商
     */
    public static final String getVendor() {
        if (TextUtils.isEmpty(vendor)) {
            vendor = android.os.Build.BRAND;
        }
        return vendor;
    }

    /**
     * 硬件型号
     */
    public static final String getModel() {
        if (TextUtils.isEmpty(model)) {
            model = android.os.Build.MODEL;
        }
        return model;
    }

    /**
     * ANDROID ID
     */
    public static final String getAndroidId() {
        if (TextUtils.isEmpty(androidId)) {
            androidId = com.zendalia.ssp.base.util.DeviceInfo.getAndroidId();
        }
        return androidId;
    }

    /**
     * IMEI
     */
    public static final String getImei() {
        if (TextUtils.isEmpty(imei)) {
            imei = com.zendalia.ssp.base.util.DeviceInfo.getImei(3);
        }
        return imei;
    }

    /**
     * IMEI 的 MD5
     */
    public static final String getImeiMd5() {
        // Goes through getImei, so the IMEI cache is filled first when needed.
        if (TextUtils.isEmpty(imeiMd5)) {
            // Encoded from getImei() once; later calls return the cached result.
            imeiMd5 = CodecUtils.encode(getImei());
        }
        return imeiMd5;
    }

    /**
     * IMSI 订阅者id
     */
    public static final String getImsi() {
        if (TextUtils.isEmpty(imsi)) {
            imsi = com.zendalia.ssp.base.util.DeviceInfo.getImsi();
        }
        return imsi;
    }

    /**
     * MAC 地址
     */
    public static final String getMacAddress() {
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = com.zendalia.ssp.base.util.DeviceInfo.getMacAddress();
        }
        return macAddress;
    }

    /**
     * 从android.os.Build获取设备制造商和型号，构造model字段，如：SAMSMUNG_GT-I9308
     */
    public static final String getDeviceName() {
        if (TextUtils.isEmpty(deviceName)) {
            // Underscores inside the manufacturer and model become hyphens, so the joining
            // underscore is the only one left: maker "ab_c" with model "X_1" gives "ab-c_X-1".
            deviceName = android.os.Build.MANUFACTURER.replace("_", "-") + "_" + android.os.Build.MODEL.replace("_", "-");
        }
        return deviceName;
    }

    public static final String getDeviceKey() {
        if (TextUtils.isEmpty(deviceKey)) {
            deviceKey = Config.getDeviceKey();
        }
        return deviceKey;
    }

    /**
     * 加密的 IMEI
     */
    public static final String getEncryptedImei() {
        if (TextUtils.isEmpty(encryptedImei)) {
            // Filled from the helper's getChannelId result, not from getImei.
            encryptedImei = com.zendalia.ssp.base.util.DeviceInfo.getChannelId();
        }
        return encryptedImei;
    }

    /**
     * 加密的 MAC 地址
     */
    public static final String getEncryptedMacAddress() {
        if(TextUtils.isEmpty(encryptedMacAddress)) {
            encryptedMacAddress = com.zendalia.ssp.base.util.DeviceInfo.getEncryptedMacAddress();
        }
        return encryptedMacAddress;
    }

    /**
     * API LEVLE
     */
    public static final String getSdkLevel()
    {
        if (TextUtils.isEmpty(sdkLevel)) {
            // SDK_INT as a decimal string, so API 30 gives "30".
            sdkLevel = android.os.Build.VERSION.SDK_INT + "";
        }
        return sdkLevel;

    }

    /**
     * 屏幕密度
     */
    public static final float getDensity() {
        // On the first call this reads the default display's metrics and keeps the scale factor.
        // Display changes after that are not seen.
        if (density == -1) {
            WindowManager wm = (WindowManager) SdkUtils.getContext().getSystemService(Context.WINDOW_SERVICE);//获取系统服务
            DisplayMetrics dm = new DisplayMetrics();//实例化一个显示矩阵（DisplayMeetrics）对象
            wm.getDefaultDisplay().getMetrics(dm);//获取屏幕显示参数
            density = dm.density;
        }
        return density;
    }

    /**
     * 设备像素密度
     */
    public static final double getDensityDpi() {
        // Same pattern as getDensity, but it keeps the int densityDpi widened to a double, such as
        // 480.0.
        if (densityDpi == -1) {
            WindowManager wm = (WindowManager) SdkUtils.getContext().getSystemService(Context.WINDOW_SERVICE);//获取系统服务
            DisplayMetrics dm = new DisplayMetrics();//实例化一个显示矩阵（DisplayMeetrics）对象
            wm.getDefaultDisplay().getMetrics(dm);//获取屏幕显示参数
            densityDpi = dm.densityDpi;
        }
        return densityDpi;
    }

    /**
     * 系统语言
     */
    public static final String getLanguage() {
        if (TextUtils.isEmpty(language)) {
            language = com.zendalia.ssp.base.util.DeviceInfo.getLanguage();
        }
        return language;
    }

    public static final String getScreenResolution() {
        if (TextUtils.isEmpty(screenResolution)) {
            screenResolution = com.zendalia.ssp.base.util.DeviceInfo.getScreenResolution() ;
        }
        return screenResolution;
    }

    /**
     * 是否越狱，是的话填写1，否的话填写0
     */
    public static final int isRooted() {
        // The helper's boolean is mapped to 1 or 0 once, so callers never see the -1 marker.
        if (rootedFlag == -1) {
            rootedFlag = com.zendalia.ssp.base.util.DeviceInfo.isRooted() ? 1 : 0;
        }
        return rootedFlag;
    }

    /**
     * 蓝牙 MAC 地址
     */
    public static final String getBluetoothMac() {
        if (TextUtils.isEmpty(bluetoothMac)) {
            bluetoothMac = com.zendalia.ssp.base.util.DeviceInfo.getBluetoothMac();
        }
        return bluetoothMac;
    }

    /**
     * SerialNumber 序列号
     */
    public static final String getSerial() {
        if (TextUtils.isEmpty(serial)) {
            serial = com.zendalia.ssp.base.util.DeviceInfo.getSerial();
        }
        return serial;
    }

    /**
     * CPU 型号
     */
    public static final String getCpuType() {
        if (TextUtils.isEmpty(cpuType)) {
            cpuType = com.zendalia.ssp.base.util.DeviceInfo.getCpuType();
        }
        return cpuType;
    }

    /**
     * CPU 序列号
     */
    public static final String getCpuSerial() {
        if (TextUtils.isEmpty(cpuSerial)) {
            cpuSerial = com.zendalia.ssp.base.util.DeviceInfo.getCpuSerial();
        }
        return cpuSerial;
    }



    /**
     * Both the version and the user agent come from SdkUtils.getAdInfoPrefs, so the SdkUtils setup
     * has to be in place before this runs.
     */
    public static final void init(String channelId)
    {
        channel = channelId;
        // Replaces any value set through setSdkVersion with the stored preference, or with the
        // built-in default if none is stored. This line sits outside the try, so a failure here
        // propagates.
        sdkVersion = SdkUtils.getAdInfoPrefs().getString("sdk_version", "1.10.8");
        SharedPreferences prefs = SdkUtils.getAdInfoPrefs();
        try {
            String userAgent = prefs.getString(ConstantPool.UA_KEY, null);
            // A stored agent ends init early, so the user agent is saved only once per preferences
            // store.
            if (userAgent != null) {
                return ;
            }
            // If the property is absent this is null, so getString still returns null later and
            // the next init tries again.
            userAgent = System.getProperty("http.agent");
            // commit writes synchronously and blocks the caller until the write finishes.
            prefs.edit().putString(ConstantPool.UA_KEY, userAgent).commit();
        } catch (Exception e) {
            Logger.error("UserAgent 获取失败");
            e.printStackTrace();
        }
    }

    /**
     * A later init call replaces this with the stored preference.
     */
    public static final void setSdkVersion(String mSdkVersion)  {
        sdkVersion = mSdkVersion;
    }

    /**
     * Always returns DEFAULT_ADAPTIVE (4), whatever the measured getDeviceType is.
     */
    public static final int getDefaultDeviceType() {
        return defaultDeviceType;
    }
}
