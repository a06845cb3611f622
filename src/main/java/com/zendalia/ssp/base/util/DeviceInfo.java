/*
 * Static helpers that read device, network, telephony, screen and CPU details through the context
 * from SdkUtils and return them as strings or small integer codes. Many of them catch exceptions
 * and fall back to a placeholder such as "nul", "0", an empty string or a ConstantPool default, so
 * the caller gets a value instead of a failure. Telephony and location reads first check the
 * matching permission through PermissionUtil. The IMEI is cached in the ad-info SharedPreferences
 * after its first real read. CPU details come from /proc/cpuinfo and are parsed into a CpuInfo,
 * whose arch bits getCpuType maps to a name.
 */
package com.zendalia.ssp.base.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.view.PermissionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONStringer;

/***
 * 手机设备的信息获取工具类
 */
public final class DeviceInfo {
    public String macAddress;
    public String androidId;
    public String imsi;
    public String ssid;
    public String serialNumber;
    public String language;
    public byte[] compressedData;
    public byte[] rawData;

    /**
     * 网络类型: 0 无网络/未知, 1 WIFI, 2 4G, 3 3G, 4 2G
     */
    public static int getNetworkKind() {
        ConnectivityManager cm = (ConnectivityManager) SdkUtils
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both give 0, so callers of
        // this method cannot tell no network from an unknown one.
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                return 0;
            }
            // Any connection type other than WIFI or mobile falls through to the final 0.
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Subtypes are grouped so that the first five listed give 4, the nine middle ones
                // give 3 and LTE alone gives 2; for example HSPA returns 3, and any unlisted
                // subtype returns 0.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 4;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 2;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    public static boolean isNetworkConnected(Context context) {
        // Unlike the other network helpers, this one takes its context from the caller rather than
        // from SdkUtils.
        ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network counts as not connected.
        if (ni != null) {
            return ni.isConnected();
        } else {
            return false;
        }
    }

    /**
     * 网络类型: -1 无网络, 0 未知, 2 WIFI, 4 2G, 5 3G, 6 4G
     */
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) SdkUtils
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unlike getNetworkKind, a null active network gives -1 here, while a missing
        // ConnectivityManager or a type that is neither WIFI nor mobile still gives 0.
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                return -1;
            }
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return 2;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Same subtype groups as getNetworkKind with different codes: the first five give
                // 4, the middle nine give 5, LTE gives 6 and anything else gives 0.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 4;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 5;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 6;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    /**
     * 获取手机mac 地址
     *
     * @return
     */
    public static String getMacAddress() {
        // From Android M onward the address is read from the wlan0 network interface; earlier
        // versions ask WifiManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getWlanMacAddress();
        }else {
            return getWifiMacAddress();
        }
    }

    /***
     *  获取手机mac 地址
     *
     * @return
     */
    private static String getWlanMacAddress() {

        // Any exception while enumerating interfaces is ignored and ends in the empty-string
        // result.
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            // Only an interface named wlan0, in any letter case, is used; the method returns on
            // the first one found and returns an empty string if there is none.
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;
                // Starts empty so that below GINGERBREAD, where getHardwareAddress is not called,
                // nothing is appended and an empty string comes back.
                byte[] macBytes = new byte[]{};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    macBytes = nif.getHardwareAddress();
                }
                // A null hardware address ends the search with an empty string.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte is printed as two upper-case hex digits plus a colon, and
                    // Formatter treats a negative byte as unsigned, so -1 becomes FF. The bytes
                    // 0x0A and 0x1B give "0A:1B:", and the trailing colon is removed below,
                    // leaving "0A:1B".
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ignored) {
        }

        return "";
    }


    /***
     * 获取手机mac 地址
     *
     * @return
     */
    private static String getWifiMacAddress() {
        // Stays empty when SdkUtils has no context or when the lookup throws.
        String result = "";
        Context context = SdkUtils.getContext();
        if (context != null) {
            try {
                WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                result = wifiManager.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
        return result;
    }


    /***
     * 获取本机的IP地址
     */
    public static String getLocalIpAddress() {
        try {
            // Walks every interface and every address in the order the system lists them and
            // returns the first one that is not loopback, so the result may be IPv4 or IPv6
            // depending on which comes first.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // An empty string means only loopback addresses were found or the enumeration failed.
        return "";
    }


    /***
     * 设备连接WIFI的网络ID
     * @return
     */
    public static String getWifiNetworkId() {
        try {
            WifiManager wm = (WifiManager) SdkUtils.getContext()
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // The int network id is turned into text by string concatenation; any failure, such as
            // a missing context or service, gives "nul".
            return "" + wm.getConnectionInfo().getNetworkId();

        } catch (Exception e) {
            return "nul";
        }
    }


    /***
     * 设备连接的WIFI 名称
     * @return
     */
    public static String getSSID() {
        try {
            WifiManager wm = (WifiManager) SdkUtils.getContext()
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Returned exactly as WifiInfo reports it; any exception gives "nul".
            return wm.getConnectionInfo().getSSID();
        } catch (Exception e) {
            return "nul";
        }
    }


    /***
	 * 获取设备连接Wifi的速度
	 * @return
	 */
	public static int getWifiLinkSpeed() {
		try {
			WifiManager wm = (WifiManager) SdkUtils.getContext()
					.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			// A failure returns 0, which callers cannot tell apart from a reported speed of 0.
			return wm.getConnectionInfo().getLinkSpeed();
		} catch (Exception e) {
			return 0;
		}
	}

	/***
	 * 设备连接wifi的信号强度
	 * @return
	 */
	public static int getRssi() {
		try {
			WifiManager wm = (WifiManager) SdkUtils.getContext()
					.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			// A failure returns 0, the same value a caller might get as a real reading.
			return wm.getConnectionInfo().getRssi();
		} catch (Exception e) {
			return 0;
		}
	}


	/**
	 * 是否为漫游状态
	 * 
	 * @return
	 */
	public static int isRoaming() {
		// The result is an int flag rather than a boolean: 1 only when an active network is
		// connected and roaming, otherwise 0, including after an exception.
		int res = 0;
		try {
			ConnectivityManager cm = (ConnectivityManager) SdkUtils
					.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				// NetworkInfo state
				if (ni.isRoaming()) {
					res = 1;
					return res;
				} else {
					res = 0;
					return res;
				}
			} else {
				res = 0;
				return res;
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return res;
	}


    /**
     * 写入周围基站的信息
     */
    public static JSONStringer appendNeighboringCells(JSONStringer stringer) {

        // Appends a JSON array to the stringer, left empty when there is no SIM or no neighbour
        // list, so the caller must have the stringer at a position that accepts a value, such as
        // right after key().
        try {
            TelephonyManager tm = (TelephonyManager) SdkUtils.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (!hasSimCard(tm)) {
                Logger.logError("没有sim卡");
                stringer.array().endArray();
                return stringer;
            }
            List<NeighboringCellInfo> list = tm.getNeighboringCellInfo();
            if (list == null) {
                stringer.array().endArray();
                return stringer;
            }
            stringer.array();
            for (NeighboringCellInfo info : list) {

                stringer.object();
                // Each cell becomes an object whose values are written as strings.
                stringer.key("cid").value("" + info.getCid());
                // The value is derived as 2 * rssi - 113; a reported rssi of 10 gives -93.
                stringer.key("bsss").value("" + (info.getRssi() * 2 - 113));
                stringer.endObject();

            }
            stringer.endArray();
        } catch (Exception ex) {
            // On failure an empty array is written so that a key the caller opened still gets a
            // value; a JSONException raised here is only printed.
            try {
                stringer.array().endArray();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        }
        return stringer;

    }

    private static boolean hasSimCard(TelephonyManager tm) {
        // Per the platform constants SIM_STATE_UNKNOWN lies below SIM_STATE_ABSENT, so an unknown
        // state counts as no SIM, while states such as PIN_REQUIRED or READY count as present.
        int simState = tm.getSimState();
        return simState > TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * 获取Imei 手机唯一识别码
     *
     * @return
     */
    public static String getImei(int reRead) {
        String deviceId = "";
        try {
            // The SharedPreferences cache is checked first, and TelephonyManager is asked only
            // when the cache is empty and READ_PHONE_STATE is granted.
            SharedPreferences prefs = SdkUtils.getAdInfoPrefs();
            deviceId = prefs.getString(ConstantPool.IMEI, "");
            if (TextUtils.isEmpty(deviceId) && PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                Context context = SdkUtils.getContext();
                if (context != null) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = tm.getDeviceId();
                }
            }

            // Retries by recursion while the id is still empty: reRead 2 allows up to three reads
            // in total, and each one checks the cache again first.
            if (TextUtils.isEmpty(deviceId) && reRead > 0) {
                deviceId = getImei(reRead - 1);
            }

            // 为空则传15个0
            if (TextUtils.isEmpty(deviceId)) {
                return ConstantPool.DEFAULT_IMEI;
            }

            // Only a real id is cached, so the default value never fills the cache and later calls
            // keep asking the device; commit writes the value synchronously.
            if (!ConstantPool.DEFAULT_IMEI.equals(deviceId)) {
                prefs.edit().putString(ConstantPool.IMEI, deviceId).commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If an exception occurs, whatever deviceId held at that point is logged and returned,
        // which can be an empty string rather than the default.
        Logger.logDebug("    imei  :   " + deviceId);
        return deviceId;
    }


    /**
     * @return 获取手机IMSI SIM卡唯一识别码
     */
    public static String getImsi() {
        String imsi = "";
        try {
            // Without READ_PHONE_STATE the placeholder "nul" is returned rather than an empty
            // string, and getCarrierType treats it as an unknown carrier.
            if (!PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                Logger.logWarn("获取IMSI 失败  没有权限");
                return "nul";
            }
            TelephonyManager tm = (TelephonyManager) SdkUtils.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The subscriber id is returned unchanged and can be null; in getCarrierType the
            // resulting exception is caught and gives 0.
            imsi = tm.getSubscriberId();

        } catch (Exception ex) {
            Logger.logError("获取IMSI 失败");
            ex.printStackTrace();
            return "nul";
        }
        return imsi;
    }


    /***
     * getCarrierType:获取设备的运营商 1:中国移动 2:中国电信 3:中国联通 0：国外运营商或者模拟器
     */
    public static int getCarrierType() {
        int type = 0;
        try {
            // The carrier is matched by IMSI prefix; "nul", null or an unlisted prefix leaves the
            // result at 0.
            String carrierTypeInfo = getImsi();

            if (carrierTypeInfo.startsWith("46000") || carrierTypeInfo.startsWith("46002")) { // 移动
                type = 1;
            } else if (carrierTypeInfo.startsWith("46001")) { // 联通
                type = 3;
            } else if (carrierTypeInfo.startsWith("46003")) { // 电信
                type = 2;
            }
        } catch (Exception ex) {
            Logger.logError("获取手机服务商名字 失败");
            ex.printStackTrace();
        }
        return type;

    }


    /**
     * 获取移动设备上的移动电话网络小区ID,需要权限 ACCESS_FINE_LOCATION
     *
     * @return 电话网络小区ID
     */
    public static String getCellularId() {
        // The permission is checked before anything else, so without it the telephony service is
        // never touched.
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.logWarn("获取CellularId 失败  没有权限");
            return ConstantPool.DEFAULT_CELLULAR_ID;
        }
        String cellularId = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) SdkUtils
                    .getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // With no SIM the default is returned, because cellularId is still empty at this
            // point.
            if (!hasSimCard(telephonyManager)) {
                Logger.logError("没有sim卡");
                if (TextUtils.isEmpty(cellularId)) {
                    return ConstantPool.DEFAULT_CELLULAR_ID;
                }
                return cellularId;
            }
            CellLocation location = telephonyManager.getCellLocation();
            if (location != null) {
                // GSM locations give the cell id and CDMA locations give the base station id; any
                // other CellLocation type leaves the value empty, which ends in the default.
                if (location instanceof GsmCellLocation) {
                    GsmCellLocation gsm = (GsmCellLocation) location;
                    cellularId = gsm.getCid() + "";
                } else if (location instanceof CdmaCellLocation) {
                    CdmaCellLocation cdma = (CdmaCellLocation) location;
                    cellularId = cdma.getBaseStationId() + "";
                }

            }

        } catch (Exception ex) {
            Logger.logError("getCellularId 失败");
            ex.printStackTrace();

        }
        // The value is empty after a failure or an unrecognised location type, so the caller gets
        // either a number as text or DEFAULT_CELLULAR_ID.
        if (TextUtils.isEmpty(cellularId)) {
            return ConstantPool.DEFAULT_CELLULAR_ID;
        }
        return cellularId;
    }


    /***
     * 获取lac2
     *
     * @return
     */
    public static String getLac2() {
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.logWarn("获取Lac 失败  没有权限");
            return ConstantPool.DEFAULT_LAC;
        }
        String lac2 = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) SdkUtils
                    .getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // 判断sim是否存在
            if (!hasSimCard(telephonyManager)) {
                Logger.logError("没有sim卡");
                if (TextUtils.isEmpty(lac2)) {
                    return ConstantPool.DEFAULT_LAC;
                }
                return lac2;
            }
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation != null) {
                // Mirrors getCellularId, but reads the location area code for GSM and the network
                // id for CDMA; every failure path ends in DEFAULT_LAC.
                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gsm = (GsmCellLocation) cellLocation;
                    lac2 = gsm.getLac() + "";
                } else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
                    lac2 = cdma.getNetworkId() + "";
                }

            }
        } catch (Exception ex) {
            Logger.logError("Get Lac 失败");
            ex.printStackTrace();
        }

        if (TextUtils.isEmpty(lac2)) {
            return ConstantPool.DEFAULT_LAC;
        }
        return lac2;
    }


    /***
     * 获取Mcc
     *
     * @return
     */
    public static String getMcc() {
        // This default is kept when the operator string is missing, has three characters or fewer,
        // or the lookup throws.
        String mcc = "460";
        try {
            TelephonyManager tm = (TelephonyManager) SdkUtils.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String networkOperator = tm.getNetworkOperator();
                if (networkOperator != null && networkOperator.length() > 3) {
                    // The first three characters of the operator string are used, so "12345" gives
                    // "123".
                    mcc = networkOperator.substring(0, 3);
                }
            }
        } catch (Exception ex) {
            Logger.logError("get Mcc 失败");
            ex.printStackTrace();
        }
        return mcc;

    }


    /**
     * 获取WIFI BSSID 路由器地址
     *
     * @return
     */
    public static String getWifiBssid() {
        // Defaults to "0"; once a WifiInfo is obtained, whatever it reports for the BSSID, null
        // included, replaces this default.
        String wifiBssid = "0";
        try {
            WifiManager wm = (WifiManager) SdkUtils.getContext()
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo != null) {
                    wifiBssid = wifiInfo.getBSSID();
                }
            }
        } catch (Exception ex) {
            Logger.logError("获取手机mac地址 失败");
            ex.printStackTrace();
        }
        return wifiBssid;
    }


    /**
     * 获取Android ID, 不足16位时补"2", 超出时截取前16位
     *
     * @return
     */
    public static String getAndroidId() {
        String androidID = "nul";
        try {
            // trim runs on the returned value, so a null ANDROID_ID throws, the assignment never
            // happens and the catch leaves the unpadded "nul".
            androidID = Settings.Secure.getString(SdkUtils.getContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID).trim();
            int androidlen = androidID.length();

            // Fixes the length at 16: "abc123" (6 characters) gets ten "2"s appended, a
            // 20-character id is cut to its first 16, and an id of exactly 16 goes through the
            // substring branch unchanged.
            int n = 16 - androidlen;
            if (n <= 0) {
                androidID = androidID.substring(0, 16);
            } else {
                StringBuilder sb = new StringBuilder(androidID);
                while (n > 0) {
                    sb.append("2");
                    n--;
                }
                androidID = sb.toString();
            }
        } catch (Exception ex) {
            Logger.logError("获取Android ID 失败");
            ex.printStackTrace();
        }
        return androidID;
    }


    /***
     * 获取经纬度
     *
     * @return
     */
    public static Location getLocation() {
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.logWarn("获取经纬度失败  没有权限");
            return null;
        }
        String locationProvider = null;
        try {
            LocationManager lm = (LocationManager) SdkUtils.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);
            // GPS is preferred over the network provider, and only enabled providers are
            // considered.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
            }
            Logger.logDebug("locationProvider   -   " + locationProvider);
            // Returns the cached last fix without asking for a new one, which can be null when no
            // fix is cached; when neither provider is enabled, the provider passed here is null.
            return lm.getLastKnownLocation(locationProvider);

        } catch (Exception ex) {
            Logger.logError("获取经纬度失败");
            ex.printStackTrace();
            return null;
        }
    }


    /** 加密Channel id */
    private static String encryptChannelId(String id) {
        try {
            // If encryption throws, the input is returned unchanged, so the result may be the
            // plain value.
            id = CodecUtils.encrypt(Config.getKey(), id);
        } catch (Exception e) {
            Logger.logError("encrypt ChannelID error." + e);
        }
        return id;
    }

    /***
     * 获取Channel_id (imei)
     * 
     * @return
     */
    public static String getChannelId() {
		// reRead 0 means a single read with no retries before encryption.
		String imei = getImei(0);
        return encryptChannelId(imei);
    }

    /** 加密mac address */
    public static String getEncryptedMacAddress() {
        // The MAC address uses the same encryption and key as the channel id.
        return encryptChannelId(getMacAddress());
    }

    /***
     * 使用系统的浏览器来打开链接
     * 
     * @return
     */
    public static boolean openUrlInBrowser(String url) {
        // Only ActivityNotFoundException is caught; other failures, such as a null url or context,
        // propagate to the caller.
        boolean success = true;
        try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Starting an activity from a context that is not an Activity needs NEW_TASK, and the
			// context here comes from SdkUtils rather than from a caller's Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			Context context = SdkUtils.getContext();
			context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            success = false;
            Logger.logError("跳转系统浏览器 失败");
            ex.printStackTrace();
        }
        return success;
    }


    /***
     * 获取app版本名
     * 
     * @return
     */
    public static String getAppVersionName() {
        String versionName = "nul";
        try {
            PackageInfo packinfo = SdkUtils
                    .getContext()
                    .getPackageManager()
                    .getPackageInfo(SdkUtils.getContext().getPackageName(),
                            PackageManager.GET_CONFIGURATIONS);
            // versionName is copied as the package manager reports it; "nul" remains only when the
            // lookup throws.
            versionName=packinfo.versionName;
        } catch (Exception ex) {
            Logger.logError("AppVersionInfo 获取失败");
            ex.printStackTrace();
        }
        return versionName;
    }


    /***
     * GZip压缩
     * 
     * @return
     */
    public static byte[] gzipCompress(byte[] data) {
        byte[] compressData = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // finish writes the gzip trailer before the bytes are taken, so the array is a
            // complete gzip stream; on any failure the method returns null.
            gzip.finish();
            gzip.close();
            compressData = out.toByteArray();
            out.close();
        } catch (Exception ex) {
            Logger.logError("GZip压缩失败");
            ex.printStackTrace();
        }
        return compressData;
    }


    public static String getLanguage() {
        String lan = null;
        try {
            // This is the language code of the configuration locale, such as "en"; a failure gives
            // "nul".
            lan = SdkUtils.getResources().getConfiguration().locale
                    .getLanguage();
        } catch (Exception ex) {
            Logger.logError("系统语言 获取失败");
            ex.printStackTrace();
            return "nul";
        }
        return lan;
    }

    /***
     * 获取手机屏幕的分辨率
     * 
     * @return
     */
    @SuppressLint("NewApi")
    public static String getScreenResolution() {
        try {
            WindowManager windowManager = (WindowManager) SdkUtils.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int screenWidth = 0;
            int screenHeight = 0;
            // Above HONEYCOMB_MR2, Display.getSize fills a Point; older versions use getWidth and
            // getHeight instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
                // Both branches produce width_height in pixels, for example 1080_1920.
                return screenWidth + "_" + screenHeight;
            } else {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }

            return screenWidth + "_" + screenHeight;

        } catch (Exception ex) {
            Logger.logError("手机分辨率 获取失败");
            ex.printStackTrace();
        }
        return "nul";
    }


    /***
     * root
     * 
     * @return
     */
    public static boolean isRooted() {
        boolean isRooted = false;
        // Only the presence of an su file in these five directories is tested, and the first hit
        // ends the search.
        final String[] paths = {"/system/bin/", "/system/xbin/", "/system/sbin/",
                "/sbin/", "/vendor/bin/"};
        try {
            for (String dir : paths) {
                if (new File(dir + "su").exists()) {
                    isRooted = true;
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.logError("root检测失败");
            ex.printStackTrace();
        }

        return isRooted;
    }


    /***
     * 蓝牙mac 地址
     * 
     * @return
     */
    public static String getBluetoothMac() {
        String bluetoothMac = "nul";
        try {
            // getDefaultAdapter returns null on devices without Bluetooth, so the call throws and
            // "nul" is kept.
            bluetoothMac = BluetoothAdapter.getDefaultAdapter().getAddress();
            Logger.logDebug("蓝牙 mac  ：  " + bluetoothMac);
        } catch (Exception ex) {
            Logger.logError("蓝牙Mac地址获取失败");
            ex.printStackTrace();
        }
        return bluetoothMac;
    }


    /***
     * 唯一序列号
     * 
     * @return
     */
    public static String getSerial() {
        String serial = "nul";
        try {
            // Build.SERIAL is read only from GINGERBREAD on; earlier versions keep "nul".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                serial = Build.SERIAL;
            }

        } catch (Exception e) {
            Logger.logError("pseudo-unique ID 获取失败");
            e.printStackTrace();
        }
        return serial;
    }


	public static String getCpuType() {
		String cpuType = "nul";
		try {
			CpuInfo cpuInfo = readCpuInfo();
			// Only arch is consulted: the bits 1, 0x10 and 0x100 set by parseCpuInfo map to armv5,
			// armv6 and armv7, and 0 maps to unknown. When nothing could be read, readCpuInfo
			// returns null and the exception thrown here keeps "nul".
			if ((cpuInfo.arch & 1) == 1) {
			    cpuType = "armv5";
			} else if ((cpuInfo.arch & 0x10) == 0x10) {
			    cpuType = "armv6";
			} else if ((cpuInfo.arch & 0x100) == 0x100) {
			    cpuType = "armv7";
			} else {
			    cpuType = "unknown";
			}
		} catch (Exception e) {
			Logger.logError("CPU 类型获取失败");
			e.printStackTrace();
		}

		return cpuType;
	}

	private static CpuInfo readCpuInfo() {
		String result = "";
		RandomAccessFile reader = null;
		try {
			// Only the first 1024 bytes are read; any later text in the file is ignored.
			byte[] buffer = new byte[1024];
			reader = new RandomAccessFile("/proc/cpuinfo", "r");
			int len = reader.read(buffer);
			// The whole buffer is decoded, so bytes past len are zeros that become NUL characters,
			// which the next step cuts off; if 300 bytes are read, 724 NULs follow them.
			result = (len == -1) ? "" : new String(buffer, "UTF-8");
			int end = result.indexOf(0);
			if (end != -1) {
			    result = result.substring(0, end);
			}
		} catch (IOException e) {
			result = "";
			Logger.logError("CPU info 获取失败");
			e.printStackTrace();
		} finally {
			// Runs on every path so the file is released even after a read error.
			com.zendalia.ssp.base.SdkUtils.closeQuietly(reader);
		}

		return parseCpuInfo(result);
	}

	// CPU架构
	private static CpuInfo parseCpuInfo(String result) {
		// Empty input gives null, not a zeroed CpuInfo.
		if (result==null||"".equals(result)) {
			return null;
		}

		CpuInfo cpuInfo = new CpuInfo();
		cpuInfo.arch = 0;
		cpuInfo.features = 0;
		// variant starts at 1 and is never left at 0: a parsed 0 and a value that cannot be parsed
		// both become 1.
		cpuInfo.variant = 1;

		// The architecture checks exclude each other and the first match wins, so text that
		// mentions both ARMv5 and ARMv7 sets only bit 1.
		if (result.contains("ARMv5")) {
			cpuInfo.arch = 1;
		} else if (result.contains("ARMv6")) {
			cpuInfo.arch = 16;
		} else if (result.contains("ARMv7")) {
			cpuInfo.arch = 256;
		}

		// Feature bits accumulate independently, so text containing neon, vfpv3 and " vfp" gives
		// 0x111.
		if (result.contains("neon")) {
			cpuInfo.features |= 0x100;
		}

		if (result.contains("vfpv3")) {
			cpuInfo.features |= 0x10;
		}

		if (result.contains(" vfp")) {
			cpuInfo.features |= 1;
		}

		String[] lines = result.split("\n");
		for (String line : lines) {
			if (line.contains("CPU variant")) {
				// Lines without ": " are skipped, and the value starts two characters after the
				// colon.
				int colonIndex = line.indexOf(": ");
				if (colonIndex < 0) {
					continue;
				}
				colonIndex += 2;
				String value = line.substring(colonIndex);

				try {
					// Integer.decode accepts decimal and 0x-prefixed hex, so "0x3" gives 3; the
					// loop carries on, so the last matching line decides.
					cpuInfo.variant = Integer.decode(value);
					cpuInfo.variant = (cpuInfo.variant == 0) ? 1
							: cpuInfo.variant;
				} catch (NumberFormatException e) {
					cpuInfo.variant = 1;
				}
				continue;
			}
		}
		return cpuInfo;
	}

	public static String getCpuSerial() {
		// Returned unchanged when no Serial line is found or the command fails.
		String serial = "0000000000000000";
		LineNumberReader reader = null;
		try {
			// Reads the same file through a cat process, line by line, instead of
			// RandomAccessFile.
			Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			reader = new LineNumberReader(new InputStreamReader(process
					.getInputStream(), "UTF-8"));
			// Scans at most 99 lines, because i runs from 1 to 99, and stops at the first line
			// containing "Serial".
			for (int i = 1; i < 100; i++) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				if (line.contains("Serial")) {
					// Takes everything after the first colon, trimmed; a line without a colon
					// gives the whole trimmed line, because indexOf returns -1 and the substring
					// then starts at 0.
					serial = line.substring(line.indexOf(":") + 1,
							line.length()).trim();
					break;
				}
			}
		} catch (Exception e) {
			Logger.logError("CPU 序列号 获取失败");
			e.printStackTrace();
		} finally {
			com.zendalia.ssp.base.SdkUtils.closeQuietly(reader);
		}
		return serial;
	}


}
