/*
 * Drives HjSplashAd inside separate host activities and checks when each host starts the Target
 * activity and finishes. A Host shows its splash from its constructor, records listener events,
 * and offers helpers to find the splash view in the decor and to read the started intent. The main
 * looper is moved by hand with idleFor, so countdowns and failure jumps happen at chosen points of
 * looper time. The tests cover a WK splash timing out, a GDT splash held by pause after a click,
 * the click cooldowns that block the next splash, and the failure jump with and without a
 * listener.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendalia.fs.ad.model.SdkStatus;
import com.zendalia.fs.sdk.listener.HjSpalshAdListener;
import com.zendalia.ssp.sdk.normal.SplashAd;
import com.zendalia.test.Wait;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** HjSplashAd: a WK splash through the SSP SDK, a GDT splash, the cooldowns and the failure jumps. */
public class HjSplashAdTest extends FsTestBase {

    /**
     * The splash's jump target; the tests compare the started intent's class name with this class.
     */
    public static class Target extends Activity {
    }

    /** A host activity that shows a splash for the slot in its onCreate; the events go to the list. */
    private final class Host implements HjSpalshAdListener {
        /**
         * Each Host owns a fresh activity, so started intents and finishing state are read per
         * host.
         */
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final HjSplashAd splash;

        /**
         * Showing the splash from the constructor means creating a Host starts the request at
         * once. jumpWhenFail decides whether a failure still starts Target.
         */
        Host(String slotId, boolean jumpWhenFail) {
            splash = new HjSplashAd(activity, Target.class, slotId);
            splash.setIsJumpTargetWhenFail(jumpWhenFail);
            splash.setAdListener(this);
            splash.showSplashAd();
        }

        public void onAdError(String msg, int code) { events.add(msg + " " + code); }
        public void onDisplayAd() { events.add("display"); }
        public void onClickAd() { events.add("click"); }
        public void onCloseAd() { events.add("close"); }

        /** The target the host started, or null; when it started one, the host finishes. */
        String jumped() {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // getNextStartedActivity removes the intent it returns, so a second call sees null.
            // The assertion also checks that the host finishes exactly when it started something.
            assertEquals(next != null, activity.isFinishing());
            return next == null ? null : next.getComponent().getClassName();
        }

        /**
         * Only direct children of the decor view are searched, since that is where the splash view
         * was found; the first instance of the type is returned.
         */
        View child(Class<?> type) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            for (int i = 0; i < decor.getChildCount(); i++) {
                if (type.isInstance(decor.getChildAt(i))) {
                    return decor.getChildAt(i);
                }
            }
            return null;
        }

