/*
 * Robolectric tests of KWebvActivity and the KWebvJSInterface object its WebView exposes to the
 * page. Before each test a local HTTP server starts on a free port. It serves the apk array for
 * paths ending in .apk and the app's setting icon PNG for all other paths. Each test starts the
 * activity with a jump type and calls the interface as a page would. It then checks the
 * javascript: URLs loaded back, the started intents, the dialogs and the stored values.
 * Asynchronous results are collected by advancing the main looper by hand.
 */
package com.dt.h5toolbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.dt.h5toolbox.global.Constants;
import com.dt.h5toolbox.global.SharedPre;
import com.dt.h5toolbox.view.CreateIconDialog;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KWebvActivityTest {
    private static final String PKG = "com.example.box";
    private HttpServer server;
    private String base;
    /**
     * Served for .apk paths; the download test compares the saved file with it byte for byte.
     */
    private final byte[] apk = new byte[300_000];
    /**
     * The main looper's shadow; the tests advance the main thread's queue and clock through it.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        byte[] icon = Files.readAllBytes(new File("src/main/res/drawable-xxhdpi/h5b_ic_setting.png").toPath());
        // Port 0 lets the system choose a free port, and base records the chosen port afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().endsWith(".apk") ? apk : icon;
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private KWebvActivity start(int jumpType) {
        Intent intent = new Intent(app, KWebvActivity.class).putExtra("jumpType", jumpType);
        ActivityController<KWebvActivity> c = Robolectric.buildActivity(KWebvActivity.class, intent);
        // setup runs create, start and resume, so the WebView and its interface exist on return.
        return c.setup().get();
    }

    private WebView web() {
        // The WebView is the first child of the view that KWebvActivity.Companion.getSWebView
        // returns.
        return (WebView) KWebvActivity.Companion.getSWebView().getChildAt(0);
    }

    /** The interface object the page reaches under JSNAME. */
    private KWebvJSInterface page() {
        return (KWebvJSInterface) shadowOf(web()).getJavascriptInterface(KWebvActivity.Companion.getJSNAME());
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity with a MAIN/LAUNCHER filter makes getLaunchIntentForPackage find the
        // package, so the code under test can launch it.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void downloadReportsStartProgressFinishToThePageAndOffersTheApk() throws Exception {
        start(KWebvActivity.Companion.getJUMP_INNER_APP());
        assertEquals(KWebvActivity.Companion.getBASE_PATH(), shadowOf(web()).getLastLoadedUrl());
        main.idleFor(Duration.ofSeconds(1)); // lets the download's progress throttle report at once
        // The arguments 7 and 2 reappear as the last two values of the progress call checked
        // below.
        page().download(base + "box.apk", "3", PKG, 7, 2, "Box", base + "icon.png");

        // Run the main thread task by task and gather each javascript: call the page receives.
        List<String> calls = new ArrayList<>();
        // When the queue is idle the loop sleeps 5 ms so the download thread can post more work.
        // The 20-second wall-clock deadline bounds a download that never finishes.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!calls.contains("javascript:sendFinishMessage('" + PKG + "')") && System.currentTimeMillis() < deadline) {
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
            String url = shadowOf(web()).getLastLoadedUrl();
            // The last loaded URL stays the same across unrelated tasks, so only a change is
            // recorded; repeats of the same progress call collapse into one entry.
            if (url.startsWith("javascript:") && (calls.isEmpty() || !calls.get(calls.size() - 1).equals(url))) {
                calls.add(url);
            }
        }
        assertEquals("javascript:sendStartMessage('" + PKG + "')", calls.get(0));
        // The second call must be a progress call: a whole number, then 7 and '2'.
        assertTrue(calls.toString(), calls.get(1).matches("javascript:setDownloadProgress\\(\\d+,7,'2'\\)"));
        assertEquals("javascript:sendFinishMessage('" + PKG + "')", calls.get(calls.size() - 1));
        // The saved file is named after the package name, an underscore, the version argument "3"
        // and .apk.
        File file = new File(Constants.INSTANCE.getDOWNDIR() + PKG + "_3.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Once the download finishes, the APK is offered with the installer MIME type.
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", offer.getType());
    }

    @Test
    public void installedPackageIsLaunchedAndASecondClickWithinASecondIsIgnored() throws Exception {
        install(PKG);
        start(KWebvActivity.Companion.getJUMP_INNER_APP());
        KWebvJSInterface page = page();
        // This overload takes the version as text plus a type string and a flag; with the package
        // installed, it launches that package.
        page.download(base + "box.apk", "3", PKG, "7", "Box", base + "icon.png", "APP", false);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(PKG, PKG + ".Main"), launch.getComponent());

        // Sleeps to 20 ms past the next whole second. At 12.400 s it sleeps 620 ms to 13.020 s, so
        // the next click falls in a new second.
        Thread.sleep(1020 - System.currentTimeMillis() % 1000); // into the next second: clickable again
        page.download(base + "box.apk", "3", PKG, "7", "Box", base + "icon.png", "APP", false);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // Same wall-clock second as the previous click, so no activity starts.
        page.download(base + "box.apk", "3", PKG, "7", "Box", base + "icon.png", "APP", false);
        assertNull("same second: ignored", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void diversionOpensTheVendorStore() throws Exception {
        // Sets the manufacturer so that VivoUtils.isVivoDevice matches and the store branch for
        // that vendor is taken.
        ShadowBuild.setManufacturer("vivo");
        KWebvActivity activity = start(KWebvActivity.Companion.getJUMP_INNER_APP());
        // Type "DIVERSION" with the flag true sends the user to a store instead of downloading the
        // APK.
        page().download(base + "box.apk", "3", PKG, "7", "Box", base + "icon.png", "DIVERSION", true);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bbk.appstore", store.getPackage());
        assertEquals("market://details?id=" + PKG, store.getDataString());
    }

    @Test
    public void getAppListReturnsTheInstalledPackages() throws Exception {
        install(PKG);
        install("com.example.other");
        start(KWebvActivity.Companion.getJUMP_INNER_APP());
        // getAppList answers with a JSON array string of package names.
        JSONArray list = new JSONArray(page().getAppList());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) names.add(list.getString(i));
        assertTrue(names.toString(), names.contains(PKG) && names.contains("com.example.other"));
    }

    @Test
    public void iconOfferShowsTheDialogFiveSecondsAfterTheNextPageAndConfirmStoresTheId() throws Exception {
        KWebvActivity activity = start(KWebvActivity.Companion.getJUMP_INNER_APP());
        // Before any page finishes loading, the offer is only held in the static CIconBean.
        page().isCreate("Box", "https://page.example/a", 1, base + "icon.png", "tok-1");
        assertNotNull("nothing confirmed yet, so the offer is kept", KWebvJSInterface.Companion.getCIconBean());

        // Finishing the next page consumes the held offer and fetches the icon from the local
        // server; the answer then schedules the dialog.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), "https://page.example/a");
        assertNull(KWebvJSInterface.Companion.getCIconBean());
        awaitIconAnswer();
        // 4,900 ms shows no dialog and the next 100 ms shows it, which pins the delay to 5
        // seconds.
        main.idleFor(Duration.ofMillis(4_900));
        assertNull(ShadowDialog.getLatestDialog());
        main.idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CreateIconDialog && dialog.isShowing());

        // Confirming closes the dialog and stores the offer's token, tok-1.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("tok-1", SharedPre.INSTANCE.getCreateIconUrl(activity));
        page().isCreate("Box", "https://page.example/a", 1, base + "icon.png", "tok-1");
        assertNull("a confirmed token is not offered again", KWebvJSInterface.Companion.getCIconBean());
        page().isCreate("Other", "https://page.example/b", 1, base + "icon.png", "tok-2");
        assertNotNull(KWebvJSInterface.Companion.getCIconBean());
        // CIconBean is static and would otherwise leak into later tests run in the same process.
        KWebvJSInterface.Companion.setCIconBean(null);
    }

    /** Waits for the icon's answer, which schedules the dialog five seconds ahead. */
    private void awaitIconAnswer() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // getLastScheduledTaskTime minus the current uptime is how far ahead the latest
        // main-thread task lies. At 4,900 ms or more, the dialog task is queued. main.idle runs
        // whatever is due now so that the icon answer gets posted. The assertion ends the wait
        // after 10 seconds of wall time.
        while (main.getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() < 4_900) {
            assertTrue("icon fetched", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            main.idle();
        }
    }

    @Test
    public void iconOfferIsDroppedWhenTheScreenIsDestroyedBeforeItsDialog() throws Exception {
        // No jumpType extra is passed here, unlike the start helper.
        ActivityController<KWebvActivity> c = Robolectric.buildActivity(KWebvActivity.class).setup();
        page().isCreate("Box", "https://page.example/a", 1, base + "icon.png", "tok-1");
        shadowOf(web()).getWebViewClient().onPageFinished(web(), "https://page.example/a");
        awaitIconAnswer();
        // Destroyed before the five seconds elapse, so the scheduled dialog must not appear when
        // its time comes.
        c.destroy();
        main.idleFor(Duration.ofSeconds(5));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void moreOpenViewsTheUrl() {
        start(KWebvActivity.Companion.getJUMP_FROM_NOTIFCATION());
        // moreOpen hands the URL to the system as an ACTION_VIEW intent.
        page().moreOpen("http://downloads.example:16030/splash/page.html");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://downloads.example:16030/splash/page.html", view.getDataString());
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        KWebvActivity activity = start(KWebvActivity.Companion.getJUMP_INNER_APP());
        ShadowWebView shadow = shadowOf(web());
        // With history, back calls goBack once and the activity stays; without history, back
        // finishes the activity.
        shadow.setCanGoBack(true);
        activity.findViewById(R.id.ibtn_back).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.findViewById(R.id.ibtn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpensAboutInsideTheAppAndNotificationSettingsFromTheNotification() {
        KWebvActivity inner = start(KWebvActivity.Companion.getJUMP_INNER_APP());
        // Inside the app, the settings button opens an About activity; from a notification it
        // fires a settings action instead.
        inner.findViewById(R.id.ibtn_setting).performClick();
        assertEquals("com.ralrotro.qrcode.AboutActivity",
                shadowOf(inner).getNextStartedActivity().getComponent().getClassName());

        KWebvActivity fromNotification = start(KWebvActivity.Companion.getJUMP_FROM_NOTIFCATION());
        fromNotification.findViewById(R.id.ibtn_setting).performClick();
        assertEquals("com.notification.setting", shadowOf(fromNotification).getNextStartedActivity().getAction());
    }
}
