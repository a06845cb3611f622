/*
 * Drives HjBannerAd through StubAdServer. A wk-only slot shows the SSP image ad and fires its
 * impression, and a slot whose gdt channel has no ad falls back to wk exactly once. A click blocks
 * new ads until clickLimitTime has passed. The shared listener's event strings give the callback
 * order. Private fields and BaseAd.closeView are reached by reflection to close the inner ad with
 * a chosen close type.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zendalia.test.Wait;

import org.junit.Test;

import java.util.Arrays;

public class HjBannerAdTest extends FsTestBase {

    private HjBannerAd banner(String slotId) {
        HjBannerAd b = new HjBannerAd(activity, slotId);
        b.setADListener(listener);
        b.setCloseBtnVisible(true);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(b.getAdView());
        return b;
    }

    private static View shown(HjBannerAd b) {
        FrameLayout v = b.getAdView();
        // The banner's FrameLayout holds the shown ad as its only child; any other child count
        // returns null.
        return v.getChildCount() == 1 ? v.getChildAt(0) : null;
    }

    /** Job 3: a WK-only slot shows the own SSP image ad in getAdView(), with its impression tracked. */
    @Test
    public void wkBannerShowsSspAd() throws Exception {
        init(slot("wk1", 100, null, 0));
        server.ad("wk1", ad("wk1", 1));
        HjBannerAd b = banner("wk1");
        assertTrue(b.loadAd());
        // Waits until the impression tracker has been hit exactly once.
        assertTrue(Wait.untilAdvancing(() -> server.hits(imp("wk1")) == 1, T));
        assertEquals(Arrays.asList("ready", "display"), events);
        assertEquals(View.VISIBLE, shown(b).getVisibility());
        assertEquals(1, server.hits(IMG));
    }

    /** A failing GDT first falls back to WK, once per loadAd; no config → "检查配置联系客服人员". */
    @Test
    public void fallbackAndNoConfig() throws Exception {
        // Created before init, so loadAd returns false at once and reports the no-config error
        // with code -1.
        HjBannerAd early = banner("wk2");           // before init: requests are not allowed
        assertFalse(early.loadAd());
        assertEquals(Arrays.asList("error 检查配置联系客服人员 -1"), events);
        events.clear();

        // Two slots test the fallback once with a wk ad served (wk2) and once without one (wk3).
        init(slot("wk2", 0, "", 100), slot("wk3", 0, "", 100));   // GDT first, its empty id answers "no ad"
        server.ad("wk2", ad("wk2", 1));
        assertTrue(banner("wk2").loadAd());
        assertTrue(Wait.until(() -> events.contains("display"), T));
        assertEquals(Arrays.asList("ready", "display"), events);
        events.clear();
        assertTrue(banner("wk3").loadAd());       // WK has no ad either: one error, no ping-pong
        assertTrue(Wait.until(() -> !events.isEmpty(), T));
        // Settling 500 ms after the first event gives a repeated fallback time to appear as a
        // second event.
        Wait.settle(500);
        assertEquals(Arrays.asList("error 无广告 6"), events);
        // Exactly one getad request mentions wk3, so wk was tried only once.
        assertEquals(1, server.requests("/v2.0/getad").stream().filter(r -> r.json.contains("wk3")).count());
    }

    /** A click → onClickAd and no ad until clickLimitTime has passed; close type 3 is not forwarded. */
    @Test
    public void clickLimitAndCloseTypes() throws Exception {
        // A 1-second limit keeps the waits short; the 1100 ms settle below outlasts it.
        limit = 1;
        init(slot("wk4", 100, null, 0));
        server.ad("wk4", ad("wk4", 1));
        HjBannerAd b = banner("wk4");
        b.loadAd();
        assertTrue(Wait.until(() -> events.contains("display"), T));
        View v = shown(b);
        long t = SystemClock.uptimeMillis();
        // A down/up pair at the same point, 50 ms apart, is dispatched straight to the view and
        // registers as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        assertTrue(events.contains("click"));
        events.clear();
        assertTrue(b.loadAd());
        // Within the click limit, loadAd still returns true but reports the retry-later error with
        // code -1 instead of loading.
        assertEquals(Arrays.asList("error 暂无广告,请稍后重试 -1"), events);
        java.lang.reflect.Method close = com.zendalia.ssp.base.core.display.BaseAd.class.getDeclaredMethod("closeView", int.class);
        close.setAccessible(true);
        // mWkBannerAd.bannerAd is the inner SSP ad, whose protected closeView is invoked to close
        // it with a chosen type.
        Object sspAd = field(field(b, "mWkBannerAd"), "bannerAd");
        close.invoke(sspAd, 3);
        assertFalse(events.contains("close"));
        Wait.settle(1100);
        events.clear();
        b.loadAd();                       // the view back in place shows a new ad, which the user closes
        assertTrue(Wait.until(() -> events.contains("display"), T));
        // Close type 1 is forwarded to the listener as onCloseAd.
        close.invoke(sspAd, 1);
        assertTrue(events.contains("close"));
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
