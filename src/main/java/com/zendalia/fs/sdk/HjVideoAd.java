/*
 * Loads and shows a rewarded video through an ordered list of up to four channels taken from the
 * cached config, where adType 2 is GDT and 4 is Youdao. loadAd asks the channel at channelIndex to
 * load. The shared inner RewardListener moves on to the next channel after a failure through
 * onFailCheck, and reports onFail only after the last channel fails. A successful load stores the
 * channel type in channelSuccess, which show uses to pick the player. The loading flag stops
 * overlapping loads, and the static ishowing flag blocks show on every instance while a video
 * plays.
 */
package com.zendalia.fs.sdk;

import android.app.Activity;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.fs.ad.model.AdSlotConfig;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.zendalia.fs.ad.model.YdAdSlotConfig;
import com.zendalia.fs.ad.listener.RewardListener;
import com.zendalia.fs.ad.gdt.reward.GdtRewardVideoAd;
import com.zendalia.fs.reward.video.YouDaoRewardAd;
import com.zendalia.fs.sdk.listener.HjVideolistener;
import com.youdao.a.SlotChannelConfig;

import java.util.ArrayList;

/**
 * Function: 视频广告类
 */
public class HjVideoAd {
    /**
     * Static, so every instance shares it: onAdShow sets it and onAdClose clears it.
     */
    public static boolean ishowing;
    private HjVideolistener mVideoListener;
    private String TAG = "RewardVideoActivity:Hj_fusion_VideoAd:  ";
    private YouDaoRewardAd ydRewardVideo;
    private GdtRewardVideoAd gdtRewardVideo;
    private ArrayList<AdSlotConfig> adSlots;
    /**
     * True from the start of a load until a callback or a failing branch in loadAd clears it;
     * calls to loadAd in between return at once.
     */
    private boolean loading = false;
    /**
     * 157 means an empty config list, 158 means requests are not allowed and 159 means nothing is
     * cached. In these states adSlots is empty or null, so loadAd reports the generic failure. A
     * list of more than four entries leaves the state 0 and initialises no channel.
     */
    private int currentState;
    /**
     * Index into adSlots of the channel being tried. It is reset to 0 on show, on final failure
     * and in onDestroy.
     */
    public int channelIndex = 0;
    /**
     * adType of the channel that last loaded, or 0 until one does; show dispatches on this value,
     * not on channelIndex.
     */
    private int channelSuccess = 0;

    /**
     * With a null activity or slot id, the listener is never stored and adSlots stays null, so
     * later loads fail without telling anyone.
     */
    public HjVideoAd(String adSlotId, Activity activity, HjVideolistener listener) {

        if (activity == null || adSlotId == null) {
            return;
        }

        this.mVideoListener = listener;

        if (ProxyCacheUtils.isRequestAllowed()) {
            SlotChannelConfig channelConfig = ProxyCacheUtils.getCachedAd(adSlotId);
            if (channelConfig != null) {
                adSlots = channelConfig.getGdtYdSlots();
                switch (adSlots.size()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        initRewardAd(activity, adSlots);
                        break;
                    case 0:
                        currentState = 157;//广告位关闭
                        break;

                }
            } else {
                currentState = 159;//缓存为空
            }
        } else {
            currentState = 158;//初始化失败
        }

    }

    private void initRewardAd(Activity activity, ArrayList<AdSlotConfig> slots) {
        Logger.error("RewardVideoActivity init channel: " + slots.size());
        channelIndex = 0;
        // Only types 2 and 4 create a channel, each in its own field. A second entry of the same
        // type replaces the first, so both list positions use the later instance.
        for (int i = 0; i < slots.size(); i++) {
            switch (slots.get(i).adType) {
                case 2:
                    initGdt(activity, slots.get(i), mInnerVideoListener);
                    break;
                case 4:
                    initYoudaoVideo(activity, slots.get(i), mInnerVideoListener);
                    break;
            }
        }

    }

    private void initYoudaoVideo(Activity activity, AdSlotConfig adSlotConfig, RewardListener listener) {
        YdAdSlotConfig ydSlotConfig = (YdAdSlotConfig) adSlotConfig;
        Logger.error("RewardVideoActivity yd: init " + ydSlotConfig.adSlotId);
        ydRewardVideo = new YouDaoRewardAd(activity, ydSlotConfig, listener);
    }

    private void initGdt(Activity activity, AdSlotConfig adSlotConfig, RewardListener listener) {
        GdtAdSlotConfig gdtSlotConfig = (GdtAdSlotConfig) adSlotConfig;
        Logger.error("RewardVideoActivity gdt: init " + gdtSlotConfig.adSlotId);
        gdtRewardVideo = new GdtRewardVideoAd(activity, gdtSlotConfig, listener);
    }

