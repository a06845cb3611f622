/*
 * Supplies a fixed request key and a per-install device id that is created once, then read back
 * from the ad-info preferences.
 */
package com.zendalia.ssp.base.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 请求加密的 key 与设备标识 cuid
 */
public final class Config {

    private static final String REQUEST_KEY = "zendalia_ssp_req";

    public static String getKey() {
        return REQUEST_KEY;
    }

    /** 首次调用时生成并保存在广告配置中 */
    public static synchronized String getDeviceKey() {
        SharedPreferences prefs = SdkUtils.getAdInfoPrefs();
        String cuid = prefs.getString("cuid", null);
        if (TextUtils.isEmpty(cuid)) {
            // The id is the MD5 hex of a random UUID (32 lowercase hex characters). synchronized
            // keeps two first callers in this process from saving different ids.
            cuid = CodecUtils.encode(UUID.randomUUID().toString());
            prefs.edit().putString("cuid", cuid).commit();
        }
        return cuid;
    }
}
