/*
 * Loads native ads for a WK slot through HjNativeAd, binds the first one into a hand-built view
 * tree, and follows its impression, click and close through the test server. The listener's loaded
 * callback collects refs into a list, and its error callback appends "message code" strings to the
 * shared events list. The tests check the type mapping, text and image binding, and the trackers
 * and landing page. They also check that a close blocks the next load without a request, and that
 * loads before init, without a listener or on a GDT-only slot never reach getad.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendalia.fs.sdk.listener.HjNativeAdDataRef;
import com.zendalia.fs.sdk.listener.HjNativeAdListener;
import com.zendalia.test.Wait;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** HjNativeAd: native ads of a WK slot through the SSP SDK, its cooldown and its error paths. */
public class HjNativeAdTest extends FsTestBase {

    /**
     * Refs from every onADLoaded call pile up here; the first test reads them by index, in server
     * order.
     */
    private final List<HjNativeAdDataRef> loaded = new ArrayList<>();
    private final HjNativeAdListener nativeListener = new HjNativeAdListener() {
        @Override
        public void onADLoaded(List<HjNativeAdDataRef> list) {
            loaded.addAll(list);
        }

        @Override
        public void onADError(String msg, int code) {
            // The same "message code" form is what the assertions compare against, for example
            // "暂无广告,请稍后重试 -1".
            events.add(msg + " " + code);
        }
    };

    private static String nativeAd(int type, String... imgs) {
        StringBuilder urls = new StringBuilder();
        for (String i : imgs) {
            urls.append(urls.length() > 0 ? "," : "").append("\"http://img.example/").append(i).append(".png\"");
        }
        return "{\"adslot_id\":\"n1\",\"ad_type\":4,\"interaction_type\":3,\"w\":600,\"h\":300,\"creative_type\":5,"
                + "\"nativ\":{\"type\":" + type + ",\"title\":\"T" + type + "\",\"sub_title\":\"D" + type
                + "\",\"source\":\"S\",\"imgurl\":[" + urls + "]},\"clkurl\":\"http://land.example/p" + type + "\","
                + "\"imptrackers\":[\"http://trk.example/imp" + type + "\"],\"clktrackers\":[\"http://trk.example/clk"
                + type + "\"]}";
    }

    @Test
    public void loadsBindsShowsClicksAndCloses() throws Exception {
        init("{\"wk\":{\"appId\":\"a\",\"adslotId\":\"n1\",\"percent\":100,\"clickLimitTime\":0,\"closeLimitTime\":60}}");
        // The three image paths of the type 1 ad are answered with PNG bytes, so bindingImg3 can
        // put a drawable into each view.
        for (String i : new String[] {"/a.png", "/b.png", "/c.png"}) {
            server.answer(i, 200, "image/png", png);
        }
        server.ad("n1", "{\"request_id\":\"r1\",\"error_code\":0,\"expiration_time\":0,"
                + "\"get_ad_in_same_view_interval\":0,\"adms\":[" + nativeAd(1, "a", "b", "c") + ","
                + nativeAd(2, "s") + "," + nativeAd(3, "g") + "]}");
        HjNativeAd ad = new HjNativeAd(activity, "n1");
        ad.setListener(nativeListener);
        ad.loadData();
        assertTrue(events.toString(), Wait.until(() -> loaded.size() == 3, T));
        // The server's nativ types 1, 2 and 3 come back as getType 0, 1 and 2, in the order the
        // ads were served.
        assertEquals(0, loaded.get(0).getType());
        assertEquals(1, loaded.get(1).getType());
        assertEquals(2, loaded.get(2).getType());

        LinearLayout root = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(1);
        TextView desc = new TextView(activity);
        desc.setId(2);
        root.addView(title);
        root.addView(desc);
        // These ids are both set on the three 100x100 ImageViews and passed to bindingImg3, so
        // binding finds exactly these views.
        int[] ids = {3, 4, 5};
        for (int id : ids) {
            ImageView img = new ImageView(activity);
            img.setId(id);
            root.addView(img, new LinearLayout.LayoutParams(100, 100));
        }
        activity.setContentView(root);
        HjNativeAdDataRef first = loaded.get(0);
        first.bindingTitle(1);
        first.bindingDesc(2);
        first.bindingImg3(ids);
        first.recordImpression(root);
        assertEquals("T1", title.getText().toString());
        assertEquals("D1", desc.getText().toString());
        // The check passes only when the imp1 tracker was hit once and all three image views hold
        // a drawable.
        assertTrue(Wait.untilAdvancing(() -> server.hits("http://trk.example/imp1") == 1 && Arrays.stream(ids)
                .allMatch(id -> ((ImageView) root.findViewById(id)).getDrawable() != null), T));

        // The click sends the clk1 tracker and starts an activity whose data is the ad's clkurl.
        first.handlerClick(root);
        assertTrue(Wait.until(() -> server.hits("http://trk.example/clk1") == 1, T));
        assertEquals("http://land.example/p1",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        first.handleClose();
        // The getad count is taken before the second load, so the later equality shows that load
        // sent no request.
        int getads = server.hits("/v2.0/getad");
        HjNativeAd again = new HjNativeAd(activity, "n1");
        again.setListener(nativeListener);
        again.loadData();
        // The new HjNativeAd reports the error synchronously right after the close, on a slot
        // whose config has closeLimitTime 60 and clickLimitTime 0.
        assertEquals("[暂无广告,请稍后重试 -1]", events.toString());
        Wait.settle(200);
        assertEquals(getads, server.hits("/v2.0/getad"));
    }

    @Test
    public void errorPaths() throws Exception {
        // A load before init; its error is the first entry asserted below.
        HjNativeAd early = new HjNativeAd(activity, "n1");   // before init: requests not allowed
        early.setListener(nativeListener);
        early.loadData();
        // Two slots: n1 is WK only, and n2 gives WK percent 0 and GDT percent 100.
        init("{\"wk\":{\"adslotId\":\"n1\",\"percent\":100}}",
                "{\"wk\":{\"adslotId\":\"n2\",\"percent\":0},\"gdt\":{\"adslotId\":\"g\",\"percent\":100}}");
        // With no listener, nothing is added to events, and the final getad count shows no request
        // either.
        new HjNativeAd(activity, "n1").loadData();   // no listener
        HjNativeAd gdt = new HjNativeAd(activity, "n2");
        gdt.setListener(nativeListener);
        gdt.loadData();
        Wait.settle(500);
        // Exactly two errors in order: the init error for the early load and code -2 for n2. No
        // native ad comes from the GDT-only slot, and no load reached getad.
        assertEquals("[初始化失败 -1, 无广告 -2]", events.toString());
        assertEquals(0, server.hits("/v2.0/getad"));
    }
}
