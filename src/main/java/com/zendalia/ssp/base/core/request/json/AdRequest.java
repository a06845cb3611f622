package com.zendalia.ssp.base.core.request.json;

import android.util.SparseArray;

import com.zendalia.ssp.base.util.DeviceInfo;
import com.zendalia.ssp.base.util.SdkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * 与具体某一次请求相关的信息
 */
public final class AdRequest {
    /**
     * Each instance gets its own random UUID once, at construction.
     */
    public final String requestId = UUID.randomUUID().toString();
    public String adUrl;
    public byte[] body;
    public long maxRetries;
    public int retryLimit;
    public int maxAds;
    public int requestMode;
    public int slotType;
    public String slotId;
    public boolean clickable;
    public String appId;
    public DeviceInfo networkType;
    // 返回的数据类型
    public Template template;
    public int width;
    public int height;
    public boolean cacheEnabled;
    // 超时
    public long loadTimeout;
    public long connectTimeout;
    public boolean autoRefresh;
    public String extraData;
    public boolean debugMode;
    public String userAgent = "";
    public float downX = 0;
    public float downY = 0;
    public float upX = 0;
    public float upY = 0;
    public SparseArray<String[]> templateUrls;

    /**
     * Returns the URLs stored for the given type as a set, so duplicates collapse. Any exception,
     * including a missing entry (a null array), yields an empty set rather than throwing.
     */
    public final Set<String> buildUrls(int type) {

        String userAgent = "";
        // If encoding fails, userAgent stays empty and the placeholder is replaced with "".
        try {
            userAgent = URLEncoder.encode(SdkUtils.getAdInfoPrefs().getString("UA_KEY", ""), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            String[] strings = templateUrls.get(type);

            // Only type 1 gets placeholder substitution. Coordinates are inserted by
            // float-to-string conversion, so 12f becomes "12.0". Other types are returned
            // unchanged.
            if (type == 1) {
                // 替换点击坐标和 User-Agent 占位符
                Set<String> urls = new HashSet<>();
                for (String url : strings) {
                    urls.add(url
                            .replace("${down_x}", "" + this.downX)
                            .replace("${down_y}", "" + this.downY)
                            .replace("${up_x}", "" + this.upX)
                            .replace("${up_y}", "" + this.upY)
                            .replace("${User-Agent}", userAgent));
                }
                return urls;
            } else {
                return new HashSet<>(Arrays.asList(strings));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new HashSet<>();
        }
    }

    /**
     * value is in seconds and 0 selects the default; 5 gives 5000 ms. Every slot type defaults to
     * 3000 ms. The product is computed in int, so values above 2147483 wrap before being stored.
     */
    public final void setLoadTimeout(int value) {
        if (value == 0) {
            // default
            switch (this.slotType) {
                case 1:
                    this.loadTimeout = 3000;
                    break;
                case 2:
                    this.loadTimeout = 3000;
                    break;
                case 3:
                    this.loadTimeout = 3000;
                    break;
                case 4:
                    this.loadTimeout = 3000;
                    break;
                default:
                    this.loadTimeout = 3000;
                    break;
            }

        } else {
            this.loadTimeout = value * 1000;
        }
    }

    /**
     * Same rule as setLoadTimeout: seconds to ms, with 0 meaning default. Every slot type defaults
     * to 2000 ms.
     */
    public final void setConnectTimeout(int value) {
        if (value == 0) {
            // default
            switch (this.slotType) {
                case 1:
                    this.connectTimeout = 2000;
                    break;
                case 2:
                    this.connectTimeout = 2000;
                    break;
                case 3:
                    this.connectTimeout = 2000;
                    break;
                case 4:
                    this.connectTimeout = 2000;
                    break;
                default:
                    this.connectTimeout = 2000;
                    break;
            }

        } else {
            this.connectTimeout = value * 1000;
        }
    }

    /**
     * 0 picks a default by requestMode: 0 or 1 gives 2, 2 gives 4, 3 gives 3. Any other mode
     * leaves the current value unchanged. Non-zero input, negative included, is stored as given.
     */
    public final void setMaxRetries(int maxRetries) {
        if (maxRetries == 0) {
            switch (this.requestMode) {
                case 0:
                case 1:
                    this.maxRetries = 2;
                    break;
                case 2:
                    this.maxRetries = 4;
                    break;
                case 3:
                    this.maxRetries = 3;
                    break;
                default:
                    break;
            }
        } else this.maxRetries = maxRetries;
    }

    public static final class Template {
        public String title;
        public String subTitle;
        public String source;
        public String[] imageUrls;
        public int type;
    }
}
