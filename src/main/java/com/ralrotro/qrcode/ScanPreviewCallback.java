/*
 * Called for every preview frame until a hit. A hit sets MainActivity's previewing to false, which
 * also ends the refocus loop, and sets resultFound before showResult runs.
 */
package com.ralrotro.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.view.View;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.Symbol;

/**
 * Runs each preview frame through MainActivity's scanner. On a hit the preview stops, the scan
 * line halts, the phone beeps and/or vibrates as set, and the first symbol is shown.
 */
class ScanPreviewCallback implements Camera.PreviewCallback {

    private final MainActivity activity;

    ScanPreviewCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Y800 reads 8-bit gray; the default NV21 frame starts with its full-size luminance plane,
        // so at 640 x 480 zbar reads the first 307200 bytes.
        Image barcode = new Image(size.width, size.height, "Y800");
        barcode.setData(data);

        // 0 symbols means no code in this frame; the next frame gets scanned.
        if (activity.scanner.scanImage(barcode) == 0) {
            return;
        }
        activity.previewing = false;
        // Cleared before stopping, so no further frame reaches this method.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        activity.scanLineImage.clearAnimation();
        activity.scanLineImage.setVisibility(View.INVISIBLE);

        for (Symbol sym : activity.scanner.getResults()) {
            if (activity.soundOn) {
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                // Released after 500 ms, once the 150 ms beep has ended.
                activity.handler.postDelayed(tone::release, 500);
            }
            if (activity.vibrateOn) {
                ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
            }
            activity.resultFound = true;
            activity.showResult(sym.getData(), sym.getType());
            break;
        }
    }
}