    public void loadAd() {

        // A call made while a load is pending is ignored, not queued.
        if (loading) return;
        loading = true;

        // A null list or an index past its end reports the generic failure and clears loading.
        if (adSlots != null && adSlots.size() > channelIndex) {
            Logger.error(TAG + "loadChannel: " + adSlots.get(channelIndex).adType);
            // The result of each channel load arrives through mInnerVideoListener, which clears
            // loading.
            switch (this.adSlots.get(channelIndex).adType) {
                case 4:
                    if (ydRewardVideo != null) {
                        ydRewardVideo.load();
                    }
                    break;
                case 2:
                    if (gdtRewardVideo != null) {
                        gdtRewardVideo.loadIfAllowed();
                    }
                    break;
                case 157:
                case 158:
                case 159:
                    loading = false;
                    if (mVideoListener != null) {
                        mVideoListener.onAdFailed("广告位配置出错 code:" + currentState);
                    }
                    break;
                // An adType with no case clears loading and reports nothing.
                default:
                    loading = false;
                    break;

            }
        } else {
            loading = false;
            if (mVideoListener != null) {
                mVideoListener.onAdFailed("广告请求失败,请重试.");
            }
        }
    }

    /**
     * Checks only the channel at channelIndex; an unknown type, a missing channel or an exception
     * yields false.
     */
    public boolean isReady() {
        try {
            if (adSlots != null && adSlots.size() > channelIndex) {
                switch (this.adSlots.get(channelIndex).adType) {
                    case 4:
                        if (ydRewardVideo != null) {
                            return ydRewardVideo.isReady();
                        }
                        break;
                    case 2:
                        if (gdtRewardVideo != null) {
                            return gdtRewardVideo.isReady();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * With channelSuccess still 0, before any load has succeeded, nothing is shown and no callback
     * fires.
     */
    public void show() {
        try {
            if (ishowing) return;
            switch (channelSuccess) {
                case 4:
                    if (ydRewardVideo != null) {
                        ydRewardVideo.show();
                    }
                    break;
                case 2:
                    if (gdtRewardVideo != null) {
                        gdtRewardVideo.show();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both channels are destroyed, but adSlots and the listener are kept.
     */
    public void onDestroy() {
        if (ydRewardVideo != null) ydRewardVideo.onDestroy();
        if (gdtRewardVideo != null) gdtRewardVideo.onDestroy();
        channelIndex = 0;
    }

    /**
     * Every channel created in initRewardAd reports through this one listener.
     */
    private RewardListener mInnerVideoListener = new RewardListener() {
        @Override
        public void onFail() {
            Logger.error(TAG + "onFail currentState: channelIndex");

            // onFailCheck returns true once it has started the next channel, and the caller is not
            // told of the failure until the list runs out.
            if (!onFailCheck()) {
                loading = false;
                if (mVideoListener != null) {
                    channelIndex = 0;
                    mVideoListener.onFail();
                }
            }

        }

        @Override
        public void onAdLoad(int adType) {
            Logger.error(TAG + "onSuccess channel: " + adType);
            channelSuccess = adType;
            loading = false;
            if (mVideoListener != null) {
                mVideoListener.onSuccess();
            }
        }

        @Override
        public void onAdShow() {
            Logger.error(TAG + "onAdShow");
            ishowing = true;
            loading = false;
            channelIndex = 0;
            if (mVideoListener != null) {
                mVideoListener.onAdShow();
            }

        }

        @Override
        public void onAdClose() {
            Logger.error(TAG + "onAdClose");
            ishowing = false;
            loading = false;
            if (mVideoListener != null) {
                mVideoListener.onAdClose();
            }

        }

        @Override
        public void onAdClick() {
            Logger.error(TAG + "onAdClick");
            loading = false;
            if (mVideoListener != null) {
                mVideoListener.onAdClick();
            }

        }

        @Override
        public void onAdFailed(String msg) {
            Logger.error(TAG + "onAdFailed msg:" + msg);
            loading = false;
            if (mVideoListener != null) {
                mVideoListener.onAdFailed(msg);
            }

        }

        @Override
        public void onPlayEnd() {
            Logger.error(TAG + "onPlayEnd");
            loading = false;
            if (mVideoListener != null) {
                mVideoListener.onPlayEnd();
            }

        }
    };

    /**
     * Pre-increments channelIndex and reloads if the new index is in range. Example with [GDT,
     * Youdao]: GDT fails, the index becomes 1 and Youdao loads. Youdao then fails, the index
     * becomes 2, which is not below 2, so it resets to 0 and returns false.
     */
    private boolean onFailCheck() {
        try {
            if (adSlots != null && adSlots.size() > ++channelIndex) {
                // loading must be cleared first, or loadAd would return at its guard.
                loading = false;
                loadAd();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        channelIndex = 0;
        return false;
    }



}
