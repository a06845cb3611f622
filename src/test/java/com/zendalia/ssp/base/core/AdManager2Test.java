/*
 * Drives ad clicks, both taps on a BannerAd view and NativeResponse.handleClick, and checks where
 * each interaction type leads. The outcomes are an in-app page dialog, the browser, a deep link,
 * an installed app, or a download, with a confirm dialog on mobile data. The server answers getad
 * with ads built by adm, and the helpers put a banner or natives on screen and wait for their
 * impressions before any click. Connectivity, installed packages and resolvable activities are set
 * on Robolectric's shadows. The banner's subclass records every click state so the tests can check
 * the order and see whether a refresh waits while a page or download is busy.
 */
package com.zendalia.ssp.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.normal.BannerAd;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.zendalia.test.SdkInitBase;
import com.zendalia.test.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ad clicks from the ad view or NativeResponse.handleClick into AdManager2.clickAd, by interaction type. */
public class AdManager2Test extends SdkInitBase {

    /**
     * Fixed tracker, landing, download and getad URLs, so hit counts can be read per URL.
     */
    private static final String IMP = "http://trk.t6/imp", CLK = "http://trk.t6/clk", LAND = "http://land.t6/page",
            DL = "http://dl.t6/app.apk", GETAD = "/v2.0/getad";
    private Activity activity;
    private final List<Integer> states = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        // The ad image is served as the bundled close.png bytes, so image decoding gets a real
        // PNG.
        server.answer("http://img.t6/a.png", 200, "image/png",
                RuntimeEnvironment.getApplication().getAssets().open("zendalia_ad/close.png").readAllBytes());
        // A 5000-byte body answers the download URL.
        server.answer(DL, 200, "application/vnd.android.package-archive", new byte[5000]);
        // This value ends up URL-encoded in the click tracker's User-Agent macro: "T6 Agent/1.0"
        // becomes "T6+Agent%2F1.0".
        System.setProperty("http.agent", "T6 Agent/1.0");
        AdManager.init(RuntimeEnvironment.getApplication(), "t6app");
        network(ConnectivityManager.TYPE_WIFI);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared so the agent set in setUp does not carry into other tests.
        System.clearProperty("http.agent");
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, which the no-network test uses; any other
        // type gives a connected network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 13, true, NetworkInfo.State.CONNECTED));
    }

    /** One ad of a getad answer: a banner image (adType 1) or a native ad (4). */
    private static String adm(int adType, int interaction, String more) {
        // The click tracker carries macros for the down and up points and the User-Agent, filled
        // at click time: the tap below gives d=12.0,34.0&u=13.0,35.0. Ad type 4 gets a native
        // block with no images; any other type gets creative type 2 with the image URL.
        return "{\"adslot_id\":\"s\",\"ad_type\":" + adType + ",\"interaction_type\":" + interaction
                + ",\"w\":640,\"h\":100,\"rqto\":0,\"rdto\":0,\"imptrackers\":[\"" + IMP + "\"],\"clktrackers\":[\""
                + CLK + "?d=${down_x},${down_y}&u=${up_x},${up_y}&ua=${User-Agent}\"],"
                + (adType == 4 ? "\"creative_type\":5,\"nativ\":{\"type\":1,\"title\":\"T\",\"sub_title\":\"S\","
                + "\"source\":\"src\",\"imgurl\":[]}," : "\"creative_type\":2,\"imgurl\":\"http://img.t6/a.png\",")
                + more + "}";
    }

    private void serve(String slot, String... adms) {
        // dwlconfirm 1 is the flag under which the download test sees a confirm dialog on mobile
        // data.
        server.ad(slot, "{\"request_id\":\"r\",\"error_code\":0,\"expiration_time\":0,"
                + "\"get_ad_in_same_view_interval\":0,\"dwlconfirm\":1,\"adms\":[" + String.join(",", adms) + "]}");
    }

    /** The host app's banner: its view put into the activity, shown once its impression went out. */
    private BannerAd banner(String slot) throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Every click state the banner reports is recorded before the base handling runs.
        BannerAd b = new BannerAd(activity, slot) {
            @Override
            public void onClickAdStateChang(int s) {
                states.add(s);
                super.onClickAdStateChang(s);
            }
        };
        container.addView(b.getAdView());
        // The banner is taken as shown once its impression reached the server.
        assertTrue(Wait.untilAdvancing(() -> server.hits(IMP) == 1, 5000));
        return b;
    }

    /** The host app's native ads, each bound to a shown view (impression recorded). */
    private List<NativeAd.NativeResponse> natives(String slot) throws Exception {
        final List<NativeAd.NativeResponse> got = new ArrayList<NativeAd.NativeResponse>();
        AdManager.reqNativeAd(new NativeAd(activity, slot), new NativeAdListener() {
            public void onAdReach(List<NativeAd.NativeResponse> r) {
                got.addAll(r);
            }

            public void onAdError(String msg, int code) {
            }
        });
        assertTrue(Wait.until(() -> !got.isEmpty(), 5000));
        FrameLayout root = new FrameLayout(activity);
        TextView title = new TextView(activity);
        title.setId(7);
        root.addView(title);
        activity.setContentView(root);
        for (NativeAd.NativeResponse r : got) {
            // The title is bound to id 7, which the tests later use to find the root view to
            // click.
            r.bindingTitle(7);
            r.recordImpression(root);
        }
        // the impression check repeats each second of looper time until the views are laid out
        assertTrue(Wait.untilAdvancing(() -> server.hits(IMP) == got.size(), 5000));
        return got;
    }

    private static void tap(View v) throws Exception {
        // lastClickTime is reset before each tap, so an earlier tap in the same test has no effect
        // on this one.
        setStaticField(SdkUtils.class, "lastClickTime", 0L);
        long t = SystemClock.uptimeMillis();
        // The down point (12, 34) and up point (13, 35) are what fill the click tracker macros.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 12, 34, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 13, 35, 0));
    }

    private static Intent started() {
        // Each call takes the next started intent off the queue, or returns null when none
        // remains.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void addActivity(String pkg, String action, String category, String scheme) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        // With a scheme, the filter is browsable and handles VIEW intents for that scheme, so a
        // deep link of that scheme resolves to this activity.
        if (scheme != null) {
            f.addCategory(Intent.CATEGORY_BROWSABLE);
            f.addDataScheme(scheme);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    @Test
    public void clickOnBannerViewOpensInAppPage() throws Exception {
        // Interaction 1 with ctop 1: the click opens the landing page in an in-app dialog.
        serve("s1", adm(1, 1, "\"ctop\":1,\"clkurl\":\"" + LAND + "\""));
        BannerAd b = banner("s1");
        tap(b.getAdView());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The page is reached from the button tagged "back": its grandparent holds the WebView as
        // the first child of its first child.
        ViewGroup page = (ViewGroup) dialog.getWindow().getDecorView().findViewWithTag("back").getParent().getParent();
        WebView web = (WebView) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(LAND, shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(web, LAND, null);                       // ctop 1: click trackers at page start
        // The expected tracker URL after macro filling, with the tap coordinates as floats and the
        // encoded agent.
        String clk = CLK + "?d=12.0,34.0&u=13.0,35.0&ua=T6+Agent%2F1.0";
        assertTrue(Wait.until(() -> server.hits(clk) == 1, 5000));
        client.onPageFinished(web, LAND);
        shadow.pushEntryToHistory("http://land.t6/a");
        shadow.pushEntryToHistory("http://land.t6/b");
        page.findViewWithTag("back").performClick();
        assertEquals("http://land.t6/a", web.getUrl());
        page.findViewWithTag("forward").performClick();
        assertEquals("http://land.t6/b", web.getUrl());
        page.findViewWithTag("refesh").performClick();
        assertEquals(1, shadow.getReloadInvocations());
        page.findViewWithTag("close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // States are recorded in the order 1, 3, 4, 2 over the page's life, ending when it closes.
        assertEquals(Arrays.asList(1, 3, 4, 2), states);
        Wait.settle(300);
        // One click tracker in all: finishing and navigating the page send no more.
        assertEquals(1, server.hits(CLK));
    }

    @Test
    public void nativeClickOpensBrowser() throws Exception {
        serve("n1", adm(4, 3, "\"clkurl\":\"" + LAND + "\""));
        NativeAd.NativeResponse ad = natives("n1").get(0);
        View root = activity.findViewById(7).getRootView();
        ad.handleClick(root);
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(LAND, i.getDataString());
        assertTrue(Wait.until(() -> server.hits(CLK) == 1, 5000));
        ad.recordImpression(root);                                   // the impression went out once
        Wait.settle(300);
        assertEquals(1, server.hits(IMP));
    }

    @Test
    public void bannerRefreshWaitsWhileItsClickIsBusy() throws Exception {
        serve("s2", adm(1, 1, "\"clkurl\":\"" + LAND + "\""));
        BannerAd b = banner("s2");
        Wait.settle(300);                                            // impression sent: refresh due in 60 s
        tap(b.getAdView());
        // 90 s of looper time passes with the page open, beyond the refresh time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Wait.settle(300);
        assertEquals(1, server.hits(GETAD));                         // page open: no refresh
        // The next getad answer is a download ad (interaction 2) for a package that is not
        // installed.
        serve("s2", adm(1, 2, "\"clkurl\":\"" + DL + "\",\"bundle\":\"com.t6.none\""));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // After the dismiss, one more second lets the deferred refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Wait.untilAdvancing(() -> server.hits(GETAD) == 2 && server.hits(IMP) == 2, 5000));
        Wait.settle(300);
        // A 1500 ms chunk delay keeps the download running while the looper is moved 90 s ahead.
        server.answer(DL, 200, "application/octet-stream", new byte[5000]).chunkDelayMillis = 1500;
        tap(b.getAdView());                                          // Wi-Fi: the download starts at once
        assertTrue(Wait.until(() -> states.contains(16), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Wait.settle(300);
        assertEquals(2, server.hits(GETAD));                         // downloading: no refresh
        assertTrue(Wait.until(() -> states.contains(17), 5000));
        // 1 and 2 come from the page, 16 and 17 from the download's start and end.
        assertEquals(Arrays.asList(1, 2, 16, 17), states);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the download has ended, the held refresh goes out.
        assertTrue(Wait.until(() -> server.hits(GETAD) == 3, 5000));
    }

    @Test
    public void inAppPageSendsClickTrackersOnceAtPageFinishForCtop2() throws Exception {
        serve("n5", adm(4, 1, "\"ctop\":2,\"clkurl\":\"" + LAND + "\""));
        natives("n5").get(0).handleClick(activity.findViewById(7).getRootView());
        shadowOf(Looper.getMainLooper()).idle();
        View back = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("back");
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) back.getParent().getParent()).getChildAt(0)).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // ctop 2: page start sends nothing, the first finish sends the tracker, and a second start
        // and finish send none.
        client.onPageStarted(web, LAND, null);
        Wait.settle(300);
        assertEquals(0, server.hits(CLK));
        client.onPageFinished(web, LAND);
        assertTrue(Wait.until(() -> server.hits(CLK) == 1, 5000));
        client.onPageStarted(web, LAND, null);
        client.onPageFinished(web, LAND);
        Wait.settle(300);
        assertEquals(1, server.hits(CLK));
    }

    @Test
    public void deepLinkOpensAppElseNormalPath() throws Exception {
        // Registers an app handling the t6app scheme, so only the first ad's deep link resolves.
        addActivity("com.t6.other", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "t6app");
        serve("n2", adm(4, 3, "\"clkurl\":\"" + LAND + "\",\"dplk\":\"t6app://open/1\",\"dplkwkup\":[\"http://trk.t6/dp\"]"),
                adm(4, 3, "\"clkurl\":\"" + LAND + "\",\"dplk\":\"none://open/1\",\"dplkwkup\":[\"http://trk.t6/dp2\"]"));
        List<NativeAd.NativeResponse> ads = natives("n2");
        View root = activity.findViewById(7).getRootView();
        ads.get(0).handleClick(root);
        assertEquals("t6app://open/1", started().getDataString());
        assertTrue(Wait.until(() -> server.hits(CLK) == 1 && server.hits("http://trk.t6/dp") == 1, 5000));
        ads.get(1).handleClick(root);                                // not resolvable: the browser, no wake-up trackers
        assertEquals(LAND, started().getDataString());
        assertTrue(Wait.until(() -> server.hits(CLK) == 2, 5000));
        Wait.settle(300);
        // The second ad's wake-up tracker was never hit.
        assertEquals(0, server.hits("http://trk.t6/dp2"));
    }

    @Test
    public void downloadAdOpensAppOrDownloadsOrAsksOnMobile() throws Exception {
        // An installed package with a launcher activity, so the first download ad opens that app
        // instead of downloading.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.t6.game";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        addActivity("com.t6.game", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        serve("n3", adm(4, 2, "\"clkurl\":\"" + DL + "\",\"bundle\":\"com.t6.game\""),
                adm(4, 2, "\"clkurl\":\"" + DL + "\",\"bundle\":\"com.t6.none\""),
                adm(4, 2, "\"clkurl\":\"" + DL + "?m\",\"bundle\":\"com.t6.none\""));
        List<NativeAd.NativeResponse> ads = natives("n3");
        View root = activity.findViewById(7).getRootView();
        ads.get(0).handleClick(root);                                // installed: opened
        assertEquals(new ComponentName("com.t6.game", "com.t6.game.Main"), started().getComponent());
        ads.get(1).handleClick(root);                                // Wi-Fi: downloads at once
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Wait.until(() -> server.hits(DL) == 1, 5000));
        network(ConnectivityManager.TYPE_MOBILE);                    // mobile data with dwlconfirm: asks first
        ads.get(2).handleClick(root);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Wait.settle(500);
        // After the refusal the "?m" download never ran, and the click tracker count is still 1.
        assertEquals(0, server.hits(DL + "?m"));
        assertEquals(1, server.hits(CLK));
        ads.get(2).handleClick(root);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting starts the "?m" download and sends one more click tracker.
        assertTrue(Wait.until(() -> server.hits(DL + "?m") == 1 && server.hits(CLK) == 2, 5000));
    }

    @Test
    public void noNetworkShowsToastAndSendsNothing() throws Exception {
        serve("n4", adm(4, 3, "\"clkurl\":\"" + LAND + "\""));
        List<NativeAd.NativeResponse> ads = natives("n4");
        // The network is cleared only after the ads loaded, so only the click sees no network.
        network(-1);
        ads.get(0).handleClick(activity.findViewById(7).getRootView());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无网络", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        Wait.settle(300);
        // No tracker reached the server, and no activity was started.
        assertEquals(0, server.hits(CLK));
    }
}