        /** Advances the clock while real time passes (the SSP countdown reads the wall clock). */
        boolean awaitJump() throws Exception {
            return Wait.until(() -> {
                // Each poll moves looper time 250 ms forward, so the countdown, which reads the
                // wall clock, and the posted looper work both advance.
                idleFor(250);
                return activity.isFinishing();
            }, T);
        }
    }

    /**
     * Moves the paused main looper's clock forward and runs whatever becomes due; idleFor(0) runs
     * only the tasks already due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A WK slot (click and close limits 60 s) with one image splash ad on the stand-in. */
    private void wkSlot(String slotId) throws Exception {
        init(slot(slotId, 100, null, 0));
        // One image splash (ad_type 2, 720x1280) with its own click and impression tracker URLs,
        // served for the given slot id.
        server.ad(slotId, "{\"request_id\":\"r\",\"error_code\":0,\"expiration_time\":0,"
                + "\"get_ad_in_same_view_interval\":0,\"adms\":[{\"adslot_id\":\"" + slotId + "\",\"ad_type\":2,"
                + "\"interaction_type\":3,\"w\":720,\"h\":1280,\"creative_type\":2,\"imgurl\":\"" + IMG + "\","
                + "\"clkurl\":\"http://land.example/sp\",\"imptrackers\":[\"http://trk.example/spimp\"],"
                + "\"clktrackers\":[\"http://trk.example/spclk\"]}]}");
    }

    @Test
    public void wkSplashShowsCountsDownAndJumps() throws Exception {
        wkSlot("sp1");
        Host host = new Host("sp1", true);
        assertTrue(events.toString(), Wait.until(() -> events.contains("display"), T));
        View view = host.child(SplashAd.SplashAdView.class);
        assertEquals(View.VISIBLE, view.getVisibility());
        // One second into the countdown no jump has happened yet.
        idleFor(1000);
        assertNull(host.jumped());
        assertTrue(host.awaitJump());
        assertEquals(Target.class.getName(), host.jumped());
        // After the jump the splash view has been taken out of the decor.
        assertNull(view.getParent());
        assertEquals("[display, close]", events.toString());
        // the timed-out close starts no cooldown: the next splash requests again
        new Host("sp1", true);
        // A second getad request shows the earlier timed-out close did not block this splash.
        assertTrue(Wait.until(() -> server.hits("/v2.0/getad") == 2, T));
    }

    @Test
    public void gdtSplashJumpsAfterDismissalAndHonoursClickCooldown() throws Exception {
        // WK percent 0 sends the slot to GDT, which has a click limit of 60 s and a close limit of
        // 0.
        init("{\"wk\":{\"adslotId\":\"g1\",\"percent\":0},\"gdt\":{\"appId\":\"ga\",\"adslotId\":\"gpos\","
                + "\"percent\":100,\"clickLimitTime\":60,\"closeLimitTime\":0}}");
        Host armed = new Host("g1", true);
        // The GDT splash text is checked after onResume and one run of due tasks; 5 s of looper
        // time later the splash has ended and the host jumped.
        armed.splash.onResume();
        idleFor(0);
        assertEquals("GDT splash gpos", ((TextView) armed.child(TextView.class)).getText().toString());
        idleFor(5000);
        assertEquals(Target.class.getName(), armed.jumped());
        assertEquals("[display, close]", events.toString());

        Host later = new Host("g1", true);
        idleFor(0);
        later.child(TextView.class).performClick();
        // After the click, the pause holds the jump: 5 s later nothing has started, and onResume
        // then jumps at once.
        later.splash.onPause();
        idleFor(5000);
        assertNull(later.jumped());
        later.splash.onResume();
        assertEquals(Target.class.getName(), later.jumped());

        events.clear();
        Host cooling = new Host("g1", true);
        idleFor(2000);
        // The earlier GDT click is within the 60 s click limit, so this splash adds no view and
        // reports the cooldown error instead.
        assertNull(cooling.child(TextView.class));
        assertEquals("[暂无广告,请稍后重试 -1]", events.toString());
    }

    @Test
    public void failuresAndWkClickCooldown() throws Exception {
        // The stored failure count is set before init runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("zendalia_fusion_info", 0).edit()
                .putInt("failTimes", 2).commit();
        // The server refuses the config for this appId, so every splash below reports the init
        // error.
        HjAdClient.init(activity, "wrong", true);   // the stand-in refuses the config to an unknown appId
        assertTrue(Wait.until(() -> SdkStatus.status > 1, T));
        Host jumping = new Host("sp2", true);
        Host staying = new Host("sp2", false);
        Activity unheard = Robolectric.buildActivity(Activity.class).setup().get();
        new HjSplashAd(unheard, Target.class, "sp2").showSplashAd();   // no listener: it jumps all the same
        // Only two errors appear: the splash without a listener reports nothing, yet the later
        // assertions show it still jumps.
        assertEquals("[初始化失败 -1, 初始化失败 -1]", events.toString());
        // Checked at 1400 ms and again at 1500 ms of looper time: the failure jump falls between
        // the two.
        idleFor(1400);
        assertNull(jumping.jumped());
        idleFor(100);
        assertEquals(Target.class.getName(), jumping.jumped());
        assertEquals(Target.class.getName(), shadowOf(unheard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unheard.isFinishing());
        // With jumpWhenFail false the failed splash never starts Target.
        assertNull(staying.jumped());
        // the status-3 retry of initConfig ends before the config is put in place
        assertTrue(Wait.until(() -> server.hits("/v1.0/initConfig") == 2 && SdkStatus.status == 3, T));

        events.clear();
        wkSlot("sp2");
        Host host = new Host("sp2", true);
        assertTrue(events.toString(), Wait.until(() -> events.contains("display"), T));
        View view = host.child(SplashAd.SplashAdView.class);
        // A down and up at (100, 300) inside the splash view counts as one click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals("[display, click]", events.toString());
        events.clear();
        new Host("sp2", true);
        Wait.settle(300);
        // The WK click started the click cooldown, so this splash reports the cooldown error, and
        // getad stays at one request.
        assertEquals("[暂无广告,请稍后重试 -1]", events.toString());
        assertEquals(1, server.hits("/v2.0/getad"));
    }
}
