/*
 * Tests HjVideoAd reward video over configs that list a GDT and a Youdao position per slot,
 * recording every listener callback as a word in the events list. The loaded helper inits the
 * given slots, loads slot v0 and runs the main looper so the load callbacks arrive. The tests
 * check the show, end and close order, that a shown ad is no longer ready, and that a destroyed ad
 * shows nothing. They also cover the switch to Youdao when GDT fails or is cooling down after a
 * click, the fail events for slots with no channel, and that a second show while one is open is
 * ignored.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendalia.fs.sdk.listener.HjVideolistener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** HjVideoAd: reward video over a [GDT, Youdao] config, its fallback, cooldown and failures. */
public class HjVideoAdTest extends FsTestBase {

    private final HjVideolistener videoListener = new HjVideolistener() {
        public void onAdShow() { events.add("show"); }
        public void onPlayEnd() { events.add("end"); }
        public void onAdClick() { events.add("click"); }
        public void onSuccess() { events.add("success"); }
        public void onFail() { events.add("fail"); }
        public void onAdClose() { events.add("close"); }
        public void onAdFailed(String msg) { events.add("failed " + msg); }
    };

    @Before
    public void setUp() {
        // ishowing is static and outlives a test, so a show left open by one test would otherwise
        // block the next.
        HjVideoAd.ishowing = false;
    }

    /** A config slot of these [GDT, Youdao] position ids (an empty id makes that stand-in fail). */
    private static String slot(String wk, String gdt, String yd) {
        // For example, slot("v0", "gpos", "ypos") maps WK id v0 to GDT gpos (percent 100, click
        // limit 60) and Youdao ypos; an empty id makes that channel fail.
        return "{\"wk\":{\"adslotId\":\"" + wk + "\"},\"gdt\":{\"appId\":\"g\",\"adslotId\":\"" + gdt
                + "\",\"percent\":100,\"clickLimitTime\":60},\"yd\":{\"adslotId\":\"" + yd + "\"}}";
    }

    /** init with these slots, then slot v0's ad loaded. */
    private HjVideoAd loaded(String... slots) throws Exception {
        init(slots);
        // The ad always asks for v0, so one of the slots passed must carry that WK id.
        HjVideoAd ad = new HjVideoAd("v0", activity, videoListener);
        ad.loadAd();
        idle();
        return ad;
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock, which delivers
        // callbacks posted by load or show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the stand-in's video dialog last shown. */
    private static TextView video() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (TextView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void gdtLoadsShowsPlaysAndCloses() throws Exception {
        HjVideoAd ad = loaded(slot("v0", "gpos", "ypos"));
        assertEquals("[success]", events.toString());
        assertTrue(ad.isReady());
        ad.show();
        assertEquals("GDT reward video gpos", video().getText().toString());
        idle();
        // Once shown, the ad is no longer ready: one load serves one show.
        assertFalse(ad.isReady());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals("[success, show, end, close]", events.toString());
        ad.onDestroy();
        // After onDestroy, show adds no events.
        ad.show();
        idle();
        assertEquals("[success, show, end, close]", events.toString());
    }

    @Test
    public void fallsOverToYoudaoAndRestartsAfterFailure() throws Exception {
        // v0 has an empty GDT id, so Youdao serves; v1 has both ids empty.
        HjVideoAd ad = loaded(slot("v0", "", "ypos"), slot("v1", "", ""));
        assertEquals("[success]", events.toString());
        assertTrue(ad.isReady());
        ad.show();
        idle();
        assertEquals("Youdao video ypos", video().getText().toString());

        events.clear();
        HjVideoAd none = new HjVideoAd("v1", activity, videoListener);
        none.loadAd();
        idle();
        none.loadAd();
        idle();
        new HjVideoAd("unknown", activity, videoListener).loadAd();
        // Each v1 load gives fail, and the unknown slot gives onAdFailed with its message. The
        // last one is synchronous, since no idle follows it.
        assertEquals("[fail, fail, failed 广告请求失败,请重试.]", events.toString());
    }

    @Test
    public void clickCooldownFailsOverAndShowIsSingle() throws Exception {
        HjVideoAd ad = loaded(slot("v0", "gpos", "ypos"));
        ad.show();
        Dialog first = ShadowDialog.getLatestDialog();
        // Clicking the GDT video starts its 60 s click cooldown. The second show while the dialog
        // is open leaves the same dialog as the latest.
        video().performClick();
        ad.show();
        idle();
        assertEquals(first, ShadowDialog.getLatestDialog());
        first.dismiss();
        idle();
        assertEquals("[success, show, click, end, close]", events.toString());

        events.clear();
        // The reload within the click cooldown skips GDT, so Youdao serves the next show.
        ad.loadAd();
        idle();
        assertEquals("[success]", events.toString());
        ad.show();
        assertEquals("Youdao video ypos", video().getText().toString());
    }
}
