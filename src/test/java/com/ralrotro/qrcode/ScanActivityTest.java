/*
 * Robolectric tests drive ScanActivity with a shadow camera. Each start call optionally grants the
 * camera permission, builds the activity through resume, and idles the main looper, replacing the
 * controller and activity fields. QR frames are made as NV21 byte arrays and fed to the preview
 * callback of the ZXingView's private camera. The test then polls the view's private decoding
 * flag, so the background decode is finished before intents, toasts or the tip text are checked.
 * Other tests cover the photo picker path, the menu, settings, the about page, the praise dialog,
 * and features switched on by a properties file in the files folder.
 */
package com.ralrotro.qrcode;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.dt.idobox.weekday.IWDNotification;
import com.dt.idobox.weekday.ZhwnlActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrotro.qrcode.utils.AppPrefs;
import com.zenvivel.privacy.WebFeedBackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Suffix expected on the scan box tip after a dark frame; its leading newline puts it on its
     * own line.
     */
    private static final String TIP = "\n环境过暗，请打开闪光灯";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause, stop, restart and resume the same activity that a points to.
     */
    private ActivityController<ScanActivity> controller;
    private ScanActivity a;

    @Before
    public void camera() {
        // Registers camera 0 with default info so the scan view has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /**
     * The grant comes before building, so the permission check during setup sees it; start(false)
     * leaves the camera permission denied.
     */
    private void start(boolean cameraGranted) {
        if (cameraGranted) {
            shadowOf(app).grantPermissions(CAMERA);
        }
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        a = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition, idling the main looper every 10 ms so results posted back from
     * background threads are delivered. It fails with "timed out" after 10 seconds, and an
     * interrupt becomes an AssertionError.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Setting the UTF-8 character set lets non-ASCII text, like the path in the first test,
     * survive the round trip.
     */
    private static BitMatrix code(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /** A 640x480 NV21 preview frame (the camera's preview size) of luminance lum, with text's code in it. */
    private static byte[] frame(String text, int lum) throws Exception {
        // NV21 size: a 640*480 = 307200-byte luminance plane plus half that again for chroma,
        // 460800 bytes in all; every byte starts at lum.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, (byte) lum);
        // With null text a 1x1 matrix only keeps m non-null; the loop condition below then skips
        // drawing.
        BitMatrix m = text == null ? new BitMatrix(1) : code(text);
        for (int y = 0; text != null && y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (m.get(x, y)) f[(y + 90) * 640 + x + 170] = 10;
        return f;
    }

    /** The camera delivers one frame; waits until it is decoded. */
    private void feed(byte[] f) {
        ZXingView v = a.findViewById(R.id.zxingview);
        // mCamera and mDecoding are private fields read by reflection, so renaming them in the
        // view breaks these tests at run time.
        shadowOf((Camera) ReflectionHelpers.getField(v, "mCamera")).invokePreviewCallback(f);
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(v, "mDecoding"));
    }

    private String resultText(Intent i) {
        assertEquals(ResultActivity.class.getName(), i.getComponent().getClassName());
        // The app's class loader must be set before Result can be unparcelled from the extras.
        i.setExtrasClassLoader(Result.class.getClassLoader());
        return ((Result) i.getParcelableExtra("qrcodekey")).getContent();
    }

    @Test
    public void frameWithCodeOpensResultOnceUntilResume() throws Exception {
        start(true);
        feed(frame("http://example.com/扫一扫", 230));
        assertEquals("http://example.com/扫一扫", resultText(shadowOf(a).getNextStartedActivity()));
        // A scanned result is marked as new, so the result screen will save it.
        assertTrue(app.getSharedPreferences("scan", Context.MODE_PRIVATE).getBoolean("new_result_flag", false));
        feed(frame("second", 230));
        // While the result screen is up, a second frame starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // A full pause, stop, restart, start and resume cycle re-arms scanning, so the same code
        // now opens a result.
        controller.pause().stop().restart().start().resume();
        feed(frame("second", 230));
        assertEquals("second", resultText(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void cameraErrorShowsLayoutAndGrantRestartsScan() throws Exception {
        start(false);
        View noCamera = a.findViewById(R.id.layout_no_camera);
        // Without the permission, the no-camera layout is shown in place of the preview.
        assertEquals(View.VISIBLE, noCamera.getVisibility());
        a.findViewById(R.id.btn_grant_camera_permission).performClick();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(CAMERA);
        // Request code 11 is passed in directly. The shadow grant comes first so the camera can
        // open when scanning restarts.
        a.onRequestPermissionsResult(11, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, noCamera.getVisibility());
        // Advances the clock 800 ms so that work posted with a delay of up to that long runs
        // before the frame is fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        feed(frame("granted", 230));
        assertEquals("granted", resultText(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void torchTogglesAndSwapsIcon() {
        start(true);
        FloatingActionButton fab = a.findViewById(R.id.fab_flash);
        // The same camera object whose parameters the flash button changes.
        Camera camera = ReflectionHelpers.getField(a.findViewById(R.id.zxingview), "mCamera");
        fab.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void darkFrameAddsTipBrightFrameRemovesIt() throws Exception {
        start(true);
        ZXingView v = a.findViewById(R.id.zxingview);
        String tip = v.getScanBoxView().getTipText();
        feed(frame(null, 10));
        assertEquals(tip + TIP, v.getScanBoxView().getTipText());
        // A bright frame with no code removes the suffix, restoring the original tip exactly.
        feed(frame(null, 230));
        assertEquals(tip, v.getScanBoxView().getTipText());
    }

    /** Menu photo -> picker (the system picker returns the file) -> decoded in ScanActivity. */
    private void pickPicture(BitMatrix m) throws Exception {
        // 400x400 white picture with the 300x300 code drawn at offset 50, or all white when m is
        // null; set modules are black (0).
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                img.setRGB(x, y, m != null && x >= 50 && y >= 50 && x < 350 && y < 350 && m.get(x - 50, y - 50) ? 0 : 0xffffff);
        File png = new File(app.getCacheDir(), "picture.png");
        ImageIO.write(img, "png", png);
        shadowOf(a).clickMenuItem(R.id.action_photo);
        Intent toPicker = shadowOf(a).getNextStartedActivity();
        // The picker is built from ScanActivity's intent. It is given a file URI as the reply to
        // the picker it started itself, and its own result is then handed back to ScanActivity as
        // the reply to the original request.
        Activity picker = Robolectric.buildActivity(BGAPhotoPickerActivity.class, toPicker).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        shadowOf(a).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void pictureWithCodeOpensResultWithoutShowsError() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        start(true);
        pickPicture(code("picture code"));
        // The picture is decoded off the main thread, so this waits until an intent is queued;
        // peek leaves it in place for the next line.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("picture code", resultText(shadowOf(a).getNextStartedActivity()));
        // Pause and resume re-arm scanning after the first result.
        controller.pause().resume();
        pickPicture(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A picture without a code gives only this error toast and no result screen.
        assertEquals("识别错误！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Fails with a NullPointerException if the item starts no activity.
     */
    private String menuOpens(int item) {
        shadowOf(a).clickMenuItem(item);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuAndGenerateOpenTheirScreens() {
        start(true);
        assertEquals(HistoryActivity.class.getName(), menuOpens(R.id.action_history));
        assertEquals(SettingsActivity.class.getName(), menuOpens(R.id.action_settings));
        assertEquals(AboutActivity.class.getName(), menuOpens(R.id.action_about));
        a.findViewById(R.id.btnGenerate).performClick();
        assertEquals(GenerateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vibrateSettingDecidesScanVibration() throws Exception {
        start(true);
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        // The settings screen is built on its own; flipping its checkbox writes the preference
        // that the scan screen reads.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference vibrate = (CheckBoxPreference) settings.findPreference("notification_vibrate");
        assertTrue(vibrate.isChecked());
        // Item 1 of the list is the vibrate checkbox, checked by default; each click flips it.
        shadowOf(settings.getListView()).performItemClick(1);
        assertFalse(vibrate.isChecked());
        // Pause and resume re-arm scanning after the previous result before the next frame.
        controller.pause().resume();
        feed(frame("quiet", 230));
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertFalse(shadowOf(vibrator).isVibrating());
        shadowOf(settings.getListView()).performItemClick(1);
        controller.pause().resume();
        feed(frame("buzz", 230));
        assertTrue(shadowOf(vibrator).isVibrating());
        // A scan with vibration on buzzes for 200 ms.
        assertEquals(200L, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void aboutShowsVersionChecksUpdateRatesAndOpensFeedback() {
        start(true);
        shadowOf(a).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("V2.4.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        about.findViewById(R.id.button_check_update).performClick();
        idle();
        // With no update found, the check ends in the no_updates toast once the looper idles.
        assertEquals(about.getString(R.string.no_updates), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.button_rate).performClick();
        // With no app resolving the market intent, rating only shows market_not_found. Once a
        // resolver is added for that exact intent, the same click starts it with the same URI.
        assertEquals(about.getString(R.string.market_not_found), ShadowToast.getTextOfLatestToast());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralrotro.qrcode"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        about.findViewById(R.id.button_rate).performClick();
        assertEquals(market.getData(), shadowOf(about).getNextStartedActivity().getData());
        about.findViewById(R.id.button_feedback).performClick();
        // Only the class name is checked, so no such activity needs to exist in the test.
        assertEquals("com.umeng.fb.FeedbackActivity", shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void praiseDialogShowsAfterFirstRunAndComplainOpensFeedbackOnce() {
        start(true);
        // No praise dialog on the first run; it only appears on the next start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
        start(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.praise_no).performClick();
        assertFalse(dialog.isShowing());
        // Complaining closes the dialog without marking the app as praised, and opens the feedback
        // page, which loads a bundled asset page.
        assertFalse(AppPrefs.isPraised(a));
        Intent feedback = shadowOf(a).getNextStartedActivity();
        assertEquals(WebFeedBackActivity.class.getName(), feedback.getComponent().getClassName());
        WebFeedBackActivity page = Robolectric.buildActivity(WebFeedBackActivity.class, feedback).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/feedback.html", shadowOf(web).getLastLoadedUrl());
        start(true);
        // A third start shows no new dialog: the latest one is still the old one, so the complaint
        // is remembered.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    private void switches(String lines) throws Exception {
        // Overwrites the switch file in the files folder; it is written before start so the next
        // screen sees it.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "kgs_switches.properties"))) {
            w.write(lines);
        }
    }

    @Test
    public void gjxSwitchShowsOrHidesAppWall() throws Exception {
        switches("GJX=true\n");
        start(true);
        View wall = a.findViewById(R.id.fab_app_wall);
        assertEquals(View.VISIBLE, wall.getVisibility());
        // Showing the app wall button also logs its show event.
        assertTrue(ShadowLog.getLogsForTag("UmengStub").stream().anyMatch(l -> l.msg.equals("event box_show")));
        wall.performClick();
        assertEquals("com.sydo.appwall.AppWallActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        switches("GJX=false\n");
        start(true);
        // Turning the switch off and starting again hides the button.
        assertEquals(View.GONE, a.findViewById(R.id.fab_app_wall).getVisibility());
    }

    @Test
    public void tzlSwitchPostsToolNotificationOpeningH5Box() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        start(true);
        // With no TZL switch, the weekday notification is the only one posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size()); // the weekday one alone
        switches("TZL=true\n");
        start(true);
        // Notification 1001 opens the named tool page with jumpType 1. The manifest also routes
        // the "com.notification.setting" action to SettingsActivity.
        Notification n = shadowOf(nm).getNotification(1001);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.dt.h5toolbox.KWebvActivity", tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("jumpType", 0));
        ResolveInfo settings = app.getPackageManager().resolveActivity(new Intent("com.notification.setting"), 0);
        assertEquals(SettingsActivity.class.getName(), settings.activityInfo.name);
    }

    @Test
    public void startPostsWeekdayNotificationOpeningCalendar() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        start(true);
        // Posted on every start, and tapping it opens ZhwnlActivity.
        Notification n = shadowOf(nm).getNotification(IWDNotification.NOTIFICATION_ID);
        assertEquals(ZhwnlActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
