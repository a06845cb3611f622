// Stand-in for Youdao's ad SDK (com.youdao.sdk): one loaded video ad.
package com.youdao.sdk.video;

public class VideoAd {
    public final String placementId;

    VideoAd(String placementId) {
        this.placementId = placementId;
    }
}
