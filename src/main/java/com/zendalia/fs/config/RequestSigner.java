/*
 * Holds the app id and device details and builds the signed query sent with the init-config
 * request. init runs first: it records the app id, marks init in progress and stores the
 * URL-encoded user agent in preferences, which buildSignedQuery later reads. Device values are
 * looked up once and kept in static fields, while the timestamp and signature change on every
 * call.
 */
package com.zendalia.fs.config;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.model.SdkStatus;
import com.zendalia.fs.ad.util.CuidProvider;
import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.fs.ad.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

 public final class RequestSigner {
    public static String appId = "";

    private static int environment = Environment.PRODUCTION;

     private static String clientId;
     private static String cuid;
     private static String deviceModel;
     private static String deviceId;
     private static String osVersion;

    /**
     * Returns early when a user agent is already stored, so it is captured once and reused across
     * launches. A failure to read or encode it is only logged and leaves nothing stored.
     */
    public static void init(String appId){
        RequestSigner.appId = appId;
        SdkStatus.status = 1;

        //初始化user-agent
        SharedPreferences prefs = ProxyCacheUtils.getPrefs();
        try {
            String userAgent = prefs.getString("UA_KEY",null);
            if (userAgent != null) return;
            userAgent = System.getProperty("http.agent");
            userAgent = URLEncoder.encode(userAgent,"utf-8");
            prefs.edit().putString("UA_KEY", userAgent).commit();
        }catch (Exception e){
            Logger.warn("UserAgent 获取失败");
            e.printStackTrace();
        }
    }

    public static int getEnvironment(){
        return environment;
    }

    /**
     * On an encoding error the input is returned unchanged.
     */
    private static String urlEncode(String s) {
        try {
            s = URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }


    /**
     * Parameters are appended in a fixed order. The signature is the CodecUtils digest of exactly
     * that text plus "&token=" and the app id, a suffix that is never sent, so reordering or
     * re-encoding any field changes the signature. Only client_id, device and device_id go through
     * urlEncode; the others are appended as they are.
     */
    public static String buildSignedQuery() {
        long timestamp = System.currentTimeMillis();

        StringBuilder sb = new StringBuilder();
        sb.append("app_id=");
        sb.append(appId);

        sb.append("&client_id=");
        if (TextUtils.isEmpty(clientId)) {
            clientId = ProxyCacheUtils.getEncryptedImei();
        }
        sb.append(urlEncode(clientId));

        sb.append("&cuid=");
        if (TextUtils.isEmpty(cuid)) {
            cuid = CuidProvider.getCuid();

        }
        sb.append(cuid);

        sb.append("&device=");
        if (TextUtils.isEmpty(deviceModel)) {
            // Underscores inside the manufacturer and model become hyphens, so the joined value
            // has exactly one underscore. For example, manufacturer "Acme" and model "X_1" give
            // "Acme_X-1".
            deviceModel = Build.MANUFACTURER.replace("_", "-") + "_" +
                    Build.MODEL.replace("_", "-");
        }
        sb.append(urlEncode(deviceModel));

        sb.append("&device_id=");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ProxyCacheUtils.getEncryptedDeviceId();
        }
        sb.append(urlEncode(deviceId));

        sb.append("&os_version=");
        if (TextUtils.isEmpty(osVersion)) {
            osVersion = Build.VERSION.RELEASE;
        }
        sb.append(osVersion);

        sb.append("&svr=");
        sb.append("1.1.8.0");

        sb.append("&timestamp=");
        sb.append(timestamp);

        // 使用useragent
        sb.append("&ua=");
        // This is empty when init has not stored a user agent.
        sb.append(ProxyCacheUtils.getPrefs().getString("UA_KEY",""));


        String rawData = sb.toString() + "&token=" + appId;
        Logger.error("rawData: " + rawData);
        String signature = CodecUtils.digest(rawData.getBytes());

        sb.append("&signature=");
        sb.append(signature);

        return sb.toString();
    }

    public static final class Environment {
        public static final int DEV = 1;
        public static final int RELEASE = 2;
        public static final int SANDBOX = 3;
        public static final int PRODUCTION = 4;

        private static final int[] ALL = new int[] {
                DEV, RELEASE, SANDBOX, PRODUCTION
        };

        public static int[] values() {
            // Returns a copy so callers cannot alter the shared array.
            return ALL.clone();
        }

        protected Environment() {
        }
    }

}
