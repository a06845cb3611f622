package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendalia.fs.ad.model.SdkStatus;
import com.zendalia.fs.sdk.listener.HjVideolistener;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** HjVideoAd: reward video over a [GDT, Youdao] config, its fallback, cooldown and failures. */
@RunWith(RobolectricTestRunner.class)
public class HjVideoAdTest {

    private static final long T = 30000;   // bounded waits, generous for a loaded machine
    private StubAdServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final HjVideolistener listener = new HjVideolistener() {
        public void onAdShow() { events.add("show"); }
        public void onPlayEnd() { events.add("end"); }
        public void onAdClick() { events.add("click"); }
        public void onSuccess() { events.add("success"); }
        public void onFail() { events.add("fail"); }
        public void onAdClose() { events.add("close"); }
        public void onAdFailed(String msg) { events.add("failed " + msg); }
    };

    @Before
    public void setUp() throws Exception {
        server = StubAdServer.start();
        HjAdClient.map.clear();
        SdkStatus.status = 0;
        SdkStatus.mode = 1;
        HjVideoAd.ishowing = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        HjAdClient.onDestroy();   // the host leaving releases what the SDKs started
        server.stop();
    }

    /** Slots v0, v1, ... of [GDT, Youdao] position ids (an empty id makes that stand-in fail), via init. */
    private void init(String... gdtYd) throws Exception {
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < gdtYd.length; i += 2) {
            slots.append(i > 0 ? "," : "").append("{\"wk\":{\"adslotId\":\"v").append(i / 2).append("\"},")
                    .append("\"gdt\":{\"appId\":\"g\",\"adslotId\":\"").append(gdtYd[i])
                    .append("\",\"percent\":100,\"clickLimitTime\":60},\"yd\":{\"adslotId\":\"").append(gdtYd[i + 1])
                    .append("\"}}");
        }
        server.appId = "app1";
        server.answer("http://sspapi.adplatform.example/v1.0/initConfig",
                "{\"errorCode\":0,\"adaConfig\":" + JSONObject.quote("[" + slots + "]") + "}");
        HjAdClient.init(RuntimeEnvironment.getApplication(), "app1");
        assertTrue(Wait.until(() -> SdkStatus.status == 2, T));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the stand-in's video dialog last shown. */
    private static TextView video() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (TextView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void gdtLoadsShowsPlaysAndCloses() throws Exception {
        init("gpos", "ypos");
        HjVideoAd ad = new HjVideoAd("v0", activity, listener);
        ad.loadAd();
        idle();
        assertEquals("[success]", events.toString());
        assertTrue(ad.isReady());
        ad.show();
        assertEquals("GDT reward video gpos", video().getText().toString());
        idle();
        assertFalse(ad.isReady());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals("[success, show, end, close]", events.toString());
        ad.onDestroy();
        ad.show();
        idle();
        assertEquals("[success, show, end, close]", events.toString());
    }

    @Test
    public void fallsOverToYoudaoAndRestartsAfterFailure() throws Exception {
        init("", "ypos", "", "");
        HjVideoAd ad = new HjVideoAd("v0", activity, listener);
        ad.loadAd();
        idle();
        assertEquals("[success]", events.toString());
        assertTrue(ad.isReady());
        ad.show();
        idle();
        assertEquals("Youdao video ypos", video().getText().toString());

        events.clear();
        HjVideoAd none = new HjVideoAd("v1", activity, listener);
        none.loadAd();
        idle();
        none.loadAd();
        idle();
        new HjVideoAd("unknown", activity, listener).loadAd();
        assertEquals("[fail, fail, failed 广告请求失败,请重试.]", events.toString());
    }

    @Test
    public void clickCooldownFailsOverAndShowIsSingle() throws Exception {
        init("gpos", "ypos");
        HjVideoAd ad = new HjVideoAd("v0", activity, listener);
        ad.loadAd();
        idle();
        ad.show();
        Dialog first = ShadowDialog.getLatestDialog();
        video().performClick();
        ad.show();
        idle();
        assertEquals(first, ShadowDialog.getLatestDialog());
        first.dismiss();
        idle();
        assertEquals("[success, show, click, end, close]", events.toString());

        events.clear();
        ad.loadAd();
        idle();
        assertEquals("[success]", events.toString());
        ad.show();
        assertEquals("Youdao video ypos", video().getText().toString());
    }
}
