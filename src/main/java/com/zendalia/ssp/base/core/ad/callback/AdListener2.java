/*
 * Callbacks for one ad request: start, a single ad, a list of native ads, or an error with its
 * code and message id.
 */
package com.zendalia.ssp.base.core.ad.callback;

import com.zendalia.ssp.base.core.request.json.AdRequest;

import java.util.List;

public interface AdListener2 {

    void onStart();

    void onAdReach(AdRequest ad);

    /**
     * 广告请求出错
     * @param errorCode
     * @param msgId
     */
    void onAdError(String errorCode, int msgId);

    void onNativeAdReach(List<AdRequest> ads);
}
