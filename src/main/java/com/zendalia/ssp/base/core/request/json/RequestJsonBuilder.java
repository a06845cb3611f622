package com.zendalia.ssp.base.core.request.json;

import android.location.Location;
import android.text.TextUtils;

import com.zendalia.ssp.base.core.report.error.ErrorInfo;
import com.zendalia.ssp.base.core.report.error.ErrorReporter;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 封装本次请求所需要的各项参数
 */
public final class RequestJsonBuilder {

    private String apiVersion = "1.1.0";
    private AppInfo appInfo;
    private DeviceInfo deviceInfo;
    private AdSlotInfo slotInfo;
    private GpsInfo gpsInfo;
    private NetworkInfo networkInfo;

    /**
     * All five parts are captured here, so the JSON reflects device, network and location state at
     * the moment build is called.
     */
    private RequestJsonBuilder(RequestParams params) {
        this.appInfo = new AppInfo(params.appId, params.packageName);
        this.deviceInfo = new DeviceInfo();
        this.slotInfo = new AdSlotInfo(params.slotId, params.slotSize);
        this.gpsInfo = new GpsInfo();
        this.networkInfo = new NetworkInfo();
    }

    /**
     * 创建一个json
     */
    public static String build(RequestParams params) {

        // A fresh builder per call, so no values carry over between requests.
        RequestJsonBuilder builder = new RequestJsonBuilder(params);
        return toJson(builder);
    }

    /**
     * On JSONException the partial text is logged and reported, and the same partial string is
     * still returned, so callers can receive incomplete JSON.
     */
    private static String toJson(RequestJsonBuilder builder) {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object()
                    .key("api_version").value(builder.apiVersion);
            AppInfo appInfo = builder.appInfo;
            // The constructor always sets all five parts, so each section is always written; the
            // checks only matter if that changes.
            if (appInfo != null) {
                stringer.key("app").object()
                        .key("app_id").value(appInfo.appId)
                        .key("channel_id").value(appInfo.channelId)
                        .key("app_version").value(appInfo.appVersion)
                        .key("package_name").value(appInfo.packageName)
                        .endObject();
            }

            final DeviceInfo deviceInfo = builder.deviceInfo;
            if (deviceInfo != null) {
                // "ua" is read straight from preferences and is empty if UA_KEY was never stored.
                stringer.key("device").object()
                        .key("device_type").value(deviceInfo.deviceType)
                        .key("os_type").value(deviceInfo.osType)          // 获取的总是"android"
                        .key("os_version").value(deviceInfo.osVersion)
                        .key("vendor").value(deviceInfo.vendor)
                        .key("model").value(deviceInfo.model)
                        .key("android_id").value(deviceInfo.androidId)
                        .key("imei_md5").value(deviceInfo.imeiMd5)
                        .key("imei").value(deviceInfo.imei)
                        .key("mac").value(deviceInfo.macAddress)
                        .key("w").value(deviceInfo.width)
                        .key("h").value(deviceInfo.height)
                        .key("dpi").value(deviceInfo.dpi)
                        .key("ua").value(SdkUtils.getAdInfoPrefs().getString("UA_KEY", ""))
                        .key("por").value(deviceInfo.portrait)            // 0 : 竖屏, 1: 横屏
                        .key("language").value(deviceInfo.language)
                        .key("rp").value(deviceInfo.resolutionParams)
                        //是否root
                        .key("isroot").value(deviceInfo.rootStatus)
                        //蓝牙mac
                        .key("btmac").value(deviceInfo.bluetoothMac)
                        //设备唯一标识符
                        .key("pdunid").value(deviceInfo.serialNumber)
                        // 硬件cpu类型
                        .key("cputy").value(deviceInfo.cpuType)
                        // 硬件cpu序列号
                        .key("cpusn").value(deviceInfo.cpuSerial)
                        .key("imsi").value(deviceInfo.imsi)
                        .endObject();
            }

            AdSlotInfo slotInfo = builder.slotInfo;
            if (slotInfo != null) {
                stringer.key("adslot").object()
                        .key("adslot_id").value(slotInfo.slotId)
                        .key("adslot_w").value(slotInfo.width)
                        .key("adslot_h").value(slotInfo.height)
                        .endObject();
            }

            NetworkInfo networkInfo = builder.networkInfo;
            if (networkInfo != null) {
                stringer.key("network").object()
                        .key("ip").value(networkInfo.ip)
                        .key("connect_type").value(networkInfo.connectType)
                        .key("carrier").value(networkInfo.carrier)
                        .key("cellular_id").value(networkInfo.cellularId)
                        .key("lac").value(networkInfo.lac)
                        .key("mcc").value(networkInfo.mcc)
                        .key("bss_id").value(networkInfo.bssId)
                        .key("netwk_id").value(networkInfo.netwkId)
                        .key("ssid").value(networkInfo.ssid)
                        .key("lksd").value(networkInfo.lksd)
                        .key("rssi").value(networkInfo.rssi)
                        .key("roaming").value(networkInfo.roaming)
                        .key("stbif");
                // "stbif" was written as a key just above, so this call must append exactly one
                // value; otherwise JSONStringer throws at endObject.
                com.zendalia.ssp.base.util.DeviceInfo.appendNeighboringCells(stringer);

                stringer.endObject();
            }

            GpsInfo gpsInfo = builder.gpsInfo;
            if (gpsInfo != null) {
                // Without a location, lon and lat are both -1 and timestamp is the current time;
                // see GpsInfo.
                stringer.key("gps").object()
                        .key("coordinate_type").value(gpsInfo.coordinateType)
                        .key("lon").value(gpsInfo.coordinates[0])             // 经度
                        .key("lat").value(gpsInfo.coordinates[1])             // 纬度
                        .key("timestamp").value(gpsInfo.timestamp)
                        .endObject();
            }

            // Closes the root object opened first; any new section must be added before this.
            stringer.endObject();

        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug("    requestJson  error !!! " + stringer.toString());
            ErrorReporter.getInstance().report(
                    new ErrorInfo(), -1, "    requestJson  error !!! "
                            + stringer.toString());
        }

