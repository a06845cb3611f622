/*
 * Checks the SDK self-update: init requests checkupdate and stores its answer in the ad info
 * prefs. A later loadAll reads those prefs to download the dex, check its md5, install it and load
 * it. The steps talk only through prefs keys such as dex_need_update, dex_url, dex_md5,
 * dex_load_interval and dex_load_time. The second test writes these keys directly to reach each
 * branch.
 */
package com.zendalia.ssp.base.dex;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendalia.ssp.base.core.AdManager2;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.test.SdkInitBase;
import com.zendalia.test.Wait;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DexManagerTest extends SdkInitBase {
    static final String CHECK = "/sspsdk/checkupdate";
    static final String DEX = "http://cdn.example/ssp.dex";
    /**
     * Known bytes whose md5 the test computes, so the md5 check passes while loading them as a dex
     * fails.
     */
    static final byte[] BYTES = "not a loadable dex".getBytes(StandardCharsets.UTF_8);

    /**
     * Where an installed dex lands: the app's private dex directory.
     */
    private File installed() {
        return new File(app.getDir("dex", Context.MODE_PRIVATE), "ssp_dex");
    }

    private static SharedPreferences prefs() {
        return SdkUtils.getAdInfoPrefs();
    }

    /** init fetches checkupdate and stores it; the next start's loadAll downloads the dex, checks its md5, installs it with
     *  sdk_version set and loads it; a file that is no loadable dex leaves createCore on AdManager2. */
    @Test
    public void updateIsDownloadedCheckedInstalledAndLoaded() throws Exception {
        // The hex md5 of BYTES, which the checkupdate answer advertises and init must store
        // unchanged.
        String md5 = CodecUtils.toHex(MessageDigest.getInstance("MD5").digest(BYTES));
        server.answer(CHECK, "{\"error_code\":\"0\",\"request_interval\":3600,\"need_update\":1,\"url\":\"" + DEX
                + "\",\"md5\":\"" + md5 + "\",\"svr\":\"1.11.0\"}");
        server.answer(DEX, 200, "application/octet-stream", BYTES);
        initSdk();
        assertTrue(Wait.until(() -> prefs().getBoolean("dex_need_update", false), 5000));
        assertEquals(md5, prefs().getString("dex_md5", ""));
        // The 3600 s request_interval is stored as 3600000 ms.
        assertEquals(3600000L, prefs().getLong("dex_load_interval", 0));
        DexManager.getInstance(app).loadAll();
        assertTrue(Wait.until(() -> "1.11.0".equals(DeviceInfo.sdkVersion), 5000));
        assertEquals("1.11.0", prefs().getString("sdk_version", ""));
        assertFalse(prefs().getBoolean("dex_need_update", true));
        assertTrue(installed().isFile());
        // loadAll sends no new checkupdate inside the interval, and the dex is downloaded exactly
        // once.
        assertEquals(1, server.hits(CHECK));
        assertEquals(1, server.hits(DEX));
        assertEquals(AdManager2.class, DexManager.getInstance(app).createCore(app).getClass());
    }

    /** No checkupdate request while the self-update switch is off or the interval has not passed; a dex whose md5 does
     *  not match is deleted and nothing is installed. */
    @Test
    public void switchIntervalAndWrongMd5() throws Exception {
        initSdk();
        assertTrue(Wait.until(() -> server.hits(CHECK) == 1, 5000));
        // With the switch off, loadAll makes no checkupdate request, as the count of 1 below
        // shows.
        prefs().edit().putBoolean("dex_update_switch", false).commit();
        DexManager.getInstance(app).loadAll();
        // dex_load_time is 3500000 ms back, 100 s short of the 3600000 ms interval, so no
        // checkupdate is sent, yet the stored update is still downloaded; "00ff" cannot equal a
        // 32-digit md5.
        prefs().edit().putBoolean("dex_update_switch", true).putLong("dex_load_interval", 3600000L)
                .putLong("dex_load_time", System.currentTimeMillis() - 3500000L)
                .putBoolean("dex_need_update", true).putString("dex_url", DEX).putString("dex_md5", "00ff").commit();
        server.answer(DEX, 200, "application/octet-stream", BYTES);
        DexManager.getInstance(app).loadAll();
        assertTrue(Wait.until(() -> server.hits(DEX) == 1, 5000));
        Wait.settle(300);
        assertEquals(1, server.hits(CHECK));
        // The temporary download directory is removed after the mismatch.
        assertFalse(new File(com.zendalia.ssp.base.SdkUtils.getSdcardAppDir() + DexManager.TEMP_DEX_DIR).exists());
        assertFalse(installed().exists());
        // sdk_version was never written, so the default comes back.
        assertEquals("1.10.8", prefs().getString("sdk_version", "1.10.8"));
        // 3700000 ms back is 100 s past the interval, so loadAll asks checkupdate again.
        put("dex_load_time", System.currentTimeMillis() - 3700000L);
        DexManager.getInstance(app).loadAll();
        assertTrue(Wait.until(() -> server.hits(CHECK) == 2, 5000));
    }
}
