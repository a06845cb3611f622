/*
 * Drives the public AdManager entry points under Robolectric with real HTTP to the stub server:
 * init and its background work, then banner, insert, splash and native ads. The ad answers are
 * built by answer, ad and nativeAd, and every image URL serves a blank PNG of known size, so drawn
 * widths can be checked. Listener callbacks are recorded as strings in events and asserted in
 * order. draw reads what a view paints through an overriding Canvas, tap sends a down and an up
 * and runs the main looper, and idle moves looper time forward to reach scheduled refreshes.
 */
package com.zendalia.ssp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.crash.CrashHandler;
import com.zendalia.ssp.base.core.download.DownloadManager;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.sdk.listener.AdListener;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.listener.NativeEventListener;
import com.zendalia.ssp.sdk.normal.BannerAd;
import com.zendalia.ssp.sdk.normal.InsertAd;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.zendalia.ssp.sdk.normal.SplashAd;
import com.zendalia.test.SdkInitBase;
import com.zendalia.test.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** The SSP SDK's AdManager and its banner, insert, splash and native ads, against the ad server stand-in. */
public class AdManagerTest extends SdkInitBase {

    /**
     * Image URLs, each answered in setUp, and the click tracker that every ad built by ad lists.
     */
    private static final String IMG = "http://img.example/ad.png", ICON = "http://img.example/icon.png",
            ACT = "http://img.example/act.png", LOGO = "http://img.example/logo.png",
            CLK = "http://trk.example/clk";
    /**
     * Written with single quotes like every answer fragment; answer turns them into double quotes.
     */
    private static final String IMAGE = "'creative_type':2,'imgurl':'" + IMG + "'";
    /**
     * View id of the FrameLayout that host sets as content; showBanner gets it as the container.
     */
    private static final int BOX = 42;
    /**
     * Timeout in ms for every wait.
     */
    private static final long T = 20000;

