/*
 * Base for Robolectric tests of the SDK's start-up. Before each test it sets to null the static
 * instance of each listed SDK singleton and DownloadReceiver's three intent filter fields, so the
 * next AdManager.init builds them again. It then installs a collecting lambda as the default
 * uncaught-exception handler and starts StubAdServer, which points the JVM's HTTP proxy at itself.
 * After each test it stops the server, clears the proxy properties and restores the saved handler.
 * initSdk and put are meant for test bodies, after startServer has set app and server.
 */
package com.zendalia.test;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zendalia.ssp.base.core.crash.CrashHandler;
import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.db.DownloadDbHelper;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.hostmapping.HostMappingManager;
import com.zendalia.ssp.base.core.report.db.DatabaseManager;
import com.zendalia.ssp.base.core.report.error.ErrorReporter;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.stub.server.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ad servers' stand-in started and the SSP SDK's singletons reset for each test; initSdk() is AdManager.init. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkInitBase {
    protected StubAdServer server;
    protected Application app;
    /** What reached the uncaught-exception handler that was in place before AdManager.init. */
    protected final List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void startServer() throws Exception {
        reset(CrashHandler.class, DatabaseManager.class, ErrorReporter.class, DexManager.class, HostMappingManager.class,
                TrackManager.class, DownloadManager.class, DownloadDbHelper.class);
        for (String f : new String[] {"mPackageIntentFilter", "mDownloadIntentFilter", "mNetWorkChangeIntentFilter"}) {
            ReflectionHelpers.setStaticField(DownloadReceiver.class, f, null);   // the next init registers it again
        }
        // Saved before it is replaced so stopServer can restore it; without this the lambda, and
        // the list of one test instance, would stay in place for the tests after it.
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before any init, so this lambda is the handler in place when AdManager.init
        // runs; JUnit makes a new instance per test, so each test collects into its own list.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        app = RuntimeEnvironment.getApplication();
        server = StubAdServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // StubAdServer.stop clears only http.proxyHost and http.proxyPort, so a nonProxyHosts
        // value set during one test is cleared here to keep it out of the next.
        System.clearProperty("http.nonProxyHosts");
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /** AdManager.init as a host app calls it, waiting until its background start reached the host mapping. */
    protected void initSdk() throws Exception {
        assertTrue(AdManager.init(app, "app1"));
        // Polls every 20 ms for up to 15000 ms, idling the main looper each time; hits counts a
        // request whose path is /v1.0/mapping on any host. A true return from init alone does not
        // show that this request was made.
        assertTrue(Wait.until(() -> server.hits("/v1.0/mapping") > 0, 15000));
    }

    /** Drops these singletons (their static "instance"), as a new start of the app would. */
    protected static void reset(Class<?>... singletons) {
        for (Class<?> c : singletons) {
            // Each class must declare a static field named exactly instance, otherwise
            // ReflectionHelpers fails and so does the test setup.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    protected static void put(String key, long value) {
        // commit writes synchronously, unlike apply, so the value is stored before the test goes
        // on.
        SdkUtils.getAdInfoPrefs().edit().putLong(key, value).commit();
    }
}
