/*
 * Shows a full-screen splash ad over the activity's decor view and then moves on to a target
 * activity. showSplashAd reads the cached slot config: a GDT entry goes to showGDTSplash, while a
 * Wk entry or no config goes to showSspSplash. A closed slot or a disallowed request reports an
 * error and schedules next(). Both ad paths skip the request while a per-slot click or close
 * cooldown stored in ProxyCacheUtils is running, and they write new deadlines on click or close.
 * next() opens the target only when canJump is already true; onPause, onResume and next itself
 * toggle it, so a GDT dismissal during a pause waits for the resume.
 */
package com.zendalia.fs.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.fs.ad.model.AdSlotConfig;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.zendalia.fs.ad.model.WkAdSlotConfig;
import com.zendalia.fs.sdk.listener.HjSpalshAdListener;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.AdListener;
import com.zendalia.ssp.sdk.normal.SplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.youdao.a.SlotChannelConfig;

/**
 * Function: 开屏广告
 */
public class HjSplashAd {

    private Activity mActivity;

    private String adSlotId;

    /**
     * Activity class that next() starts; the SSP splash also receives it as its intent.
     */
    private Class targetActivity;

    private HjSpalshAdListener mListener;

    /**
     * Arming flag for next(): a call made while it is false only sets it to true, so the jump
     * happens on the second trigger. Example: GDT dismisses while the activity is paused, next()
     * arms the flag, and the following onResume calls next() again, which jumps.
     */
    private boolean canJump = false;

    /**
     * Set only when the GDT path is chosen. onPause clears canJump, and onResume calls next(),
     * only when this is true.
     */
    private boolean isGDTAD = false;

    /**
     * When false, next() neither jumps nor arms canJump; the value is also passed to the SSP
     * splash.
     */
    private boolean isJumpTargetWhenFail = true;

    /**
     * On a null argument every field stays unset, and any later next() does nothing because
     * mActivity is null.
     */
    public HjSplashAd(Activity activity, Class targetActivity, String adSlotId) {
        if (activity == null || targetActivity == null || null == adSlotId) {
            Log.e("Exception", "传入的Activity或者adSlotId 为空");
            return;
        }
        this.adSlotId = adSlotId;
        this.mActivity = activity;
        this.targetActivity = targetActivity;
    }

    /**
     * 设置广告回调监听
     *
     * @param interactionListener
     */
    public void setAdListener(HjSpalshAdListener interactionListener) {
        this.mListener = interactionListener;
    }


    /**
     * 显示开屏广告
     */
    public void showSplashAd() {
        if (ProxyCacheUtils.isRequestAllowed()) {
            SlotChannelConfig channelConfig = ProxyCacheUtils.getCachedAd(adSlotId);
            // With no cached config the slot is treated as SSP, using a config that carries only
            // the slot id.
            if (channelConfig == null) {
                WkAdSlotConfig wkAdSlotConfig = new WkAdSlotConfig();
                wkAdSlotConfig.adSlotId = adSlotId;
                showSspSplash(wkAdSlotConfig);
            } else {
                // Only the first entry of the slot list decides the channel.
                AdSlotConfig slotConfig = channelConfig.getWkGdtSlots().get(0);
                if (slotConfig != null && slotConfig instanceof GdtAdSlotConfig) {
                    GdtAdSlotConfig gdtAdSlotConfig = (GdtAdSlotConfig) slotConfig;

                    isGDTAD = true;
                    Logger.error("splash: g");
                    showGDTSplash(gdtAdSlotConfig);
                } else if (slotConfig != null && slotConfig instanceof WkAdSlotConfig) {
                    WkAdSlotConfig wkAdSlotConfig = (WkAdSlotConfig) slotConfig;

                    Logger.error("splash: w");
                    showSspSplash(wkAdSlotConfig);
                } else {
                    // The error goes to the listener when one is set; the jump is scheduled either
                    // way. canJump is set first so the delayed next() jumps at once.
                    if (mListener != null) {
                        mListener.onAdError("广告位关闭", -3);
                    }
                    canJump = true;
                    delayNext();
                }
            }
        } else {
            if (mListener != null) {
                mListener.onAdError("初始化失败", -1);
            }
            canJump = true;
            delayNext();
        }
    }

