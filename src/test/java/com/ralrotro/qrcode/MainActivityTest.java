/*
 * Tests the scanner screen. start() sets up a shadow camera, with or without torch support, before
 * the activity opens it. The first test checks preview sizing and repeated autofocus. It then
 * checks that a frame holding a QR code stops the preview, sounds a tone, vibrates, opens
 * ResultActivity with a Result, and sets a flag in preferences. Other tests cover the error dialog
 * when no camera exists, the flash button, and decoding pictures returned by the picker.
 */
package com.ralrotro.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

// Decoding a picked picture needs real pixels, which only the native graphics mode gives. The whole
// class runs in it: the stand-in libiconv that MainActivity loads can be loaded by one sandbox only.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Returns a size × size matrix in which true marks a dark pixel of the code.
     */
    private static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /**
     * Registers camera 0 and sets its supported flash modes on a camera opened and released here,
     * so that the activity finds the settings when it opens the camera. The torch flag decides
     * whether "torch" is among the modes, and the flash button's visibility depends on that.
     */
    private static MainActivity start(boolean torch) {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera c = Camera.open();
        Camera.Parameters p = c.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(p)).setSupportedFlashModes(
                torch ? new String[]{"off", "torch"} : new String[]{"off"});
        c.setParameters(p);
        c.release();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void frameWithQrCodeStopsPreviewBeepsAndOpensResult() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Turns sound and vibration on, so that the beep and vibration checks further down can
        // pass.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("notification_sound", true).putBoolean("notification_vibrate", true).commit();
        MainActivity activity = start(false);
        // 640x480 is the supported size with the larger height; held portrait it is 480x640
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        assertEquals(480, preview.getLayoutParams().width);
        assertEquals(640, preview.getLayoutParams().height);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // The camera is previewing only after the surface has reported its size.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        ShadowCamera camera = shadowOf(activity.camera);
        assertTrue(camera.isPreviewing());
        // focusing again about a second after each autofocus
        camera.invokeAutoFocusCallback(true, activity.camera);
        assertFalse(camera.hasRequestedAutoFocus());
        // 1100 ms is just past the delay before the next autofocus request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(camera.hasRequestedAutoFocus());

        // One byte per pixel of a 640 × 480 frame, all 255, makes a blank white frame. Such a
        // frame yields no code, so the preview keeps running and no screen opens.
        byte[] empty = new byte[640 * 480];
        java.util.Arrays.fill(empty, (byte) 255);
        camera.invokePreviewCallback(empty.clone());
        assertTrue(camera.isPreviewing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        BitMatrix m = qr("https://example.com/q", 300);
        byte[] frame = empty.clone();
        // Draws the 300-pixel code dark (0) on the white frame. Its top-left corner is at x = 170,
        // y = 90, which centres it: (640 − 300) / 2 = 170 and (480 − 300) / 2 = 90. Each pixel's
        // index in the frame is row × 640 + column.
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (m.get(x, y)) frame[(y + 90) * 640 + x + 170] = 0;
        camera.invokePreviewCallback(frame);

        assertFalse(camera.isPreviewing());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertTrue(shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        Result result = next.getParcelableExtra("qrcodekey");
        assertEquals("https://example.com/q", result.getContent());
        // A successful scan also sets new_result_flag in the "scan" preferences.
        assertTrue(ctx.getSharedPreferences("scan", 0).getBoolean("new_result_flag", false));
    }

    @Test
    public void noCameraShowsErrorThatClosesTheScreenAndHidesFlash() {
        // No camera info is registered in this test, so the camera cannot be opened. The screen
        // hides the flash button and shows the camera error dialog. Its positive button closes the
        // screen once the looper has run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.fabFlashlight).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.action_camera_error), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flashButtonTogglesTorchAndIcon() {
        MainActivity activity = start(true);
        FloatingActionButton fab = activity.findViewById(R.id.fabFlashlight);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        // With the torch on, the button shows the flash-off icon, and after a second tap it shows
        // flash-on again.
        assertEquals("torch", activity.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_off_light, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        assertEquals("off", activity.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on_light, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    /**
     * Writes a white square PNG into the cache directory and returns its file URI. When code is
     * null the picture stays blank.
     */
    private static Uri picture(String name, BitMatrix code, int size) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // For example, a 300-pixel code in a 2400-pixel picture starts at (2400 − 300) / 2 = 1050.
        // A 400-pixel code in a 400-pixel picture starts at 0.
        int at = code == null ? 0 : (size - code.getWidth()) / 2; // the code in the middle
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                img.setRGB(x, y, code != null && x >= at && y >= at && x - at < code.getWidth()
                        && y - at < code.getHeight() && code.get(x - at, y - at) ? 0 : 0xffffff);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(img, "png", f);
        return Uri.fromFile(f);
    }

    @Test
    public void pickedPictureWithCodeOpensResultAndSavesIt_noneShowsToast() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing the pick menu item starts an ACTION_PICK intent. The picked result is then fed
        // back directly through onActivityResult with request code 1.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_pick));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A picture with no code only shows a toast and opens no screen.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture("none.png", null, 400)));
        assertEquals(activity.getString(R.string.no_multiplescan_result), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.onActivityResult(1, Activity.RESULT_OK,
                new Intent().setData(picture("code.png", qr("hello zbar", 400), 400)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello zbar", ((Result) next.getParcelableExtra("qrcodekey")).getContent());
        // A decoded picture is also saved as result.png in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "result.png").length() > 0);
    }

    @Test
    public void photoWithACodeInPartOfItIsRead() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The code covers only the middle eighth of the picture's width, 300 of 2400 pixels, so
        // decoding has to find it within a much larger image.
        String text = "a small code in a large photo";
        activity.onActivityResult(1, Activity.RESULT_OK,
                new Intent().setData(picture("photo.png", qr(text, 300), 2400)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(text, ((Result) next.getParcelableExtra("qrcodekey")).getContent());
    }
}
