/*
 * Checks that the host mapping fetched at SDK init sends requests meant for HOST to the mapped
 * hosts while the Host header keeps HOST. It also checks that a failing mapped host gives way to
 * the next one, and that the stored mapping is reused until its interval ends. initWithMapping
 * must register the mapping answer before initSdk, since init fetches it, and then waits for the
 * stored list.
 */
package com.zendalia.ssp.base.core.hostmapping;

import static org.junit.Assert.*;

import android.app.Activity;

import com.zendalia.ssp.base.core.report.error.ErrorReporter;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.zendalia.stub.server.StubAdServer;
import com.zendalia.test.SdkInitBase;
import com.zendalia.test.Wait;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HostMappingTest extends SdkInitBase {
    static final String HOST = "sspapi.ads.example";

    private void initWithMapping(String hosts) throws Exception {
        server.answer("/v1.0/mapping", "{\"mapping\":{\"" + HOST + "\":[" + hosts + "]},\"interval\":3600}");
        initSdk();
        assertTrue(Wait.until(() -> HostMappingManager.getInstance().getHostList(HOST) != null, 5000));
    }

    private StubAdServer.Request first(String path) throws Exception {
        assertTrue(Wait.until(() -> server.hits(path) > 0, 5000));
        return server.requests(path).get(0);
    }

    /** The mapping fetched at init sends an ad request for the mapped host to the first mapped host, with the original Host. */
    @Test
    public void requestGoesToFirstMappedHost() throws Exception {
        initWithMapping("\"m1.example\",\"m2.example\"");
        AdManager.reqNativeAd(new NativeAd(Robolectric.buildActivity(Activity.class).get(), "slotH"), null);
        StubAdServer.Request r = first("/v2.0/getad");
        assertTrue(r.url, r.url.startsWith("http://m1.example/v2.0/getad?"));
        assertEquals(HOST, r.headers.getFirst("Host"));
    }

    /** The mapping is stored with its interval and used until it expires; a mapped host that fails passes to the next. */
    @Test
    public void cachedUntilExpiryAndNextHostOnFailure() throws Exception {
        initWithMapping("\"down.invalid\",\"m2.example\"");
        // The answer's 3600 s interval is stored in milliseconds: 3600 * 1000 = 3600000.
        assertEquals(3600000L, SdkUtils.getAdInfoPrefs().getLong("host_interval", 0));
        // Hosts under .invalid skip any configured proxy, so the attempt on down.invalid fails
        // directly and m2.example gets the report.
        System.setProperty("http.nonProxyHosts", "*.invalid");
        ErrorReporter.getInstance().report(null, -1, "via mapping");
        StubAdServer.Request r = first("/RBI/error");
        assertTrue(r.url, r.url.startsWith("http://m2.example/RBI/error?"));
        assertEquals(HOST, r.headers.getFirst("Host"));

        reset(HostMappingManager.class);
        HostMappingManager.refreshHosts();
        // Within the interval, refreshHosts makes no fetch; the list, with m2.example at index 1,
        // comes from what was stored.
        assertEquals("m2.example", HostMappingManager.getInstance().getHostList(HOST).get(1));
        // 3601000 ms back is one second past the 3600000 ms interval, so the next refresh must
        // fetch again.
        put("host_last_request", System.currentTimeMillis() - 3601000L);
        HostMappingManager.refreshHosts();
        assertTrue(Wait.until(() -> server.hits("/v1.0/mapping") == 2, 5000));
        Wait.settle(300);
        // Checked again after settling, so a third fetch would fail the test.
        assertEquals(2, server.hits("/v1.0/mapping"));
    }
}
