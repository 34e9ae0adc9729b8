/*
 * Ties the camera to the surface's life. surfaceCreated attaches the display, and surfaceChanged,
 * which follows creation at least once, restarts the preview on every size change. The camera must
 * already be open when this view is built, and the caller owns it throughout.
 */
package com.ralrotro.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview; once the surface is ready the preview starts, with MainActivity's
 * frame callback and a first autofocus.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // Only logged; surfaceChanged sets the display again anyway.
            Log.d("CameraPreview", "preview display: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stopped first so each size change starts the preview fresh with the settings below.
        camera.stopPreview();
        try {
            // The screen is held in portrait while the camera delivers landscape frames.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // This first focus begins the loop of ScanAutoFocusCallback and ScanRunnable.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            // Errors are only logged; nothing is shown to the user.
            Log.d("CameraPreview", "preview start: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // MainActivity releases the camera in onPause.
    }
}
