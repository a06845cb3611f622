package com.zendalia.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.BitmapFactory;

import com.zendalia.stub.server.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/** The test setup: assets from the resource APK, and the ad servers' stand-in as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class BuildSetupTest {

    @Test
    public void assetsAndStandIn() throws Exception {
        assertNotNull(BitmapFactory.decodeStream(
                RuntimeEnvironment.getApplication().getAssets().open("zendalia_ad/close.png")));
        StubAdServer server = StubAdServer.start();
        try {
            server.answer("http://img.example/a.png", 200, "image/png", new byte[] {1, 2, 3, 4});
            HttpURLConnection c = (HttpURLConnection) new URL("http://img.example/a.png").openConnection();
            c.setRequestProperty("Range", "bytes=1-");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 1-3/4", c.getHeaderField("Content-Range"));
            assertEquals(1, server.hits("http://img.example/a.png"));
        } finally {
            server.stop();
        }
    }
}