        return stringer.toString();
    }

    /**
     * Every field is read once when the instance is created. toJson can read these private fields
     * because it is in the enclosing class.
     */
    static final class DeviceInfo {
        private int deviceType = com.zendalia.ssp.base.core.common.DeviceInfo.getDeviceType(); // 设备类型
        private String osType = "android";      // 操作系统类型
        private String osVersion = com.zendalia.ssp.base.core.common.DeviceInfo.getOsVersion();   // 操作系统版本
        private String vendor = com.zendalia.ssp.base.core.common.DeviceInfo.getVendor();      // 设备厂商
        private String model = com.zendalia.ssp.base.core.common.DeviceInfo.getModel();       // 设备型号
        private String androidId = com.zendalia.ssp.base.core.common.DeviceInfo.getAndroidId(); // ANDROID ID
        private String imei = com.zendalia.ssp.base.core.common.DeviceInfo.getImei();           // 国际移动设备标志
        private String imeiMd5 = com.zendalia.ssp.base.core.common.DeviceInfo.getImeiMd5();      // 国际移动设备标志MD5后的值
        private String macAddress = com.zendalia.ssp.base.core.common.DeviceInfo.getMacAddress();   // mac地址
        private double dpi = com.zendalia.ssp.base.core.common.DeviceInfo.getDensityDpi();          // 屏幕密度
        /**
         * 0 when SdkUtils.isPortrait() is true, otherwise 1.
         */
        private int portrait = SdkUtils.isPortrait() ? 0 : 1;  /* 0 : 竖屏, 1: 横屏*/
        private String language = com.zendalia.ssp.base.core.common.DeviceInfo.getLanguage();
        private String resolutionParams = com.zendalia.ssp.base.core.common.DeviceInfo.getScreenResolution();
        //是不是root
        private int rootStatus = com.zendalia.ssp.base.core.common.DeviceInfo.isRooted();
        //蓝牙mac地址
        private String bluetoothMac = com.zendalia.ssp.base.core.common.DeviceInfo.getBluetoothMac();
        //设备唯一标识符
        private String serialNumber = com.zendalia.ssp.base.core.common.DeviceInfo.getSerial();
        // 硬件cpu类型
        private String cpuType = com.zendalia.ssp.base.core.common.DeviceInfo.getCpuType();
        // 硬件cpu序列号
        private String cpuSerial = com.zendalia.ssp.base.core.common.DeviceInfo.getCpuSerial();
        private String imsi = com.zendalia.ssp.base.core.common.DeviceInfo.getImsi();
        //宽
        private int width;
        //高
        private int height;

        /**
         * getScreenSize must return at least two entries, width then height.
         */
        DeviceInfo() {
            int[] sizes = SdkUtils.getScreenSize(false);
            this.width = sizes[0];
            this.height = sizes[1];
        }
    }

    static final class AppInfo {
        private String appId;
        private String channelId;
        private String appVersion;
        private String packageName;

        AppInfo(String appId, String pkgName) {
            // A null or empty appId falls back to DeviceInfo.channel, and an empty pkgName falls
            // back to the current package name.
            if (TextUtils.isEmpty(appId)) {
                this.appId = com.zendalia.ssp.base.core.common.DeviceInfo.channel;
            } else {
                this.appId = appId;
            }

            if (TextUtils.isEmpty(pkgName)) {
                this.packageName = com.zendalia.ssp.base.core.common.DeviceInfo.getAppPackageName(); // 当前应用包名
            } else {
                this.packageName = pkgName;
            }
            this.channelId = com.zendalia.ssp.base.core.common.DeviceInfo.sdkFlag; // 渠道信息
            this.appVersion = com.zendalia.ssp.base.core.common.DeviceInfo.getAppVersion();
        }
    }

    static final class AdSlotInfo {
        private String slotId;            // 广告位id
        private int width;                // 广告位宽
        private int height;               // 广告位高

        /**
         * Null or empty size leaves width and height at 0; a non-empty array must hold at least
         * two entries, width then height.
         */
        AdSlotInfo(String slotId, int[] size) {
            this.slotId = slotId;
            if (size != null && size.length != 0) {
                this.width = size[0];
                this.height = size[1];
            }
        }
    }

    static final class GpsInfo {
        /**
         * Always 1 here; nothing in this class changes it.
         */
        private int coordinateType = 1;
        private double[] coordinates;        // 经度, 纬度
        private long timestamp;              // 时间戳, 毫秒

        /**
         * coordinates is always a two-element array, longitude then latitude, so toJson can index
         * 0 and 1 without checks.
         */
        public GpsInfo() {
            Location loc = com.zendalia.ssp.base.util.DeviceInfo.getLocation();
            // timestamp
            this.timestamp = (loc == null ? System.currentTimeMillis() : loc.getTime());
            // lon,lat
            this.coordinates = (loc == null ? new double[]{-1, -1} : new double[]{loc.getLongitude(), loc.getLatitude()});
        }
    }

    static final class NetworkInfo {
        private String ip;               // IP
        private int connectType;         // 网络接入方式
        private int carrier;             // 运营商
        private String cellularId;       // 基站id
        private String lac;              // lac
        private String mcc;              // 移动设备国家代码（Mobile Country Code）
        private String bssId;            // bssId
        private String netwkId;          // networkId
        private String ssid;             // ssid
        private int lksd;                // 连接速度
        private int rssi;                // 信号强度
        private int roaming;             // 是否为漫游


        /**
         * connectType is clamped to at least 0, so a negative network type is sent as 0.
         */
        private NetworkInfo() {
            // ip
            this.ip = com.zendalia.ssp.base.util.DeviceInfo.getLocalIpAddress();
            // connect_type: 联网类型, 不小于0
            this.connectType = Math.max(0, com.zendalia.ssp.base.util.DeviceInfo.getNetworkType());
            // carrier
            this.carrier = com.zendalia.ssp.base.util.DeviceInfo.getCarrierType();
            // cellular_id
            this.cellularId = com.zendalia.ssp.base.util.DeviceInfo.getCellularId();

            this.lac = com.zendalia.ssp.base.util.DeviceInfo.getLac2();
            this.mcc = com.zendalia.ssp.base.util.DeviceInfo.getMcc();
            this.bssId = com.zendalia.ssp.base.util.DeviceInfo.getWifiBssid();
            this.netwkId = com.zendalia.ssp.base.util.DeviceInfo.getWifiNetworkId();
            this.ssid = com.zendalia.ssp.base.util.DeviceInfo.getSSID();
            this.lksd = com.zendalia.ssp.base.util.DeviceInfo.getWifiLinkSpeed();
            this.rssi = com.zendalia.ssp.base.util.DeviceInfo.getRssi();
            this.roaming = com.zendalia.ssp.base.util.DeviceInfo.isRoaming();
        }
    }
}
