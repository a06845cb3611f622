/*
 * Drives the download manager end to end under Robolectric against the stub server. Downloads
 * start from an ad click (AdManager2.clickAd), from the ad web dialog's download listener, or from
 * submitDownload directly. After that the tests act as a user would: they send a notification's
 * content or delete intent, or system broadcasts that DownloadReceiver handles. Results are read
 * from three places: the events in heard, the notification that has the URL's hash code as its id,
 * and the stub server's request log (tracker hits, Range headers, error reports). setUp runs
 * before each test so the preferences are empty, storage is mounted, Wi-Fi is up and the manager
 * singleton exists.
 */
package com.zendalia.ssp.base.core.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zendalia.ssp.base.core.AdManager2;
import com.zendalia.ssp.base.core.download.db.DownloadDbHelper;
import com.zendalia.ssp.base.core.download.model.DownloadItem;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.report.error.ErrorReporter;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.webdialog.AdWebDialog;
import com.zendalia.ssp.base.util.CodecUtils;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.stub.server.StubAdServer;
import com.zendalia.test.SdkInitBase;
import com.zendalia.test.Wait;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** App downloads: submitted from an ad click or the ad web page, then driven by DownloadReceiver's broadcasts. */
public class DownloadManagerTest extends SdkInitBase {

    private static final String PKG = "com.example.game";
    private static final String APK = "http://cdn.example/game.apk";
    /**
     * apkAd registers the dl, inst and open trackers under this prefix, so their hit counts show
     * which stage has run.
     */
    private static final String TR = "http://track.example/";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Worker threads and the main thread add events while the test reads them, hence the
     * copy-on-write list; it holds Integer codes from the click listener and strings from each
     * item's DownloadWorker.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        // Turns the error reporter on so its reports reach the stub server, where reports() finds
        // them.
        setStaticField(ErrorReporter.class, "enabled", true);
        // Clearing the prefs removes last-report times and install-failure state left by earlier
        // tests.
        app.getSharedPreferences("zendalia_ad_info", Context.MODE_PRIVATE).edit().clear().commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI);
        AdManager.init(app, "app-t7");
        // init creates the manager in the background; the test waits for the static instance so
        // that later getInstance calls return that object.
        assertTrue(Wait.until(() -> getStaticField(DownloadManager.class, "instance") != null, 10000));
    }

    /** Job: an ad's download click saves the APK with notification and tracker, installs, then installed and open. */
    @Test
    public void adClickDownloadsInstallsAndOpens() throws Exception {
        byte[] body = bytes(60000, 1);
        server.answer(APK, 200, APK_TYPE, body);
        // The save path is the download cache directory, the encoded URL and ".apk"; it is
        // computed here so archive info can be registered for it before the file exists.
        String path = com.zendalia.ssp.base.SdkUtils.getCacheDir(true, "download") + CodecUtils.encode(APK) + ".apk";
        // Lets the package manager report PKG for the saved file, which the install step needs.
        archive(path, PKG);
        AdManager2 renderer = new AdManager2(app);
        renderer.setClickAdListener(heard::add);
        renderer.clickAd(apkAd(APK, PKG));

        // A one-element array lets the lambda keep the started activity; getNextStartedActivity
        // removes it from the queue, so it can only be read once.
        Intent[] install = {null};
        // The wait ends only when all three have happened: listener event 17, exactly one dl
        // tracker hit, and an installer activity started.
        assertTrue(Wait.until(() -> heard.contains(17) && server.hits(TR + "dl") == 1
                && (install[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertEquals(16, heard.get(0));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals("下载完成，点击安装", text(APK));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(APK_TYPE, install[0].getType());
        assertEquals(path, install[0].getData().getPath());

        // Registers a launchable main activity for PKG, so that tapping the notification after
        // install has something to open.
        ComponentName main = installPackage(PKG);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        assertTrue(Wait.until(() -> heard.contains(19) && server.hits(TR + "inst") == 1, 5000));
        assertEquals("安装完成，点击打开", text(APK));

        // After install, tapping the notification opens the app, fires the open tracker and
        // removes the notification.
        note(APK).contentIntent.send();
        assertTrue(Wait.until(() -> heard.contains(20) && server.hits(TR + "open") == 1, 5000));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(note(APK));
    }

    /** Job: pause and continue from the notification; a resume appends with Range (206) while the ETag holds, else starts over. */
    @Test
    public void pauseAndContinueResumeOrStartOver() throws Exception {
        byte[] body = bytes(200000, 2);
        File file = pausedDownload(item(APK), body);
        long kept = file.length();
        // Tapping the paused notification continues the download from the bytes already on disk.
        note(APK).contentIntent.send();
        assertTrue(Wait.until(() -> heard.contains("finish"), 15000));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        StubAdServer.Request resumed = last(APK);
        // The resume asks for bytes from the kept length on, and the stub answers 206, so the
        // finished file is the old part followed by the rest.
        assertEquals("bytes=" + kept + "-", resumed.headers.getFirst("Range"));
        assertEquals(206, resumed.code);
        // Two requests in all: the first run and the resume.
        assertEquals(2, server.hits(APK));
        assertTrue(heard.contains("start") && heard.contains("progress") && heard.contains("pause"));

        String url = "http://cdn.example/changed.apk";
        // The second item is paused while the old body is being served; the answer is then
        // replaced with other, shorter bytes.
        File other = pausedDownload(item(url), bytes(200000, 3));
        kept = other.length();
        byte[] changed = bytes(90000, 4);
        server.answer(url, 200, APK_TYPE, changed);
        note(url).contentIntent.send();
        // A second finish event appears after the first, which lastIndexOf greater than indexOf
        // detects.
        assertTrue(Wait.until(() -> heard.lastIndexOf("finish") > heard.indexOf("finish"), 15000));
        assertArrayEquals(changed, Files.readAllBytes(other.toPath()));
        List<StubAdServer.Request> asked = server.requests(url);
        // The continue sends a Range request for the kept length, then a request for bytes=0-, and
        // the file ends equal to the new body.
        assertEquals(3, asked.size());
        assertEquals("bytes=" + kept + "-", asked.get(1).headers.getFirst("Range"));
        assertEquals("bytes=0-", asked.get(2).headers.getFirst("Range"));
    }

    /** Pause then continue at once: never two tasks of one item; one pause heard; the file ends equal to the served bytes. */
    @Test
    public void pauseThenContinueAtOnceKeepsTheFileIntact() throws Exception {
        byte[] body = bytes(200000, 10);
        StubAdServer.Answer answer = downloading(item(APK), body);
        Intent resume = new Intent(DownloadReceiver.ACTION_DOWNLOAD_CONTINUE).setPackage(app.getPackageName())
                .putExtra(DownloadReceiver.DOWNLOAD_URL, APK);
        // The pause tap and the continue broadcast are sent back to back, so the continue arrives
        // while the task may still be stopping.
        note(APK).contentIntent.send();
        app.sendBroadcast(resume);
        assertTrue(Wait.until(() -> heard.contains("pause"), 5000));
        Wait.settle(300);
        // Removes the delay so that the run started by the second continue finishes quickly.
        answer.chunkDelayMillis = 0;
        app.sendBroadcast(resume);   // from "点击继续" when the first continue found the task still stopping
        assertTrue(Wait.until(() -> heard.contains("finish") || heard.contains("error"), 15000));
        // With progress events removed, this order shows one pause and exactly one restart, with
        // no second task running alongside.
        assertEquals("[start, pause, start, finish]", heard.stream().filter(e -> !"progress".equals(e)).collect(Collectors.toList()).toString());
        assertArrayEquals(body, Files.readAllBytes(file(APK).toPath()));
    }

    /** Job: swiping the notification away cancels: the task, its record, its notification and its file go. */
    @Test
    public void cancelDropsTaskAndFile() throws Exception {
        downloading(item(APK), bytes(200000, 5));
        DownloadManager mgr = DownloadManager.getInstance(app);
        File file = file(APK);
        // The delete intent is what the system sends when the notification is swiped away.
        note(APK).deleteIntent.send();
        assertTrue(Wait.until(() -> mgr.findByUrl(APK) == null && note(APK) == null, 5000));
        // Waits a little longer for the file deletion, which may trail the removal of the record
        // and the notification.
        Wait.settle(300);
        assertFalse(file.exists());
        assertTrue(DownloadDbHelper.getInstance(app).query(false).isEmpty());
        assertFalse(heard.toString(), heard.contains("finish"));
    }

    /** Job: after a restart a connectivity change resumes a failed download (network up only); an expired one is dropped. */
    @Test
    public void connectivityChangeResumesAndExpirationDrops() throws Exception {
        byte[] body = bytes(30000, 6);
        // The -1 answer makes the first download fail; the answer is kept so it can succeed after
        // the restart.
        StubAdServer.Answer answer = server.answer(APK, -1, APK_TYPE, body);
        AdManager2 renderer = new AdManager2(app);
        renderer.setClickAdListener(heard::add);
        renderer.clickAd(apkAd(APK, PKG));
        assertTrue(Wait.until(() -> heard.contains(18) && "下载失败，点击重试".equals(text(APK)), 10000));
        assertTrue(Wait.until(() -> reports("\"ero_code\":-8").size() == 1, 5000));
        String old = "http://cdn.example/old.apk";
        DownloadItem oldItem = item(old);
        // With an expiration time of 1, the old item is dropped when the records are read back
        // after the restart, as the asserts after the restart show.
        oldItem.setExpirationTime(1);
        File stale = pausedDownload(oldItem, bytes(200000, 7));

        reset(DownloadManager.class);   // the process ends; the records stay
        answer.code = 200;
        int asked = server.hits(APK);
        // With no active network, the broadcast brings the manager back, which drops the expired
        // item, but the failed download is not retried: the hit count stays at asked.
        network(-1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Wait.until(() -> getStaticField(DownloadManager.class, "instance") != null, 5000));
        Wait.settle(300);
        assertEquals(asked, server.hits(APK));
        assertNull(DownloadManager.getInstance(app).findByUrl(old));
        assertFalse(stale.exists());
        assertNull(note(old));

        // With Wi-Fi back, the same broadcast retries the failed download, and the retry reaches
        // the dl tracker.
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Wait.until(() -> server.hits(TR + "dl") == 1, 10000));
        assertArrayEquals(body, Files.readAllBytes(new File(DownloadManager.getInstance(app).findByUrl(APK).getSavePath()).toPath()));
    }

    /** Job: install failures are counted per app until the package is added, and reported at most once a day. */
    @Test
    public void installFailuresCountedAndReportedOnceADay() throws Exception {
        DownloadManager mgr = DownloadManager.getInstance(app);
        // Two apps, each with archive info registered at its own save path in the app cache, so
        // each one's install attempt is tied to its package.
        for (String[] app2 : new String[][] {{APK, PKG}, {"http://cdn.example/other.apk", "com.example.other"}}) {
            server.answer(app2[0], 200, APK_TYPE, bytes(5000, 8));
            DownloadItem item = item(app2[0]);
            item.setSavePath(new File(app.getCacheDir(), app2[1] + ".apk").getPath());
            archive(item.getSavePath(), app2[1]);
            mgr.submitDownload(item);
        }
        assertTrue(Wait.until(() -> heard.lastIndexOf("finish") > heard.indexOf("finish"), 10000));
        // PKG is never added, so installing again from the notification raises its failure count
        // to 2, while the other app stays at 1.
        note(APK).contentIntent.send();   // install again from the notification
        assertTrue(Wait.until(() -> DownloadDbHelper.getInstance(app).getInstallFailedJson().contains("\"count\":2")
                && DownloadDbHelper.getInstance(app).getInstallFailedJson().contains("com.example.other"), 5000));

        // The first report sends both counts; a second report on the same day sends nothing;
        // moving the last time back 25 h allows one more report.
        ErrorReporter.getInstance().reportInstallFailed();
        assertTrue(Wait.until(() -> reports("app_package_name").size() == 1, 5000));
        String sent = reports("app_package_name").get(0).text();
        assertTrue(sent, sent.contains("\"app_package_name\":\"" + PKG + "\",\"count\":2"));
        assertTrue(sent, sent.contains("\"app_package_name\":\"com.example.other\",\"count\":1"));
        ErrorReporter.getInstance().reportInstallFailed();
        Wait.settle(300);
        assertEquals(1, reports("app_package_name").size());
        app.getSharedPreferences("zendalia_ad_info", Context.MODE_PRIVATE).edit()
                .putLong("report_install_failed_last_time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        ErrorReporter.getInstance().reportInstallFailed();
        assertTrue(Wait.until(() -> reports("app_package_name").size() == 2, 5000));

        // Once the package is added, its failure entry is removed and the item's worker hears
        // installed.
        installPackage(PKG);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        assertTrue(Wait.until(() -> heard.contains("installed")
                && !DownloadDbHelper.getInstance(app).getInstallFailedJson().contains(PKG), 5000));
    }

    /** Job: a download started in the ad web page keeps the page's list of running downloads true; a failed one can be tapped again, a finished one opens its installer on each tap. */
    @Test
    public void webPageDownloadKeepsRunningList() throws Exception {
        StubAdServer.Answer answer = server.answer(APK, 200, APK_TYPE, bytes(60000, 9));
        answer.chunkDelayMillis = 30;
        String bad = "http://cdn.example/broken.apk";
        StubAdServer.Answer broken = server.answer(bad, -1, APK_TYPE, bytes(10, 9));
        AdWebDialog dialog = new AdWebDialog(app, new AdRequest());
        dialog.showUrl("http://page.example/");
        // Searches the dialog's view tree for the WebView whose download listener the page
        // registered.
        WebView web = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        Object page = getField(dialog, "webPage");
        // The live list is held by reference, so the asserts below see the page's own updates.
        List<?> running = getField(page, "downloadingUrls");
        shadowOf(web).getDownloadListener().onDownloadStart(APK, "ua", "", APK_TYPE, 60000);
        shadowOf(web).getDownloadListener().onDownloadStart(bad, "ua", "", APK_TYPE, 10);
        assertTrue(running.contains(APK) && running.contains(bad));
        // Both URLs leave the list whatever the outcome: one finished and one failed.
        assertTrue(Wait.until(() -> running.isEmpty(), 10000));
        assertEquals(5, DownloadManager.getInstance(app).findByUrl(APK).getCurrentState());
        assertEquals(4, DownloadManager.getInstance(app).findByUrl(bad).getCurrentState());
        shadowOf(web).getDownloadListener().onDownloadStart(APK, "ua", "", APK_TYPE, 60000);
        // Empties the queue of started activities, so the check below sees only the activity
        // started by the next tap.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        ShadowToast.reset();
        shadowOf(web).getDownloadListener().onDownloadStart(APK, "ua", "", APK_TYPE, 60000);
        // Runs the work posted to the main looper, so any toast or activity started by the tap is
        // recorded before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APK_TYPE, shadowOf(app).getNextStartedActivity().getType());
        assertEquals(0, ShadowToast.shownToastCount());

        // The failed URL can be started again from the page, and with a 200 answer it reaches
        // state 5.
        broken.code = 200;
        shadowOf(web).getDownloadListener().onDownloadStart(bad, "ua", "", APK_TYPE, 10);
        assertTrue(Wait.until(() -> DownloadManager.getInstance(app).findByUrl(bad).getCurrentState() == 5, 10000));
    }

    /** Items are one by their URL (equal, one hash); an item without a URL equals none. */
    @Test
    public void itemsAreOneByUrl() {
        DownloadItem noUrl = item(null);
        assertEquals(1, new HashSet<DownloadItem>(Arrays.asList(item(APK), item(APK))).size());
        // An item without a URL is not even equal to itself, so equality always needs a URL.
        assertFalse(item(APK).equals(noUrl) || noUrl.equals(noUrl));
    }

    // ---- helpers

    /** Submits the item against a slow answer of these bytes and waits until it is saving them. */
    private StubAdServer.Answer downloading(DownloadItem item, byte[] body) throws Exception {
        String url = item.getDownloadUrl();
        StubAdServer.Answer answer = server.answer(url, 200, APK_TYPE, body);
        answer.chunkDelayMillis = 100;
        DownloadManager.getInstance(app).submitDownload(item);
        assertTrue(Wait.until(() -> file(url).length() > 0 && text(url).startsWith("正在下载"), 5000));
        return answer;
    }

    private File file(String url) {
        // Reads the save path from the manager's record; the URL must already be submitted, or
        // findByUrl finds nothing.
        return new File(DownloadManager.getInstance(app).findByUrl(url).getSavePath());
    }

    /**
     * Pauses with a content tap while the download is running, then removes the delay so a later
     * continue runs at full speed; the file must be partly written.
     */
    private File pausedDownload(DownloadItem item, byte[] body) throws Exception {
        String url = item.getDownloadUrl();
        StubAdServer.Answer answer = downloading(item, body);
        File file = file(url);
        note(url).contentIntent.send();
        assertTrue(Wait.until(() -> text(url).startsWith("已暂停"), 5000));   // written by the task's thread as it stops
        answer.chunkDelayMillis = 0;
        assertTrue(file.length() > 0 && file.length() < body.length);
        return file;
    }

    /**
     * Name and URL are both set to url. The worker turns each callback into a string in heard,
     * which the tests check for order and presence.
     */
    private DownloadItem item(String url) {
        DownloadItem item = new DownloadItem();
        item.setName(url);
        item.setDownloadUrl(url);
        item.setTask(new DownloadWorker() {
            @Override public void onStart(DownloadItem i) { heard.add("start"); }
            @Override public void onFinish(DownloadItem i) { heard.add("finish"); }
            @Override public void onError(String msg) { heard.add("error"); }
            @Override public void onProgress(DownloadItem i) { heard.add("progress"); }
            @Override public void onPause() { heard.add("pause"); }
            @Override public void onInstalled(DownloadItem i) { heard.add("installed"); }
        });
        return item;
    }

    /**
     * Fills the fields clickAd reads for an app download: the APK URL goes in userAgent and the
     * package in appId. templateUrls keys 3, 4 and 5 hold the trackers that the first test's hit
     * counts tie to download, install and open.
     */
    private static AdRequest apkAd(String url, String pkg) {
        AdRequest ad = new AdRequest();
        ad.requestMode = 2;
        ad.userAgent = url;
        ad.appId = pkg;
        ad.templateUrls = new SparseArray<String[]>();
        ad.templateUrls.put(3, new String[] {TR + "dl"});
        ad.templateUrls.put(4, new String[] {TR + "inst"});
        ad.templateUrls.put(5, new String[] {TR + "open"});
        return ad;
    }

    /**
     * Makes the package manager return pkg as the archive info of the file at path.
     */
    private void archive(String path, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, info);
    }

    /**
     * Adds an activity with a MAIN/LAUNCHER filter, so a launch intent for pkg resolves to main.
     */
    private ComponentName installPackage(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        return main;
    }

    /**
     * A negative type means there is no active network at all; any other type is a connected
     * network of that type.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Notifications are looked up with the URL's hashCode as their id; the result is null once the
     * notification has been cancelled.
     */
    private Notification note(String url) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(url.hashCode());
    }

    /**
     * Returns null when there is no notification, otherwise its EXTRA_TEXT as a String.
     */
    private String text(String url) {
        Notification n = note(url);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Keeps only the requests to the error endpoint whose body contains part; for example
     * "app_package_name" matches install-failure reports.
     */
    private List<StubAdServer.Request> reports(String part) {
        List<StubAdServer.Request> found = new CopyOnWriteArrayList<StubAdServer.Request>();
        for (StubAdServer.Request r : server.requests()) {
            if (r.path.endsWith("/RBI/error") && r.text().contains(part)) found.add(r);
        }
        return found;
    }

    /**
     * The newest request for url, which is the resume in the pause test.
     */
    private StubAdServer.Request last(String url) {
        List<StubAdServer.Request> all = server.requests(url);
        return all.get(all.size() - 1);
    }

    /**
     * Depth-first search that returns the first WebView found, or null if there is none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /**
     * Deterministic bytes that depend on seed. With seed 1: i=0 gives 1, i=1 gives 32, i=9 gives
     * 280, which is cut to 24. The different seeds make each test's bodies differ.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }
}
