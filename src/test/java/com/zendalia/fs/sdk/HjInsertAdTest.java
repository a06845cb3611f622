/*
 * Checks HjInsertAd end to end against the test server, with the shared listener recording each
 * callback into the events list. The insert helper creates an ad, attaches that listener and loads
 * it. It returns once the first event is in, so each test starts from a known ready or error
 * state. The tests tell which channel served from the class or text of the dialog's content view.
 * They also check the one fallback from GDT to WK, the close cooldown, and that a repeated load
 * while busy sends no request.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendalia.ssp.base.core.display.BaseAd;
import com.zendalia.test.Wait;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class HjInsertAdTest extends FsTestBase {

    /**
     * Waits only until at least one event exists, so the first event (ready or error) can be
     * asserted at once; later events such as display are not awaited here.
     */
    private HjInsertAd insert(String slotId) throws Exception {
        HjInsertAd ad = new HjInsertAd(activity, slotId);
        ad.setAdListener(listener);
        ad.loadAd();
        assertTrue(Wait.until(() -> !events.isEmpty(), T));
        return ad;
    }

    /**
     * The first child of the dialog's content frame is the view the ad put in, whichever channel
     * served it.
     */
    private static android.view.View content(Dialog d) {
        return ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Job 4: a WK slot loads the own SSP ad; show() puts it in a dialog, counted as shown. */
    @Test
    public void wkInsertShowsInDialog() throws Exception {
        init(slot("wk5", 100, null, 0));
        server.ad("wk5", ad("wk5", 3));
        HjInsertAd ad = insert("wk5");
        assertEquals(Arrays.asList("ready"), events);
        ad.show();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(content(d) instanceof BaseAd.BaseAdView);
        // The events are compared only after the impression for wk5 reached the server, so display
        // is already recorded.
        assertTrue(Wait.untilAdvancing(() -> server.hits(imp("wk5")) == 1, T));
        assertEquals(Arrays.asList("ready", "display"), events);
    }

    /** A GDT slot shows the stand-in's interstitial; a failing first channel falls back once. */
    @Test
    public void gdtAndFallback() throws Exception {
        init(slot("wk6", 0, "gdt6", 100), slot("wk7", 0, "", 100));
        HjInsertAd gdt = insert("wk6");
        gdt.show();
        Dialog d = ShadowDialog.getLatestDialog();
        // The text of the shown view carries the GDT position id from the config, so it proves
        // both the channel and the slot mapping.
        assertEquals("GDT interstitial gdt6", ((TextView) content(d)).getText());
        gdt.destroy();                            // releases the shown ad without a close notice
        Wait.settle(200);
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("ready", "display"), events);
        events.clear();

        insert("wk7");                            // GDT answers "no ad", WK has none: one error
        Wait.settle(500);
        // GDT gave no ad and WK had none, and only a single error event results: the fallback is
        // tried once, not in a loop.
        assertEquals(Arrays.asList("error 无广告 6"), events);
        events.clear();
        server.ad("wk7", ad("wk7", 3));
        HjInsertAd ad = insert("wk7");            // now WK has an ad
        assertEquals(Arrays.asList("ready"), events);
        ad.show();
        assertTrue(content(ShadowDialog.getLatestDialog()) instanceof BaseAd.BaseAdView);
    }

    /** Close → onCloseAd and the close cooldown; a second loadAd while loading is ignored. */
    @Test
    public void closeCooldownAndBusyLoad() throws Exception {
        init(slot("wk8", 100, null, 0));
        server.ad("wk8", ad("wk8", 3));
        HjInsertAd ad = new HjInsertAd(activity, "wk8");
        ad.setAdListener(listener);
        ad.loadAd();
        // The second call comes while the first load is still running; the single getad hit
        // checked below shows it sent no request.
        ad.loadAd();
        assertTrue(Wait.until(() -> events.contains("ready"), T));
        Wait.settle(300);
        assertEquals(1, server.hits("/v2.0/getad"));
        ad.show();
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Wait.until(() -> events.contains("close"), T));
        events.clear();
        ad.loadAd();
        // The load after the close reports the cooldown error synchronously, which is why the list
        // is checked with no wait.
        assertEquals(Arrays.asList("error 暂无广告,请稍后重试 -1"), events);
    }
}
