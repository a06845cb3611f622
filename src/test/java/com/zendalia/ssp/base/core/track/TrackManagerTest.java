/*
 * Checks TrackManager's retry store with real HTTP to the stub server. Trackers whose request
 * fails are kept, sent again on a later sendTracks call and never resent once delivered.
 * TRACK_EXPIRE_MS is a static, so it is set to 86400000 ms (24 h) before and after each test and
 * no test's value carries over.
 */
package com.zendalia.ssp.base.core.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.zendalia.stub.server.StubAdServer;
import com.zendalia.test.SdkInitBase;
import com.zendalia.test.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Failed trackers: stored in the trackers table, resent after the next send, dropped once expired. */
public class TrackManagerTest extends SdkInitBase {

    private static final String A = "http://trk.t6/a", D = "http://trk.t6/d", B = "http://trk.t6/b";

    @Before
    public void setUp() throws Exception {
        TrackManager.TRACK_EXPIRE_MS = 86400000L;
        AdManager.init(app, "t6app");
    }

    @After
    public void tearDown() {
        TrackManager.TRACK_EXPIRE_MS = 86400000L;
    }

    /**
     * The urls go in as a set, so a duplicate within one call would be sent once.
     */
    private static void send(String... urls) {
        TrackManager.sendTracks(new HashSet<String>(Arrays.asList(urls)));
    }

    /**
     * Counts only requests answered 200, so failed attempts on the same URL don't count as
     * delivery.
     */
    private int delivered(String url) {
        int n = 0;
        for (StubAdServer.Request r : server.requests(url)) {
            n += r.code == 200 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void failedTrackersAreStoredAndResentAfterTheNextSend() throws Exception {
        StubAdServer.Answer error = server.answer(A, 500, "text/plain", new byte[0]);
        // A 500 answer and a dropped connection (-1) are both failures that must be stored.
        StubAdServer.Answer dropped = server.answer(D, -1, "text/plain", new byte[0]);
        send(A, D);
        assertTrue(Wait.until(() -> server.hits(A) >= 1 && server.hits(D) >= 1, 5000));
        // Gives the failures time to be stored before both answers switch to 200.
        Wait.settle(500);
        error.code = 200;
        dropped.code = 200;
        // Sending B triggers the resend of the stored A and D.
        send(B);
        assertTrue(Wait.until(() -> delivered(A) == 1 && delivered(D) == 1, 5000));
        send(B);                                                     // delivered ones are not sent again
        assertTrue(Wait.until(() -> delivered(B) == 2, 5000));
        Wait.settle(500);
        assertEquals(1, delivered(A));
        // Still one each: once delivered, they left the store.
        assertEquals(1, delivered(D));
    }

    @Test
    public void storedTrackersOlderThanTheAnswersExpirationAreDropped() throws Exception {
        // expiration_time 1 means stored trackers count as expired after 1 s.
        server.ad("e1", "{\"request_id\":\"r\",\"error_code\":0,\"expiration_time\":1,"
                + "\"get_ad_in_same_view_interval\":0,\"adms\":[]}");
        // A one-element array lets the listener record the code that the waiting lambda reads.
        final int[] error = {0};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.reqNativeAd(new NativeAd(activity, "e1"), new NativeAdListener() {
            public void onAdReach(List<NativeAd.NativeResponse> r) {
            }

            public void onAdError(String msg, int code) {
                error[0] = code;
            }
        });
        assertTrue(Wait.until(() -> error[0] == -7, 5000));          // an empty answer still sets the expiration
        StubAdServer.Answer a = server.answer(A, 500, "text/plain", new byte[0]);
        send(A);
        assertTrue(Wait.until(() -> server.hits(A) == 2, 5000));     // sent, then resent once at once
        Wait.settle(1500);                                           // now older than 1 s
        a.code = 200;
        send(B);
        assertTrue(Wait.until(() -> delivered(B) == 1, 5000));
        Wait.settle(500);
        // A was never delivered: it expired and was dropped instead of resent.
        assertEquals(0, delivered(A));
    }
}
