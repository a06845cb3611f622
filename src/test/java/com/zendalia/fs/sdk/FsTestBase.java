/*
 * Base class of the fusion SDK tests. Before each test it resets the static SDK state, builds a
 * Robolectric activity, starts a StubAdServer and serves a PNG at IMG; afterwards it stops the
 * server. Helpers build JSON bodies for the init config (slot, config) and for getad answers (ad,
 * imp), and init drives HjAdClient.init against that config. Listener callbacks are appended to
 * events as short strings, so tests can assert their exact order.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zendalia.fs.ad.model.SdkStatus;
import com.zendalia.fs.sdk.listener.HjAdListener;
import com.zendalia.stub.server.StubAdServer;
import com.zendalia.test.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Fixture of the fusion tests: the stand-in server, a fresh activity, the fusion statics reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class FsTestBase {
    static final String INIT = "http://sspapi.adplatform.example/v1.0/initConfig";
    static final long T = 20000;   // bounded waits, generous for a loaded machine
    static final String IMG = "http://img.example/ad.png";
    static int limit = 60;   // click and close limits of the next slot() entries, in seconds
    StubAdServer server;
    Activity activity;
    byte[] png;   // an image the stand-in can serve (IMG serves it)
    /**
     * A CopyOnWriteArrayList lets callbacks on SDK threads add entries while the test thread reads
     * the list.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    final HjAdListener listener = new HjAdListener() {
        public void onAdReady() { events.add("ready"); }
        public void onDisplayAd() { events.add("display"); }
        public void onClickAd() { events.add("click"); }
        public void onAdError(String msg, int code) { events.add("error " + msg + " " + code); }
        public void onCloseAd() { events.add("close"); }
    };

    @Before
    public void setUpFs() throws Exception {
        HjAdClient.onDestroy();   // releases what an earlier test started (receivers, pools)
        // Status 0 is the state before any init. Tests later wait for 2 (config fetched) or 3
        // (failed fetch).
        SdkStatus.status = 0;
        SdkStatus.mode = 1;
        HjAdClient.map.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // limit is static and a test may lower it, so it is set back to 60 before each test.
        limit = 60;
        server = StubAdServer.start();
        server.appId = "app1";
        // Any valid PNG bytes work. The asset is read from the activity's assets and answered at
        // IMG with status 200.
        png = readAll(activity.getAssets().open("zendalia_ad/close.png"));
        server.answer(IMG, 200, "image/png", png);
    }

    @After
    public void tearDownFs() {
        server.stop();
    }

    /** One adaConfig entry; a null id leaves that channel out. */
    static String slot(String wk, int wkPct, String gdt, int gdtPct) {
        String w = wk == null ? "" : "\"wk\":{\"appId\":\"w\",\"adslotId\":\"" + wk + "\",\"percent\":" + wkPct
                + ",\"clickLimitTime\":" + limit + ",\"closeLimitTime\":" + limit + "}";
        String g = gdt == null ? "" : "\"gdt\":{\"appId\":\"g\",\"adslotId\":\"" + gdt + "\",\"percent\":" + gdtPct
                + ",\"clickLimitTime\":" + limit + ",\"closeLimitTime\":" + limit + "}";
        // The comma goes in only when both channels are present. For example, slot("a", 100, null,
        // 0) gives {"wk":{...}}, and naming both gives {"wk":{...},"gdt":{...}}.
        return "{" + w + (wk != null && gdt != null ? "," : "") + g + "}";
    }

    /** A getad answer with one image ad of this type (1 banner, 3 insert); its impression tracker is imp(slot). */
    static String ad(String slotId, int type) {
        // The single adm loads its image from IMG, and its impression tracker URL is unique per
        // slot, so tests can count image fetches and impressions per slot.
        return "{\"request_id\":\"r\",\"error_code\":0,\"expiration_time\":0,\"get_ad_in_same_view_interval\":0,"
                + "\"adms\":[{\"adslot_id\":\"" + slotId + "\",\"ad_type\":" + type + ",\"interaction_type\":3,\"w\":600,"
                + "\"h\":100,\"rqto\":10,\"creative_type\":2,\"imgurl\":\"" + IMG + "\",\"clkurl\":\"http://ad.example/\","
                + "\"imptrackers\":[\"" + imp(slotId) + "\"],\"clktrackers\":[\"http://track.example/clk\"]}]}";
    }

    static String imp(String slotId) {
        return "http://track.example/imp/" + slotId;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1; the stream is not closed here.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static String config(int errorCode, String... slots) {
        // With no slots the list is empty; for example, config(5) gives
        // {"errorCode":5,"adaConfig":[]}.
        return "{\"errorCode\":" + errorCode + ",\"adaConfig\":[" + String.join(",", slots) + "]}";
    }

    /** HjAdClient.init as the host calls it, against a config of these slots; waits for status 2. */
    void init(String... slots) throws Exception {
        server.answer(INIT, config(0, slots));
        assertTrue(HjAdClient.init(activity, "app1", true));
        // Status is polled because the config is fetched asynchronously; T bounds the wait at 20
        // s.
        assertTrue("config fetched", Wait.until(() -> SdkStatus.status == 2, T));
    }
}
