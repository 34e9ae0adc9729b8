// Stand-in for the QR code library's zxing scanner view (the version the app calls is not served
// here). The camera is android.hardware.Camera; decoding is handed on to zxing (com.google.zxing).
// Members the app calls:
//   startCamera()          start the camera (no permission or no camera: delegate.onScanQRCodeOpenCameraError())
//   showScanRect()         show the scan box
//   startSpot()            start decoding preview frames
//   startSpotAndShowRect() show the scan box and start decoding again
//   decodeQRCode(String)   decode the picture file at that path; the delegate gets its text, or null when none
//   closeFlashlight()      torch off
//   openFlashlight()       torch on
//   stopCamera()           stop the camera
//   stopSpot()             stop decoding
//   onDestroy()            release (stops the camera and the decoding thread)
// Each decoded preview frame also reports the ambient brightness (mean luminance) when it changes.
package cn.bingoogolapple.qrcode.zxing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZXingView extends QRCodeView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /** Mean luminance (0..255) below which a preview frame counts as dark. */
    private static final int DARK_LUMINANCE = 60;
    private static final int MAX_PICTURE_SIDE = 1600;

    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Camera mCamera;
    private boolean mSurfaceReady, mSpotting, mDecoding;
    private Boolean mDark;

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreview.getHolder().addCallback(this);
    }

    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        int id = backCameraId();
        boolean permitted = getContext().checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
        try {
            if (id < 0 || !permitted) {
                throw new RuntimeException("camera not available");
            }
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        // The preview is always turned 90 degrees here, for portrait; the library works the turn
        // out from the screen's rotation.
        mCamera.setDisplayOrientation(90);
        startPreview();
        if (mSpotting) {
            mCamera.setPreviewCallback(this);
        }
    }

    public void showScanRect() {
        mScanBoxView.setVisibility(VISIBLE);
    }

    public void startSpot() {
        mSpotting = true;
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
        }
    }

    public void startSpotAndShowRect() {
        showScanRect();
        startSpot();
    }

    public void stopSpot() {
        mSpotting = false;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
        }
    }

    /**
     * Decoding stays switched on here, so a later startCamera resumes spotting. The library's
     * stopCamera also stops spotting and hides the scan box.
     */
    public void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void onDestroy() {
        stopCamera();
        mDecoder.shutdownNow();
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void decodeQRCode(final String picturePath) {
        mDecoder.execute(() -> {
            String text = null;
            Bitmap bitmap = decodePicture(picturePath);
            if (bitmap != null) {
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                text = decode(new RGBLuminanceSource(w, h, pixels));
            }
            final String result = text;
            mMain.post(() -> {
                if (mDelegate != null) {
                    mDelegate.onScanQRCodeSuccess(result);
                }
            });
        });
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!mSpotting || mDecoding || data == null || mDecoder.isShutdown()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int w = size.width, h = size.height;
        if (data.length < w * h) {
            return;
        }
        mDecoding = true;
        mDecoder.execute(() -> {
            long sum = 0;
            int count = 0;
            for (int i = 0; i < w * h; i += 16, count++) {
                sum += data[i] & 0xff;
            }
            final boolean dark = sum / count < DARK_LUMINANCE;
            final String text = decode(new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false));
            mMain.post(() -> {
                mDecoding = false;
                if (!mSpotting || mDelegate == null) {
                    return;
                }
                if (mDark == null || mDark != dark) {
                    mDark = dark;
                    mDelegate.onCameraAmbientBrightnessChanged(dark);
                }
                if (text != null) {
                    mDelegate.onScanQRCodeSuccess(text);
                }
            });
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            // The preview shows nothing; frames do not arrive.
        }
    }

    private void setFlashMode(String mode) {
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            // No flash on this camera.
        }
    }

    private static int backCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    private static Bitmap decodePicture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_PICTURE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static String decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
