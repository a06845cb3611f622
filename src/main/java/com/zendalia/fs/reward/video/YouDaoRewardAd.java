/*
 * Wraps one YouDaoVideo rewarded ad for a yd slot and forwards its events to a RewardListener. The
 * caller runs load, waits for onAdLoad (isReady becomes true), then show, and onDestroy to release
 * the video. Clicks and closes store a per-slot expiry time through ProxyCacheUtils. load refuses
 * to request until both expiries have passed, which holds the slot back for clickLimitTime or
 * closeLimitTime seconds.
 */
package com.zendalia.fs.reward.video;

import android.app.Activity;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.listener.RewardListener;
import com.zendalia.fs.ad.model.YdAdSlotConfig;
import com.zendalia.fs.ad.util.Logger;
import com.youdao.sdk.nativeads.NativeErrorCode;
import com.youdao.sdk.nativeads.RequestParameters;
import com.youdao.sdk.video.VideoAd;
import com.youdao.sdk.video.YouDaoVideo;

 public final class YouDaoRewardAd {


     /**
      * Reset to false by each load that reaches the request and set true only in onReady; nothing
      * here clears it after playing.
      */
     private boolean ready;


    private YouDaoVideo youDaoVideo;
    private RewardListener callback;
    private YdAdSlotConfig adSlotConfig;

    /**
     * 激励视频回调
     */
    private YouDaoVideo.YouDaoVideoListener videoListener = new YouDaoVideo.YouDaoVideoListener() {
        @Override
        public void onFail(NativeErrorCode nativeErrorCode) {
            // Also reached from load with a null code when the slot is blocked, so this method
            // must not read nativeErrorCode.
            Logger.error("RewardVideoActivity:yd onFail: ");
            if (callback != null){
                callback.onFail();
            }
        }

        @Override
        public void onSuccess(VideoAd videoAd) {
            Logger.error("RewardVideoActivity:yd onSuccess: 广告请求成功,准备开始加载. ");
        }
    };

    /**
     * 激励视频播放事件回调
     */
    private YouDaoVideo.YouDaoVideoEventListener eventListener = new YouDaoVideo.YouDaoVideoEventListener() {
        @Override
        public void onReady(VideoAd videoAd) {
            Logger.error("RewardVideoActivity:yd : onReady");
            ready = true;
            if (callback != null) {
                // 4 is the same channel number that parseAdConfig gives the yd slot as adType.
                callback.onAdLoad(4);
            }
        }


        @Override
        public void onError(VideoAd videoAd, NativeErrorCode nativeErrorCode) {
            if (callback != null) { //回调错误
                callback.onAdFailed(nativeErrorCode.toString());
            }
            Logger.error("RewardVideoActivity:yd : onError" + nativeErrorCode.toString());
        }

        @Override
        public void onPlayStart(VideoAd videoAd) {
            Logger.error("RewardVideoActivity:yd : onPlayStart");
        }

        @Override
        public void onPlayStop(VideoAd videoAd) {
            Logger.error("RewardVideoActivity:yd : onPlayStop");
        }

        @Override
        public void onPlayEnd(VideoAd videoAd, String userId) {
            Logger.error("RewardVideoActivity:yd : onPlayEnd");
            if (callback != null) {
                callback.onPlayEnd();
            }
        }

        @Override
        public void onImpression(VideoAd videoAd) {
            Logger.error("RewardVideoActivity:yd : onImpression");
            if (callback != null){
                callback.onAdShow();
            }
        }

        @Override
        public void onClick(VideoAd videoAd) {
            Logger.error("RewardVideoActivity:yd : onClick");
            // Stores now plus clickLimitTime seconds. For example, a click with clickLimitTime 30
            // blocks load on this slot id for the next 30000 ms.
            ProxyCacheUtils.putLong("yd_click_limit_time" + adSlotConfig.adSlotId, System.currentTimeMillis() + (adSlotConfig.clickLimitTime * 1000));
            if (callback != null) {
                callback.onAdClick();
            }
        }

        @Override
        public void onClosed(VideoAd videoAd) {
            Logger.error("RewardVideoActivity:yd : onClosed");
            // Uses the same scheme with a separate close key, so either key can hold back the next
            // load.
            ProxyCacheUtils.putLong("yd_close_limit_time" + adSlotConfig.adSlotId, System.currentTimeMillis() + (adSlotConfig.closeLimitTime * 1000));
            if (callback != null) {
                callback.onAdClose();
            }
        }
    };


    /**
     * The config's slot id is the YouDaoVideo placement id. The event listener is attached here so
     * every playback event above reaches the callback.
     */
    public YouDaoRewardAd(Activity activity, YdAdSlotConfig adSlotConfig, RewardListener listener) {
        this.callback = listener;
        this.adSlotConfig = adSlotConfig;
        youDaoVideo = new YouDaoVideo(this.adSlotConfig.adSlotId, "userId", activity, videoListener);
        youDaoVideo.setmYouDaoVideoEventListener(eventListener);
    }


    /**
     * 开始加载广告
     */
    public void load() {
        // Blocked while now is before either stored expiry. That case reports through
        // videoListener.onFail, so the callback gets onFail rather than onAdFailed, and ready
        // keeps its old value.
        if (adSlotConfig != null && (System.currentTimeMillis() < ProxyCacheUtils.getLong("yd_click_limit_time" + adSlotConfig.adSlotId) || System.currentTimeMillis() < ProxyCacheUtils.getLong("yd_close_limit_time" + adSlotConfig.adSlotId))) {
            videoListener.onFail(null);
            Logger.error(" loadYD: 暂无广告,请稍后重试,-1");
            return;
        }
        ready = false;
        if (youDaoVideo != null) {
            // 不传位置信息
            RequestParameters parameters = new RequestParameters.Builder().location(null).build();
            youDaoVideo.loadAd(parameters);
        }
    }



    public void show() {
        // Plays without checking ready; callers use isReady to know whether a loaded ad is
        // available.
        if (youDaoVideo != null) {
            youDaoVideo.play();
        }
    }

    public boolean isReady() {
        return ready;
    }


    public void onDestroy() {
        if (youDaoVideo != null) {
            youDaoVideo.destroy();
        }
    }
}
