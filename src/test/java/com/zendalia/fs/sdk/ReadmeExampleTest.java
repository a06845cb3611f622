/*
 * Runs the README's host activity, which inits the client, puts a banner's view in its layout and
 * loads the banner, all in onCreate. The test answers the init and ad requests before building the
 * activity, then waits for the banner's impression. It checks that the ad view is visible with a
 * loaded image and prints its size and every request the server saw.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendalia.stub.server.StubAdServer;
import com.zendalia.test.Wait;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's example: a host activity showing a banner, run against the stand-ins. */
public class ReadmeExampleTest extends FsTestBase {

    /** The host's part, as in the README. */
    public static class ExampleActivity extends Activity {
        HjBannerAd banner;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // The banner's view is added to the layout before loadAd, so the loaded ad has a place
            // to show.
            HjAdClient.init(this, "app1");
            banner = new HjBannerAd(this, "wk1");
            LinearLayout layout = new LinearLayout(this);
            layout.addView(banner.getAdView());
            setContentView(layout);
            banner.loadAd();
        }
    }

    @Test
    public void exampleShowsBanner() throws Exception {
        // Both answers are set before the activity is built, because onCreate already calls init
        // and loadAd.
        server.answer(INIT, config(0, slot("wk1", 100, null, 0)));
        server.ad("wk1", ad("wk1", 1));
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertTrue(Wait.untilAdvancing(() -> server.hits(imp("wk1")) == 1, T));

        // Inside the banner's container the ad view is the first child, and its first child is the
        // image.
        ViewGroup adView = (ViewGroup) host.banner.getAdView().getChildAt(0);
        ImageView image = (ImageView) adView.getChildAt(0);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertNotNull(image.getDrawable());
        System.out.println("README example showed: " + adView.getClass().getSimpleName() + " "
                + adView.getWidth() + "x" + adView.getHeight() + ", image " + image.getDrawable().getIntrinsicWidth()
                + "x" + image.getDrawable().getIntrinsicHeight());
        for (StubAdServer.Request r : server.requests()) {
            // Query strings are cut to "?..." so each printed line shows only the method, path and
            // status code.
            System.out.println("  reached the stand-in: " + r.method + " " + r.url.replaceAll("\\?.*", "?...") + " -> " + r.code);
        }
    }
}