    /** This test's impression tracker (a former test's late tracker must not count here). */
    private final String imp = "http://trk.example/imp" + System.nanoTime();
    /**
     * Synchronized because listener callbacks may add to it from other threads while the test
     * reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The splash jump target; only its class name is checked.
     */
    public static class Main extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        // DeviceInfo fields are static, so each test starts from the same channel and timeout.
        DeviceInfo.channel = "";
        DeviceInfo.timeoutMillis = 60000;
        // The sizes let assertions tell the images apart by width: 640 for the creative, 30 for
        // the server logo.
        server.answer(IMG, 200, "image/png", png(640, 100));
        server.answer(ICON, 200, "image/png", png(48, 48));
        server.answer(ACT, 200, "image/png", png(60, 24));
        server.answer(LOGO, 200, "image/png", png(30, 12));
    }

    @Test
    public void initRunsBackgroundWorkAndOnDestroyUnregisters() throws Exception {
        // A null context or an empty app id both fail and leave the SDK uninitialized.
        assertFalse(AdManager.init(null, "app1"));
        assertFalse(AdManager.init(app, ""));
        assertFalse(AdManager.isAdInit());
        // A pending update with its dex URL, so init downloads the dex.
        app.getSharedPreferences("zendalia_ad_info", 0).edit().putBoolean("dex_need_update", true)
                .putString("dex_url", "http://dex.example/ssp.dex").commit();
        // Creates the report database with one cached error for init to send.
        SQLiteDatabase db = app.openOrCreateDatabase("ssp_report.db", 0, null);
        db.execSQL("CREATE TABLE error_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, error_msg TEXT)");
        db.execSQL("INSERT INTO error_cache (error_msg) VALUES ('cached-error')");
        db.close();

        assertTrue(AdManager.init(app, "app1", true));
        assertTrue(AdManager.isAdInit());
        // Waits for all of init's background work at once. That means one checkupdate, one dex
        // download, one mapping fetch, three DownloadReceivers registered, the DownloadManager
        // instance created, and the cached error posted with its stored text as the body.
        assertTrue(Wait.until(() -> server.hits("/sspsdk/checkupdate") == 1 && server.hits("http://dex.example/ssp.dex") == 1
                && server.hits("/v1.0/mapping") == 1 && receivers(app) == 3 && getStaticField(DownloadManager.class, "instance") != null
                && server.requests("/RBI/error").stream().anyMatch(r -> r.text().equals("cached-error")), T));
        // init installs the SDK's handler as the default uncaught exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.requestPermission(a);
        // requestPermission asks for READ_PHONE_STATE first.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        AdManager.onDestroy();
        // onDestroy unregisters all three receivers.
        assertEquals(0, receivers(app));
    }

    @Test
    public void bannerShowsImageAdReportsImpressionOnceAndAsksAgainAfterInterval() throws Exception {
        Activity a = host();
        // Interval 3 s, logo switch on, one image ad of ad_type 1.
        server.ad("b1", answer(3, 1, ad(1, 30, IMAGE)));
        AdManager.showBanner(a, "b1", BOX, listener());
        assertTrue(Wait.until(() -> events.contains("display"), T));
        // The first getad body carries the slot id, the app id and the device, network and gps
        // sections.
        JSONObject req = new JSONObject(server.requests("/v2.0/getad").get(0).json);
        assertEquals("b1", req.getJSONObject("adslot").getString("adslot_id"));
        assertEquals("app1", req.getJSONObject("app").getString("app_id"));
        assertTrue(req.has("device") && req.has("network") && req.has("gps"));
        ViewGroup banner = (ViewGroup) ((ViewGroup) a.findViewById(BOX)).getChildAt(0);
        // The shown bitmap keeps the creative's 640 px width.
        assertEquals(640, ((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        List<String> drawn = draw(banner);
        // The banner draws the expected label text, the close mark and a logo 64 px wide.
        assertTrue(drawn.toString(), drawn.contains("广告") && drawn.contains("×") && drawn.contains("logo 64"));
        assertTrue(Wait.untilAdvancing(() -> server.hits(imp) == 1, T));

        // after the impression trackers: max(3 s, 10 s), then the next answer's 12 s
        server.ad("b1", answer(12, 1, ad(1, 30, IMAGE)));
        Wait.settle(500);   // the trackers finish on a pool thread, which then schedules the refresh
        // 9900 ms is 100 ms short of the 10 s delay, so there is no second getad yet; the next 100
        // ms reaches it.
        idle(9900);
        Wait.settle(500);
        assertEquals(1, getads("b1"));
        idle(100);
        // the impression check repeats each second of looper time until the new ad shows
        assertTrue(Wait.untilAdvancing(() -> server.hits(imp) == 2, T));
        assertEquals(2, getads("b1"));
        Wait.settle(500);
        // 11900 ms is 100 ms short of the new 12 s interval, so there are still two getads; the
        // 100 ms after brings the third.
        idle(11900);
        Wait.settle(500);
        assertEquals(2, getads("b1"));
        idle(100);
        assertTrue(Wait.until(() -> getads("b1") == 3, T));
    }

    @Test
    public void bannerDrawsMixCreativeWithServerLogoAndClosesOnCloseMark() throws Exception {
        Activity a = host();
        // A mix creative with its own logo (lg 1 with lgsrc); title, subtitle, icon, action image
        // and colors all come from the answer.
        server.ad("m1", answer(30, 1, ad(1, 30, "'lg':1,'lgsrc':'" + LOGO + "','creative_type':3,'mix':{'title':'T1',"
                + "'sub_title':'S1','imgurl':'" + ICON + "','acimgurl':'" + ACT + "','bg_color':'112233','text_color':'445566'}")));
        BannerAd ad = new BannerAd(a, "m1");
        ad.setHjAdListener(listener());
        ViewGroup box = a.findViewById(BOX);
        box.addView(ad.getAdView());
        assertTrue(Wait.until(() -> events.contains("display"), T));
        ViewGroup content = (ViewGroup) ad.getAdView().getChildAt(0);
        TextView title = find(content, "T1"), sub = find(content, "S1");
        assertEquals(Color.parseColor("#445566"), title.getCurrentTextColor());
        // The subtitle uses text_color with alpha 0x80 in front: 445566 becomes #80445566.
        assertEquals(Color.parseColor("#80445566"), sub.getCurrentTextColor());
        // bg_color becomes the content background.
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) content.getBackground()).getColor());
        // The icon and the action image are each fetched once.
        assertEquals(1, server.hits(ICON));
        assertEquals(1, server.hits(ACT));
        List<String> drawn = draw(ad.getAdView());
        // The server's logo is drawn at its 30 px width, not the 64 px of the image banner's logo.
        assertTrue(drawn.toString(), drawn.contains("广告") && drawn.contains("logo 30"));

        View v = ad.getAdView();
        // A tap 12 px in from the top right corner hits the close mark: close type 1, and the
        // banner leaves the box.
        tap(v, v.getWidth() - 12, 12);
        assertTrue(events.contains("close1"));
        assertEquals(0, box.getChildCount());

        // the logo switch off: no logo, even the server's
        server.ad("m2", answer(30, 0, ad(1, 30, "'lg':1,'lgsrc':'" + LOGO + "'," + IMAGE)));
        BannerAd off = new BannerAd(a, "m2");
        off.setHjAdListener(listener());
        box.addView(off.getAdView());
        assertTrue(Wait.until(() -> Collections.frequency(events, "display") == 2, T));
        assertFalse(draw(off.getAdView()).toString().contains("logo"));
        // The hit count stays at the first banner's single fetch.
        assertEquals(1, server.hits(LOGO));
    }

    @Test
    public void bannerErrors() throws Exception {
        Activity a = host();
        // This slot answers with ad_type 2, which a banner request cannot show.
        server.ad("splash", answer(30, 1, ad(2, 30, IMAGE)));
        // rqto 1 s is 1000 ms and the answer is held back 1500 ms, so the banner times out and the
        // message shows 1000.
        server.ad("late", answer(30, 1, ad(1, 1, IMAGE))).delayMillis = 1500;
        // An unanswered slot gives error 6; below, an empty slot id is refused with -1281 and a
        // missing active network with -1280.
        assertEquals("6 无广告", bannerError(a, "nothing"));
        assertEquals("-6 开屏广告  无法转换成  横幅广告  展示 ", bannerError(a, "splash"));
        assertEquals("-1281 广告 id 为空", bannerError(a, ""));
        assertEquals("-2 横幅广告请求超时   ：   1000", bannerError(a, "late"));
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("-1280 无网络", bannerError(a, "b1"));
        // No failing slot ever displayed.
        assertFalse(events.contains("display"));
    }

    @Test
    public void insertShowsDialogWithAdAndClosesOnceByDismissOrCloseMark() throws Exception {
        Activity a = host();
        // A separate slot for each of the two dialogs.
        server.ad("i1", answer(30, 1, ad(3, 30, IMAGE)));
        server.ad("i3", answer(30, 1, ad(3, 30, IMAGE)));
        AdManager.showInsertAdView(a, "i1", listener());
        assertTrue(Wait.until(() -> events.contains("display"), T));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The insert dialog draws a logo 83 px wide.
        assertTrue(draw(dialog.getWindow().getDecorView()).contains("logo 83"));
        assertTrue(Wait.untilAdvancing(() -> server.hits(imp) == 1, T));
        dialog.dismiss();
        // Running the main looper delivers the dismiss callback, reported as close type 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ready, display, close2]", events.toString());

        // the × dismisses the dialog; its dismiss notice that follows is not a second close
        events.clear();
        AdManager.showInsertAdView(a, "i3", listener());
        assertTrue(Wait.until(() -> events.contains("display"), T));
        Dialog shown = ShadowDialog.getLatestDialog();
        draw(shown.getWindow().getDecorView());
        // The ad view is the first child of the dialog's content frame.
        View v = ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // 20 px in from the top right corner is the close mark.
        tap(v, v.getWidth() - 20, 20);
        Wait.settle(200);
        assertFalse(shown.isShowing());
        assertEquals("[ready, display, close1]", events.toString());
    }

    @Test
    public void insertAdShowsOnlyWhenLoaded() throws Exception {
        Activity a = host();
        server.ad("i2", answer(30, 1, ad(3, 30, IMAGE)));
        InsertAd ad = new InsertAd(a, "i2");
        ad.setHjAdListener(listener());
        // showAd before loadAd reports -5 and shows nothing.
        ad.showAd();
        assertEquals("[-5 请先调用InsertAd.loadAd()]", events.toString());
        ad.loadAd();
        assertTrue(Wait.until(ad::isAdReady, T));
        // Loading alone never shows a dialog.
        Wait.settle(300);
        assertNull(ShadowDialog.getLatestDialog());
        // clearAd drops the loaded ad, so the ad must be loaded again before it can show.
        ad.clearAd();
        assertFalse(ad.isAdReady());
        ad.loadAd();
        assertTrue(Wait.until(ad::isAdReady, T));
        ad.showAd();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Wait.untilAdvancing(() -> server.hits(imp) == 1, T));
        // One ready per loadAd, then the display.
        assertEquals("[-5 请先调用InsertAd.loadAd(), ready, ready, display]", events.toString());
    }

    @Test
    public void splashCountsDownThenStartsMainWithCloseType0() throws Exception {
        Activity a = host();
        server.ad("sp", answer(30, 1, ad(2, 30, IMAGE)));
        SplashAd splash = new SplashAd(a, Main.class, "sp");
        // Turns the countdown on; it is drawn below, starting at 5.
        splash.showCountDown(true);
        // The splash view is the activity content, so layout gives it the screen width checked
        // below.
        a.setContentView(splash.getAdView());
        AdManager.showSplashAd(a, splash, listener());
        assertTrue(Wait.until(() -> events.contains("display"), T));
        View v = splash.getAdView();
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, v.getWidth());
        assertTrue(draw(v).contains("跳过 5"));
        // Loops for up to 8 s of wall time; each round moves looper time 100 ms and sleeps 100 ms
        // so pool threads can post back. The countdown ends with close type 0.
        long end = System.currentTimeMillis() + 8000;
        while (!events.contains("close0") && System.currentTimeMillis() < end) {
            idle(100);
            Thread.sleep(100);
        }
        assertTrue(events.toString(), events.contains("close0"));
        // The splash starts Main and finishes its own activity.
        assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void splashFailureJumpsOnlyWhenTold() throws Exception {
        Activity a = host();
        // There is no answer for slot "none", so it fails with error 6, and by default the splash
        // still jumps to Main.
        AdManager.showSplashAd(a, Main.class, "none", listener());
        assertTrue(Wait.until(() -> events.contains("6 无广告"), T));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());

        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        SplashAd stay = new SplashAd(b, Main.class, "none");
        // With this off, the failure leaves b running and starts nothing.
        stay.setIsJumpTargetWhenFail(false);
        b.setContentView(stay.getAdView());
        AdManager.showSplashAd(b, stay, listener());
        // Two now, since events still holds the first failure's entry.
        assertTrue(Wait.until(() -> Collections.frequency(events, "6 无广告") == 2, T));
        assertNull(shadowOf(b).getNextStartedActivity());
        assertFalse(b.isFinishing());
    }

    @Test
    public void nativeAdsBindRecordImpressionClickAndClose() throws Exception {
        Activity a = host();
        // Two native ads with their own impression trackers, imp+1 and imp+2; the second is a
        // download ad with two images.
        server.ad("n1", answer(30, 1, nativeAd(imp + 1, false, "['" + IMG + "']"),
                nativeAd(imp + 2, true, "['" + ICON + "','" + ACT + "']")));
        List<NativeAd.NativeResponse> got = new ArrayList<NativeAd.NativeResponse>();
        AdManager.reqNativeEventAd(new NativeAd(a, "n1"), new NativeAdListener() {
            public void onAdReach(List<NativeAd.NativeResponse> r) { got.addAll(r); }
            public void onAdError(String msg, int code) { events.add(code + " " + msg); }
        }, new NativeEventListener() {
            public void onAdClose() { events.add("adClose"); }
            public void onAdClick() { events.add("adClick"); }
        });
        assertTrue(Wait.until(() -> got.size() == 2, T));
        NativeAd.NativeResponse r1 = got.get(0), r2 = got.get(1);
        // Type, title, size and source come from the nativ member and the ad's w and h;
        // interaction_type 3 is not a download.
        assertEquals("3 T 640x100 S src false", r1.getType() + " " + r1.getTitle() + " " + r1.getW() + "x" + r1.getH()
                + " " + r1.getSubTitle() + " " + r1.getSource() + " " + r1.isDownloadApp());
        // interaction_type 2 with a bundle makes a download ad.
        assertTrue(r2.isDownloadApp());

        LinearLayout root = new LinearLayout(a);
        // Ids 1 to 4 are the views that the binding calls below look up.
        TextView title = text(root, 1), sub = text(root, 2), src = text(root, 3);
        ImageView image = new ImageView(a);
        image.setId(4);
        root.addView(image, 100, 100);
        a.setContentView(root);
        r1.bindingTitle(1);
        r1.bindingSub_title(2);
        r1.bindingSource(3);
        r1.bindingImgUrl(4);
        // Recorded twice, yet the tracker is hit once.
        r1.recordImpression(root);
        r1.recordImpression(root);
        assertEquals("T S src", title.getText() + " " + sub.getText() + " " + src.getText());
        // The image loads asynchronously; advancing the looper lets it bind.
        assertTrue(Wait.untilAdvancing(() -> image.getDrawable() != null && server.hits(imp + 1) == 1, T));
        Wait.settle(300);
        assertEquals(1, server.hits(imp + 1));
        r1.handleClick(root);
        assertTrue(Wait.until(() -> server.hits(CLK) == 1, T));
        // Click and close reach the NativeEventListener, in that order.
        r1.handleClose();
        assertEquals("[adClick, adClose]", events.toString());

        // the bind-data proxies: the host binds, the SDK checks the views it got back
        TextView t2 = text(root, 5);
        // The host sets the title itself and returns the view it used.
        r2.setTitleBindDataProxy(t -> { t2.setText(t); return t2; });
        r2.setImageBindDataProxy(urls -> new View[] {image});
        r2.recordImpression(root);
        assertEquals("T", t2.getText().toString());
        assertTrue(Wait.untilAdvancing(() -> server.hits(imp + 2) == 1, T));
        // ACT, one of r2's images, is never fetched, because the proxy binds the images.
        assertEquals(0, server.hits(ACT));
    }

    @Test
    public void nativeEmptyAdList() throws Exception {
        Activity a = host();
        server.ad("n0", answer(30, 1));
        AdManager.reqNativeAd(new NativeAd(a, "n0"), new NativeAdListener() {
            public void onAdReach(List<NativeAd.NativeResponse> r) { events.add("reach"); }
            public void onAdError(String msg, int code) { events.add(code + " " + msg); }
        });
        assertTrue(Wait.until(() -> !events.isEmpty(), T));
        // An answer with no ads fails with -7 instead of reaching onAdReach.
        assertEquals("[-7 广告返回空集合]", events.toString());
    }

    // ---- helpers

    private Activity host() {
        // Every test goes through host, so the SDK is initialized with app1 and a FrameLayout with
        // id BOX is the content.
        assertTrue(AdManager.init(app, "app1"));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(a);
        box.setId(BOX);
        a.setContentView(box);
        return a;
    }

    /**
     * Each callback becomes one string: ready, display, click or close with its number, and errors
     * as code then message.
     */
    private AdListener listener() {
        return new AdListener() {
            public void onAdReady() { events.add("ready"); }
            public void onDisplayAd() { events.add("display"); }
            public void onClickAd(int area) { events.add("click" + area); }
            public void onCloseAd(int type) { events.add("close" + type); }
            public void onAdError(String msg, int code) { events.add(code + " " + msg); }
        };
    }

    /**
     * Clears events, loads a banner for slot and returns the first event, or "none" if nothing
     * came within T.
     */
    private String bannerError(Activity a, String slot) throws Exception {
        events.clear();
        BannerAd ad = new BannerAd(a, slot);
        ad.setHjAdListener(listener());
        ad.loadAd();
        Wait.until(() -> !events.isEmpty(), T);
        return events.isEmpty() ? "none" : events.get(0);
    }

    /**
     * interval fills get_ad_in_same_view_interval and logoSwitch fills lg_swh. The ads are joined
     * into adms, and every single quote becomes a double quote last, so no fragment may hold a
     * literal single quote.
     */
    private static String answer(int interval, int logoSwitch, String... ads) {
        return ("{'request_id':'r1','error_code':0,'expiration_time':0,'get_ad_in_same_view_interval':" + interval
                + ",'swich':1,'brkdwn':0,'dwlconfirm':1,'lg_swh':" + logoSwitch + ",'adms':[" + String.join(",", ads) + "]}")
                .replace('\'', '"');
    }

    /** One ad of the slot type, its creative members after the common ones. */
    private String ad(int adType, int rqto, String creative) {
        // Every ad is 640 by 100, with this test's impression tracker and CLK as its click
        // tracker.
        return "{'adslot_id':'s','ad_type':" + adType + ",'interaction_type':3,'w':640,'h':100,'rqto':" + rqto
                + ",'clkurl':'http://ads.example/land','imptrackers':['" + imp + "'],'clktrackers':['" + CLK + "'],"
                + creative + "}";
    }

    private String nativeAd(String i, boolean download, String images) {
        // Swaps in tracker i for imp, and for a download ad turns interaction_type 3 into 2 with a
        // bundle.
        return ad(4, 30, "'creative_type':5,'nativ':{'type':3,'title':'T','sub_title':'S','source':'src','imgurl':" + images + "}")
                .replace("'" + imp + "'", "'" + i + "'")
                .replace("'interaction_type':3", download ? "'interaction_type':2,'bundle':'com.x'" : "'interaction_type':3");
    }

    /**
     * A blank RGB PNG of w by h, encoded with ImageIO.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** What the view draws: its texts, and "logo W" for a bitmap drawn at a point without paint (the logo) W pixels wide. */
    private static List<String> draw(View v) {
        final List<String> drawn = new ArrayList<String>();
        // At least 1 by 1, because Bitmap.createBitmap rejects a zero width or height, which a
        // view not yet laid out has.
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
                // Only bitmaps drawn without a Paint count; those drawn with one are left out.
                if (paint == null) {
                    drawn.add("logo " + b.getWidth());
                }
            }
        });
        return drawn;
    }

    private static void tap(View v, float x, float y) {
        // Down at time 0 and up at 10 ms at the same point make a tap; idling the main looper then
        // runs the posted click handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks only at direct children, and fails the test when no TextView shows the text.
     */
    private static TextView find(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof TextView && text.equals(((TextView) g.getChildAt(i)).getText().toString())) {
                return (TextView) g.getChildAt(i);
            }
        }
        throw new AssertionError("no text " + text);
    }

    private static TextView text(ViewGroup root, int id) {
        TextView t = new TextView(root.getContext());
        t.setId(id);
        root.addView(t, 100, 30);
        return t;
    }

    /** The getad requests for the slot (a former test's banner may still be asking for its own). */
    private int getads(String slot) {
        // Matches the slot id inside each recorded getad body.
        return (int) server.requests("/v2.0/getad").stream().filter(r -> r.json.contains("\"adslot_id\":\"" + slot + "\"")).count();
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts only DownloadReceiver registrations, so other receivers don't change the count.
     */
    private static int receivers(Application app) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            n += w.getBroadcastReceiver() instanceof DownloadReceiver ? 1 : 0;
        }
        return n;
    }
}
