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
import com.zendalia.stub.server.StubAdServer;
import com.zendalia.test.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** HjSplashAd: a WK splash through the SSP SDK, a GDT splash, the cooldowns and the failure jumps. */
@RunWith(RobolectricTestRunner.class)
public class HjSplashAdTest {

    public static class Target extends Activity {
    }

    private static final long T = 30000;   // bounded waits, generous for a loaded machine
    private StubAdServer server;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        HjAdClient.map.clear();
        SdkStatus.status = 0;
        SdkStatus.mode = 1;
    }

    @After
    public void tearDown() {
        HjAdClient.onDestroy();   // the host leaving releases what the SDKs started
        server.stop();
    }

    /** HjAdClient.init against the stand-in's initConfig answer; a wrong appId makes it fail. */
    private void init(String appId, String slot) throws Exception {
        server.appId = "app1";
        server.answer("http://sspapi.adplatform.example/v1.0/initConfig",
                "{\"errorCode\":0,\"adaConfig\":" + JSONObject.quote("[" + slot + "]") + "}");
        HjAdClient.init(RuntimeEnvironment.getApplication(), appId);
        assertTrue(Wait.until(() -> SdkStatus.status > 1, T));
    }

    /** A host activity that shows a splash for the slot in its onCreate; the events go to the list. */
    private final class Host implements HjSpalshAdListener {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final HjSplashAd splash;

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
            assertEquals(next != null, activity.isFinishing());
            return next == null ? null : next.getComponent().getClassName();
        }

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
                idleFor(250);
                return activity.isFinishing();
            }, T);
        }
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A WK slot (click and close limits 60 s) with one image splash ad on the stand-in. */
    private void wkSlot(String slotId) throws Exception {
        init("app1", "{\"wk\":{\"appId\":\"a\",\"adslotId\":\"" + slotId + "\",\"percent\":100,\"clickLimitTime\":60,"
                + "\"closeLimitTime\":60}}");
        java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("zendalia_ad/close.png");
        byte[] png = new byte[in.available()];
        in.read(png);
        server.answer("http://img.example/sp.png", 200, "image/png", png);
        server.ad(slotId, "{\"request_id\":\"r\",\"error_code\":0,\"expiration_time\":0,"
                + "\"get_ad_in_same_view_interval\":0,\"adms\":[{\"adslot_id\":\"" + slotId + "\",\"ad_type\":2,"
                + "\"interaction_type\":3,\"w\":720,\"h\":1280,\"creative_type\":2,\"imgurl\":\"http://img.example/sp.png\","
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
        idleFor(1000);
        assertNull(host.jumped());
        assertTrue(host.awaitJump());
        assertEquals(Target.class.getName(), host.jumped());
        assertNull(view.getParent());
        assertEquals("[display, close]", events.toString());
        // the timed-out close starts no cooldown: the next splash requests again
        new Host("sp1", true);
        assertTrue(Wait.until(() -> server.hits("/v2.0/getad") == 2, T));
    }

    @Test
    public void gdtSplashJumpsAfterDismissalAndHonoursClickCooldown() throws Exception {
        init("app1", "{\"wk\":{\"adslotId\":\"g1\",\"percent\":0},\"gdt\":{\"appId\":\"ga\",\"adslotId\":\"gpos\","
                + "\"percent\":100,\"clickLimitTime\":60,\"closeLimitTime\":0}}");
        Host armed = new Host("g1", true);
        armed.splash.onResume();
        idleFor(0);
        assertEquals("GDT splash gpos", ((TextView) armed.child(TextView.class)).getText().toString());
        idleFor(5000);
        assertEquals(Target.class.getName(), armed.jumped());
        assertEquals("[display, close]", events.toString());

        Host later = new Host("g1", true);
        idleFor(0);
        later.child(TextView.class).performClick();
        later.splash.onPause();
        idleFor(5000);
        assertNull(later.jumped());
        later.splash.onResume();
        assertEquals(Target.class.getName(), later.jumped());

        events.clear();
        Host cooling = new Host("g1", true);
        idleFor(2000);
        assertNull(cooling.child(TextView.class));
        assertEquals("[暂无广告,请稍后重试 -1]", events.toString());
    }

    @Test
    public void failuresAndWkClickCooldown() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("zendalia_fusion_info", 0).edit()
                .putInt("failTimes", 2).commit();
        init("wrong", "");
        Host jumping = new Host("sp2", true);
        Host staying = new Host("sp2", false);
        assertEquals("[初始化失败 -1, 初始化失败 -1]", events.toString());
        idleFor(1400);
        assertNull(jumping.jumped());
        idleFor(100);
        assertEquals(Target.class.getName(), jumping.jumped());
        assertNull(staying.jumped());
        // the status-3 retry of initConfig ends before the config is put in place
        assertTrue(Wait.until(() -> server.hits("/v1.0/initConfig") == 2 && SdkStatus.status == 3, T));

        events.clear();
        wkSlot("sp2");
        Host host = new Host("sp2", true);
        assertTrue(events.toString(), Wait.until(() -> events.contains("display"), T));
        View view = host.child(SplashAd.SplashAdView.class);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals("[display, click]", events.toString());
        events.clear();
        new Host("sp2", true);
        Wait.settle(300);
        assertEquals("[暂无广告,请稍后重试 -1]", events.toString());
        assertEquals(1, server.hits("/v2.0/getad"));
    }
}
