/*
 * Drives SplashActivity end to end under Robolectric: the privacy consent dialogs, the permission
 * request, the splash ads fed by StubServer's answers, and the hand-off to ScanActivity. The
 * server starts once for the whole class, and each test then builds fresh activities. The helper
 * launch() stores consent, and optionally the rotation index, in preferences first so that no
 * dialog shows. Background loads post their results to Robolectric's paused main looper, so
 * waitFor idles that looper in a loop until a condition holds. Static state outlives a single test
 * (the ad stubs' fail switches, the default HTTPS socket factory and FileProvider's root cache),
 * so tearDown resets it.
 */
package com.ralrotro.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ralrotro.qrcode.utils.FirstLaunchPrefs;
import com.vallelia.news.splashlibrary.callback.SplashCallback;
import com.vallelia.news.splashlibrary.contract.SplashContract;
import com.vallelia.news.splashlibrary.model.SplashModelImpl;
import com.vallelia.news.splashlibrary.presenter.SplashPresenter;
import com.vallelia.news.splashlibrary.util.SplashCacheHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import api.txSplash.Splash_API_KS;
import api.txSplash.Splash_API_TX;
import server.StubServer;

/** The launch: privacy consent, then the splash (data from the stub server), then the scanner. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Served files live under the same working directory that startServer hands to StubServer, so
     * byte comparisons against DATA check exactly what the server sent.
     */
    private static final File DATA = new File(System.getProperty("user.dir"), "stubs/server/data");
    /**
     * Captured when the class loads, before any test swaps in untrusting(); tearDown and the
     * fallback test put it back so that later launches can reach the server again.
     */
    private static final SSLSocketFactory TRUSTING = HttpsURLConnection.getDefaultSSLSocketFactory();
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the whole class, so every test shares one server and its data files.
        StubServer.start(new File(System.getProperty("user.dir")));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing before each test, and again in tearDown, means no test sees roots resolved for
        // another test's external folder.
        forgetFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        forgetFileProviderRoots();
        // These switches are static, so a test that leaves one set would make every ad load in
        // later tests fail.
        Splash_API_TX.fail = false;
        Splash_API_KS.fail = false;
        HttpsURLConnection.setDefaultSSLSocketFactory(TRUSTING);
    }

    @Test
    public void firstLaunch_agreeAndGrant_selfAdThenSkipOpensScanner() throws Exception {
        // With no consent stored yet, setup() ends with the privacy dialog on screen, and no
        // scanner or ad has started.
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(((TextView) privacy.findViewById(R.id.content)).getText().toString().contains("相机权限"));
        // The two links open the shipped agreement and policy pages.
        TextView msg = privacy.findViewById(R.id.msg);
        // Index 0 is taken as the agreement link and index 1 as the policy link; each click is
        // checked at once by popping the intent it started.
        ClickableSpan[] links = ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class);
        links[0].onClick(msg);
        assertEquals("com.zenvivel.privacy.AgreementActivity", nextStarted().getComponent().getClassName());
        links[1].onClick(msg);
        assertEquals("com.zenvivel.privacy.PrivacyPolicyActivity", nextStarted().getComponent().getClassName());

        // Agreeing both closes the dialog and stores consent, which FirstLaunchPrefs.isFirstLaunch
        // then reports as true.
        privacy.findViewById(R.id.user_privacy_ok).performClick();
        assertFalse(privacy.isShowing());
        assertTrue(FirstLaunchPrefs.isFirstLaunch(app));
        // The count is exact, so a change in how many AdSdkStub lines the agree path logs breaks
        // this check.
        assertTrue(ShadowLog.getLogsForTag("AdSdkStub").size() == 3);
        // After consent, only READ_PHONE_STATE is requested; Robolectric does not answer the
        // request, so the test feeds the result back with the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The ad picture is fetched in the background, so the test polls until the ImageView has a
        // drawable.
        waitFor(() -> ((ImageView) a.findViewById(R.id.GGImg)).getDrawable() != null);
        TextView skip = a.findViewById(R.id.skipText);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The skip label starts its count at 5 once the picture ad shows.
        assertEquals("跳过 5", skip.getText().toString());
        skip.performClick();
        assertScanOpened(a);
    }

    @Test
    public void disagree_noJoinAgree_deniedPermissionStillStartsSplash() throws Exception {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        // Declining does not end the flow: a second dialog replaces the first, and nothing is
        // stored until it is answered.
        privacy.findViewById(R.id.user_privacy_none).performClick();
        Dialog noJoin = ShadowDialog.getLatestDialog();
        assertTrue(noJoin != privacy && noJoin.isShowing() && !privacy.isShowing());
        assertFalse(FirstLaunchPrefs.isFirstLaunch(app));

        // Agreeing in the second dialog stores consent just as the first dialog's OK does.
        noJoin.findViewById(R.id.user_privacy_ok).performClick();
        assertTrue(FirstLaunchPrefs.isFirstLaunch(app));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A single idle is enough here because only the skip label is checked, not the downloaded
        // picture.
        shadowOf(Looper.getMainLooper()).idle();
        TextView skip = a.findViewById(R.id.skipText);
        assertEquals("跳过 5", skip.getText().toString());
        skip.performClick();
        assertScanOpened(a);
    }

    @Test
    public void laterLaunch_noDialog_noNetworkOpensScanner() throws Exception {
        // With no active network, launch(0) must neither show a dialog (consent is stored) nor
        // wait for an ad; it goes straight to the scanner.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity a = launch(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertScanOpened(a);
    }

    @Test
    public void selfAds_rotationWrapsAndAdvances_clickOpensPageOrDownloads_timeOverSucceeds() throws Exception {
        // A stored index past the last entry shows the first entry and records the second as next.
        SplashActivity a = launch(9);
        // Index 9 lies past the last entry, so the rotation wraps to entry 0 and stores 1 as the
        // next index.
        waitFor(() -> ((ImageView) a.findViewById(R.id.GGImg)).getDrawable() != null);
        assertEquals(1, SplashCacheHelper.getIndex(app));
        a.findViewById(R.id.GGImg).performClick();
        Intent page = nextStarted(); // the latest first: the page, then the scanner
        assertEquals("com.ralrotro.qrcode.ResultWebviewActivity", page.getComponent().getClassName());
        // The self-open ad's page is handed to ResultWebviewActivity in the scanResult extra.
        assertEquals("http://downloads.example:16030/splash/page.html", page.getStringExtra("scanResult"));
        // The click started two activities; after the page is popped, the scanner intent is still
        // there.
        assertScanOpened(a);

        // The second entry is a download ad: its click downloads the file and offers it for install.
        SplashActivity b = launch(null);
        waitFor(() -> ((ImageView) b.findViewById(R.id.GGImg)).getDrawable() != null);
        b.findViewById(R.id.GGImg).performClick();
        // The scanner opens at once while the download continues in the background, so the install
        // intent is waited for separately.
        assertScanOpened(b);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file is looked up under IBOX/download in external storage, by the name
        // the install URI ends with.
        File apk = new File(Environment.getExternalStorageDirectory(), "IBOX/download/" + install.getData().getLastPathSegment());
        assertTrue(apk.getName().startsWith("com.example.stubapp_"));
        assertArrayEquals(Files.readAllBytes(new File(DATA, "splash/app.apk").toPath()), Files.readAllBytes(apk.toPath()));

        // Left alone, the shown ad ends as a success when the countdown runs out.
        SplashActivity c = launch(0);
        waitFor(() -> ((ImageView) c.findViewById(R.id.GGImg)).getDrawable() != null);
        // Seven seconds of looper time outlasts the count of 5 shown on the skip label, so the
        // countdown's end alone must open the scanner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertScanOpened(c);
    }

    @Test
    public void unreachableServer_failsWithoutCache_fallsBackToLastGoodAnswer() throws Exception {
        // A factory that rejects every server certificate makes the splash request fail; with
        // nothing saved yet, the splash gives up and opens the scanner.
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting());
        assertScanOpened(launch(0));

        HttpsURLConnection.setDefaultSSLSocketFactory(TRUSTING);
        // Once the server is reachable, entry 2 is an SDK ad whose view lands in otherLayout, and
        // this good answer becomes the saved one used below.
        SplashActivity a = launch(2);
        waitFor(() -> ((FrameLayout) a.findViewById(R.id.otherLayout)).getChildCount() > 0);
        a.findViewById(R.id.skipText).performClick();
        assertScanOpened(a);

        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting());
        // Logs are cleared so that the event checks see only this launch's failed pull and cache
        // use.
        ShadowLog.clear();
        SplashActivity b = launch(2);
        FrameLayout other = b.findViewById(R.id.otherLayout);
        waitFor(() -> other.getChildCount() > 0);
        // The saved answer's entry 2 is served by Splash_API_TX, whose placeholder reads "GDT AD".
        assertEquals("GDT AD", ((TextView) other.getChildAt(0)).getText().toString());
        assertTrue(logged("event flash_pullfailed") && logged("event flash_cache_sdk"));
        b.findViewById(R.id.skipText).performClick();
        assertScanOpened(b);
    }

    @Test
    public void sdkSequence_firstFailsSecondPresents_clickOrDismissOpensScanner() throws Exception {
        // GDT fails; the retry moves to the next entry and its next SDK in the sequence, KS.
        Splash_API_TX.fail = true;
        SplashActivity a = launch(2);
        FrameLayout other = a.findViewById(R.id.otherLayout);
        waitFor(() -> other.getChildCount() > 0);
        assertEquals("KS AD", ((TextView) other.getChildAt(0)).getText().toString());
        // A tap on the placeholder is the ad's click.
        other.getChildAt(0).performClick();
        // Half a second stays well under the 3000 ms after which the placeholder is dismissed, so
        // the scanner here comes from the click, not the dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertScanOpened(a);

        // GDT presents and is dismissed: a success.
        Splash_API_TX.fail = false;
        SplashActivity b = launch(2);
        FrameLayout other2 = b.findViewById(R.id.otherLayout);
        waitFor(() -> other2.getChildCount() > 0);
        assertEquals("GDT AD", ((TextView) other2.getChildAt(0)).getText().toString());
        // While the ad is presented, nothing has been started yet.
        assertTrue(shadowOf(app).peekNextStartedActivity() == null);
        // Three seconds equals StandInAd.SHOW_MS, so the posted dismissal runs and counts as a
        // success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertScanOpened(b);

        // Both fail: the rotation reaches the closed entry and the splash fails on to the scanner.
        Splash_API_TX.fail = true;
        Splash_API_KS.fail = true;
        assertScanOpened(launch(2));
    }

    @Test
    public void savedEntryLackingAKeyFailsOnToTheScanner() throws Exception {
        // The saved answer's ad has no picture, and the server can't be reached.
        new SplashModelImpl().saveCache(app, "{\"statusCode\":200,\"data\":[{\"adIsOpen\":true,"
                + "\"adVid\":\"100001-open\",\"oldSelfDataMap\":{\"mtType\":\"OPEN\",\"mtUrl\":\"x\"}}]}");
        // With the server unreachable, only the saved answer, which lacks a picture, is available.
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting());
        assertScanOpened(launch(0));
    }

    @Test
    public void errorStatusWithABodyFallsBackToTheSavedAnswer() throws Exception {
        // The server answers status 500 with a body; the saved answer's first entry is shown.
        new SplashModelImpl().saveCache(app, new String(Files.readAllBytes(
                new File(DATA, "SupportService/GetScreenSupports.json").toPath()), "UTF-8"));
        // Shown pictures and error messages share one list, so the final check proves there was
        // exactly one picture and no error.
        List<String> shown = new ArrayList<>();
        SplashPresenter presenter = new SplashPresenter();
        presenter.attachView(new SplashContract() {
            public Context getContext() { return app; }
            public void showSelfOpen(String url, int key, String id) { }
            public void showSelfDownload(String url, String name, String pkg, String icon, int key, String id) { }
            public void showSelfImage(String url, String id) { shown.add(url); }
            public void showSdkAd(String adType, int showMode, int downloadMode) { }
            public void onError(String msg) { shown.add(msg); }
        });
        // The presenter's private model is replaced by reflection, so the fetch never touches the
        // network and answers with a fixed body.
        Field model = SplashPresenter.class.getDeclaredField("model");
        model.setAccessible(true);
        model.set(presenter, new SplashModelImpl() {
            @Override
            public void fetchScreenSupports(Context c, String url, String channel, String pkg, String version,
                                            SplashCallback callback) {
                // The error status arrives through onSuccess as a body, not through an error
                // callback; the presenter must still treat it as a failure.
                callback.onSuccess("{\"statusCode\":500,\"errorMsg\":\"busy\"}");
            }
        });
        // The assertion follows directly, with no looper idling, so the test expects the replaced
        // model's answer to be handled within this call.
        presenter.fetchSplashData();
        assertEquals(Collections.singletonList("https://screen.api.splash-host.example:421/splash/ad.png"), shown);
    }

    /** A consented launch; index (when given) is the stored rotation index. */
    private SplashActivity launch(Integer index) {
        // Storing consent first means setup() shows no privacy dialog.
        FirstLaunchPrefs.setFirstLaunch(app, true);
        // Null keeps whatever index an earlier launch in the same test stored.
        if (index != null) SplashCacheHelper.saveIndex(app, index);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private void assertScanOpened(SplashActivity a) throws Exception {
        // The scanner may start only after background work, so this polls instead of checking
        // once.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Pops one started intent, so a test that expects the scanner twice must launch twice.
        assertEquals("com.ralrotro.qrcode.ScanActivity", nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean logged(String text) {
        // Matches by prefix on the analytics stub's tag, since event lines may carry more text
        // after the event name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UmengStub")) {
            if (item.msg.startsWith(text)) return true;
        }
        return false;
    }

    /** Idles the main looper until done, while background answers arrive. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, because background threads run in real time while the
        // looper is idled in steps.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Results posted from background threads run only when the paused main looper is
            // idled, so every turn idles it before testing the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The short sleep gives background threads time to run between idles.
            Thread.sleep(20);
        }
    }

    /** FileProvider keeps its roots in a static map: each test has its own external folder. */
    static void forgetFileProviderRoots() throws Exception {
        // Reached by reflection through the private field name sCache, so this depends on that
        // androidx internal staying as it is.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** An HTTPS client that trusts no server: the splash server can't be reached. */
    private static SSLSocketFactory untrusting() throws Exception {
        // A TLS context whose only trust manager throws on every server certificate makes each
        // HTTPS handshake fail.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) throws java.security.cert.CertificateException {
                throw new java.security.cert.CertificateException("not trusted");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context.getSocketFactory();
    }
}
