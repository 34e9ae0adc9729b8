/*
 * Tests generating QR codes. The generate screen opens the picture screen only when text has been
 * entered. The picture screen's bitmap decodes back to the same text with ZXing. Saving writes a
 * JPEG under external storage only once storage permission is granted, and it reports failure when
 * the folder cannot be created. Sharing sends a content URI for the saved file. picture() opens
 * the picture screen with the fixed text and waits for its bitmap, which every other test builds
 * on.
 */
package com.ralrotro.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class GenerateQrTest {
    /**
     * The text mixes Chinese and ASCII, so the round trip also covers multibyte encoding.
     */
    private static final String TEXT = "二维码 QR 你好";
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    private QRPictureActivity picture() throws InterruptedException {
        // This is the extra key that the generate screen uses for the text; the first test checks
        // it.
        Intent intent = new Intent(app, QRPictureActivity.class).putExtra("qrcode_generrate", TEXT);
        QRPictureActivity a = Robolectric.buildActivity(QRPictureActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls the activity's qrBitmap field for up to 10 s, idling the main looper between
        // checks. On a timeout the activity is returned without a bitmap.
        while (a.qrBitmap == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return a;
    }

    private static File[] saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "qrcode").listFiles();
        // listFiles returns null when the folder is missing or is not a directory. That case
        // becomes an empty array, so callers can always count the files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void generateOpensThePictureScreenOnlyForText() {
        GenerateActivity g = Robolectric.buildActivity(GenerateActivity.class).setup().get();
        // With the text field empty, a tap starts nothing.
        g.findViewById(R.id.btn_generate).performClick();
        assertNull(shadowOf(g).getNextStartedActivity());

        ((EditText) g.findViewById(R.id.write_content)).setText(TEXT);
        g.findViewById(R.id.btn_generate).performClick();
        Intent next = shadowOf(g).getNextStartedActivity();
        assertEquals(QRPictureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TEXT, next.getStringExtra("qrcode_generrate"));
        assertTrue(ShadowLog.getLogsForTag("UmengStub").stream().anyMatch(l -> l.msg.contains("create_click")));

        g.findViewById(R.id.back).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void pictureDecodesBackToTheText() throws Exception {
        QRPictureActivity a = picture();
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        int w = shown.getWidth(), h = shown.getHeight();
        // The shown image must be square.
        assertEquals(w, h);
        int[] pixels = new int[w * h];
        shown.getPixels(pixels, 0, w, 0, 0, w, h);
        // Decodes the shown pixels back to text. The pixels become luminance values, the hybrid
        // binarizer turns them into a black-and-white bitmap, and the QR reader decodes that.
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals(TEXT, new QRCodeReader().decode(bits).getText());
    }

    @Test
    public void saveWritesAJpegOnceStorageIsGranted() throws Exception {
        QRPictureActivity a = picture();
        a.findViewById(R.id.linear_save).performClick();
        // Without the storage permission, the tap writes no file.
        assertEquals(0, saved().length);

        shadowOf(app).grantPermissions(STORAGE);
        // Sends the permission reply directly, with request code 11 and both results 0, which is
        // PERMISSION_GRANTED. Exactly one file must then exist.
        a.onRequestPermissionsResult(11, STORAGE, new int[]{0, 0});
        File[] files = saved();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        try (FileInputStream in = new FileInputStream(files[0])) {
            // A JPEG file starts with the bytes FF D8, so the saved file is a real JPEG and not
            // merely named like one.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveThatCannotWriteSaysSo() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // A plain file named qrcode takes the place of the folder, so the save cannot put its
        // image there.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "qrcode").createNewFile());
        picture().findViewById(R.id.linear_save).performClick();
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsAContentUriOfTheAppProvider() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        QRPictureActivity a = picture();
        a.findViewById(R.id.linear_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The URI must be a content URI from the app's file provider, not a file URI.
        assertEquals("com.ralrotro.qrcode.fileprovider", uri.getAuthority());
        assertEquals(1, saved().length);
        // The shared file is the only saved file, and its name is the URI's last segment. The
        // segment is also the assertion message.
        assertTrue(uri.getLastPathSegment(), saved()[0].getName().equals(uri.getLastPathSegment()));

        // The back text closes the screen.
        a.findViewById(R.id.tv_back_text).performClick();
        assertTrue(a.isFinishing());
    }
}
