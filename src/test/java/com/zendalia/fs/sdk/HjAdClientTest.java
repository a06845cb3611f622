/*
 * Exercises HjAdClient.init against StubAdServer. A good config is cached per slot and starts the
 * SSP SDK, and bad arguments send no request at all. Failed answers raise a persisted failure
 * counter, and three failures stop further background requests. It also checks which runtime
 * permissions are requested and that onDestroy unregisters the connectivity receiver.
 */
package com.zendalia.fs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;

import com.evnodor.ProxyCacheUtils;
import com.youdao.a.SlotChannelConfig;
import com.zendalia.fs.ad.model.SdkStatus;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.stub.server.StubAdServer;
import com.zendalia.test.Wait;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

public class HjAdClientTest extends FsTestBase {

    /** Job 1: init fetches the signed config, keeps it per slot, and starts the SSP SDK. */
    @Test
    public void initFetchesSlotConfigAndStartsSsp() throws Exception {
        // wk1 has both channels and wk2 only wk, so both shapes of slot entry are parsed.
        init(slot("wk1", 100, "gdt1", 0), slot("wk2", 50, null, 0));
        assertTrue(ProxyCacheUtils.isRequestAllowed());
        SlotChannelConfig cfg = ProxyCacheUtils.getCachedAd("wk1");
        assertEquals("wk1", cfg.mWkBean.adSlotId);
        assertEquals("gdt1", cfg.mGdtBean.adSlotId);
        // 2 is the gdt channel's type code, matching the order strings in SlotOrderTest.
        assertEquals(2, cfg.mGdtBean.adType);
        assertNotNull(ProxyCacheUtils.getCachedAd("wk2"));
        assertTrue(AdManager.isAdInit());
        StubAdServer.Request req = server.requests(INIT).get(0);
        assertEquals("app1", req.param("app_id"));
        assertEquals("signature checked by the stand-in", 200, req.code);
    }

    /** Job 1's error paths: bad arguments, failed answers, the failure limit, the saved config. */
    @Test
    public void initErrorPaths() throws Exception {
        assertFalse(HjAdClient.init(null, "app1", false));
        assertFalse(HjAdClient.init(activity, "", false));
        // The short wait shows nothing starts asynchronously either: status stays 0 and the server
        // saw no request.
        Wait.settle(200);
        assertEquals(0, SdkStatus.status);
        assertTrue(server.requests().isEmpty());

        init(slot("wk1", 100, "gdt1", 0));
        // errorCode 5 counts as a failed fetch: status goes to 3 and failTimes to 1.
        server.answer(INIT, config(5));                 // another errorCode
        fail(1);
        // Clearing the map shows that the slot comes back from the result saved by the earlier
        // successful init, not from the failed answer.
        HjAdClient.map.clear();
        assertEquals("status 3 re-parses the saved result", "gdt1",
                ProxyCacheUtils.getCachedAd("wk1").mGdtBean.adSlotId);
        server.answer(INIT, 500, "text/plain", new byte[0]);   // an HTTP error
        fail(2);
        assertTrue(ProxyCacheUtils.isRequestAllowed());  // below three failures; it fetches again
        // At two failures, requests are still allowed, so a further fetch fails a third time; this
        // is awaited through the saved counter.
        assertTrue(Wait.until(() -> ProxyCacheUtils.getPrefs().getInt("failTimes", 0) == 3, T));
        assertFalse(ProxyCacheUtils.isRequestAllowed());
        server.answer(INIT, config(6));                 // 6: no config, still done
        // Even past the failure limit, an explicit init still ends in status 2 when the answer is
        // errorCode 6.
        assertTrue(HjAdClient.init(activity, "app1", false));
        assertTrue(Wait.until(() -> SdkStatus.status == 2, T));
    }

    private void fail(int times) throws Exception {
        assertTrue(HjAdClient.init(activity, "app1", false));
        assertTrue(Wait.until(() -> SdkStatus.status == 3, T));
        // failTimes lives in the ProxyCacheUtils preferences, so it accumulates across init calls
        // within the test.
        assertEquals(times, ProxyCacheUtils.getPrefs().getInt("failTimes", 0));
    }

    /** requestPermission asks for the missing permissions only; onDestroy releases the SDKs. */
    @Test
    public void permissionsAndDestroy() throws Exception {
        init(slot("wk1", 100, null, 0));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // READ_PHONE_STATE is granted beforehand, so the request must list only the other two
        // permissions, in this order.
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HjAdClient.requestPermission(activity);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The connectivity receiver is registered some time after init, hence the wait.
        assertTrue(Wait.until(() -> app.hasReceiverForIntent(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION)), T));
        HjAdClient.onDestroy();
        assertFalse(app.hasReceiverForIntent(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }
}
