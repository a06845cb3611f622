/*
 * Builds the init-config endpoint for the current environment and, as a KeyMapper, turns a URL
 * into a file-name key. getInitConfigUrl picks a host from RequestSigner.getEnvironment and falls
 * back to the production host for unknown values. It ends the URL with "?" so a query can follow.
 */
package com.zendalia.fs.config;

import android.text.TextUtils;

import com.dralafen.policy.KeyMapper;

/**
 * Description: 初始化接口
 */

public final class UrlFileNamer implements KeyMapper {

    public static String getInitConfigUrl() {
        StringBuilder sb = new StringBuilder();
        String baseUrl;
        switch (RequestSigner.getEnvironment()) {
            case RequestSigner.Environment.DEV:
                baseUrl = "http://dev.sspapi.adplatform-net.example/";
                break;
            case RequestSigner.Environment.RELEASE:
                baseUrl = "http://sspapi.adplatform-net.example/";
                break;
            case RequestSigner.Environment.SANDBOX:
                baseUrl = "http://sandbox.sspapi.adplatform-net.example/";
                break;
            case RequestSigner.Environment.PRODUCTION:
                baseUrl = "http://sspapi.adplatform.example/";
                break;
            default:
                baseUrl = "http://sspapi.adplatform.example/";
                break;
        }

        sb.append(baseUrl);
        sb.append("v1.0/initConfig?");

        return sb.toString();
    }

    @Override
    public String toKey(String url) {
        //添加文件后缀
        String extName = "";
        int idx1 = url.lastIndexOf('.');
        int idx2 = url.lastIndexOf('/');
        // An extension is kept only when the last dot follows the last slash and leaves at most
        // four characters after it. For "/a/clip.mp4" the key is the digest plus ".mp4", while
        // "/a/file.abcde" or "/v1.0/x" give the bare digest.
        if (idx1 != -1 && idx1 > idx2 && idx1 + 2 + 4 > url.length()) {
            ++idx1;
            extName = url.substring(idx1, url.length());
        }
        String urlDigest = com.evnodor.ProxyCacheUtils.md5(url);
        return TextUtils.isEmpty(extName) ? urlDigest : new StringBuilder(urlDigest).append(".").append(extName).toString();
    }
}