    /**
     * Waits 1500 ms on the main handler before calling next(); whether that jumps depends on
     * canJump at that moment.
     */
    private void delayNext() {
        ProxyCacheUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                next();
            }
        }, 1500);
    }


    /**
     * 显示SSP开屏广告
     */
    private void showSspSplash(final WkAdSlotConfig wkAdSlotConfig) {

        // Cooldown check on the wk_ keys. Unlike the closed-slot branch, this path does not set
        // canJump, so the delayed next() jumps only if onResume or an earlier next() has already
        // set it.
        if (System.currentTimeMillis() < ProxyCacheUtils.getLong("wk_click_limit_time" + wkAdSlotConfig.adSlotId) || System.currentTimeMillis() < ProxyCacheUtils.getLong("wk_close_limit_time" + wkAdSlotConfig.adSlotId)) {
            if (mListener != null)
                mListener.onAdError("暂无广告,请稍后重试", -1);
            delayNext();
            return;
        }
        if (mActivity == null || targetActivity == null)
            return;
        // The target intent and isJumpTargetWhenFail are handed to the SplashAd. This path calls
        // next() only on cooldown, and the ad view is added to the decor view before the show
        // call.
        SplashAd splashAd = new SplashAd(mActivity, null, adSlotId);
        splashAd.setIntent(new Intent(mActivity, targetActivity));
        splashAd.setIsJumpTargetWhenFail(isJumpTargetWhenFail);
        splashAd.setAutoCloseTime(5000);//default open autoClose_5s
        splashAd.showCountDown(true);//default open showCountDown
        splashAd.setShowAdTime(5000);//ad display time 5s
        SplashAd.SplashAdView adView = (SplashAd.SplashAdView) splashAd.getAdView();
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(adView);
        AdManager.showSplashAd(mActivity, splashAd, new AdListener() {
            @Override
            public void onDisplayAd() {
                if (mListener != null) {
                    mListener.onDisplayAd();
                }
            }

            @Override
            public void onClickAd(int clickArea) {
                // Example: a clickLimitTime of 10 stores now plus 10000 ms, and showSspSplash
                // fails for this slot until then.
                ProxyCacheUtils.putLong("wk_click_limit_time" + wkAdSlotConfig.adSlotId, System.currentTimeMillis() + (wkAdSlotConfig.clickLimitTime * 1000));
                if (mListener != null) {
                    mListener.onClickAd();
                }
            }

            @Override
            public void onCloseAd(int closeType) {
                Logger.error("splash wk closeType: " + closeType);
                // A close type of 0 starts no close cooldown; any other type does.
                if (closeType != 0) {
                    ProxyCacheUtils.putLong("wk_close_limit_time" + wkAdSlotConfig.adSlotId, System.currentTimeMillis() + (wkAdSlotConfig.closeLimitTime * 1000));

                }
                if (mListener != null) {
                    mListener.onCloseAd();
                }
            }


            @Override
            public void onAdError(String msg, int errorCode) {
                if (mListener != null) {
                    mListener.onAdError(msg, errorCode);
                }
            }

            @Override
            public void onAdReady() {//预加载成功

            }
        });
    }

    /**
     * 显示广点通开屏广告
     */
    private void showGDTSplash(final GdtAdSlotConfig gdtAdSlotConfig) {

        // Same cooldown check as the SSP path but on separate gdt_ keys, so a GDT click does not
        // block SSP, and an SSP click does not block GDT.
        if (System.currentTimeMillis() < ProxyCacheUtils.getLong("gdt_click_limit_time" + gdtAdSlotConfig.adSlotId) || System.currentTimeMillis() < ProxyCacheUtils.getLong("gdt_close_limit_time" + gdtAdSlotConfig.adSlotId)) {
            if (mListener != null)
                mListener.onAdError("暂无广告,请稍后重试", -1);
            delayNext();
            return;
        }

        if (mActivity != null) {
            // The decor view is the container the GDT splash draws into.
            ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView();
            new SplashAD(mActivity, parent, gdtAdSlotConfig.appId, gdtAdSlotConfig.adSlotId, new SplashADListener() {
                @Override
                public void onADDismissed() {

                    // Dismissal always starts the close cooldown; next() then either jumps or only
                    // arms canJump.
                    ProxyCacheUtils.putLong("gdt_close_limit_time" + gdtAdSlotConfig.adSlotId, System.currentTimeMillis() + (gdtAdSlotConfig.closeLimitTime * 1000));
                    if (mListener != null) {
                        mListener.onCloseAd();
                    }
                    next();
                }

                @Override
                public void onNoAD(AdError adError) {
                    if (mListener != null) {
                        mListener.onAdError(adError.getErrorMsg(), adError.getErrorCode());
                    }
                    // A missing ad also ends in next(), gated by canJump in the same way as a
                    // dismissal.
                    next();
                }

                @Override
                public void onADPresent() {
                    if (mListener != null) {
                        mListener.onDisplayAd();
                    }
                }

                @Override
                public void onADClicked() {
                    ProxyCacheUtils.putLong("gdt_click_limit_time" + gdtAdSlotConfig.adSlotId, System.currentTimeMillis() + (gdtAdSlotConfig.clickLimitTime * 1000));
                    if (mListener != null) {
                        mListener.onClickAd();
                    }
                }

                @Override
                public void onADTick(long millisUntilFinished) {
                }

                @Override
                public void onADExposure() {

                }
            }, 0);
        }
    }

    /**
     * The first call with canJump false only arms it. A jump finishes the splash activity, so Back
     * does not return to it, and exceptions are printed rather than thrown to the caller.
     */
    private void next() {
        try {
            if (mActivity != null && targetActivity != null) {
                if (isJumpTargetWhenFail) {
                    if (canJump) {
                        Intent intent = new Intent(mActivity, targetActivity);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    }
                    canJump = true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For GDT, clearing canJump makes a dismissal during the pause arm the flag instead of
     * jumping.
     */
    public void onPause() {
        if (isGDTAD) {
            canJump = false;
        }
    }

    /**
     * For GDT, a jump that was armed while paused happens here. canJump then becomes true for
     * every channel, so the next call to next() jumps at once.
     */
    public void onResume() {
        if (isGDTAD) {
            if (canJump)
                next();
        }
        canJump = true;

    }

    /**
     * 设置失败是否跳转值配置的跳转activity
     *
     * @param jumpTargetWhenFail 默认为true，跳转
     */
    public void setIsJumpTargetWhenFail(boolean jumpTargetWhenFail) {
        isJumpTargetWhenFail = jumpTargetWhenFail;
    }


}
