/*
 * Checks which errors the reporter posts as JSON to URL, and how the server's answer to a post
 * filters later reports; that answer holds a switch and a keyword list, both kept in prefs. It
 * also checks that failed posts go to the error_cache table and that reportCached resends them.
 * The helpers read the stub server's recorded requests to URL, and cached counts the rows of
 * error_cache directly.
 */
package com.zendalia.ssp.base.core.report.error;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;

import com.zendalia.ssp.base.core.report.db.DatabaseManager;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.zendalia.stub.server.StubAdServer;
import com.zendalia.test.SdkInitBase;
import com.zendalia.test.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class ErrorReporterTest extends SdkInitBase {
    static final String URL = "http://sspapi.ads.example/RBI/error";

    private List<StubAdServer.Request> sent() {
        return server.requests(URL);
    }

    private boolean sentWith(String text) {
        for (StubAdServer.Request r : sent()) {
            if (r.text().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists every recorded url and body; used as the assertion message, so a wrong count shows
     * what was actually sent.
     */
    private String bodies() {
        StringBuilder b = new StringBuilder();
        for (StubAdServer.Request r : sent()) {
            b.append(r.url).append(' ').append(r.text()).append('\n');
        }
        return b.toString();
    }

    /**
     * Closes the cursor and releases the database in finally, so a failed read never leaves either
     * open between polls.
     */
    private static int cached() {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("select count(*) from error_cache", null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** An ad error in (-1280, 0] (a native ad answered with an empty ad list: -7) is posted as JSON to the error URL. */
    @Test
    public void adErrorIsPostedToErrorUrl() throws Exception {
        // An empty adms list makes the native request fail with -7, and request_id r1 comes back
        // in the report as response_id.
        server.ad("slotN", "{\"request_id\":\"r1\",\"error_code\":0,\"expiration_time\":0,"
                + "\"get_ad_in_same_view_interval\":0,\"adms\":[]}");
        initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AdManager.reqNativeAd(new NativeAd(activity, "slotN"), new NativeAdListener() {
            public void onAdReach(List<NativeAd.NativeResponse> response) {
            }

            public void onAdError(String msg, int errorCode) {
            }
        });
        assertTrue(Wait.until(() -> !sent().isEmpty(), 5000));
        StubAdServer.Request r = sent().get(0);
        assertEquals("POST", r.method);
        JSONObject json = new JSONObject(r.text());
        assertEquals(-7, json.getInt("ero_code"));
        assertEquals("slotN", json.getString("ad_slot_id"));
        assertEquals("r1", json.getString("response_id"));
    }

    /** Codes outside (-1280, 0] and messages holding a filtered keyword (kept in prefs) are not sent; swich "0" turns
     *  reports off, kept in prefs. */
    @Test
    public void codeRangeKeywordFilterAndSwitch() throws Exception {
        initSdk();
        server.answer(URL, "{\"swich\":\"1\",\"emgSwich\":[\"secret\"]}");
        // -1279 is the lowest code inside (-1280, 0], so it is posted; the answer to this post
        // stores the keyword "secret".
        ErrorReporter.getInstance().report(null, -1279, "first");
        // Waiting for the stored keyword ensures the reset below has something to load.
        assertTrue(Wait.until(() -> SdkUtils.getAdInfoPrefs().getString("error_msg_data", "").contains("secret"), 5000));
        reset(ErrorReporter.class);   // a new start: the filter list comes back from prefs
        // Codes 1 and -1280 fall outside the range, and -3 is in range but its message holds the
        // keyword, so none of these three is posted.
        ErrorReporter.getInstance().report(null, 1, "positive");
        ErrorReporter.getInstance().report(null, -1280, "too low");
        ErrorReporter.getInstance().report(null, -3, "a secret failure");
        server.answer(URL, "{\"swich\":\"0\",\"emgSwich\":[]}");
        // 0 is the upper bound and is still posted; the answer to it turns the switch off.
        ErrorReporter.getInstance().report(null, 0, "zero");
        assertTrue(Wait.until(() -> !SdkUtils.getAdInfoPrefs().getBoolean("error_msg_switch", true), 5000));
        ErrorReporter.getInstance().report(null, -2, "after off");
        Wait.settle(300);
        // Only "first" and "zero" were posted.
        assertEquals(bodies(), 2, sent().size());
        assertTrue(sentWith("\"ero_msg\":\"first\"") && sentWith("\"ero_code\":0"));
        // Filtered and switched-off reports are dropped, not cached.
        assertEquals(0, cached());
    }

    /** A post that fails (dropped, or not 200) is cached; reportCached sends the cache, at most every 30 minutes. */
    @Test
    public void failedPostIsCachedAndResentEvery30Minutes() throws Exception {
        initSdk();
        // The Answer is kept so its code can be changed later; -1 makes the post fail as a dropped
        // one.
        StubAdServer.Answer a = server.answer(URL, -1, "text/plain", new byte[0]);
        ErrorReporter.getInstance().report(null, -1, "dropped");
        assertTrue(Wait.until(() -> cached() == 1, 5000));
        a.code = 500;
        ErrorReporter.getInstance().report(null, -2, "server error");
        assertTrue(Wait.until(() -> cached() == 2, 5000));
        a.code = 200;
        // before includes the two failed attempts, which the server recorded too.
        int before = sent().size();
        ErrorReporter.getInstance().reportCached();
        assertTrue(Wait.until(() -> sent().size() == before + 2, 5000));
        assertEquals(0, cached());
        // Within 30 minutes of the last post, reportCached sends nothing, so the saved row stays.
        ErrorReporter.getInstance().saveError("{\"ero_msg\":\"later\"}");
        ErrorReporter.getInstance().reportCached();
        assertEquals(1, cached());
        // 1801 s back is past the 1800 s limit, so the next call sends the row.
        put("lastPostEro", System.currentTimeMillis() - 1800 * 1000 - 1000);
        ErrorReporter.getInstance().reportCached();
        assertTrue(Wait.until(() -> sentWith("later"), 5000));
        // Only the one new row went out: before + 2 + 1.
        assertEquals(before + 3, sent().size());
    }
}
