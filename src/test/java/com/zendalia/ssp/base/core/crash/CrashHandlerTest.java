/*
 * Checks the crash handler: every uncaught exception is passed on to the handler installed before
 * it (collected in handedOn, inherited from SdkInitBase), and only crashes whose stack trace lies
 * in the SDK's package are stored, each one once. A later reportCrash posts the stored list to URL
 * on the stub server and clears it only when the post succeeds. Each test must call initSdk first
 * so the handler is in place. Uploads are gated by the report switch pref and by
 * report_exception_last_time.
 */
package com.zendalia.ssp.base.core.crash;

import static org.junit.Assert.*;

import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.stub.server.StubAdServer;
import com.zendalia.test.SdkInitBase;
import com.zendalia.test.Wait;

import org.json.JSONObject;
import org.junit.Test;

public class CrashHandlerTest extends SdkInitBase {
    /**
     * The stub server is asked for requests to this URL, and the third test sets its answer code.
     */
    static final String URL = "http://errorlog.ads.example/RBI/crash";

    /**
     * Runs r on a thread of its own so the throw goes to the default uncaught handler instead of
     * failing the test; join returns once the handler has run, unless that takes more than 5 s.
     */
    private static void crashOnThread(Runnable r) throws Exception {
        Thread t = new Thread(r);
        t.start();
        t.join(5000);
    }

    /**
     * Gives the exception one stack frame naming the given class, so the test decides whether the
     * crash counts as the SDK's.
     */
    private static RuntimeException thrownAt(String className) {
        RuntimeException e = new RuntimeException("boom");
        e.setStackTrace(new StackTraceElement[] {new StackTraceElement(className, "run", "X.java", 1)});
        return e;
    }

    /**
     * Loads the stored crashes back from the handler; 0 means none were stored or all were
     * uploaded.
     */
    private static int stored() {
        return CrashHandler.getInstance().loadExceptions().size();
    }

    /** AdManager.crashTest() on a thread: the crash is stored and handed on; reportCrash (the next start) uploads and clears it. */
    @Test
    public void sdkCrashIsStoredThenUploaded() throws Exception {
        initSdk();
        // Without this switch value reportCrash uploads nothing, as the third test shows; the
        // last-report time is still unset, so the 24 h wait has already passed.
        SdkUtils.getAdInfoPrefs().edit().putInt("is_report_crash_log_switch", 4).commit();
        crashOnThread(AdManager::crashTest);
        assertEquals(1, handedOn.size());
        assertTrue(handedOn.get(0) instanceof NullPointerException);
        assertEquals(1, stored());
        CrashHandler.getInstance().reportCrash();
        // The upload runs in the background, so the test waits for the store to empty before it
        // reads the request.
        assertTrue(Wait.until(() -> stored() == 0, 5000));
        StubAdServer.Request r = server.requests(URL).get(0);
        assertEquals("POST", r.method);
        assertEquals("SSP_SDK", r.param("from"));
        // The trace text is in error_info of the first entry of the body's exception array.
        String info = new JSONObject(r.text()).getJSONArray("exception").getJSONObject(0).getString("error_info");
        assertTrue(info.contains("NullPointerException") && info.contains("AdManager.crashTest"));
        // A successful upload records its time, which starts the next 24 h wait.
        assertTrue(SdkUtils.getAdInfoPrefs().getLong("report_exception_last_time", 0) > 0);
    }

    /** Only crashes whose trace names the SDK's package are stored, the same one once; every crash is handed on. */
    @Test
    public void onlyNewSdkCrashesAreStored() throws Exception {
        initSdk();
        RuntimeException host = thrownAt("org.host.App");
        RuntimeException sdk = thrownAt("com.zendalia.ssp.sdk.normal.BannerAd");
        crashOnThread(() -> {
            throw host;
        });
        // The host crash is not stored, but it is still counted in handedOn below.
        assertEquals(0, stored());
        crashOnThread(() -> {
            throw sdk;
        });
        // Throwing the same exception again is treated as a duplicate, so one crash is stored
        // while all three are passed on.
        crashOnThread(() -> {
            throw sdk;
        });
        assertEquals(1, stored());
        assertEquals(3, handedOn.size());
    }

    /** Upload only when the brkdwn switch covers the network kind and 24 h have passed; a failed upload keeps the crash. */
    @Test
    public void uploadNeedsSwitchAndInterval() throws Exception {
        initSdk();
        crashOnThread(() -> AdManager.crashTest());
        CrashHandler.getInstance().reportCrash();   // switch 0 (default), network kind 4
        SdkUtils.getAdInfoPrefs().edit().putInt("is_report_crash_log_switch", 4).commit();
        // One hour ago is inside the 24 h window, so the next reportCrash sends nothing.
        long recent = System.currentTimeMillis() - 3600 * 1000;
        put("report_exception_last_time", recent);
        CrashHandler.getInstance().reportCrash();
        // 24 h plus 1 s ago, so the interval has passed.
        put("report_exception_last_time", System.currentTimeMillis() - 86400000L - 1000);
        // While the code is -1 the upload fails; the answer is kept so it can be switched to 200
        // later.
        StubAdServer.Answer a = server.answer(URL, -1, "text/plain", new byte[0]);
        CrashHandler.getInstance().reportCrash();
        assertTrue(Wait.until(() -> server.hits(URL) > 0, 5000));
        // Gives the failed upload time to finish before the store is checked, so the crash is seen
        // to be kept.
        Wait.settle(300);
        assertEquals(1, stored());
        // Counts the hits from the failed attempts; the successful report must add exactly one
        // more.
        int failed = server.hits(URL);
        a.code = 200;
        CrashHandler.getInstance().reportCrash();
        assertTrue(Wait.until(() -> stored() == 0, 5000));
        assertEquals(failed + 1, server.hits(URL));
    }
}
